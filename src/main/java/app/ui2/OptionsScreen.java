/*
 * Options screen, kept as one shared instance, with music and sound volume sliders, optional
 * right-click and restore rows, a reset row and a MessageDialog that confirms a reset. Slider and
 * toggle changes arrive in handleEvent, whose first argument carries the new slider value or the
 * toggle's on state. Volumes go to AudioManager at once and are copied into GameApp on back.
 * Sliders move in steps of ten volume points, so slider value 7 means volume 70.
 */
package app.ui2;

import mojo.Application;
import app.levels.GameActivity;
import app.screen.BaseScreen;
import app.screen.MessageDialog;
import app.screen.PromoCodeScreen;
import app.screen.StringTable;
import app.text.Font;
import app.ui.Fonts;
import app.ui.FlexLayout;
import app.ui.ImageWidget;
import app.ui.Label;
import app.ui.LayoutParams;
import app.ui.LinearLayout;
import app.ui.RootWidget;
import app.ui.SliderWidget;
import app.ui.Widget;
import app.ui.WidgetGroup;
import game.GameApp;
import game.SoundChannel;
import mojo.Base;
import mojo.Engine;
import mojo.TextureRegion;
import mojo.Platform;
import mojo.audio.AudioManager;
import net.hexage.redcon.MainActivity;

public final class OptionsScreen extends BaseScreen
{
    /**
     * Confirmation dialog pushed over this screen by the reset row; its answers come back to
     * handleEvent.
     */
    public MessageDialog optionList;
    public SliderWidget musicSlider;
    public SliderWidget soundSlider;
    /**
     * Records the row action that opened optionList; only 12 makes a confirmation reset progress.
     */
    public int lastEvent;
    public static final OptionsScreen instance;

    /**
     * Builds a row of two image buttons around a slider and returns the slider; the caller still
     * registers it as focusable.
     */
    public SliderWidget addVolumeSlider(
            final WidgetGroup group,
            final int eventId,
            final int value,
            final TextureRegion trackImage,
            final TextureRegion thumbImage,
            final int decEvent,
            final int incEvent) {
        final TextureRegion decImage = TextureRegion.tileSet.getTile(30);
        final TextureRegion incImage = TextureRegion.tileSet.getTile(29);
        final SliderWidget slider = new SliderWidget();
        slider.setEnabled(true);
        slider.maxValue = 100;
        slider.eventId = eventId;
        slider.labelHeight = 16;
        // The slider ends with a range of 0 to 10, one step per ten volume points.
        slider.maxValue = 10;
        slider.setValue(value);
        slider.trackImage = trackImage;
        slider.thumbImage = thumbImage;
        slider.addListener(this);
        final WidgetGroup row = new WidgetGroup();
        row.layout = new FlexLayout(16, 1);
        final ImageWidget decWidget = new ImageWidget();
        decWidget.eventId = decEvent;
        decWidget.image = decImage;
        decWidget.setEnabled(true);
        decWidget.addListener(this);
        final ImageWidget incWidget = new ImageWidget();
        incWidget.eventId = incEvent;
        incWidget.image = incImage;
        incWidget.setEnabled(true);
        incWidget.addListener(this);
        // The widget given incEvent (tile 29) sits left of the slider and the decEvent one (tile
        // 30) right of it. For music, event 7 jumps the slider to 10 and event 8 to 0; for sound,
        // 5 and 6 do the same.
        row.addChild(incWidget);
        row.addChild(slider);
        row.addChild(decWidget);
        group.addChild(row);
        return slider;
    }

    @Override
    public void start() {
        super.start();
        // refresh dereferences both sliders, which buildScene creates.
        this.refresh();
    }

    /** The sliders show the volumes that play, which may have changed while the screen was closed. */
    public void refresh() {
        // Integer division drops the units, so volume 75 shows as 7.
        this.musicSlider.setValue(AudioManager.musicVolume / 10);
        this.soundSlider.setValue(AudioManager.effectVolume / 10);
    }

    @Override
    public void buildButtons(final RootWidget f) {
        this.addDefaultButtons(f);
    }

