/*
 * Builds a single static profile screen with a Username field. buildScene creates a PromptScreen
 * and shows its title and value in a ScrollGroup, the only focusable entry, with this screen
 * registered as a listener. handleEvent routes callbacks by source. The message overlay closes
 * itself, and a null source carries numeric results shown through showMessage. A PromptScreen with
 * requestCode 1 either stores the entered name or saves context as its expectedValue. start calls
 * popOverlay so the screen opens on its content rather than on a message left over from before.
 */
package app.screen;

import mojo.Application;
import app.text.Font;
import app.ui.FlexLayout;
import app.ui.Label;
import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.ScrollGroup;
import app.ui.ScrollView;
import app.ui.Widget;
import app.ui.WidgetGroup;

import app.ui.Fonts;

import mojo.Activity;
import mojo.Base;
import mojo.Engine;
import mojo.Platform;
import mojo.Transition;

import net.hexage.redcon.MainActivity;

public final class PromoCodeScreen extends BaseScreen {
	public static final PromoCodeScreen instance;

	public PromptScreen nameField;
	
	static {
		final PromoCodeScreen screen = new PromoCodeScreen();
		screen.showBackground = true;
		instance = screen;
	}
	
	@Override
	public final void start() {
		super.start();
		popOverlay();
	}
	
	@Override
	public final void buildButtons(RootWidget scene) {
		pushScene(scene);
	}
	@Override
	public final void buildScene(RootWidget scene, WidgetGroup panel) {
		final int side = Fonts.profileMarginLeft;
		final int width = BaseScreen.percentOfWidth(Fonts.profileMarginPercent);
		BaseScreen.setLayout(panel, side, width, Fonts.profileMarginRight, width);
        
		nameField = new PromptScreen();
		nameField.requestCode = 1;
		nameField.showDialog = true;
		nameField.dialogTitle = Base.NLS("Username");        
		// The field starts as "-"; if its value label already exists, it is updated and laid out
		// again.
		if (!Platform.equal("-", nameField.startPayload)) {
			nameField.startPayload = "-";
			final Label valueLabel = nameField.overlay;
			if (valueLabel != null) {
				valueLabel.setText("-");
				nameField.overlay.onChange();
			}
		}
		nameField.dialogStyle = 20;
		nameField.addListener(this);		
		         
	    WidgetGroup fieldLayout = new ScrollView();
	    fieldLayout.layout = new FlexLayout(8, 2);
	    panel.addChild(fieldLayout);
	    
		LayoutParams lparams = new LayoutParams();
		lparams.alignY = 3;
		lparams.alignX = 1;
		lparams.marginRight = 8;
	    Font labelFont = Fonts.titleFont;
	    addButton(fieldLayout, Base.NLS("PROFILE"), labelFont, Fonts.labelColor, lparams);		
	    
	    PromptScreen prompt = nameField;
	    prompt.parentScreen = this;

	    Font valueFont = Fonts.valueFont;
	    // Shared cached params: tile (1, 3) for both texts in the field and (5, 3) for the field
	    // group.
	    LayoutParams fieldParams = getCachedTile(1, 0x3);
	    LayoutParams buttonParams = getCachedTile(5, 0x3);

	    final FlexLayout fieldVLayout = new FlexLayout(0, 2);
	    final ScrollGroup inputGroup = new ScrollGroup();
	    inputGroup.layout = fieldVLayout;
	    inputGroup.margins = buttonParams;
	    inputGroup.addListener(prompt);	    
	    
	    // An empty string replaces null so the value label always gets text.
	    if (prompt.startPayload == null) prompt.startPayload = "";	    
	    addButton(inputGroup, prompt.dialogTitle, valueFont, Fonts.labelColor, fieldParams);
	    prompt.overlay = addButton(inputGroup, prompt.startPayload, valueFont, Fonts.valueColor, fieldParams);
	    
	    fieldLayout.addChild(inputGroup);
	    prompt.textEntry = inputGroup;
	    addFocusable(nameField.textEntry);
	}
	@Override
	public final void onWidgetEvent(int eventId, Object source) {
		// Only the low byte is tested, so any id whose low byte is 1 acts as back.
		if ((eventId & 0xff) == 0x1) onBack();
	}
	@Override
	public final void handleEvent(int eventId, Object source, Object context) {
		if (source == overlay) {
			popOverlay();
			return;
		}
		// Events with no source: 1 reports a connection failure, 2 closes the message, 9 reports a
		// failed redeem, and 10 an accepted one with context added.
		if (source == null) {
			if (eventId != 1) {
				if (eventId == 2) {
					popOverlay();
					return;
				}
				switch (eventId) {
				case 9:
					showMessage(Base.NLS("Cannot Redeem Promocode"), false);
					break;
				case 10:
					showMessage(Base.NLS("Promocode Accepted") + "\n" + context, false);
					break;
				case 11:
					throw null;
				case 12:
					throw null;
				default:
					break;
				}
			} else {
				showMessage(Base.NLS("Connection Failed"), false);
			}
			return;
		}
		if (source instanceof PromptScreen) {
			final int requestCode = ((PromptScreen)source).requestCode;
			if (requestCode != 1) {
				if (requestCode == 3) {
					if (eventId == 1) {
						throw null;
					}
					String error = (String)context;
					Activity current = Application.instance.activity;
					Transition transition = Engine.transition;
					if ((current == transition ? transition.target : current) == this) {
						throw null;
					}
				}
			} else {
				if (eventId != 1) {
					// Event 2 carries the entered name: it becomes the field's value and label.
					final String value = (String)context;
					nameField.startPayload = value;
					nameField.overlay.setText(value);
					nameField.overlay.onChange();
					return;
				}
				PromptScreen prompt = nameField;
				MainActivity activity = Platform.activity;
				// context is stored as text, and null becomes the string "null".
				prompt.expectedValue = context == null ? "null" : context.toString();
			}
			return;
		}
		if (source instanceof Widget) {
			onWidgetEvent(((Widget)source).eventId, context);
		}
	}
	@Override
	public final void onMenu() {
		super.onMenu();
	}	
	
}
