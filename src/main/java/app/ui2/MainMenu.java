/*
 * Builds the main menu: a text-item panel plus a game-services image button, whose widget ids are
 * routed in onWidgetEvent to starting play, options, about, carousel, store, the services menu or
 * exit. Starting play resumes GameActivity directly when it has a nonzero lastTime; otherwise it
 * pushes a ChoiceWidget whose two answers come back as event 12. Events from GameServices,
 * ChoiceWidget and the overlay all arrive in handleEvent. Application flag 4 is copied into
 * soundEnabled when the buttons are built. update then calls openProgress once, after the services
 * object exists; openProgress registers this screen as a listener and reports sign-in or starts
 * connecting.
 */
package app.ui2;

import mojo.Application;
import services.GameServices;
import app.ui.Fonts;
import app.levels.DialogScreen;
import app.levels.GameActivity;
import game.ui.SearchState;
import mojo.Base;
import mojo.Drawable;
import mojo.Engine;
import mojo.TextureRegion;
import mojo.Platform;
import mojo.PoolableObject;
import game.GameApp;
import game.Palettes;
import game.SoundChannel;
import app.screen.BaseScreen;
import app.screen.CarouselScreen;
import app.screen.GameMenuScreen;
import app.screen.MenuScreen;
import app.screen.StringTable;
import app.text.TextLabel;
import app.ui.Layout;
import app.ui.RootWidget;
import app.ui.ScrollGroup;
import app.ui.WidgetGroup;
import app.runtime.RuntimeBase;

