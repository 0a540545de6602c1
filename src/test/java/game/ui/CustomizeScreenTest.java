package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.draw.ByteBuffer;
import app.levels.FirstWin;
import app.levels.GameActivity;
import app.runtime.RuntimeBase;
import app.ui.Label;
import app.ui.Widget;
import game.GameApp;
import mojo.Application;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The customize screen that PLAY opens after a first win: a tab lists its row, the row's page
 * buys the cannon up to its limit, the bought cannon dragged onto the base is placed, both are in
 * the save when the app is left from this screen, the upgrade row's page upgrades it, and BATTLE
 * fights with it; the defenses tab's gun nest is bought from its page; a layout picked in LAYOUTS
 * keeps the buildings placed on the others and is the base in the battle; in the sandbox the gun
 * nest's page has no button and the stats show the winning streak. The loader runs once a
 * process, so this class takes a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "game.customize")
public class CustomizeScreenTest {
    FirstWin game;

    void tap(MapScreen m, int x, int y) throws InterruptedException {
        m.pointerPressed(x, y);
        m.pointerReleased(x, y);
        game.frames(1);
    }

    void tap(MapScreen m, Widget w) throws InterruptedException {
        tap(m, w.x + w.width / 2, w.y + w.height / 2);
    }

    MapScreen play(GameActivity campaign) throws InterruptedException {
        campaign.dispatch(1, null, null);
        game.frames(60);
        assertSame(campaign.mapScreen, Application.instance.activity);
        return campaign.mapScreen;
    }

    /** After a first win, PLAY on level 2 opens the customize screen. */
    MapScreen customize() throws InterruptedException {
        game = new FirstWin();
        game.campaign.currentLevel = game.campaign.levels[1];
        return play(game.campaign);
    }

    /** The tab's list shows, and its first row's page is opened twice; gives that row. */
    Widget openRowTwice(MapScreen m, int tab, ListScreen list) throws InterruptedException {
        tap(m, m.mainList.contentList.children[tab]);
        assertSame(list, m.screens.topScreen);
        Widget row = list.contentList.children[0];
        tap(m, row);
        m.onBack();
        tap(m, row);
        return row;
    }

    /** The row's building dragged from the row onto the base. */
    void drag(MapScreen m, Widget row) {
        m.pointerPressed(row.x + 40, row.y + 40);
        for (int k = 1; k <= 10; k++) m.pointerDragged(row.x + 40 - 37 * k, row.y + 40 + 31 * k);
        m.pointerReleased(row.x + 40 - 370, row.y + 40 + 310);
    }

    @Test
    public void theCannonIsBoughtToItsLimitSavedPlacedAndFoughtWith() throws Exception {
        MapScreen m = customize();
        GameActivity campaign = game.campaign;
        // the cannon's page, opened twice, holds its text and its Buy button once
        Widget row = openRowTwice(m, 0, m.weaponList);
        assertSame(m.towerPanel, m.screens.topScreen);
        assertEquals(2, m.towerPanel.childCount);
        Label buy = m.towerPanel.statusLabel;
        // its box leaves a line and the gap after it on the left: 16 + 4 at 480 high
        assertEquals(20, buy.margins.marginLeft);
        int credits = RuntimeBase.readBit(m.rules.costIndex);
        tap(m, buy);
        assertEquals(credits - 50, RuntimeBase.readBit(m.rules.costIndex));
        // one cannon is the limit: the page offers no Buy button any more and a tap buys nothing
        assertFalse(buy.hasParent());
        tap(m, buy);
        assertEquals(credits - 50, RuntimeBase.readBit(m.rules.costIndex));
        SpawnGroup cannon = m.towerPanel.unit;
        assertEquals(1, cannon.countAll(m.rules));
        // dragged from its row onto the base, the cannon is placed there
        m.onBack();
        drag(m, row);
        assertEquals(1, m.world.towerCount);
        // the app left from this screen (MainActivity.onPause saves what changed): the start's load
        // of the save file brings the purchase and the placement back
        Application.instance.saveChanged();
        campaign.resetProgress();
        assertEquals(0, cannon.countAll(m.rules));
        assertEquals(0, m.selectedData.cellCount);
        ByteBuffer save = GameApp.instance.saveStream.readPacket(Platform.loadFile(1));
        GameApp.instance.readSave(save, save.readByte() & 255);
        assertEquals(1, cannon.countAll(m.rules));
        assertEquals(1, m.selectedData.cellCount);
        m.onBack();
        game.frames(60);
        assertSame(campaign, Application.instance.activity);
        // the second row is the cannon's upgrade: its page buys it for $80 in place of the placed
        // cannon, and BATTLE fights with the upgraded one
        campaign.currentLevel = campaign.levels[1];
        m = play(campaign);
        assertEquals(1, m.world.towerCount);
        RuntimeBase.addToBitWord(m.rules.costIndex, 80);
        credits = RuntimeBase.readBit(m.rules.costIndex);
        tap(m, m.mainList.contentList.children[0]);
        tap(m, m.weaponList.contentList.children[1]);
        tap(m, m.towerPanel.statusLabel);
        assertEquals(credits - 80, RuntimeBase.readBit(m.rules.costIndex));
        assertEquals(1, cannon.countAll(m.rules));
        assertEquals(1, m.world.towers[0].level);
        tap(m, m.battleButton);
        game.frames(5);
        assertEquals("Base", GameScreen.current.leftBoard.mapData.name);
        assertEquals(1, GameScreen.current.leftBoard.towerCount);
        assertEquals("Cannon II", GameScreen.current.leftBoard.towers[0].name);
        // a save read later (as after a restart or a cloud load) makes the map the view again; the
        // next battle is still the one that shows
        campaign.resetLevel();
        campaign.openLevelMenu();
        assertSame(GameScreen.current, GameScreen.view);
    }

