/*
 * Shows a yes/no style prompt: an optional message and extra labels, with buttons chosen by type.
 * Type 1 gives OK alone, type 3 gives CANCEL and OK, and any other value gives NO and YES. Each
 * answer, whether from a button, the back key or the answer keys, ends in dispatchEvent with 1 to
 * accept or 0 to decline. message, labels, labelOffset, labelCount and type must be set before
 * start() builds the scene.
 */
package app.screen;

import app.draw.TextUtil;
import app.text.Font;
import app.ui.Label;
import app.ui.FlexLayout;
import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.Widget;
import app.ui.WidgetGroup;

import app.ui.Fonts;

import mojo.Base;

public final class MessageDialog extends BaseScreen {
	public Label messageLabel;	
	public String message;
	public String[] labels;
	public int labelCount;
	public int labelOffset;
	public int type;


	@Override
	public final void buildButtons(final RootWidget scene) {
		if (type == 1) addNavButton(scene, 1, Base.NLS("OK"), null);
		else if (type == 3) {		
			addImageButton(scene, 2, Base.NLS("CANCEL"), null, -1);
			addNavButton(scene, 1, Base.NLS("OK"), null);			
		} else {
			addImageButton(scene, 2, Base.NLS("NO"), null, -1);
			addNavButton(scene, 1, Base.NLS("YES"), null);
		}
	}
	@Override
	public final void buildScene(RootWidget scene, WidgetGroup panel) {
		final int dialogWidth = BaseScreen.percentOfWidth(Fonts.dialogMarginPercent);
		BaseScreen.setLayout(panel, 0, dialogWidth, Fonts.dialogPadding, dialogWidth);
		panel.margins.alignY = 0;
        panel.layout = new FlexLayout(8, 2);
		final LayoutParams lparams = new LayoutParams();
		lparams.alignX = 5;
		lparams.marginLeft = 8;
		lparams.marginRight = 8;
		
		if (message != null) {
			messageLabel = BaseScreen.addButton(panel, message, Fonts.messageFont, Fonts.messageColor, lparams);
			messageLabel.alignment = 16;
		}
		final Font buttonFont = Fonts.itemFont;
		
		// labels must hold at least labelOffset + labelCount entries; blank entries add no label.
		for (int i = 0; i < labelCount; i++) {
			final String labelText = labels[labelOffset + i];
			if (!TextUtil.isBlank(labelText)) {
			    final Label btn = BaseScreen.addFocusableButton(panel, labelText, buttonFont, Fonts.itemColor, lparams);
			    btn.alignment = 16;
			}
		}
	}
	@Override
	public final void handleEvent(final int eventId, Object source, Object context) {
		// The button's own eventId decides: 2 declines, 1 accepts, and any other id is ignored.
		int id = ((Widget)source).eventId;
		if (id == 2)
		{
			BaseScreen.playSound();
			dispatchEvent(0, null);
			return;
		}
		if (id == 1)
		{
			BaseScreen.playSound();
			dispatchEvent(1, null);
		}
	}
	@Override
	public final void onBack() {
		BaseScreen.playSound();
		dispatchEvent(0, null);
	}
	@Override
	public final void keyPressed(int source, final int key) {
	    if (key == 13) {
	    	BaseScreen.playSound();
			dispatchEvent(1, null);
			return;
	    }
		// Keys 12 and 11 accept and decline only for types 2 and 3; key 13 accepts for every type.
		// Other keys fall through to the base key handling.
		if (type == 3 || type == 2) {	    			
	    	if (key == 12) {
	    		BaseScreen.playSound();
				dispatchEvent(1, null);
				return;
	    	}	    	
	    	if (key == 11) {
	    		BaseScreen.playSound();
				dispatchEvent(0, null);
				return;
	    	}
	    }	    
	    super.keyPressed(source, key);
	}
}
