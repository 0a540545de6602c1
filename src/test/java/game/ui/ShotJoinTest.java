package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Joins of the shot classes to the battle space: a damage zone is collidable once shown (visible),
 * hurts what it overlaps through onUpdate(float,int) every step and leaves when its lifetime,
 * counted from the insert tick (sortKey), has run out.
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
}
