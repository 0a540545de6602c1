/*
 * Pause screen with five text items whose event ids 1 to 5 mean continue, objectives, options,
 * retry and quit. buildScene must run before update, which uses the panel and buttons it stores.
 * Callers set bits in dirtyFlags; update applies them on its next run, bit 1 relabelling the quit
 * item from quitLabel and bit 2 rebuilding the panel's children, then notifies the panel's parent
 * once and clears all bits.
 */
package game.ui;

import app.levels.GameActivity;
import app.screen.BaseScreen;
import app.screen.MessageDialog;
import app.screen.StringTable;
import app.ui.Label;
import app.ui.RootWidget;
import app.ui.Widget;
import app.ui.WidgetGroup;
import app.ui2.AlphaFadeWidget;
import app.ui2.OptionsScreen;
import game.GameApp;
import mojo.Base;

public final class PauseMenu extends BaseScreen {

    /**
     * Pending changes for update: bit 1 quit label, bit 2 panel rebuild; any other set bit only
     * triggers the change notification.
     */
    public int dirtyFlags;
    public WidgetGroup owner;
    public AlphaFadeWidget continueButton;
    public AlphaFadeWidget objectivesButton;
    public AlphaFadeWidget optionsButton;
    public AlphaFadeWidget retryButton;
    public AlphaFadeWidget quitButton;
    public MessageDialog listener;
    public String quitLabel;
    /**
     * When true, the rebuilt panel includes the objectives item.
     */
    public boolean visible;

    @Override
    public final void update() {
        super.update();
        if ((dirtyFlags & 1) != 0) {
            Label label = (Label) quitButton.children[0];
            label.setText(quitLabel);
        }

        if ((dirtyFlags & 2) != 0) {
            WidgetGroup group = this.owner;
            group.removeAllChildren();
            group.addChild(continueButton);
            // Same order as buildScene, with objectives present only while visible is true.
            if (visible) {
                group.addChild(objectivesButton);
            }
            group.addChild(optionsButton);
            group.addChild(retryButton);
            group.addChild(quitButton);
            layoutPanel(group);
        }

        if (dirtyFlags != 0) {
            owner.parent.onChange();
            dirtyFlags = 0;
        }
    }

    @Override
    public final void buildScene(RootWidget root, WidgetGroup panel) {
        owner = panel;

        // quitLabel and listener are created only on the first build and kept across later builds.
        if (quitLabel == null) {
            quitLabel = Base.NLS("QUIT");
        }

        if (listener == null) {
            // The dialog gets every string of table 73 as a label, with labelCount set to their
            // number.
            String[] strings = StringTable.getStrings(73);
            MessageDialog dialog = new MessageDialog();

            int type = 2;
            dialog.type = type;
            dialog.labels = strings;

            int labelCount = strings.length;
            dialog.labelCount = labelCount;

            dialog.showBackground = true;

            listener = dialog;
            dialog.addListener(this);
        }

        String label = Base.NLS("CONTINUE");
        continueButton = (AlphaFadeWidget) addTextItem(panel, this, 1, label);

        String objectives = Base.NLS("OBJECTIVES");
        objectivesButton = (AlphaFadeWidget) addTextItem(panel, this, 2, objectives);

        String options = Base.NLS("OPTIONS");
        optionsButton = (AlphaFadeWidget) addTextItem(panel, this, 3, options);

        String retry = Base.NLS("RETRY");
        retryButton = (AlphaFadeWidget) addTextItem(panel, this, 4, retry);

        String quit = quitLabel;
        quitButton = (AlphaFadeWidget) addTextItem(panel, this, 5, quit);

        layoutPanel(panel);
    }

    @Override
    public final void handleEvent(int event, Object source, Object data) {
        GameScreen current = GameScreen.current;
        // A null source throws NullPointerException, as throw null does, before the sound plays.
        if (source == null) {
            throw null;
        }

        BaseScreen.playSound();

        // Event ids outside 1..5 only play the sound.
        switch (((Widget) source).eventId) {
            case 1:
                GameApp.instance.setScreen(current);
                break;
            case 2:
                current.showObjectives();
                GameApp.instance.setScreen(current);
                break;
            case 3:
                GameApp.instance.switchScreen(OptionsScreen.instance);
                break;
            case 4:
                // When replayLevel is set, the activity re-enters the level before startLevel
                // restarts it from nextLevel.
                if (current.replayLevel) {
                    GameActivity.instance.enterLevel(false, 0, 0, 0, 0, null, null);
                }
                current.startLevel(current.nextLevel);
                GameApp.instance.setScreen(current);
                break;
            case 5:
                current.exitLevel(true);
                break;
        }
    }
}
