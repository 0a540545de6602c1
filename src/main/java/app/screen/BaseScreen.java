/*
 * Provides the common base for menu screens. Static helpers build labels, groups and layout
 * params, and start() sets up the shared scrolling backdrop, then builds the scene through
 * createDefaultScene, which calls the subclass's buildScene and then buildButtons. Key, pointer
 * and render calls go to currentScene. In key mode, handleMenuKey sees keys first: it moves a
 * selection through widgetContainer (the panel set by layoutPanel) or moves focus through
 * focusStack. showMessage swaps currentScene for a DialogPanel overlay that remembers the previous
 * scene, and popOverlay puts that scene back. useKeyMode and sharedScene are static, so every
 * screen shares them.
 */
package app.screen;

import mojo.Application;
import com.android.billingclient.api.w_2;

import app.text.Font;
import app.ui.DialogPanel;
import app.ui.Label;
import app.ui.Layout;
import app.ui.LayoutParams;
import app.ui.LinearLayout;
import app.ui.RootWidget;
import app.ui.ScrollGroup;
import app.ui.ToggleButton;
import app.ui.Widget;
import app.ui.WidgetGroup;
import app.ui2.AlphaFadeWidget;
import app.ui2.ScrollingBackdrop;
import app.ui2.WaveSprite;

import game.GameApp;
import game.RenderUtils;

import geom.Matrix;

import app.ui.Fonts;

import app.runtime.RuntimeBase;

import mojo.Activity;
import mojo.Assets;
import mojo.Base;
import mojo.Rect;
import mojo.Engine;
import mojo.EventListener;
import mojo.Graphics;
import mojo.TextureRegion;
import mojo.RenderState;
import mojo.Platform;
import mojo.PoolableObject;
import mojo.Canvas;

public abstract class BaseScreen extends Activity {
	/**
	 * Holds the LayoutParams made by getCachedTile at index i1 * 6 + i2. With 36 slots, i1 and i2
	 * must each lie in 0..5 or the index runs past the array.
	 */
	public static final LayoutParams[] tileCache = new LayoutParams[36];	
	/**
	 * Set when Platform reports input device 4 or 3, or when a key from 6 to 9 arrives outside key
	 * mode. It gates handleMenuKey and the focus fill in render.
	 */
	public static boolean useKeyMode;
	/**
	 * Empty fallback scene, created lazily in start(). It is shared by every screen whose
	 * createDefaultScene leaves currentScene null, and popOverlay and showMessage also fall back
	 * to it.
	 */
	public static RootWidget sharedScene;
	/**
	 * Widgets the directional keys cycle through in key mode, in the order addFocusable added
	 * them. It is created on the first add, so it stays null on screens that never add one.
	 */
	public w_2 focusStack;
	/**
	 * Panel whose ScrollGroup children form the key-selectable list; it is set by layoutPanel.
	 * While it is null, selectWidget and the panel branch of handleMenuKey do nothing.
	 */
	public WidgetGroup widgetContainer;	
	public RootWidget currentScene;
	/**
	 * Message panel created lazily by showMessage. While it is currentScene, its content field
	 * holds the scene to return to.
	 */
	public DialogPanel overlay;	
	/**
	 * Key of the last press that handleMenuKey consumed, or -1. A release acts only if it matches,
	 * so a release without its press is ignored.
	 */
	public int pressedKey = -1;
	/**
	 * Engine.time when showMessage last ran, moved back by 118800 when the message can be
	 * dismissed. onBack compares against it.
	 */
	public int lastActiveTime;
	/**
	 * Read from the screen stored in Fonts.screen. When true, drawBackdrop covers the backdrop
	 * with a solid fill instead of the scrolling band.
	 */
	public boolean showBackground;
		
