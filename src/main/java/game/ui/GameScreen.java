package game.ui;

import app.levels.GameActivity;
import app.levels.MedalIcon;
import app.levels.SceneObject;
import app.levels.TextStyleData;
import app.levels.ToggleWidget;
import app.runtime.RuntimeBase;
import app.screen.StringTable;
import app.ui.Label;
import com.android.billingclient.api.w_2;
import game.SoundEffect;
import mojo.Activity;
import mojo.Application;
import mojo.Base;
import mojo.RenderState;

/**
 * The battle screen: one world of two boards, the player's on the left and the opponent's
 * mirrored on the right (x measured from 2200). GameActivity builds it once and calls
 * startBattle; update steps the world until a board's health reaches 0, then the result cards
 * follow one tap at a time: the score list reports to GameActivity.enterLevel, and the reward cards
 * follow it.
 */
public final class GameScreen extends CollisionSpace {
    public static GameScreen current;
    /** The screen GameActivity pushes next: the map screen or this one. */
    public static Activity view;
    public static int screenWidth, screenHeight;
    public static Arena leftBoard, rightBoard;
    /** 0 setting up, 1 fighting, 2 over. */
    public static int state;
    /** True while the world is not stepped, so boards flush their changes at once. */
    public static boolean paused = true;
    public static float topCameraY;
    public static int earnedFlags;
    public static final StatCounter playerStats = new StatCounter(), battleStats = new StatCounter();
    public static SceneObject[] sprites = new SceneObject[512];
    public static int spriteCount;

    public final HudLayer hudRoot = new HudLayer();
    public GameHud hud;
    public final FadeButton hudButton = new FadeButton();
    public final ToggleWidget concedeButton = new ToggleWidget(5, false);
    public final MedalIcon targetIcon = new MedalIcon();
    public final PauseMenu pauseMenu = new PauseMenu();
    public StatusPanel statusPanel;
    public InfoDialog infoDialog;
    public SidebarPanel perksPopup;
    public ListMenu rosterBar, tooltip, extraPanel, messageLog;
    public CountdownWidget countdown;
    public ScoreListScreen scoreScreen;
    public ResultScreen resultScreen;
    public DialogScreen perkDialog, fortressDialog, medalDialog;
    public Label pauseLabel;
    /** The "MISS" text template that shots copy. */
    public final app.levels.FadingEffect missEffect = new app.levels.FadingEffect();
    /** The speed badge: titleText is the one shown, valueText "2x", subtitleText "3x". */
    public TextWidget speedWidget;
    public app.levels.OptionMenu scriptDialog;
    public final Arena playerBoard = new Arena(), enemyBoard = new Arena();
    public final ai.orders.BoardController opponentAi = new ai.orders.BoardController();
    public Unit2 activeUnit;
    public final w_2 selectedUnits = new w_2(8, false);
    public boolean selectionLocked, mirrored, replayLevel, won;
    public LandscapeTile nextLevel;
    public int cameraX, speed = 1, resultStep;
    /** The pointer's last x while it pans the camera, and whether it has panned since the press. */
    public int dragX;
    public boolean panned;
    /** Medals newly earned by the battle whose cards are still to be shown. */
    private int pendingMedals;

    public static Arena otherBoard(Arena board) {
        return board == leftBoard ? rightBoard : leftBoard;
    }

    /** Queues a sprite for this frame's draw pass. */
    public static void addSprite(SceneObject sprite) {
        if (spriteCount == sprites.length) sprites = java.util.Arrays.copyOf(sprites, spriteCount * 2);
        sprites[spriteCount++] = sprite;
    }

