/*
 * A screen that wraps one vertical ScrollView, draws a shared gradient quad behind it, and draws
 * separator lines above each child after the first. initLayout must run before any layout, paint
 * or focus call, because it creates the list and, while the static cache is still null, the vertex
 * buffer that all instances share. attachToRoot hands capture to the list through the root widget.
 */
package game.ui;

import app.draw.RenderHolder;
import app.runtime.RuntimeBase;
import app.ui.FlexLayout;
import app.ui.RootWidget;
import app.ui.ScrollView;
import app.ui.Widget;
import app.ui.WidgetGroup;
import mojo.Canvas;
import mojo.Drawable;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.Rect;

public final class ListScreen extends Screen {
	/**
	 * Static scratch rectangle shared by every ListScreen.
	 */
	public static final Rect drawBuffer = new Rect();
	public static RenderHolder gradientCache;
	public ScrollView	contentList;
	public final void addItem(WidgetGroup item) { contentList.addChild(item); }
	@Override
	public final void attachToRoot() {
		// Walks parent links to the topmost widget, and capture is set only if that widget is a
		// RootWidget.
		Widget root = this;
		while (root.parent != null) root = root.parent;
		if (root instanceof RootWidget) ((RootWidget)root).setCapture(contentList);
	}
	public final void initLayout() {
		if (gradientCache == null) {
			RenderHolder holder = new RenderHolder();
			gradientCache = holder;

			// Corners 0 and 2 (x = 0) get one colour and corners 1 and 3 (x = 1) get the blended
			// one, so the colour changes left to right across a unit square that draw later
			// receives with the screen's position and size.
			int i = Drawable.applyColor(-14804975, 102, 0);
			GeometryData data = new GeometryData();
			data.allocate(4, 146);
			data.setVertex(0, 0.0f, 0.0f, 0, 0); data.setColor(0, -16777216);
			data.setVertex(1, 1.0F, 0.0F, 0, 0); data.setColor(1, i);
			data.setVertex(2, 0.0f, 1.0f, 0, 0); data.setColor(2, -16777216);
			data.setVertex(3, 1.0F, 1.0F, 0, 0); data.setColor(3, i);
			if (holder.renderer == null) holder.renderer = Graphics.createVertexBuffer(4, 146, false);
			holder.renderer.upload(data, 0, 0, 4);
			data.destroy();
		}
		contentList = new ScrollView();
		contentList.layout = new FlexLayout(0, 2);
		addChild(contentList);
	}
	@Override
	public final void onChange() {
		contentList.getPreferredSize(drawBuffer, width, height);
		contentList.setBounds(x, y, width, height);
	}
	@Override
	public final void paint() {
		gradientCache.draw(x, y, width, height);
		// Row bounds are in content coordinates, so the scroll offset is subtracted to get screen
		// y.
		int i = contentList.scrollOffset;
		// separator lines above each visible row
		for (int j = 1; j < contentList.childCount; j++) {
			Rect bounds = contentList.children[j].getBounds();
			int k = bounds.x;
			int m = bounds.y - i;
			// Rows above the top edge are skipped, and the first row below the bottom edge ends
			// the loop, which relies on the children being ordered top to bottom; with y 100 and
			// height 400, a row at 550 stops it.
			if (m >= y) {
				if (m > y + height) break;
				// Each separator is two one-pixel lines, the second one pixel lower in another
				// colour.
				Canvas.drawLine(-16777216, k, m + offsetY, k + bounds.width, m + offsetY);
				Canvas.drawLine(1972241, k, m + 1 + offsetY, k + bounds.width, m + 1 + offsetY);
			}
		}
		contentList.paint();
	}
	@Override
	public final void setFocused(boolean keepScroll) {
		// ScreenStack passes !remember: a screen pushed with remember true returns to the top and
		// stops any fling, while one restored by popScreen keeps its scroll.
		if (!keepScroll) {
			contentList.scrollOffset = RuntimeBase.clampInt(0, 0, Math.max(0, contentList.contentHeight - contentList.height));
			contentList.flingVelocity = 0.0f;
			contentList.scrollTarget = -1;
		}
	}
}
