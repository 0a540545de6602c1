package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.levels.GameActivity;
import app.ui.Widget;
import app.ui2.OptionsScreen;
import mojo.Application;
import mojo.Engine;
import net.hexage.redcon.LoadedGame;
import net.hexage.redcon.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The first level's battle on the 800x480 surface, driven through the battle screen's pointer
 * handlers as the engine passes them on: the HUD, taps on buildings, the camera, the ability and
 * concede buttons, the shield, crews, the nuclear strike and the pause menu. A sandbox of its own,
 * as LevelBattleTest explains.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "game.battlehud")
public class BattleHudTest {
    GameScreen battle;

    /** The game loads once a sandbox (its tables are static); later tests play the level again. */
    @Before
    public void startFirstBattle() {
        if (GameScreen.current == null) {
            MainActivity activity = LoadedGame.load();
        }
        GameActivity.instance.currentLevel = GameActivity.instance.levels[0];
        GameActivity.instance.openLevelMenu();
        battle = GameScreen.current;
    }

    /** A press and release, a moment after the last one (buttons drop presses that come too soon). */
    void tap(int x, int y) {
        Engine.time += 2000;
        battle.pointerPressed(x, y);
        battle.pointerReleased(x, y);
    }

    void tap(Widget w) {
        tap(w.x + w.width / 2, w.y + w.height / 2);
    }

    void frames(int n) {
        for (int i = 0; i < n && GameScreen.state == 1; i++) battle.update();
    }

    @Test
    public void hudLaysOutItsBarsAndButtonsAndThePauseButtonPauses() {
        GameHud hud = battle.hud;
        assertTrue(hud.header.width > 0 && hud.footer.width > 0);
        battle.update();
        // Full health fills the 135-px bars of both boards.
        assertEquals(135, hud.healthBar.fillHeight, 0);
        assertEquals(135, hud.energyBar.fillHeight, 0);
        assertTrue(hud.healthBar.height > 0);
        // One ability button for each special building of the player (bunker, radar, hangar).
        assertEquals(3, hud.poolUsed);
        assertSame(battle.concedeButton, hud.rowItems[0]);
        assertTrue(battle.concedeButton.hasParent() && battle.concedeButton.width > 0);
        tap(hud.header);
        assertSame(battle.pauseMenu, Application.instance.activity);
    }

    @Test
    public void tapOnABuildingOpensItsStatus() {
        // The player's command post: world x 0..192, y -192..-96, the ground at the screen's bottom.
        tap(96, 336);
        assertEquals("Command", battle.activeUnit.title);
        battle.update();
        assertEquals("Command", battle.statusPanel.lastText);
        assertTrue(battle.statusPanel.contentHeight > 0);
    }

    @Test
    public void dragPansTheCameraToTheOpponent() {
        Engine.time += 2000;
        battle.pointerPressed(700, 300);
        battle.pointerDragged(200, 300);
        battle.pointerDragged(-1000, 300);
        battle.pointerReleased(-1000, 300);
        assertEquals(1400, battle.cameraX);
        assertNull(battle.activeUnit);
        // The opponent's command post, mirrored at the far end: world x 2008..2200.
        tap(700, 336);
        assertSame(battle.rightBoard, battle.activeUnit.arena);
    }

    @Test
    public void abilityButtonsUseTheirBuildings() {
        Arena own = battle.leftBoard, other = battle.rightBoard;
        frames(200);
        GameHud hud = battle.hud;
        for (int i = 0; i < 3; i++) tap(hud.itemPool[i]);
        // The bunker's: its gun fires.
        assertEquals(0, own.baseCharge, 0);
        assertTrue(own.baseTower.isAttacking());
        // The radar's: an enemy crew is struck down (its death effect, state 17).
        boolean struck = false;
        for (int i = 0; i < other.effectSet.a; i++) struck |= ((Unit) ((Object[]) other.effectSet.b)[i]).state == 17;
        assertTrue(struck);
        // The hangar's: the airship takes off and flies.
        MovingUnit airship = own.activeMissile;
        assertNotNull(airship);
        float x = airship.posX;
        frames(30);
        assertTrue(airship.posX > x);
        // Once over the base, a tap selects it and a tap on an opponent's building sends it there.
        frames(60);
        app.levels.SceneObject body = airship.mover;
        tap((int) (body.left + body.right) / 2, (int) ((body.top + body.bottom) / 2 - GameScreen.topCameraY));
        assertEquals(2, battle.statusPanel.mode);
        battle.cameraX = 1400;
        tap(700, 336);
        assertSame(other, airship.currentActor.arena);
        x = airship.posX;
        frames(30);
        assertTrue(airship.posX > x);
    }