    @Override
    public void buildScene(final RootWidget f, final WidgetGroup group) {
        BaseScreen.setLayout(group, 16, 0, 0, 0);
        group.layout = new FlexLayout(0, 2);
        // The GameApp volumes only seed the sliders here; refresh sets them from AudioManager on
        // each start.
        final int musicVolume = GameApp.musicVolume;
        final int soundVolume = GameApp.effectVolume;
        final Font titleFont = Fonts.titleFont;
        final TextureRegion thumbImage = TextureRegion.tileSet.getTile(28);
        final TextureRegion trackImage = TextureRegion.tileSet.getTile(27);
        final TextureRegion toggleOnImage = TextureRegion.tileSet.getTile(26);
        final TextureRegion toggleOffImage = TextureRegion.tileSet.getTile(25);
        final TextureRegion resetImage = TextureRegion.tileSet.getTile(23);
        final TextureRegion restoreImage = TextureRegion.tileSet.getTile(24);
        final FlexLayout rowLayout = new FlexLayout(0, 2);
        final LayoutParams rowParams = new LayoutParams();
        rowParams.marginTop = 8;
        rowParams.marginBottom = 8;
        rowParams.alignX = 5;
        final LayoutParams labelParams = new LayoutParams();
        labelParams.marginTop = 0;
        labelParams.marginBottom = 0;
        final LinearLayout tallAlignLeft = new LinearLayout(16, 1);
        final LayoutParams listParams = new LayoutParams();
        listParams.widthValue = 573;
        listParams.widthMode = 0;
        listParams.marginTop = 8;
        listParams.marginBottom = 8;
        final LayoutParams textParams = new LayoutParams();
        textParams.marginLeft = 8;
        textParams.alignX = 1;
        final LayoutParams toggleParams = new LayoutParams();
        toggleParams.alignX = 2;
        final WidgetGroup musicRow = BaseScreen.addGroup(group, rowLayout, rowParams);
        BaseScreen.addText(musicRow, labelParams, Base.NLS("MUSIC"), titleFont);
        // The music slider reports event 4, with edge buttons 7 and 8; the sound slider below uses
        // 3, 5 and 6.
        this.musicSlider = this.addVolumeSlider(musicRow, 4, musicVolume / 10, trackImage, thumbImage, 7, 8);
        this.addFocusable(this.musicSlider);
        final WidgetGroup soundsRow = BaseScreen.addGroup(group, rowLayout, rowParams);
        BaseScreen.addText(soundsRow, labelParams, Base.NLS("SOUNDS"), titleFont);
        this.soundSlider = this.addVolumeSlider(soundsRow, 3, soundVolume / 10, trackImage, thumbImage, 5, 6);
        this.addFocusable(this.soundSlider);
        // The right-click toggle appears only when the platform reports feature 2; it starts from
        // application flag 32, which event 15 writes back.
        if (Platform.hasFeature(2)) {
            final WidgetGroup rightClickRow = BaseScreen.addGroup(group, tallAlignLeft, listParams);
            BaseScreen.addText(rightClickRow, textParams, Base.NLS("RIGHT-CLICK ORDERS"), titleFont);
            this.addToggle(rightClickRow, toggleParams, 15, Application.instance.hasFlag(32), toggleOnImage,
                    toggleOffImage);
            this.addFocusable(rightClickRow);
            BaseScreen.registerFocusables(rightClickRow);
            rightClickRow.setEnabled(true);
        }
        // The restore row is left out when the current tier is 3; its button sends event 11.
        if (GameActivity.instance.currentTier() != 3) {
            final WidgetGroup restoreRow = BaseScreen.addGroup(group, tallAlignLeft, listParams);
            BaseScreen.addText(restoreRow, textParams, Base.NLS("RESTORE PURCHASES"), titleFont);
            this.addToggle(restoreRow, toggleParams, 11, true, restoreImage, restoreImage);
            this.addFocusable(restoreRow);
            BaseScreen.registerFocusables(restoreRow);
            restoreRow.setEnabled(true);
        }
        final WidgetGroup resetRow = BaseScreen.addGroup(group, tallAlignLeft, listParams);
        BaseScreen.addText(resetRow, textParams, Base.NLS("RESET CAMPAIGN"), titleFont);
        // Event 12 opens optionList rather than resetting directly.
        this.addToggle(resetRow, toggleParams, 12, true, resetImage, resetImage);
        this.addFocusable(resetRow);
        BaseScreen.registerFocusables(resetRow);
        resetRow.setEnabled(true);
    }