    @Test
    public void theGunNestPageHoldsItsButtonOnceAndBuysWhatTheCreditsAllow() throws Exception {
        MapScreen m = customize();
        openRowTwice(m, 2, m.defenseList);
        assertSame(m.unitPanel, m.screens.topScreen);
        assertEquals(1, m.unitPanel.childCount);
        // $60 of the $100: a second one is not paid for
        int credits = RuntimeBase.readBit(m.rules.costIndex);
        tap(m, m.unitPanel.button);
        tap(m, m.unitPanel.button);
        assertEquals(credits - 60, RuntimeBase.readBit(m.rules.costIndex));
    }

    @Test
    public void theLayoutPickedLastFightsAndEachKeepsItsBuildings() throws Exception {
        game = new FirstWin();
        MapScreen m = game.campaign.mapScreen;
        // the Keep that the first level gives is owned too
        m.rules.addCell(m.catalog.edgeNodes[1]);
        game.campaign.resetLevel();
        game.campaign.currentLevel = game.campaign.levels[1];
        m = play(game.campaign);
        TileMap first = m.world.mapData;
        tap(m, m.mainList.contentList.children[0]);
        tap(m, m.weaponList.contentList.children[0]);
        tap(m, m.towerPanel.statusLabel);
        m.onBack();
        drag(m, m.weaponList.contentList.children[0]);
        assertEquals(1, m.world.towerCount);
        m.onBack();
        tap(m, m.mainList.contentList.children[3]);
        ListScreen layouts = m.layoutList;
        ButtonWidget a = (ButtonWidget) layouts.contentList.children[0], b = (ButtonWidget) layouts.contentList.children[1];
        ButtonWidget other = a.target == first ? b : a, back = a.target == first ? a : b;
        tap(m, other);
        assertEquals(0, m.world.towerCount);
        tap(m, back);
        assertEquals(1, m.world.towerCount);
        tap(m, other);
        tap(m, m.battleButton);
        game.frames(5);
        assertSame(other.target, GameScreen.current.leftBoard.mapData);
    }

    @Test
    public void theSandboxShowsTheWinningStreakAndNoEmptyButton() throws Exception {
        MapScreen m = customize();
        RuntimeBase.orBitsAt(m.rules.scoreIndex, 4096);
        RuntimeBase.setBitWord(m.rules.rankIndex, 2);
        m.statsPanel.refreshLabels();
        assertEquals(2, m.statsPanel.cachedSpeed);
        openRowTwice(m, 2, m.defenseList);
        assertEquals(0, m.unitPanel.childCount);
    }
}
