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
 * buys the cannon up to its limit, the purchase is in the save once the map shows again, the
 * bought cannon dragged onto the base is placed, and BATTLE fights with it; the defenses tab's gun
 * nest is bought from its page. The loader runs once
 * a process, so this class takes a sandbox of its own.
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

    @Test
    public void theCannonIsBoughtToItsLimitSavedPlacedAndFoughtWith() throws Exception {
        MapScreen m = customize();
        GameActivity campaign = game.campaign;
        // the cannon's page, opened twice, holds its text and its Buy button once
        Widget row = openRowTwice(m, 0, m.weaponList);
        assertSame(m.towerPanel, m.screens.topScreen);
        assertEquals(2, m.towerPanel.childCount);
        Label buy = m.towerPanel.statusLabel;
        int credits = RuntimeBase.readBit(m.rules.costIndex);
        tap(m, buy);
        assertEquals(credits - 50, RuntimeBase.readBit(m.rules.costIndex));
        // one cannon is the limit: the page offers no Buy button any more and a tap buys nothing
        assertFalse(buy.hasParent());
        tap(m, buy);
        assertEquals(credits - 50, RuntimeBase.readBit(m.rules.costIndex));
        SpawnGroup cannon = m.towerPanel.unit;
        assertEquals(1, cannon.countAll(m.rules));
        // back on the map, the purchase is saved: the start's load of the save file brings it back
        m.onBack();
        m.onBack();
        m.onBack();
        game.frames(60);
        assertSame(campaign, Application.instance.activity);
        campaign.resetProgress();
        assertEquals(0, cannon.countAll(m.rules));
        ByteBuffer save = GameApp.instance.saveStream.readPacket(Platform.loadFile(1));
        GameApp.instance.readSave(save, save.readByte() & 255);
        assertEquals(1, cannon.countAll(m.rules));
        // dragged from its row onto the base, the cannon is placed there and fights in the battle
        campaign.currentLevel = campaign.levels[1];
        m = play(campaign);
        tap(m, m.mainList.contentList.children[0]);
        m.pointerPressed(row.x + 40, row.y + 40);
        for (int k = 1; k <= 10; k++) m.pointerDragged(row.x + 40 - 37 * k, row.y + 40 + 31 * k);
        m.pointerReleased(row.x + 40 - 370, row.y + 40 + 310);
        assertEquals(1, m.world.towerCount);
        tap(m, m.battleButton);
        game.frames(5);
        assertEquals("Base", GameScreen.current.leftBoard.mapData.name);
        assertEquals(1, GameScreen.current.leftBoard.towerCount);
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
}
