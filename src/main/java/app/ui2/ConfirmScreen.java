/*
 * Two kinds of confirmation screen, selected by mode. Mode 0 shows a caption, a message, a cancel
 * button and an image button whose texture is loaded with the scene and freed on stop; confirming
 * opens the main menu's progress view. Other modes offer choice 1, which keeps the current
 * progress, and choice 2, which swaps in a lazily built yes/no dialog before choice 3 loads the
 * buffered save state. Either outcome hands control back to GameActivity. Mode 1 also ignores back
 * presses and draws the game's frame behind a full-screen fill.
 */
package app.ui2;

import mojo.Application;
import app.levels.GameActivity;
import app.screen.BaseScreen;
import app.screen.StringTable;
import app.text.Font;
import app.ui.Fonts;
import app.ui.FlexLayout;
import app.ui.LayoutParams;
import app.ui.LinearLayout;
import app.ui.RootWidget;
import app.ui.Widget;
import app.ui.WidgetGroup;
import mojo.Assets;
import mojo.Base;
import mojo.Engine;
import mojo.TextureRegion;
import mojo.Canvas;

public final class ConfirmScreen extends BaseScreen
{
    /**
     * 0 selects the message-and-image dialog; every other value selects the progress choice, and 1
     * also draws over the live game.
     */
    public final int mode;
    public String caption;
    // mode 0: text of the confirm button; other modes: the root widget of the main dialog
    public Object pending;

    /**
     * In mode 0 this is the TextureRegion for the confirm button, loaded by createDefaultScene and
     * disposed by stop; in other modes it is the RootWidget of the yes/no dialog, built on first
     * request by handleMenuChoice(2).
     */
    public Object cachedDialog;

    public ConfirmScreen(final int mode) {
        this.mode = mode;
        switch (mode) {
            // showBackground is left unset for mode 1; render paints the game frame behind it
            // instead.
            case 1:
                break;
            default:
                this.showBackground = true;
                break;
        }
    }

    /**
     * Lays out the panel and adds msg as one focusable button; it serves both the main dialog and
     * the yes/no dialog.
     */
    public static void layoutDialog(WidgetGroup group, String msg) {
        int margin = BaseScreen.percentOfWidth(Fonts.marginPercent);
        BaseScreen.setLayout(group, 0, margin, Fonts.panelWidth, margin);
        group.margins.marginRight = 0;
        FlexLayout layout = new FlexLayout(8, 2);
        group.layout = layout;
        LayoutParams params = new LayoutParams();
        params.alignX = 5;
        params.marginTop = 8;
        params.marginBottom = 8;
        BaseScreen.addFocusableButton(group, msg, Fonts.buttonFont, Fonts.buttonColor, params)
                .alignment = 16;
    }

    @Override
    public void createDefaultScene() {
        switch (this.mode) {
            case 0:
                if (this.cachedDialog == null) {
                    // The texture is loaded only when nothing is cached; buildButtons casts this
                    // field to TextureRegion in mode 0, so it has to be set before the buttons are
                    // built.
                    this.cachedDialog = Assets.load(1063);
                }
                super.createDefaultScene();
                break;
            default:
                super.createDefaultScene();
                break;
        }
    }

    private void noop() {
    }

    @Override
    public void start() {
        switch (this.mode) {
            default:
                super.start();
                break;
            case 1:
                // Mode 1 builds its scene like the base screen; render draws the game frame below it.
                super.start();
                break;
        }
    }

    @Override
    public void buildButtons(final RootWidget root) {
        switch (this.mode) {
            default:
                // Event 1 keeps progress and event 2 opens the yes/no dialog, as handled in
                // handleMenuChoice.
                addImageButton(root, 1, StringTable.getString(17, 0), null, -1);
                addNavButton(root, 2, StringTable.getString(16, 0), null);
                break;
            case 0:
                // In mode 0, event 2 cancels through onBack and event 1 confirms.
                addImageButton(root, 2, Base.NLS("CANCEL"), null, -1);
                addNavButton(root, 1, null, (TextureRegion) this.cachedDialog);
                break;
        }
    }

    @Override
    public final void buildScene(final RootWidget root, final WidgetGroup group) {
        switch (this.mode) {
            case 0: {
                int margin = BaseScreen.percentOfWidth(Fonts.marginPercent);
        BaseScreen.setLayout(group, 0, margin, Fonts.panelWidth, margin);
                group.margins.marginRight = 0;
                group.layout = new FlexLayout(8, 2);
                LayoutParams params = new LayoutParams();
                params.alignX = 5;
                params.marginTop = 8;
                params.marginBottom = 8;
                String caption = this.caption;
                if (caption != null) {
                    BaseScreen.addButton(group, caption, Fonts.captionFont, Fonts.captionColor, params)
                            .alignment = 16;
                }
                Font font = Fonts.buttonFont;
                // In this mode pending must already hold the button text as a String.
                BaseScreen.addFocusableButton(group, (String) this.pending, font, Fonts.buttonColor, params)
                        .alignment = 16;
                break;
            }
            default:
                // Remembers the main dialog so keyPressed and choice 4 can tell it apart from the
                // yes/no dialog and return to it.
                this.pending = root;
                layoutDialog(group, this.caption);
                break;
        }
    }

