/*
 * Widget group base whose subclasses apply a selected or unselected state.
 */
package game.ui;

import app.ui.WidgetGroup;

public abstract class ToggleControl extends WidgetGroup {

    public abstract void setSelected(boolean isSelected);
}