	public static WidgetGroup addGroup(WidgetGroup mGrp, Layout layout, LayoutParams lparams) {
		final WidgetGroup grp = new WidgetGroup();
		grp.layout = layout;
		grp.margins = lparams;
		mGrp.addChild(grp);
		return grp;
	}
	/**
	 * Works like addButton, but stores -1 in handle where addButton stores the event id.
	 */
	public static void addText(WidgetGroup mGrp, LayoutParams lparams, String text, Font font) {
		final Label label = new Label();
		label.setFont(font);
		label.setText(text);
		label.handle = -1;
		label.margins = lparams;
		mGrp.addChild(label);		
	}
	public static Label addButton(WidgetGroup mGrp, String text, Font font, int eventId, LayoutParams lparams) {
		final Label label = new Label();
		label.margins = lparams;		
		label.setFont(font);
		label.setText(text);
		label.handle = eventId;
		mGrp.addChild(label);
		return label;
	}
	/**
	 * Same as addButton, but turns wrapping on. When it does, the cached width becomes
	 * Integer.MAX_VALUE and the text is marked dirty so it is measured again; a label that already
	 * wraps is left as it is.
	 */
	public static Label addFocusableButton(WidgetGroup mGrp, String text, Font font, int eventId, LayoutParams lparams) {
		final Label label = new Label();
		label.margins = lparams;		
		label.setFont(font);
		label.setText(text);
		label.handle = eventId;
		if (!label.wrap) {
			label.wrap = true;
			label.cachedWidth = 2147483647;
			label.textDirty = true;
		}
		mGrp.addChild(label);
		return label;
	}
	/**
	 * Returns one shared LayoutParams per (i1, i2) pair and creates it on first request; (1, 3)
	 * uses slot 9 and (5, 3) uses slot 33. Callers share the instance, so changing it affects
	 * every widget that uses that pair.
	 */
	public static LayoutParams getCachedTile(int i1, int i2)
	{
		final int index = i1 * 6 + i2;
		LayoutParams lparams = tileCache[index];
		
		if (lparams == null) {
			lparams = LayoutParams.create(i1, i2);
			tileCache[index] = lparams;
		}
		return lparams;
	}	
	/**
	 * Integer percentage of the screen width, truncated: with a width of 800, 15 gives 120. The
	 * multiplication comes first, so small percentages are not lost to integer division.
	 */
	public static int percentOfWidth(int pc) {
		return (Engine.width * pc) / 100;
	}
	/**
	 * Replaces the group's margins with new params aligned 5 on both axes, taking the margins in
	 * the order left, top, right, bottom.
	 */
	public static void setLayout(WidgetGroup group, int i, int i2, int i3, int i4) {
		LayoutParams lparams = new LayoutParams();
		lparams.alignX = 5;
		lparams.alignY = 5;
		lparams.marginLeft = i;
		lparams.marginTop = i2;
		lparams.marginRight = i3;
		lparams.marginBottom = i4;
		group.margins = lparams;		
	}
	public static void playSound() {
		GameApp.instance.playStartupSound();
	}
	/**
	 * Adds each enabled child as a listener of the group itself; disabled children are skipped.
	 */
	public static void registerFocusables(WidgetGroup group) {
		final int count = group.childCount;
		
		for (int i = 0; i < count; i++) {
			final Widget widget = group.children[i];
			
			if (widget.isEnabled()) group.addListener(widget);
		}
	}
	/**
	 * Hook that createDefaultScene calls after the panel is attached to the scene; by default it
	 * adds nothing.
	 */
	public void buildButtons(RootWidget scene)
	{		
	}
	/**
	 * Steps from index by increment and returns the first visible ScrollGroup child, or -1 once
	 * past either end; there is no wrap-around. With index -1 (nothing selected) and increment 1,
	 * the search starts at child 0.
	 */
	public final int findNextFocusable(int index, int increment)
	{
		int i = index + increment;
		final int count = widgetContainer.childCount;
		
		while (i >= 0 && i < count) {			
			final Widget widget = widgetContainer.children[i];
			if ((widget instanceof ScrollGroup) && widget.visible) return i;
			i += increment;
		}		
		return -1;
	}
	/**
	 * The selection is the clipContent flag that selectWidget sets on one ScrollGroup. Returns the
	 * first child so marked, or -1.
	 */
	public final int findSelectedWidget()
	{
		final int count = widgetContainer.childCount;
		
		for (int i = 0; i < count; i++) {
			final Widget widget = widgetContainer.children[i];
			
			if ((widget instanceof ScrollGroup) && ((ScrollGroup)widget).clipContent) return i;
		}
		return -1;		
	}
	/**
	 * Returns the first enabled ScrollGroup whose top-left corner lies below the screen's vertical
	 * middle, on the left half when side is true and the right half when false. Keys 7 and 8 use
	 * it.
	 */
	public final ScrollGroup findWidgetInHalf(boolean side)
	{
		final int x1 = Engine.width / 2;
		final int y2 = Engine.height / 2;
		
		final int count = currentScene.childCount;
		for (int i = 0; i < count; i++) {
			final Widget widget = currentScene.children[i];
			if (!(widget instanceof ScrollGroup)) continue;
			
			final ScrollGroup group = (ScrollGroup)widget;
			if (!group.isEnabled()) continue;
			
			Rect bounds = group.getBounds();			
			if (side == (bounds.x < x1) && bounds.y > y2) return group;
		}
		return null;		
	}
	/**
	 * Registers this screen in Fonts.screen so drawBackdrop reads its showBackground. It sets up
	 * the shared backdrop only when none exists: a texture picked from the palette, a repeating
	 * scratch texture, the layout, and a start time for each sprite.
	 */
	@Override
	public void start() {
        final Fonts fonts = Fonts.instance;
		
		fonts.screen = this;
		
		ScrollingBackdrop backdrop = (ScrollingBackdrop)fonts.backdrop;
		if (backdrop == null) {
			backdrop = (ScrollingBackdrop)PoolableObject.pool[283];
			fonts.backdrop = backdrop;
			backdrop.texture = Assets.load(backdrop.palette[RuntimeBase.randomBelow(backdrop.palette.length - 1)]);
			(backdrop.scratchBuffer = Assets.load(1061).texture).bind();
			// GL_REPEAT wrapping
			backdrop.scratchBuffer.setWrapMode(10497);
			backdrop.layoutBackdrop();
			for (int i = 0; i < backdrop.items.length; i++) {
				final WaveSprite sprite = backdrop.items[i];
				sprite.active = false;
				// Each sprite starts inactive, scheduled at a random time within jitterB of
				// jitterA from now, so the sprites do not all start together.
				sprite.nextTime = Engine.time + RuntimeBase.randomInRange(sprite.jitterA - sprite.jitterB, sprite.jitterA + sprite.jitterB);
			}
			backdrop.advance();
		}		
		// Read again after the possible setup. Each start picks a new colour for drawBackdrop from
		// bands, and a missing texture falls back to asset 1058.
		backdrop = (ScrollingBackdrop)fonts.backdrop;
		backdrop.spare = backdrop.bands[RuntimeBase.randomBelow(backdrop.bands.length - 1)];
		if (backdrop.texture == null) backdrop.texture = Assets.load(1058);
		
		if (currentScene == null) {
			// build the scene, falling back to the shared empty one
			createDefaultScene();
			if (currentScene == null) {
				if (sharedScene == null) sharedScene = new RootWidget();
				currentScene = sharedScene;
			}
		}
		// Key mode is worked out again on every start; focus then goes to the first focusable
		// widget, if there is one.
		useKeyMode = Platform.hasInputDevice(4) || Platform.hasInputDevice(3);
		focusFirstWidget();
	}
	@Override
	public void update() {
		currentScene.onAttach();
		((ScrollingBackdrop)Fonts.instance.backdrop).advance();
	}
	/**
	 * Appends to focusStack. The order of calls fixes the order in which keys 9 and 10 cycle, and
	 * the first widget added gets focus in focusFirstWidget.
	 */
	public final void addFocusable(Widget widget) {
		if (focusStack == null) focusStack = new w_2(8);
		focusStack.a(widget);
	}
	/**
	 * Every child must be an AlphaFadeWidget, and there must be at least one, since count divides
	 * the height. The panel becomes widgetContainer with item 0 selected. Each row gets (height -
	 * 60) / count, clamped between one line and max(two lines, 95). With a height of 720, 10 items
	 * and a 30 px line, 66 stays within 30..95, so the panel is 660 high.
	 */
	public final void layoutPanel(WidgetGroup panel) {
	    final int lineHeight = Fonts.menuFont.lineHeight();
	    final int itemGap = Math.max(lineHeight * 200 / 100, 95);
	    final int count = panel.childCount;
	    int maxWidth = 0;
	    
	    for (int i = 0; i < count; i++) {
	        final AlphaFadeWidget item = (AlphaFadeWidget)panel.children[i];
	        // phase holds the text width that addTextItem measured; 120 is added for padding.
	        maxWidth = Math.max(item.phase, maxWidth);
	    }
	    
	    final int spacing = RuntimeBase.clampInt((Engine.height - 60) / count, lineHeight, itemGap);	    
	    maxWidth += 120;
	    
	    LayoutParams lparams = LayoutParams.create(2, 3);
	    lparams.marginLeft = 20;
	    lparams.marginBottom = 0;
	    lparams.marginTop = 0;
	    lparams.widthValue = maxWidth;
	    lparams.widthMode = 0;
	    lparams.heightValue = spacing * count;
	    lparams.heightMode = 0;
	    panel.margins = lparams;
	    widgetContainer = panel;
	    selectWidget(0);
	}
	@Override
	public void onResize() {
		if (currentScene != null) {
			currentScene.setBounds(0, 0, Engine.width, Engine.height);
		}
	}
	public abstract void buildScene(RootWidget scene, WidgetGroup panel);
	public void onWidgetEvent(int eventId, Object source) {
	}
	/**
	 * Calls the Activity's onBack directly, skipping this class's override, so it closes even
	 * during the overlay's back-key delay.
	 */
	public void close() {
		super.onBack();
	}
	public final void pushScene(RootWidget scene) {
		final Fonts fonts = Fonts.instance;		
		fonts.setupScene(scene, this, 1);
	}		
	/** The bottom buttons of a settings screen: BACK (event 1) and PROFILE (event 2). */
	public final void addDefaultButtons(RootWidget scene) {
		pushScene(scene);
		addNavButton(scene, 2, Base.NLS("PROFILE"), null);
	}
	/**
	 * Wraps a menu-font label in an AlphaFadeWidget that carries eventId and reports to listener.
	 * It records the text's measured width in phase for layoutPanel.
	 */
	public final ScrollGroup addTextItem(WidgetGroup mGrp, EventListener listener, int eventId, String text) {		
		final AlphaFadeWidget item = new AlphaFadeWidget();
		item.eventId = eventId;
		item.addListener(listener);
		item.margins = LayoutParams.DEFAULT;		
		final Label label = addButton(item, text, Fonts.menuFont, Fonts.menuColor, Fonts.menuItemParams);
		label.alignment =  34;
		item.phase = Fonts.menuFont.measureString(text);
		mGrp.addChild(item);
		return item;
	}
	/**
	 * Uses Fonts.createButton with this screen as listener, like addNavButton, but takes a width
	 * and argument 1 and adds to any group. addNavButton uses width -1 and argument 2 and adds to
	 * the scene directly.
	 */
	public final ScrollGroup addImageButton(WidgetGroup mGrp, int eventId, String text, TextureRegion image, int width) {
		final ScrollGroup group = Fonts.createButton(text, image, width, 1, 4);
		group.eventId = eventId;
		group.addListener(this);
		mGrp.addChild(group);
		return group;
	}
	public final void addNavButton(RootWidget scene, int eventId, String text, TextureRegion image) {
		final ScrollGroup group = Fonts.createButton(text, image, -1, 2, 4);
		group.eventId = eventId;
		group.addListener(this);
		scene.addChild(group);
	}
	/**
	 * b1 is the starting checked state, and i1 and i2 are the checked and unchecked images. The
	 * change event is sent before this screen is added as a listener.
	 */
	public final void addToggle(WidgetGroup mGrp, LayoutParams lparams, int eventId, boolean b1, TextureRegion i1, TextureRegion i2) {
		final ToggleButton toggle = new ToggleButton();
		toggle.setEnabled(true);
		toggle.eventId = eventId;
		if (toggle.checked != b1) {
			toggle.checked = b1;
			boolean val = b1;
			
			toggle.dispatchEvent(val ? 1 : 0, null);
		}
		toggle.checkedChild = i1;
		toggle.uncheckedChild = i2;
		toggle.addListener(this);
		toggle.margins = lparams;
		mGrp.addChild(toggle);
	}	
    /**
     * Returns true when it consumes the key. Presses are recorded in pressedKey and actions fire
     * on the matching release. The order is: panel navigation through widgetContainer, then focus
     * cycling through focusStack, then keys 7 and 8 triggering a widget in the lower half.
     */
    public final boolean handleMenuKey(final int key, final boolean pressed) {
		if (!useKeyMode) return false;
		
		// a key acts when it is released after being pressed here
		final boolean send = !pressed && pressedKey == key;
		
		handled: {
			// keys 9 and 10 step through the menu panel, 13 activates the selection
			if (widgetContainer != null) {
				if (!send) {
					// 0x2600 has bits 9, 10 and 13 set, so presses of those keys are swallowed
					// here and acted on when released.
					if (key < 32 && ((1 << key) & 0x2600) != 0) break handled;
				} else if (key == 9) {
					// At either end of the list, findNextFocusable returns -1 and nothing changes,
					// but the key is still consumed.
					final int index = findNextFocusable(findSelectedWidget(), -1);
					if (index != -1) {
						playSound();
						selectWidget(index);
					}
					break handled;
				} else if (key == 10) {
					final int index = findNextFocusable(findSelectedWidget(), 1);
					if (index != -1) {
						playSound();
						selectWidget(index);
					}
					break handled;
				} else if (key == 13) {
					// Sends the selected widget's eventId to handleEvent, which subclasses
					// override.
					final int index = findSelectedWidget();
					if (index != -1) {
						final Widget widget = widgetContainer.children[index];										
						handleEvent(widget.eventId, widget, null);
					}
					break handled;
				}
			}
			
			// keys 9 and 10 move the focus through the focus stack
			if (focusStack != null) {
				final Widget activeWidget = currentScene.captured;
				// Focus moves only if the captured widget does not take the key itself.
				if (!activeWidget.acceptsEvent(key)) {
					final int direction = key == 9 ? -1 : key == 10 ? 1 : 0;
					if (direction != 0) {
						if (!send) break handled;
						
						int index = -1;
						for (int j = 0; j < focusStack.a; j++) {
							if (activeWidget == ((Object[])focusStack.b)[j]) {
								index = j;
								break;
							}
						}
										
						Widget nextWidget = null;
						// If the current widget is not in the stack, index starts at -direction,
						// so the first step lands on entry 0 for either direction.
						if (index == -1) index = -direction;
						
						// Tries at most one full lap with wrap-around and skips widgets that have
						// no parent; with 3 entries at index 2 and direction 1, the next try is 0.
						// If no entry qualifies, control reaches the 7/8 check, which returns
						// false for keys 9 and 10.
						int idx = focusStack.a;
						while (idx-- > 0) {
							index = (index + direction + focusStack.a) % focusStack.a;
							final Widget widget = (Widget)((Object[])focusStack.b)[index];
							
							if (widget.hasParent()) {
								nextWidget = widget;
								break;
							}
						}
						
						if (nextWidget != null) {
							currentScene.captured = nextWidget;
							playSound();
							break handled;
						}
					}
				}
			}
			
			// keys 7 and 8 trigger the widget in their half of the screen
			if (key >= 32 || ((1 << key) & 0x180) == 0) return false;
			
			final ScrollGroup widget = findWidgetInHalf(key == 7);
			if (widget == null) return false;
			
			if (send) widget.dispatchEvent(widget.eventId, null);
		}
		// A consumed press records the key, and a consumed release clears it back to -1.
		pressedKey = send ? -1 : key;
		return true;			
    }	    
    @Override
    public void handleEvent(int eventId, final Object source, final Object context) {    	
    	// Passes the source widget's own eventId, not the eventId argument, and passes context in
    	// the source position.
    	if (source instanceof Widget) onWidgetEvent(((Widget)source).eventId, context);
    }
    /**
     * Restores the scene saved in overlay.content, or sharedScene if there is none. It does
     * nothing unless the overlay is showing.
     */
    public final void popOverlay() {
        if (currentScene == overlay) {
        	final RootWidget scene = overlay.content;
        	currentScene = scene != null ? scene : sharedScene;
        }
    }
    @Override
    public void onBack() {
    	// Back is ignored while the overlay shows and until 118800 has passed since
    	// lastActiveTime. showMessage with onItems false moves lastActiveTime back by that amount,
    	// so back works at once.
    	if (currentScene == overlay && Engine.time < lastActiveTime + 118800) return;
    	super.onBack();
    }
    @Override
    public final void configurationChanged() {
        // Focus is placed only when entering key mode, so a change while already in key mode keeps
        // the current focus.
        final boolean haveKeyMode = useKeyMode;
        useKeyMode = Platform.hasInputDevice(4) || Platform.hasInputDevice(3);
                
        if (useKeyMode && !haveKeyMode) focusFirstWidget();
    }
    /**
     * buildScene fills the vertical panel before it is attached, and buildButtons runs after it is
     * added, so buttons follow the panel in child order. onChange then runs once on the finished
     * tree.
     */
    public void createDefaultScene() {
		final RootWidget scene = new RootWidget();
		final WidgetGroup vLayout = new WidgetGroup();
		vLayout.layout = LinearLayout.VERTICAL;
		vLayout.margins = LayoutParams.DEFAULT;
		
		buildScene(scene, vLayout);
		scene.addChild(vLayout);
		buildButtons(scene);

		scene.onChange();
		currentScene = scene;
    }
    /**
     * Captures the first widget added to focusStack; it does nothing if none was ever added.
     */
    public final void focusFirstWidget()
    {
		if (focusStack == null) return;
		
		final Widget widget = (Widget)((Object[])focusStack.b)[0];		
		currentScene.setCapture(widget);		
    }
	@Override
	public void keyPressed(int source, int key) {
		// Outside key mode, keys 6 to 9 are not handled but switch on key mode and place focus, so
		// the first directional press only shows the focus.
		if (useKeyMode || key < 6 || key > 9) {
			if (handleMenuKey(key, true)) return;
			currentScene.onKey(key);
		} else {
			useKeyMode = true;
			focusFirstWidget();
		}
	}
	@Override
	public final void keyReleased(int source, final int key) {
        if (handleMenuKey(key, false)) return;
        // Keys that handleMenuKey does not consume go to the scene's onStyle before the Activity's
        // own handling.
        currentScene.onStyle(key);
		// Key 1 (back) goes to onBack and key 2 (menu) to onMenu.
		super.keyReleased(source, key);		
	}
	/**
	 * Sets clipContent only on the ScrollGroup at index and clears it on the rest. An index of -1,
	 * or one that is not a ScrollGroup, clears them all.
	 */
	public final void selectWidget(int index) 
	{
		if (widgetContainer == null) return;
		final int count = widgetContainer.childCount;		
		
		for (int i = 0; i < count; i++) {
			final Widget widget = widgetContainer.children[i];			
			if (widget instanceof ScrollGroup) {
				final ScrollGroup group = (ScrollGroup)widget;
				final boolean selected = i == index;
				if (group.clipContent != selected) group.clipContent = selected;
			}
		}
	}	
	@Override
	public void pointerPressed(int source, int key) {
		currentScene.onIdle(source, key);
	}
	@Override
	public void pointerDragged(int source, int key) {
		currentScene.onData(source, key);
	}
	@Override
	public void pointerReleased(int source, int key) {
		currentScene.onClick(source, key);
	}
	@Override
	public void onMenu() {
	}
	/**
	 * Draws the backdrop, then in key mode a Fonts.focusColor fill behind the captured widget if
	 * it is in focusStack, then the scene on top.
	 */
	@Override
	public void render() {
		drawBackdrop();
		
		if (useKeyMode && focusStack != null) {
			final Widget focusedWidget = currentScene.captured;
			
			if (focusedWidget != null) {
				if (currentScene != focusedWidget) {
					for (int i = 0; i < focusStack.a; i++) {
						if (((Object[])focusStack.b)[i] == focusedWidget) {
							final Rect bounds = focusedWidget.getBounds();
							Canvas.fillRect(Fonts.focusColor, bounds.x, bounds.y, bounds.width, bounds.height);
							break;
						}
					}					
				}
			}
		}
		
		currentScene.paint();
	}
	public void drawBackdrop() {
        final Fonts fonts = Fonts.instance;
        final ScrollingBackdrop mBackdrop = (ScrollingBackdrop)fonts.backdrop;
        // showBackground comes from whichever screen last ran start(), which is not always this
        // one.
        final boolean showBack = ((BaseScreen)fonts.screen).showBackground;		
		Graphics.setBlendMode(0);		
		RenderUtils.drawWithAlpha(mBackdrop.texture, mBackdrop.transform);
		
		for (int i = 0; i < mBackdrop.items.length; i++) {
			final WaveSprite grid = mBackdrop.items[i];			
			if (grid.active) grid.animator.update();
		}
		
		// Otherwise draws the scratch texture as a 4-vertex triangle strip, shifted horizontally
		// by scrollOffset minus scrollLimit; a difference of 131072 shifts it by 2.0.
		if (showBack) {
			Canvas.fillRect(-1442840576, 0.0F, 0.0F, Engine.width, Engine.height);
		} else {		
			Graphics.setColor(mBackdrop.spare);
			Graphics.bindTexture(mBackdrop.scratchBuffer);
			Graphics.bindVertexBuffer(ScrollingBackdrop.backdropMesh, 0);
			
			final int offInt = mBackdrop.scrollOffset - ScrollingBackdrop.scrollLimit;
			// the offset is 16.16 fixed point
			RenderState.stateFlags |= 1;
			final Matrix matrix = RenderState.scratchMatrix;
			matrix.m03 = offInt / 65536.0F;
			matrix.m13 = 0 / 65536.0F;
			RenderState.activeMatrix = matrix;
						
			Graphics.drawArrays(5, 0, 4);			
		}
	}
	
	/**
	 * Shows message wrapped to 80% of the screen width, and saves the scene to return to unless
	 * the overlay is already showing. The text is wrapped again only when message differs from the
	 * stored label. With onItems false this screen listens to the panel and back can dismiss it at
	 * once; with onItems true back waits.
	 */
	public final void showMessage(String message, boolean onItems) {		
		if (overlay == null) {
			final Font font = Fonts.messageFont;
			DialogPanel mPanel = new DialogPanel();
			mPanel.frameLayout = font;
			overlay = mPanel;
		}
		if (currentScene != overlay) overlay.content = currentScene;		
		if (!Platform.equal(overlay.label, message)) {			
			int size = Engine.width * 80 / 100;
			Font font = overlay.frameLayout;
			overlay.label = font.wrapText(size, message);
			if (overlay.textPainter == null) overlay.textPainter = font.createState();
			overlay.textPainter.setText(16, overlay.label);
		}
		lastActiveTime = Engine.time;
		overlay.removeListener(this);
		if (!onItems) {
			lastActiveTime -= 118800;
			overlay.addListener(this);
		}		
		currentScene = overlay != null ? overlay : sharedScene;
	}
}
