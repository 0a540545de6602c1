package app.ui;

/**
 * How a widget sits in its parent's layout: margins outside its bounds, padding inside them,
 * size modes (0 fixed value, 1 percent of the space, 2 fill with weight value, other preferred
 * size) and alignment (alignX 0 centre, 1 start, 2 end, 5 stretch; alignY 0 centre, 3 start,
 * 4 end, 5 stretch).
 */
public final class LayoutParams {
	public static final LayoutParams DEFAULT = new LayoutParams();
	public static final LayoutParams FILL = create( 5, 5 );
	/** An alignment no layout knows, so layouts leave the widget's bounds alone. */
	public static final LayoutParams UNMANAGED = create( -1, -1 );
	public static final LayoutParams TEXT_PARAMS = create( 5, 0 );

	public int marginLeft, marginTop, marginRight, marginBottom;
	public int paddingLeft, paddingTop, paddingRight, paddingBottom;
	public int widthMode = 2, widthValue, heightMode = 2, heightValue;
	public int alignX, alignY;

	public static LayoutParams create( int alignX, int alignY ) {
		LayoutParams p = new LayoutParams();
		p.alignX = alignX;
		p.alignY = alignY;
		return p;
	}
}