    /** Draws this frame's queued sprites in the order they came. */
    public static void drawSprites() {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].visible) sprites[i].update();
        }
    }

    /** Plays a sound panned by world x: 1100 is the centre, 0 and 2200 give -50 and +50. */
    public static void setProgressBar(float x, int soundId) {
        SoundEffect.playPanned(soundId, Math.max(-100, Math.min(100, (int) ((x - 1100f) / 22f))));
    }

    public GameScreen() {
        hudButton.eventId = 6;
        hudButton.addListener(this);
        concedeButton.addListener(this);
        // An empty world: the two sentinels point at each other, as clear() leaves them.
        listHead.prev = listTail;
        listTail.next = listHead;
        current = this;
    }

    public final void startBattle(LandscapeTile result) {
        // The battle is the view that GameActivity shows next; resetLevel makes the map that view.
        view = this;
        if (targetIcon.label == null) targetIcon.label = app.ui.Fonts.smallFont.createState();
        replayLevel = true;
        startLevel(result);
    }

    /** Loads both boards from the result's side entries and starts the fight. */
    public final void startLevel(LandscapeTile result) {
        nextLevel = result;
        clear();
        state = 0;
        resultStep = 0;
        activeUnit = null;
        selectedUnits.d();
        leftBoard = playerBoard;
        rightBoard = enemyBoard;
        playerBoard.loadLevel(result.primary, 1);
        enemyBoard.loadLevel(result.secondary, -1);
        insert(playerBoard);
        insert(enemyBoard);
        opponentAi.attachBoard(enemyBoard);
        insert(opponentAi);
        layoutBoardCamera();
        speed = 1;
        // The nuclear strike countdown stays off until neither board can still win (update).
        countdown.deadline = Integer.MAX_VALUE;
        countdown.owner = null;
        countdown.lastStep = -1;
        // The status box (layoutFrame) and the roster bar (onAttach) place themselves; the countdown
        // and the announcements draw where they like, and with no bounds take no HUD presses.
        countdown.margins = messageLog.margins = statusPanel.margins = rosterBar.margins = app.ui.LayoutParams.UNMANAGED;
        hudRoot.removeAllChildren();
        hudRoot.addChild(hud);
        hudRoot.addChild(statusPanel);
        hudRoot.addChild(rosterBar);
        hudRoot.addChild(countdown);
        // The concede button sits at the HUD's right end, the ability buttons at its left.
        hud.rowItems[0] = concedeButton;
        hud.rowCount = 1;
        concedeButton.text = StringTable.getString(24, 0);
        concedeButton.idleFrame = 397;
        concedeButton.activeFrame = 396;
        concedeButton.refreshFrame();
        if (!concedeButton.hasParent()) hud.addChild(concedeButton);
        onResize();
        updateButtons();
        statusPanel.setTarget(leftBoard);
        // The level's objectives (its third script) are announced at the start.
        messageLog.itemIndex = messageLog.panelWidth = messageLog.textHeight = 0;
        app.draw.ByteBuffer goals = result.cell.s;
        if (goals != null) {
            for (app.levels.StyleEntry goal : (app.levels.StyleEntry[]) goals.data) messageLog.addLabel(goal.text);
        }
        showObjectives();
        state = 1;
        paused = false;
    }

    public final void selectUnit(Unit unit) {
        unit.flagGuard = true;
        unit.updateEnergyBar();
        selectedUnits.a(unit);
    }

    /**
     * Selects the tower under a tap; with guarded units or the player's airship selected they are
     * sent to it instead.
     */
    public final void selectTower(Unit2 tower) {
        if (selectedUnits.a > 0) {
            for (int i = selectedUnits.a - 1; i >= 0; i--) {
                Unit unit = (Unit) ((Object[]) selectedUnits.b)[i];
                unit.flagGuard = false;
                unit.updateEnergyBar();
                unit.pathTo(tower);
            }
            selectedUnits.d();
            return;
        }
        // With the player's airship selected, the building is where it flies.
        if (statusPanel.mode == 2) {
            ((MovingUnit) statusPanel.selected).beginApproach(tower);
            statusPanel.setTarget(leftBoard);
            return;
        }
        // A tap on a charged special building of the player uses its ability, as the AI does.
        if (useAbility(tower)) return;
        activeUnit = tower;
        updateSelectionCursor();
        updateButtons();
    }

    /** Uses the ability of a charged special building of the player; false when there is none. */
    public final boolean useAbility(Unit2 tower) {
        Arena own = leftBoard;
        if (tower == own.baseTower && own.baseCharge >= 1) {
            own.baseCharge = 0;
            tower.tryFire();
            return true;
        }
        if (tower == own.goldTower && own.goldCharge >= 1) {
            own.assignHeroTarget();
            return true;
        }
        return tower == own.selectedTower && own.heroCharge >= 1 && own.launchMissile() != null;
    }

    /** Points the status box at the selected tower, or the player's board when none is. */
    public final void updateSelectionCursor() {
        if (activeUnit == null) {
            statusPanel.setTarget(leftBoard);
        } else {
            statusPanel.selected = activeUnit;
            statusPanel.mode = 0;
        }
    }

    /**
     * Shows the fire button for a powered manual-fire tower of the player, and one ability button
     * (event 7, its group the building's kind) for each special building of the player's board.
     */
    public final void updateButtons() {
        Unit2 unit = activeUnit;
        hudButton.setAlpha(unit != null && unit.isReady() ? 1 : 0);
        hud.setItemActive(hudButton, unit != null && unit.arena == leftBoard && unit.isCommanded() && unit.autoFire && unit.isManualFire());
        hud.clearItems();
        Unit2[] specials = {leftBoard.baseTower, leftBoard.goldTower, leftBoard.selectedTower};
        for (Unit2 special : specials) {
            if (special != null && !special.isDead()) hud.addItem(7, 396, 397, false, special.kind, special.title);
        }
        hud.layoutItems();
    }

    /** Puts the camera on the player's board, its ground at the bottom of the screen. */
    public final void layoutBoardCamera() {
        cameraX = 0;
        topCameraY = leftBoard.computeScrollLimit() - mojo.Engine.height;
    }

    /** True while an armed building of the board stands and a building of the other board stands to be shot. */
    public static boolean canStillWin(Arena board) {
        Arena other = otherBoard(board);
        boolean target = false;
        for (int i = 0; i < other.towerCount; i++) target |= !other.towers[i].isDead();
        if (!target) return false;
        for (int i = 0; i < board.towerCount; i++) {
            Unit2 tower = board.towers[i];
            if (!tower.isDead() && tower.weapons != null && tower.weapons.length > 0) return true;
        }
        return false;
    }

    /** Stage waves are over: the battle ends with the player's board still standing. */
    public final void advanceLevelState() {
        endBattle(leftBoard.livesDisplay > 0);
    }

    /** Shows the battle's announcements again. */
    public final void showObjectives() {
        // Shown from the start of its fade again, below the bottom status box.
        messageLog.itemCount = 0;
        messageLog.setBounds(0, 0, 0, mojo.Engine.height - 80);
        if (!messageLog.hasParent()) hudRoot.addChild(messageLog);
    }

    /** Leaves the battle as a loss. */
    public final void exitLevel(boolean report) {
        state = 2;
        paused = true;
        if (report && replayLevel) GameActivity.instance.enterLevel(false, 0, 0, 0, 1, null, null);
        replayLevel = false;
        Application.instance.setScreen(GameActivity.instance);
    }

    public final void endBattle(boolean playerWon) {
        state = 2;
        paused = true;
        won = playerWon;
        // Units lost by the player, and the opponent's losses by cause (Arena.recordHit).
        playerStats.kills = leftBoard.tickCount;
        battleStats.kills = rightBoard.tickCount;
        battleStats.lightKills = rightBoard.chainCount;
        battleStats.mediumKills = rightBoard.pierceCount;
        battleStats.heavyKills = rightBoard.dropCount;
        resultScreen.titleLabel.setText(0, Base.NLS(playerWon ? "VICTORY" : "DEFEAT"));
        // The opponent's fortress under the title; a won battle's band tells the XP it gives.
        resultScreen.subtitleLabel.setText(0, rightBoard.mapData.name);
        TextStyleData level = nextLevel.cell;
        resultScreen.footerLabel.setText(0, "+" + (level.n ^ level.v) + " " + Base.NLS("XP"));
        resultScreen.textHeight = playerWon ? 40 : 0;
        // The cards draw the shared dialog frame (as OptionMenu, InfoDialog) under a header band.
        resultScreen.frame = scoreScreen.frame = game.RenderUtils.acquireFrame(600, 440);
        perkDialog.panel = fortressDialog.panel = medalDialog.panel = resultScreen.frame;
        resultScreen.header = scoreScreen.header = app.render.TileBatch.batches[29];
        scoreScreen.columnWidth = 300;
        hudRoot.addChild(resultScreen);
        resultScreen.screenChanged();
    }

    @Override
    public final void update() {
        hudRoot.onAttach();
        if (state != 1) return;
        for (int i = 0; i < speed; i++) advance();
        // A battle that neither side can still win ends with the player's nuclear strike.
        if (countdown.owner == null && countdown.deadline == Integer.MAX_VALUE && !canStillWin(leftBoard) && !canStillWin(rightBoard)) {
            countdown.deadline = now + 30 * 7920;
        }
        if (leftBoard.livesDisplay <= 0) endBattle(false);
        else if (rightBoard.livesDisplay <= 0) endBattle(true);
    }

    /** One world step of 1/60 s: the tick clock moves on by 132 of its 7920 ticks a second. */
    public final void advance() {
        phase = 132;
        timeStep = phase / 7920f;
        now += phase;
        step();
    }

    @Override
    public final void render() {
        // The world is drawn through the view offset of the camera, the HUD without it.
        RenderState.offsetX = -cameraX;
        RenderState.offsetY = -topCameraY;
        RenderState.stateFlags |= 1;
        leftBoard.drawGrid(0);
        rightBoard.drawGrid(2200);
        spriteCount = 0;
        for (Widget w = sortedList(); w != null; w = w.parent) w.onUpdate();
        if (activeUnit != null) {
            activeUnit.fillHealthBar(targetIcon);
            if (targetIcon.visible) addSprite(targetIcon);
        }
        drawSprites();
        RenderState.offsetX = RenderState.offsetY = 0;
        RenderState.stateFlags |= 1;
        hudRoot.paint();
    }

    /** Shown again (after the pause menu): a running battle steps again. */
    @Override
    public final void start() {
        paused = state != 1;
    }

    @Override
    public final void onResize() {
        hudRoot.setBounds(0, 0, mojo.Engine.width, mojo.Engine.height);
        hud.layoutItems();
        hud.layoutRowItems();
        hudButton.setBounds(mojo.Engine.width - 100, mojo.Engine.height - 100, 90, 90);
    }

    @Override
    public final void onBack() {
        if (state == 1) {
            paused = true;
            Application.instance.setScreen(pauseMenu);
        }
    }

    @Override
    public final void pointerPressed(int x, int y) {
        hudRoot.onIdle(x, y);
        dragX = x;
        panned = false;
    }

    /** A drag on a HUD widget goes to it; elsewhere it pans the camera along the 2200-wide world. */
    @Override
    public final void pointerDragged(int x, int y) {
        if (hudRoot.hasCapture()) {
            hudRoot.onData(x, y);
            return;
        }
        cameraX = Math.max(0, Math.min(cameraX + dragX - x, 2200 - mojo.Engine.width));
        panned |= x != dragX;
        dragX = x;
    }

    @Override
    public final void pointerReleased(int x, int y) {
        if (hudRoot.hasCapture()) {
            hudRoot.onClick(x, y);
        } else if (state == 1 && !panned) {
            Unit2 tower = leftBoard.towerAtPixel(x + cameraX, y + (int) topCameraY);
            if (tower == null) tower = rightBoard.towerAtPixel(x + cameraX, y + (int) topCameraY);
            if (tower != null) selectTower(tower);
            else if (leftBoard.missileAt(x + cameraX, y + (int) topCameraY) != null) {
                // The player's airship: the status box shows its fuel until a building is tapped.
                statusPanel.selected = leftBoard.activeMissile;
                statusPanel.mode = 2;
            }
        }
        hudRoot.setCapture(null);
    }

    @Override
    public final void handleEvent(int event, Object source, Object data) {
        switch (event) {
            case 0:
            case 15:
                if (source == infoDialog) break;
                nextResult(source);
                break;
            case 3:
                onBack();
                break;
            case 4:
                // Each tap on the footer button steps the speed 1x, 2x, 3x and back to 1x.
                speed = speed % 3 + 1;
                speedWidget.titleText = speed == 2 ? speedWidget.valueText : speedWidget.subtitleText;
                if (speed == 1) speedWidget.removeFromParent();
                else if (!speedWidget.hasParent()) hudRoot.addChild(speedWidget);
                break;
            case 5:
                exitLevel(true);
                break;
            case 14:
                if (activeUnit != null) infoDialog.showInfo(hudRoot, activeUnit);
                break;
            case 44:
            case 46:
            case 47:
                statusPanel.setTarget(leftBoard);
                break;
            case 7:
                // An ability button: its group is the kind of the special building it uses.
                int kind = ((ToggleWidget) source).groupId;
                useAbility(kind == 3 ? leftBoard.baseTower : kind == 4 ? leftBoard.goldTower : leftBoard.selectedTower);
                break;
            case 6:
                // A ready manual-fire tower fires one shot (bit 0x4000, used up by the shot).
                if (activeUnit != null && activeUnit.isReady()) activeUnit.setFlags(0x4000, 0x4000);
        }
    }

    /**
     * Result card, then the score list, then a card for each reward (a won level's perk o and
     * fortress layout p the first time, a medal newly earned), then back to the campaign. The
     * level record's l, m and n are the score, credits and XP a won battle gives.
     */
    public final void nextResult(Object card) {
        if (state != 2) return;
        hudRoot.removeChild((app.ui.Widget) card);
        TextStyleData level = nextLevel.cell;
        int score = won ? (level.l ^ level.v) + (int) leftBoard.livesDisplay + battleStats.kills * 10 : 0;
        int credits = won ? level.m ^ level.v : 0, xp = won ? level.n ^ level.v : 0;
        if (resultStep++ == 0) {
            scoreScreen.titleLabel.setText(0, Base.NLS(won ? "VICTORY" : "DEFEAT"));
            scoreScreen.subtitleLabel.setText(0, rightBoard.mapData.name);
            scoreScreen.rowCount = 0;
            scoreScreen.addRow(Base.NLS("KILLS"), battleStats.kills, -1);
            scoreScreen.addRow(Base.NLS("LOSSES"), playerStats.kills, -1);
            // In the colours of the customize screen's rows.
            scoreScreen.addRow(Base.NLS("SCORE"), score, -2097152);
            scoreScreen.addRow(Base.NLS("CREDITS"), credits, -79296);
            scoreScreen.addRow(Base.NLS("EXPERIENCE"), xp, -1);
            hudRoot.addChild(scoreScreen);
            scoreScreen.screenChanged();
            return;
        }
        if (resultStep == 2) {
            GameActivity campaign = GameActivity.instance;
            NodeTable catalog = campaign.board.index;
            NameItem perk = null;
            ItemEntry layout = null;
            if (won && nextLevel.tint == 0) {
                if ((level.o ^ level.v) != 0) perk = (NameItem) catalog.buckets[level.o ^ level.v];
                for (ItemEntry entry : catalog.edgeNodes) {
                    if (entry.getDefinition() == level.p) layout = entry;
                }
            }
            SearchState s = campaign.searchState;
            int medals = RuntimeBase.readBit(s.startIndex);
            if (won) earnedFlags |= 1;
            campaign.enterLevel(won, score, credits, xp, won ? 0 : 1, perk, layout);
            medals = RuntimeBase.readBit(s.startIndex) & ~medals;
            pendingMedals = medals;
            showNextMedal();
            if (layout != null) showReward(fortressDialog, layout.getName(), layout.label, layout.getDefinition().spacing);
            if (perk != null) {
                ItemType item = (ItemType) mojo.PoolableObject.pool[perk.refIndex];
                showReward(perkDialog, item.name, item.description, item.iconId);
            }
        }
        if (card == medalDialog && pendingMedals != 0) showNextMedal();
        if (perkDialog.hasParent() || fortressDialog.hasParent() || medalDialog.hasParent()) return;
        replayLevel = false;
        paused = true;
        Application.instance.setScreen(GameActivity.instance);
    }

    /** Shows a reward card over the others: its name, a line under the band and the figure. */
    public final void showReward(DialogScreen dialog, String name, String text, int figure) {
        dialog.subtitleLabel.setText(0, name);
        dialog.footerLabel.setText(0, text);
        dialog.background = app.render.Figure.figures[figure];
        hudRoot.addChild(dialog);
        dialog.screenChanged();
    }

    /** Shows the card of the next pending medal, if any, and takes it off the pending ones. */
    private void showNextMedal() {
        for (UnitRecord medal : GameActivity.instance.board.frames) {
            if ((pendingMedals & 1 << medal.reloadTime) != 0) {
                pendingMedals &= ~(1 << medal.reloadTime);
                showReward(medalDialog, medal.name, medal.description, medal.cost);
                return;
            }
        }
        pendingMedals = 0;
    }
}
