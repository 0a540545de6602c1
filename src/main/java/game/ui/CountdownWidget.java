/*
 * Countdown shown at the top of the screen. When it reaches zero it launches a runner from the
 * highest-scoring tower on the right board, with the left board as its target. onAttach recomputes
 * the remaining steps, rewrites the label only when the step changes, and performs the launch.
 * paint draws the background and the label and blinks them once time is up. A deadline of
 * Integer.MAX_VALUE switches both methods off.
 */
package game.ui;

import mojo.PoolableObject;

public final class CountdownWidget extends app.ui.Widget {
    public app.text.TextLabel label;
    public Runner owner;
    public int deadline;
    public int lastStep;
    public int startTick;
    public int offsetX;
    public app.text.TextLabel background;

    @Override
    public final void paint() {
        if (deadline == Integer.MAX_VALUE) {
            return;
        }

        int now = CollisionSpace.now;
        // Frames since startTick, which is set at zero time. Once lastStep is 0, frames 0–15 of
        // each 32 are skipped and frames 16–31 are drawn.
        int frame = game.RenderUtils.ticksToFrames(now - startTick);
        // Once time is up the display blinks.
        if (lastStep == 0 && (frame & 16) == 0) {
            return;
        }

        int x = GameScreen.screenWidth / 2;
        background.drawAligned(x, 8, 16);
        int y = background.getHeight() + 8;
        x -= offsetX;
        label.drawAligned(x, y, 0);
    }

    @Override
    public final void onAttach() {
        if (deadline == Integer.MAX_VALUE) {
            return;
        }

        // After a launch the countdown no longer runs. It turns itself off for good when the
        // runner reports that it is not sorted.
        if (owner != null) {
            if (!owner.isSorted()) {
                deadline = Integer.MAX_VALUE;
            }
            return;
        }

        int now = CollisionSpace.now;
        // Negative time left clamps to 0. For example, 23760 units left divides by 7920 to give 3,
        // shown as "0:03".
        int remaining = Math.max(deadline - now, 0) / 7920;
        if (lastStep == remaining) {
            return;
        }

        lastStep = remaining;
        app.draw.CharBuilder builder = game.RenderUtils.tileCache;
        builder.length = 0;
        // Values under 10 get a leading zero: 7 becomes "0:07" and 12 becomes "0:12".
        builder.appendObject(remaining >= 10 ? "0:" : "0:0");
        builder.appendInt(remaining);
        label.setChars(builder.buffer, builder.length, 0);
        if (remaining != 0) {
            return;
        }

        startTick = now;
        Arena world = GameScreen.leftBoard;
        Arena enemyWorld = GameScreen.rightBoard;
        Unit2[] units = enemyWorld.towers;
        int count = enemyWorld.towerCount;
        Unit2 best = null;
        int bestScore = -1;

        for (int i = 0; i < count; ++i) {
            Unit2 unit = units[i];
            // neighborCount decides first and targetRank breaks ties. neighborCount 2 with
            // targetRank 5 scores 517, which beats neighborCount 1 whenever targetRank is under
            // 256. On equal scores the strict > keeps the earlier tower.
            int score = (unit.neighborCount << 8) | unit.targetRank;
            if (score > bestScore) {
                best = unit;
                bestScore = score;
            }
        }

        Runner runner = null;
        if (best != null) {
            Runner template = (Runner) PoolableObject.pool[455];
            runner = (Runner) PoolableObject.obtainWith(Runner.instance, template);
            // The player's board launches it: an empty base has no building to stand as the shooter.
            runner.target = world;
            runner.source = best;
            runner.timer = 0;
            runner.posY = 0;
            float spawnX = best.centerX;
            // The runner appears 20 units above the top of the tower's aim height, at the tower's
            // centre x.
            float spawnY = best.baseY - best.aimHeight - 20;
            runner.accelX = spawnX;
            runner.accelY = spawnY;
            runner.posX = 300.0f;
            runner.scaleX = 0.0f;
            runner.scaleY = -runner.posX;
            runner.state = 0;
            GameScreen.current.insert(runner);
            game.SoundEffect.playPanned(599, 0);
            runner.enterRunPhase();
        }

        // If there were no towers, owner stays null. Later calls find lastStep already 0, return
        // early, and never launch a second time.
        owner = runner;
        background.setColor(-82361);
        label.setColor(-82361);
    }
}
