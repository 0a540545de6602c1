package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Joins of the shot classes to the battle space: a damage zone is collidable once shown (visible),
 * hurts what it overlaps through onUpdate(float,int) every step and leaves when its lifetime,
 * counted from the insert tick (sortKey), has run out; a target marker holds while a shot it
 * follows is in the space (isSorted) and fades out and leaves after its last shot is gone.
 */
public class ShotJoinTest {
    static final class Target extends AbstractPanel {
        float damage;
        int hits;
        @Override public Arena getSprite() { return null; }
        @Override public void onUpdate(float amount, int kind) { damage += amount; hits++; }
    }

    @Test
    public void aDamageZoneHurtsWhatItOverlapsUntilItsLifetimeEnds() {
        GameScreen world = new GameScreen();
        ShotSprite zone = new ShotSprite();
        zone.damage = 20;
        zone.range = 396;
        zone.posX = 100.0F;
        zone.posY = 100.0F;
        zone.layer = 1 << 16;
        zone.source = new ReadableFrame();
        zone.source.gain = 2.0F;
        Target target = new Target();
        target.visible = true;
        target.layer = 1;
        target.setBounds(90, 90, 110, 110);
        world.insert(target);
        world.insert(zone);
        world.advance();
        assertTrue(target.hits > 0);
        assertEquals(2.0F * target.hits, target.damage, 0.0F);
        for (int i = 0; i < 4; i++) world.advance();
        assertFalse(zone.isSorted());
        int hits = target.hits;
        world.advance();
        assertEquals(hits, target.hits);
    }

    @Test
    public void aTargetMarkerFadesAfterItsLastShotLeaves() {
        GameScreen world = new GameScreen();
        TimedEffect marker = new TimedEffect();
        Actor shot = new Actor() {};
        world.insert(shot);
        world.insert(marker);
        marker.pending.a(shot);
        for (int i = 0; i < 20; i++) world.advance();
        assertTrue(marker.isSorted());
        assertEquals(0xFF, marker.timer.id >>> 24);
        world.remove(shot);
        // 1056 ticks of hold and 4224 of fade are 40 steps of 132 ticks.
        for (int i = 0; i < 30; i++) world.advance();
        assertTrue(marker.isSorted());
        assertTrue(marker.timer.id >>> 24 < 0xFF);
        for (int i = 0; i < 12; i++) world.advance();
        assertFalse(marker.isSorted());
    }
}
