/*
 * Shows one screen at a time, with an optional FooterBar above it and a history of earlier
 * screens. pushScreen notifies the outgoing screen, optionally records it, and rebuilds the
 * children so that only the new screen and, when that screen is enabled, the bar remain. popScreen
 * takes the latest recorded screen back and pushes it without recording it. FooterBar reaches the
 * stack through sharedInstance.
 */
package game.ui;

import app.ui.WidgetGroup;
import com.android.billingclient.api.w_2;
import game.SoundEffect;

public final class ScreenStack extends WidgetGroup {
	public static ScreenStack sharedInstance;
	public final w_2	history;
	public FooterBar	 	overlay2;
	public boolean pendingPush;
	public Screen			topScreen;
	public ScreenStack() {
		history = new w_2(2, false);
		overlay2 = new FooterBar();
	}
	@Override
	public final void onChange() { }
	@Override
	public final void onKey(int key) { topScreen.onKey(key); }
	public final void pushScreen(Screen screen, boolean remember) {
		boolean overlayLocked = MapScreen.instance.rules.isFlagged();
		if (topScreen != null) {
			topScreen.onLayout();
			if (remember) history.a(topScreen);
		}
		screen.visible = true;
		screen.setFocused(!remember);
		topScreen = screen;
		overlay2.iconPanel = screen.textField;
		// Height kept for the bar, which is 64 for an enabled screen and 0 otherwise; the screen
		// gets the rest, so height 800 leaves 736 starting at y + 64.
		int i = screen.enabled ? overlay2.barHeight : 0;
		removeAllChildren();
		addChild(screen);
		if (screen.enabled) {
			addChild(overlay2);
			// The bar shows its amount only for an autoLayout screen while the rules are not
			// flagged.
			overlay2.highlighted = ((screen.autoLayout) && (!overlayLocked));
			overlay2.setBounds(x, y, width, i);
		}
		// Before the stack has a width the screen is not sized here, and setBounds later applies
		// the same split.
		if (width > 0) topScreen.setBounds(x, y + i, width, height - i);
		// The new screen takes capture only while pendingPush is set.
		if (pendingPush) topScreen.attachToRoot();
	}
	public final void popScreen(boolean playSound) {
		// take the most recent screen off the history
		w_2 stack = history;
		int size = stack.a;
		Object top = null;
		// An empty history yields null: the event still fires with null, and no screen is pushed.
		if (size != 0) {
			size--;
			stack.a = size;
			Object[] items = (Object[])stack.b;
			top = items[size];
			items[size] = null;
		}
		Screen screen = (Screen)top;
		dispatchEvent(eventId, screen);
		if (screen != null) pushScreen(screen, false);
		if (playSound) SoundEffect.playPanned(590, 0);
	}
	@Override
	public final void setBounds(int x0, int y0, int w, int h) {
		// Coordinates are narrowed to short before they are stored, while the children receive the
		// unnarrowed values.
		x = ((short)x0);
		y = ((short)y0);
		width = ((short)w);
		height = ((short)h);
		int i = (topScreen != null) && (topScreen.enabled) ? overlay2.barHeight : 0;
		overlay2.setBounds(x0, y0, w, i);
		if (topScreen != null) topScreen.setBounds(x0, y0 + i, w, h - i);
	}
}