    @Test
    public void theBunkersPulseTurnsAnOpponentsShellAsideAndItsMissileBackOnItsLauncher() {
        Arena own = battle.leftBoard, other = battle.rightBoard;
        com.android.billingclient.api.w_2 shells = new com.android.billingclient.api.w_2(8, false);
        Projectile shell = null;
        for (int i = 0; i < 600 && shell == null; i++) {
            frames(1);
            shells.d();
            battle.queryMask(shells, 2);
            for (int j = 0; j < shells.a && own.baseCharge >= 1; j++) {
                Projectile p = (Projectile) ((Object[]) shells.b)[j];
                if ((p.stateFlags & 2) == 0) shell = p;
            }
        }
        // The opponent's launcher has a missile (a straight shot, layer 8) in flight.
        shells.d();
        battle.queryMask(shells, 8);
        HomingMissile missile = (HomingMissile) ((Object[]) shells.b)[0];
        Unit2 launcher = (Unit2) missile.target;
        assertSame(other, launcher.arena);
        float health = own.livesDisplay, bunker = own.baseTower.health;
        tap(battle.hud.itemPool[0]);
        frames(1);
        assertEquals(health, own.livesDisplay, 0);
        assertEquals(bunker, own.baseTower.health, 0);
        // The opponent's shell in flight now misses, and its missile turns back on the launcher.
        assertTrue((shell.stateFlags & 2) != 0);
        assertSame(launcher, missile.source);
        float hp = launcher.health, board = other.livesDisplay;
        for (int i = 0; i < 600 && missile.energy > 0; i++) frames(1);
        assertTrue(launcher.health < hp);
        assertTrue(other.livesDisplay < board);
    }

    @Test
    public void theShieldTakesHits() {
        Turret shield = battle.leftBoard.explosionEffect;
        float full = shield.charge;
        frames(240);
        assertTrue(shield.charge < full);
    }

    @Test
    public void concedeLosesTheBattle() {
        tap(battle.concedeButton);
        assertEquals(2, GameScreen.state);
        assertSame(GameActivity.instance, Application.instance.activity);
    }

    @Test
    public void aBattleNeitherSideCanWinEndsWithTheNuclearStrike() {
        // Every armed building of both sides is shot down.
        for (Arena board : new Arena[] {battle.leftBoard, battle.rightBoard}) {
            for (int i = 0; i < board.towerCount; i++) {
                Unit2 tower = board.towers[i];
                if (tower.weapons != null && tower.weapons.length > 0) tower.onUpdate(tower.health, 39);
            }
        }
        frames(2);
        assertEquals(1, GameScreen.state);
        assertTrue(battle.countdown.deadline != Integer.MAX_VALUE);
        // The countdown runs out and the player's missile takes the opponent's board.
        frames(60 * 60);
        assertEquals(2, GameScreen.state);
        assertTrue(battle.won);
    }

    @Test
    public void aBattleOnAnEmptyBaseEndsWithItsResultCards() {
        // The second level plays the base the player builds, empty in a new game.
        GameActivity.instance.currentLevel = GameActivity.instance.levels[1];
        GameActivity.instance.openLevelMenu();
        battle = GameScreen.current;
        assertEquals(0, battle.leftBoard.towerCount);
        frames(2);
        assertTrue(battle.countdown.deadline != Integer.MAX_VALUE);
        frames(60 * 60);
        assertEquals(2, GameScreen.state);
        assertTrue(battle.resultScreen.hasParent());
    }

    @Test
    public void aCrewIsSentFromTheRosterToABuilding() {
        frames(90);
        Unit2 bunker = battle.leftBoard.baseTower, cannon = battle.leftBoard.towers[1];
        Unit crew = (Unit) ((Object[]) bunker.garrison.b)[0];
        tap(bunker.left + 48, bunker.top + 480 + 48);
        battle.rosterBar.onAttach();
        tap(battle.rosterBar.x + battle.rosterBar.offsetY4 + 8 + 24, 50);
        assertEquals(1, battle.selectedUnits.a);
        tap(cannon.left + 48, cannon.top + 480 + 48);
        assertEquals(0, battle.selectedUnits.a);
        // It walks there through the buildings between.
        for (int i = 0; i < 300 && crew.cell != cannon; i++) frames(1);
        assertSame(cannon, crew.cell);
    }

    @Test
    public void theOpponentsCrewsTakeSquadJobs() {
        // The squad hands jobs out once a second; its first pass reaches two of the three crews.
        frames(90);
        Arena other = battle.rightBoard;
        assertTrue(other.effectSet.a > 0);
        for (int i = 0; i < other.effectSet.a; i++) {
            assertNotNull(((Unit) ((Object[]) other.effectSet.b)[i]).listener);
        }
    }

    @Test
    public void objectivesAreAnnouncedAndPauseMenuOptionsComesBack() {
        assertEquals(2, battle.messageLog.itemIndex);
        battle.onBack();
        PauseMenu pause = battle.pauseMenu;
        pause.handleEvent(0, pause.optionsButton, null);
        assertSame(pause, OptionsScreen.instance.parent);
        pause.handleEvent(0, pause.objectivesButton, null);
        assertTrue(battle.messageLog.hasParent());
    }
}