    @Override
    public void handleEvent(final int eventId, final Object widget, final Object obj) {
        // Non-zero modes route every button id through handleMenuChoice, which also covers the
        // yes/no ids 3 and 4.
        switch (this.mode) {
            default:
                this.handleMenuChoice(((Widget) widget).eventId);
                break;
            case 0:
                int fired = ((Widget) widget).eventId;
                if (fired == 2) {
                    this.onBack();
                    break;
                }
                if (fired == 1) {
                    BaseScreen.playSound();
                    final MainMenu menu = MainMenu.menuInstance;
                    menu.openProgress();
                    break;
                }
                break;
        }
    }

    @Override
    public void onBack() {
        switch (this.mode) {
            // Back is swallowed in mode 1, so one of the choices has to be picked.
            case 1:
                break;
            default:
                super.onBack();
                break;
        }
    }

    /**
     * Handles the progress choice. Every id first plays the click sound, and unknown ids do
     * nothing more.
     */
    public void handleMenuChoice(final int choice) {
        BaseScreen.playSound();
        switch (choice) {
            default:
                break;
            case 1:
                // Keep: the pending load is dropped, the game is flagged for refresh, this screen
                // stops and GameActivity becomes the application's activity again.
                final GameActivity instance = GameActivity.instance;
                instance.hasPendingLoad = false;
                // the kept progress is saved here and to the cloud on the next update
                instance.needsRefresh = true;
                instance.resumed = false;
                this.stop();
                Application.instance.activity = instance;
                // If this screen is the game's popup and a save is loading, the game updates its
                // state; otherwise it only refreshes its selection.
                if (this == instance.popup && instance.loadingSave) {
                    instance.updateState();
                    break;
                }
                instance.refreshSelection();
                break;
            case 2:
                // The dialog is built once and kept in cachedDialog; it shows string 13 and offers
                // NO as event 4 and YES as event 3.
                if (this.cachedDialog == null) {
                    final RootWidget root = new RootWidget();
                    final WidgetGroup dialog = new WidgetGroup();
                    dialog.layout = LinearLayout.VERTICAL;
                    dialog.margins = LayoutParams.DEFAULT;
                    layoutDialog(dialog, StringTable.getString(13, 0));
                    root.addChild(dialog);
                    addImageButton(root, 4, Base.NLS("NO"), null, -1);
                    addNavButton(root, 3, Base.NLS("YES"), null);
                    root.onChange();
                    this.cachedDialog = root;
                }
                this.currentScene = ((this.cachedDialog == null) ? BaseScreen.sharedScene : ((RootWidget)
                        this.cachedDialog));
                break;
            case 3: {
                // Replace: the buffered state is read at saveVersion, the level is reset and the
                // result saved, then control returns to the game as in choice 1.
                final GameActivity instance2 = GameActivity.instance;
                instance2.hasPendingLoad = false;
                instance2.loadingSave = true;
                instance2.readState(instance2.scratchBuffer, instance2.saveVersion);
                instance2.resetLevel();
                instance2.saveState();
                final GameActivity instance3 = GameActivity.instance;
                instance3.resumed = false;
                this.stop();
                Application.instance.activity = instance3;
                if (this == instance3.popup && instance3.loadingSave) {
                    instance3.updateState();
                    break;
                }
                instance3.refreshSelection();
                break;
            }
            case 4:
                // NO returns to the main dialog saved by buildScene, or to the shared scene if
                // none was saved.
                this.currentScene = ((this.pending == null) ? BaseScreen.sharedScene : ((RootWidget)
                        this.pending));
                break;
        }
    }

    @Override
    public void render() {
        switch (this.mode) {
            default:
                super.render();
                break;
            case 1:
                final GameActivity instance = GameActivity.instance;
                // The game renders first, the fill is drawn over it and the dialog is painted on
                // top; in any other order the game or the dialog would be covered.
                instance.render();
                Canvas.fillRect(-1442840576, 0.0f, 0.0f, (float) Engine.width, (float)
                        Engine.height);
                this.currentScene.paint();
                break;
        }
    }

    @Override
    public void keyPressed(final int mod, final int code) {
        switch (this.mode) {
            default:
                if (code == 11) {
                    // On the main dialog, key 11 keeps progress (1) and key 12 opens the yes/no
                    // dialog (2); on the yes/no dialog they answer NO (4) and YES (3).
                    this.handleMenuChoice((this.currentScene == (RootWidget) this.pending) ? 1 : 4);
                }
                else if (code == 12) {
                    this.handleMenuChoice((this.currentScene == (RootWidget) this.pending) ? 2 : 3);
                }
                else {
                    super.keyPressed(mod, code);
                }
                break;
            case 0:
                // Key code 13 confirms mode 0 just as the image button does.
                if (code == 13) {
                    BaseScreen.playSound();
                    final MainMenu menu = MainMenu.menuInstance;
                    menu.openProgress();
                    break;
                }
                super.keyPressed(mod, code);
                break;
        }
    }

    @Override
    public void stop() {
        switch (this.mode) {
            case 0:
                // The field is cleared after disposing, so the next createDefaultScene loads a
                // fresh texture instead of reusing a freed one.
                if (this.cachedDialog != null) {
                    ((TextureRegion) this.cachedDialog).dispose();
                    this.cachedDialog = null;
                }
                super.stop();
                break;
            default:
                super.stop();
                break;
        }
    }
}
