/*
 * Enabled, filling group that paints its scrollbar first, so its children draw over it.
 */
package app.ui;

public class ScrollGroup extends WidgetGroup {
    public boolean clipContent;

    public ScrollGroup() {
        this.setEnabled(true);
        this.margins = LayoutParams.FILL;
    }

    @Override
    public void paint() {
        this.drawScrollbar();
        super.paint();
    }
}
