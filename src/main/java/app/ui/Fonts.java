package app.ui;

import app.screen.BaseScreen;
import app.text.Font;
import app.ui2.ScrollingBackdrop;

import mojo.Base;
import mojo.Engine;
import mojo.EventListener;
import mojo.PoolableObject;
import mojo.TextureRegion;

/**
 * UI globals: the fonts GameApp picks from the font registry, colours, layout metrics that
 * follow the screen size, theme asset ids, and the standard bottom buttons. The one instance
 * (object type 16) keeps the menu backdrop shared by all menu screens and the screen that last
 * started.
 */
public final class Fonts extends PoolableObject {
	public static Fonts instance = new Fonts( 0 );

	public static Font hugeFont, bigFont, buttonFont, smallFont, menuFont, tinyFont, iconFont;
	/** Fonts by role, set from the registry fonts above by refreshMetrics. */
	public static Font titleFont, headerFont, large, messageFont, itemFont, captionFont, dialogFont, optionFont, normal, base;
	public static Font bodyFont, infoFont, valueFont, small, medium;
	/** The battle HUD's label font (GameActivity). */
	public static Font m;
	/** The small font is not a FontLayout. */
	public static boolean scaledSmallFont;
	/** Platform feature 5 (large touch targets). */
	public static boolean featureEnabled;
	/** Labels are disposed when their panel closes. */
	public static boolean autoDispose;
	public static LayoutParams defaultLayout;
	public static final LayoutParams menuItemParams = LayoutParams.create( 0, 0 );
	public static int selection, selectionStep;

	/** Metrics set by refreshMetrics from the screen size. */
	public static int padding, barHeight, margin;
	/** A text line and the gap after it, 24 and 6 at 720 high (Screen.layoutBox, FooterBar). */
	public static int lineHeight, lineSpacing;
	/** r: the campaign screen's side margin (GameActivity). */
	public static int r;
	public static int padX, padY, iconMargin, panelWidth, dialogPadding, dialogInset, profileMarginLeft, profileMarginRight;
	public static int marginPercent = 8, dialogMarginPercent = 8, profileMarginPercent = 8, dialogSidePercent = 8;
	public static int spacing = 12, dialogSpacing = 12;

	public static int textColor = -1;
	public static int titleColor = 0xFFF8AD46;
	public static int linkColor = 0xFF66CCFF;
	public static int focusColor = 0x40FFFFFF;
	/** Text colours by role. */
	public static int titleStyle = titleColor, headerColor = titleColor, dialogTitleColor = titleColor, labelColor = titleColor, captionColor = titleColor;
	public static int menuColor = -1, messageColor = -1, itemColor = -1, valueColor = -1, buttonColor = -1, bodyColor = -1, infoStyle = -1, optionStyle = -1, rowStyle = -1, cursorImage = -1;
	public static int linkStyle = linkColor;

	public static int splashImage = 1059, titleImage = 1060, linkIconId = 31;
	public static int splashBackground = 0xFF000000;
	public static int trialFlag = 256;
	public static int confirmAction;

	public ScrollingBackdrop backdrop;
	public BaseScreen screen;

	public Fonts( int kind ) {
		instance = this;
	}

	/** 720 px high is the reference size. */
	public static void refreshMetrics() {
		int h = Engine.height;
		padding = Math.max( 4, h * 8 / 720 );
		barHeight = h * 64 / 720;
		margin = Engine.width / 20;
		lineHeight = h * 24 / 720;
		lineSpacing = h * 6 / 720;
		padX = padY = iconMargin = padding;
		panelWidth = dialogPadding = dialogInset = profileMarginLeft = profileMarginRight = margin;
		titleFont = headerFont = large = bigFont;
		messageFont = itemFont = captionFont = dialogFont = optionFont = normal = base = buttonFont;
		bodyFont = infoFont = valueFont = small = medium = m = smallFont;
		r = margin;
	}

	/**
	 * A clickable group with an optional icon and a text, placed by alignX/alignY in its parent;
	 * a width above 0 fixes its width.
	 */
	public static ScrollGroup createButton( String text, TextureRegion icon, int width, int alignX, int alignY ) {
		ScrollGroup group = new ScrollGroup();
		group.layout = LinearLayout.HORIZONTAL;
		LayoutParams p = LayoutParams.create( alignX, alignY );
		p.marginLeft = p.marginTop = p.marginRight = p.marginBottom = padding;
		p.paddingLeft = p.paddingRight = padding * 2;
		p.paddingTop = p.paddingBottom = padding;
		if( width > 0 ) p.widthValue = width;
		group.margins = p;
		if( icon != null ) {
			ImageWidget iw = new ImageWidget();
			iw.image = icon;
			group.addChild( iw );
		}
		if( text != null ) BaseScreen.addButton( group, text, buttonFont, textColor, LayoutParams.DEFAULT );
		return group;
	}

	/** Adds the bottom-left BACK button that sends eventId to the listener. */
	public final ScrollGroup setupScene( RootWidget scene, EventListener listener, int eventId ) {
		ScrollGroup back = createButton( Base.NLS( "BACK" ), null, -1, 1, 4 );
		back.eventId = eventId;
		back.addListener( listener );
		scene.addChild( back );
		return back;
	}
}