    @Override
    public void createDefaultScene() {
        super.showBackground = true;
        // At least one string is needed: the first becomes the dialog message and the rest its
        // labels, so 3 strings give labelCount 2 starting at index 1.
        final String[] strings = StringTable.getStrings(73);
        (this.optionList = new MessageDialog()).type = 2;
        this.optionList.showBackground = true;
        final MessageDialog optionList = this.optionList;
        final String message = strings[0];
        optionList.message = message;
        final Label messageLabel = optionList.messageLabel;
        // The message label may not exist yet; when it does, its text is updated as well as the
        // field.
        if (messageLabel != null) {
            messageLabel.setText(message);
        }
        final MessageDialog optionList2 = this.optionList;
        final int length = strings.length;
        final int n = length - 1;
        optionList2.labels = strings;
        optionList2.labelCount = n;
        optionList2.labelOffset = 1;
        optionList2.addListener(this);
        super.createDefaultScene();
    }

    @Override
    public void handleEvent(final int eventId, final Object widget, final Object obj) {
        // Dialog answers: 0 returns to this screen; 1 resets progress if the reset row opened the
        // dialog and then goes to the main menu; other ids do nothing.
        if (widget == this.optionList) {
            if (eventId != 0) {
                if (eventId == 1) {
                    if (this.lastEvent == 12) {
                        GameActivity.instance.resetProgress();
                    }
                    Application.instance.setScreen(MainMenu.menuInstance);
                }
            }
            else {
                Application.instance.setScreen(this);
            }
        }
        else {
            final int fired = ((Widget) widget).eventId;
            switch (fired) {
                default: {
                    break;
                }
                case 9: {
                    BaseScreen.playSound();
                    // For toggles, the first argument is the new state, and non-zero means on.
                    Application.instance.setFlag(16, eventId != 0);
                    break;
                }
                case 10: {
                    BaseScreen.playSound();
                    Application.instance.setFlag(2, eventId != 0);
                    break;
                }
                case 15: {
                    BaseScreen.playSound();
                    Application.instance.setFlag(32, eventId != 0);
                    // Unlike the other flags, flag 32 is followed by configurationChanged.
                    Application.instance.configurationChanged();
                    break;
                }
                case 12: {
                    BaseScreen.playSound();
                    this.lastEvent = 12;
                    Application.instance.pushScreen(this.optionList);
                    break;
                }
                case 11: {
                    BaseScreen.playSound();
                    GameApp.instance.enterGame(GameActivity.instance, true);
                    break;
                }
                case 8: {
                    this.musicSlider.setValue(0);
                    break;
                }
                case 7: {
                    this.musicSlider.setValue(10);
                    break;
                }
                case 6: {
                    this.soundSlider.setValue(0);
                    break;
                }
                case 5: {
                    this.soundSlider.setValue(10);
                    break;
                }
                case 4: {
                    // The slider value arrives as the first argument, so 6 sets music volume 60 at
                    // once, and the state is marked changed.
                    Application.instance.dirty = true;
                    MainActivity activity = Platform.activity;
                    AudioManager.setMusicVolume(eventId * 10);
                    break;
                }
                case 3: {
                    Application.instance.dirty = true;
                    MainActivity activity = Platform.activity;
                    AudioManager.setEffectVolume(eventId * 10);
                    break;
                }
                case 2: {
                    BaseScreen.playSound();
                    GameApp.instance.switchScreen(PromoCodeScreen.instance);
                    break;
                }
                case 1: {
                    // Event 1 leaves the same way as the back action, which stores the volumes
                    // first.
                    this.onBack();
                    break;
                }
            }
        }
    }

    @Override
    public void onBack() {
        // Slider value 7 becomes volume 70 in GameApp; SoundChannel.setPlaying is then given the
        // music volume.
        final int musicVolume = this.musicSlider.value * 10;
        final int effectVolume = this.soundSlider.value * 10;
        GameApp.musicVolume = musicVolume;
        GameApp.effectVolume = effectVolume;
        // The volumes change here, so the state is marked changed (a save on the way to the profile
        // screen may have cleared the mark the sliders set).
        Application.instance.dirty = true;
        SoundChannel.setPlaying(musicVolume);
        super.onBack();
    }

    static {
        // Created once when the class loads; callers share this one screen, so its sliders and
        // lastEvent persist between visits.
        instance = new OptionsScreen();
    }
}