public final class MainMenu extends BaseScreen {
	public static MainMenu menuInstance;
	@Override public void buildButtons(RootWidget buttons) {
		// Copied from application flag 4 and consumed by update, which calls openProgress exactly
		// once and then clears it.
		soundEnabled = Application.instance.hasFlag(4);
		// Kept so the services branch of handleEvent can tell whether the button still has to be
		// created after a sign-in.
		this.buttons = addImageButton(buttons, 9, null, TextureRegion.tileSet.getTile(19), 204);
		}
	@Override public void buildScene(RootWidget scene, WidgetGroup container) {
		addTextItem(container, this, 1, Base.NLS("START"));
		addTextItem(container, this, 7, Base.NLS("PREMIUM"));
		addTextItem(container, this, 3, Base.NLS("OPTIONS"));
		if(Platform.hasFeature(13)) {
			// The localized label is used when RuntimeBase.cachedString occurs anywhere inside the
			// literal list; otherwise the fixed literal is shown.
			String label = "ru,uk".indexOf(RuntimeBase.cachedString) != -1 ? Base.NLS("MORE GAMES") : "BRIGHTLEAF";
				addTextItem(container, this, 5, label);
			}
		addTextItem(container, this, 4, Base.NLS("ABOUT"));
		if(Platform.hasFeature(12)) addTextItem(container, this, 10, Base.NLS("EXIT"));
		layoutPanel(container);
			}
	@Override public void onWidgetEvent(int id, Object data) {
		switch(id) {
			case 1:
				BaseScreen.playSound();
				GameActivity activity = GameActivity.instance;
				// A nonzero lastTime resumes the existing game, parented to the current activity
				// so closing it returns here.
				if(activity.lastTime != 0L) {
					Application eng = Application.instance;
					activity.parent = eng.activity;
					eng.pushScreen(activity);
				} else {
					ChoiceWidget dialog = new ChoiceWidget();
					dialog.negativeEvent = -1;
					dialog.positiveEvent = -1;
					dialog.showBackground = true;
					String title = StringTable.getString(19, 0);
					int titleColor = Fonts.titleColor;
					dialog.leftText = title;
					dialog.leftEvent = titleColor;
					dialog.rightText = StringTable.getString(18, 0);
					dialog.rightEvent = -1;
					dialog.negativeLabel = StringTable.getString(20, 0);
					// Both answers raise event 12, and addListener(this) routes them through the
					// ChoiceWidget branch of handleEvent back into onWidgetEvent.
					dialog.negativeEvent = 12;
					dialog.positiveLabel = StringTable.getString(21, 0);
					dialog.positiveEvent = 12;
					dialog.textColors = Palettes.tintPalette;
					dialog.addListener(this);
					Application eng = Application.instance;
					dialog.parent = eng.activity;
					eng.pushScreen(dialog);
				}
				break;
			case 3:
				BaseScreen.playSound();
				GameApp.instance.switchScreen(OptionsScreen.instance);
				break;
			case 4:
				BaseScreen.playSound();
				GameApp.instance.switchScreen(MenuScreen.instance);
				break;
			case 5:
				BaseScreen.playSound();
				GameApp.instance.switchScreen(CarouselScreen.instance);
				break;
			case 7:
				BaseScreen.playSound();
				GameApp.instance.switchScreen(StoreScreen.storeInstance);
				break;
			case 9:
				BaseScreen.playSound();
				if(Platform.getGameServices().signedIn) { GameMenuScreen.openMenu(this); }
				else {
					// Without sign-in, this flag makes the sign-in success event (id 3) in
					// handleEvent open the services menu afterwards.
					pendingPurchase = true;
					String[] msgs = StringTable.getStrings(76);
					ConfirmScreen dlg = new ConfirmScreen(0);
					dlg.caption = msgs[0];
					dlg.pending = msgs[1];
					Application eng = Application.instance;
					dlg.parent = eng.activity;
					eng.pushScreen(dlg);
					}
				break;
			case 10:
				Platform.activity.finish();
				break;
			case 12:
				// With no data, the only effect is re-pushing this menu.
				if(data == null) { Application.instance.pushScreen(this); break; }
				GameActivity.instance.parent = this;
				// Compared by identity, so only the shared Boolean.TRUE instance skips a level.
				if(data == java.lang.Boolean.TRUE) { GameActivity.instance.skipLevel(); }
				GameActivity gameAct = GameActivity.instance;
				TextLabel label = DialogScreen.font;
				// Pool slot 22 must hold a DialogScreen or the cast throws; it is shown on top of
				// the game activity.
				DialogScreen ds = (DialogScreen)PoolableObject.pool[22];
				ds.parent = gameAct;
				Application.instance.pushScreen(ds);
				break;
			default: break;
		}
				}
	@Override public void createDefaultScene() {
		super.createDefaultScene();
		SoundChannel.select(285);
		}
	public boolean soundEnabled;
	public ScrollGroup buttons;
	public boolean pendingPurchase;
	/**
	 * Removing before adding keeps a single registration across repeated calls. A signed-in
	 * service gets event 3 dispatched immediately, which lands in handleEvent. Otherwise the
	 * connecting flag ensures the service runs on the UI thread only once until that flag is
	 * cleared elsewhere.
	 */
	public void openProgress() {
		GameServices progress = Platform.getGameServices();
		progress.removeListener(this);
		progress.addListener(this);
		if(progress.signedIn) {
			progress.dispatchEvent(3, null);
			return;
			}
		if(!progress.connecting) {
			progress.connecting = true;
			if(progress.title == null) progress.title = Base.NLS("Game Progress");
			Platform.activity.runOnUiThread(progress);
			}
		}
	@Override public void handleEvent(int id, Object target, Object data) {
		if(target == null) {
			// Id 1 resets the game progress and then repeats the start action, which picks resume
			// or the choice dialog from lastTime.
			if(id == 1) {
				GameActivity.instance.resetProgress();
				onWidgetEvent(1, data);
				return;
				}
			Application.instance.pushScreen(this);
			return;
			}
		if(target instanceof ChoiceWidget) {
			onWidgetEvent(id, data);
			return;
			}
		if(target == Platform.getGameServices()) {
			popOverlay();
			// Sign-in success sets flag 4. When feature 0 is present, it either adds the missing
			// services button or, if the user had pressed that button while signed out, submits
			// the score when the search state is not flagged and then opens the services menu.
			if(id == 3) {
				Application.instance.setFlag(4, true);
				if(Platform.getGameServices().hasFeature(0)) {
					if(buttons == null) {
						buttons = addImageButton(currentScene, 9, null, TextureRegion.tileSet.getTile(19), 204);
						// Lays the late-added button out over the full engine area.
						Layout.placeChild(buttons, 0, 0, Engine.width, Engine.height);
					} else
						if(pendingPurchase) { pendingPurchase = false;
						GameActivity activity = GameActivity.instance;
						SearchState searchState = activity.searchState;
						if(!searchState.isFlagged()) {
							GameServices progress = Platform.getGameServices();
							if(progress != null && progress.signedIn) {
								GameMenuScreen.submitScore(RuntimeBase.readBit(searchState.resetIndex));
								activity.syncAchievements();
								}
							}
							GameMenuScreen.openMenu(this);
						} }
				GameApp.instance.submitOnline();
			} else
				if(id == 2) {
					// Sign-out style events clear flag 4; id 2 does so only when the service state
					// is 3.
					if(Platform.getGameServices().state == 3) { Application.instance.setFlag(4, false); }
				} else
					if(id == 1) {
						Application.instance.setFlag(4, false);
						}
			// Cleared on every services event, so a later, unrelated sign-in does not open the
			// menu.
			pendingPurchase = false;
			return;
			}
		if(target == overlay) {
			popOverlay();
			return;
			}
				super.handleEvent(id, target, data);
					}
	@Override public void update() {
		super.update();
		if(Platform.getGameServices() == null) return;
		// One-shot: the flag is cleared before openProgress so later frames skip it.
		if(soundEnabled) { soundEnabled = false;
		openProgress(); } }
	}
