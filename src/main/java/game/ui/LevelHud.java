/*
 * Shows the player's level, XP bar and stat rows, and animates XP gains. refreshLabels reads
 * packed state values and reformats a label only when its cached value changed. It also rebuilds
 * the row list, gathers portraits from a bit mask and sets pendingXp. onAttach then feeds
 * pendingXp to addXp in small steps, and addXp moves the level, the bar fill and the texts. onIdle
 * records which band the pointer is over, onClick acts only if the click is still inside that
 * band, and paint uses the layout values refreshLabels leaves behind.
 */
package game.ui;

import app.draw.CharBuilder;
import app.draw.TextUtil;
import game.RenderUtils;
import game.SoundEffect;
import app.levels.GameActivity;
import app.levels.SpriteAnimator;
import mojo.Base;
import mojo.Engine;
import mojo.Canvas;
import app.render.Figure;
import app.runtime.RuntimeBase;
import app.text.TextLabel;
import app.ui.Widget;

/**
* in-game level info panel
*/
public final class LevelHud extends Widget {
    /**
     * Caches start at -1, so the first refresh reformats a label for any non-negative value.
     */
    public int cachedHp = -1;
    public int cachedLevel = -1;
    /**
     * Holds title/value pairs: row r uses slots 2r and 2r+1, so at most ten rows fit.
     */
    public final TextLabel[] rowLabels = new TextLabel[20];
    public int rowCount;
    public int rowHeight;
    /**
     * 0 means no band, 1 the portrait band (isInTopBand) and 2 the lower band (isInBottomBand).
     */
    public int hoverZone;
    public int rowBaseY;
    public int rowSpacing;

    /**
     * Level whose text is currently shown; addXp compares it with level to skip rebuilding the
     * text.
     */
    public int shownLevel;
    public int cachedPercent = -1;
    public int cachedSpeed = -1;
    public final UnitRecord[] portraits = new UnitRecord[6];

    public int cachedXp = -1;
    /**
     * Filled width of the 220-pixel XP bar.
     */
    public int barFill;

    /**
     * xpIntoLevel is the running total compared with getCost thresholds, not the amount within the
     * level. levelStartXp and levelEndXp bracket the current level.
     */
    public int level, pendingXp, xpIntoLevel;
    public int levelStartXp, levelEndXp;
    public int topMargin;

    public TextLabel percentTitle, percentValue;
    public final SpriteAnimator bar = new SpriteAnimator();
    public TextLabel hpTitle, hpValue;
    public TextLabel levelText, bonusText, xpText;
    public TextLabel levelTitle, levelValue;
    public TextLabel xpTitle, xpValue;
    public TextLabel speedTitle, speedValue;
    public boolean showBonus;
    public int visibleRows;
    public SearchState state;

    public final void refreshLabels() {
        boolean m4000 = state.isFlagged();
        // Rows are re-added on every call in display order, so optional rows can come and go.
        rowCount = 0;

        CharBuilder sb = RenderUtils.tileCache;
        int newLevel = RuntimeBase.readBit(state.resetIndex);
        int newXp = RuntimeBase.readBit(state.costIndex);
        int newHp = RuntimeBase.readBit(state.countIndex);
        int newSpeed = RuntimeBase.readBit(state.rankIndex);
        int newPercent = GameActivity.instance.progress;

        // -- level or XP point stats --
        if (cachedLevel != newLevel) {
            cachedLevel = newLevel;
            sb.length = 0;
            TextUtil.appendWithCommas(sb, RuntimeBase.readBit(state.resetIndex));
            levelValue.setChars(sb.buffer, sb.length, 0);
        }
        addRow(levelTitle, levelValue);
        // When the state is flagged, the XP row is left out and its cache is not refreshed.
        if (!m4000) {
            if (cachedXp != newXp) {
                cachedXp = newXp;
                sb.length = 0;
                sb.appendChar('$');
                TextUtil.appendWithCommas(sb, RuntimeBase.readBit(state.costIndex));
                xpValue.setChars(sb.buffer, sb.length, 0);
            }
            addRow(xpTitle, xpValue);
        }

        if (cachedHp != newHp) {
            cachedHp = newHp;
            sb.length = 0;
            TextUtil.appendWithCommas(sb, RuntimeBase.readBit(state.countIndex));
            if (showBonus) sb.appendString(Base.NLS("XP"));
            hpValue.setChars(sb.buffer, sb.length, 0);
        }
        addRow(hpTitle, hpValue);

        // Percent and speed rows appear only for positive values.
        if (newPercent > 0) {
            if (cachedPercent != newPercent) {
                cachedPercent = newPercent;
                sb.length = 0;
                sb.appendInt(newPercent);
                sb.appendChar('%');
                percentValue.setChars(sb.buffer, sb.length, 0);
            }
            addRow(percentTitle, percentValue);
        }

        if (newSpeed > 0) {
            if (cachedSpeed != newSpeed) {
                cachedSpeed = newSpeed;
                sb.length = 0;
                sb.appendInt(newSpeed);
                sb.appendChar('x');
                speedValue.setChars(sb.buffer, sb.length, 0);
            }
            addRow(speedTitle, speedValue);
        }

        // collect the portraits whose bit is set in the start mask
        SearchState stat = state;
        UnitRecord[] units;
        units = stat.template.frames;
        visibleRows = 0;
        // Bit i of the mask selects unit i: mask 0b101 picks units 0 and 2, giving visibleRows 2.
        int start = RuntimeBase.readBit(stat.startIndex);
        for (int index = 0; index < units.length; index++) {
            if ((1 << index & start) != 0) {
                int visible = visibleRows++;
                portraits[visible] = units[index];
            }
        }
        // Places the portrait band below the stat rows. With topMargin 10, rowHeight 16 and 4 rows
        // this is 10+12+4·30+10+12+28 = 192.
        rowBaseY = topMargin + 12 + rowCount * (rowHeight + 14) + topMargin + 12 + 28;
        // Portrait area width grows with up to three columns: 2 portraits give 150, and 5 give
        // 220.
        rowSpacing = 10 + 70 * Math.min(visibleRows, 3);
        bar.playSequenceFor(379 + GameActivity.instance.currentTier(), 0);
        int cost = this.state.getCost(60);
        int cost2 = Math.min(RuntimeBase.readBit(this.state.countIndex), cost);
        // XP still waiting to be animated by onAttach, capped at the cost of level 60.
        pendingXp = cost2 - xpIntoLevel;
    }

    /** zeroes out level, xp */
    public final void resetProgress() {
        // Clears all progress, then applies the capped total in one addXp call, so the bar jumps
        // straight there with nothing pending.
        int arg = this.state.getCost(60);
        int startXp = RuntimeBase.readBit(this.state.countIndex);
        int totalXp = Math.min(startXp, arg);
        level = 0;
        xpIntoLevel = 0;
        pendingXp = 0;
        levelStartXp = 0;
        levelEndXp = 0;
        this.addXp(totalXp);
    }

    public final boolean isInBottomBand(int px, int py) {
        int n1c_height = topMargin;
        // Hits only left of the screen width - 230 (as ExperienceBar.hitsBar) and above 3 * topMargin + 58.
        return px < mojo.Engine.width - 230
            && py < n1c_height + 20
            + n1c_height + 12 
            + n1c_height + 26;
    }

    @Override
    public final void onAttach() {
        if (this.visible) {
            int arg = this.pendingXp;
            if (arg > 0) {
                // Step size scales with the frame's deltaTime; a level span of 7920 with deltaTime
                // 16 adds 16 per call.
                int arg2 = Engine.deltaTime;
                int arg3 = this.levelEndXp - this.levelStartXp;
                // Each call adds the level span times speedScale over 7920, at least one and at
                // most what is pending. A span of 1584 with speedScale 10 gives 2.
                int delta = Math.max(1, arg3 * arg2 / 7920);
                delta = Math.min(arg, delta);
                this.addXp(delta);
                // pendingXp shrinks by exactly what was added, so it reaches zero and the
                // animation stops.
                arg = this.pendingXp - delta;
                this.pendingXp = arg;
            }
        }
    }

    @Override
    public final void onKey(int key) {
        switch (key) {
            default:
                break;
            // Keys 13 and 3 dispatch the event with a null payload, whereas a click on the
            // portrait band sends TRUE.
            case 13: case 3:
                dispatchEvent(this.eventId, null);
                break;
        }
    }

    @Override
    public final void onChange() {}

    public final boolean isInTopBand(int px, int py) {
        // Hits the right-hand strip, rowSpacing wide, from 35 pixels above rowBaseY downward, but
        // only while portraits exist.
        int i = rowBaseY - 35;
        return (this.visibleRows > 0)
            && (py >= i)
            && (px >= this.x + width - this.rowSpacing);
    }

    @Override
    public final void onIdle(int px, int py) {
        hoverZone = 0;
        // The top band is tested first, so it wins wherever the two bands overlap.
        if (isInTopBand(px, py)) {
            hoverZone = 1;
            return;
        }
        if (isInBottomBand(px, py)) {
            hoverZone = 2;
        }
    }

    @Override
    public final void onClick(int px, int py) {
        // The recorded zone is tested again against the click point, so a press that drifted out
        // of the band does nothing.
        switch (hoverZone) {
            default:
            case 0:
                break;
            case 1:
                if (isInTopBand(px, py)) {
                    dispatchEvent(eventId, Boolean.TRUE);
                    SoundEffect.playPanned(590, 0);
                }
                break;
            case 2:
                if (isInBottomBand(px, py)) {
                    mojo.Application.instance.pushScreen(app.screen.MenuScreen.instance);
                    SoundEffect.playPanned(590, 0);
                }
        }
    }

    @Override
    public final void paint() {
        if (!this.visible) return;

        int left = this.x;
        int top = this.y + 20;
        int n2c_x = left + 310;

        // --- progress ---
        int n38_pendingXp = this.topMargin + top;
        // The XP fraction text is hidden from level 60, the same cap addXp uses.
        if (shownLevel < 60) {
            float fy = n38_pendingXp;
            xpText.drawAligned(n2c_x, fy, 10);

            // The bonus text sits to the left of the XP text with an 8-pixel gap.
            if (showBonus)
            bonusText.drawAligned(n2c_x - this.xpText.getWidth() - 8, 
                                 fy, 10);
        }
        float valueX = n2c_x;
        levelText.drawAligned(valueX, n38_pendingXp + 12, 6);

        float barX = left + 90;
        float dry = n38_pendingXp + 3;
        // Draws a 220-wide track first, then overlays barFill pixels of it.
        Canvas.fillRect(Integer.MIN_VALUE, barX, dry, 220f, 3f);
        Canvas.fillRect(-1, barX, dry, barFill, 3f);

        // --- row display ---
        int margin = this.topMargin;
        // Stat rows start below the level line and step by rowHeight + 14, the same pitch
        // refreshLabels uses for rowBaseY.
        int rowY = margin + 12 + margin + top + 20;
        n38_pendingXp += 4;

        // The bar animation is drawn, then advanced by one step each paint.
        SpriteAnimator sp = bar;
        sp.drawAt(left + 40, n38_pendingXp);
        sp.advance();

        for (int row = 0; row < rowCount; row++) {
            int m = row * 2;
            TextLabel t_14_flabel = rowLabels[m];
            TextLabel t_34 = rowLabels[m + 1];
            float fy = rowY;
            t_14_flabel.drawAligned(left, fy, 0);
            t_34.drawAligned(valueX, fy, 6);
            rowY += rowHeight + 14;
        }

        // --- portraits, three per row from the right ---
        left += 291;
        // Portraits run leftward from x+291 in 70-pixel columns, three per row, with rows 70
        // pixels apart.
        rowY += 35;
        for (int n = 0; n < visibleRows; n++) {
            int row = n / 3;
            int col = n % 3;
            short figureId = portraits[n].cost;
            Figure fig = Figure.figures[figureId];
            // Loops over boneCount+1 frames converted to ticks, and each portrait's phase is
            // shifted by n frames.
            int size = RenderUtils.framesToTicks(fig.boneCount + 1);
            int offs = RenderUtils.framesToTicks(n);
            fig.drawAt(RenderUtils.ticksToFramesF((Engine.time + offs) % size), left - col * 70, row * 70 + rowY);
        }
    }

    /** appends a title/value label pair as the next row
    */
    public final void addRow(TextLabel flabel, TextLabel value) {
        // Nothing checks the bound here; capacity is ten pairs.
        int index = (int)rowCount++;
        int e = index * 2;
        rowLabels[e++] = flabel;
        rowLabels[e] = value;
    }

    /**
     * Adds to the running total and re-derives the level only when the total reaches levelEndXp.
     * It then sets barFill and the fraction text: with bounds 100 and 300 and a total of 200,
     * barFill is 110 and the text reads "100/200".
     */
    public final void addXp(int arg) {
        int i, skipa, m;
        arg = xpIntoLevel + arg;
        xpIntoLevel = arg;
        m = levelEndXp;
        CharBuilder sb;
        // After resetProgress levelEndXp is 0, so the first addXp always looks up the level.
        if (arg >= m) {
            i = state.indexForCost(arg);
            level = i;
            levelStartXp = state.getCost(i);
            levelEndXp = state.getCost(level + 1);
        }

        m = levelStartXp;
        int div = levelEndXp - m;
        // A zero span, such as when the next cost equals the current one, shows a full bar.
        if (div > 0) {
            i = xpIntoLevel - m;
            barFill = i * 220 / div;
        }
        else barFill = 220;
        arg = level;
        sb = RenderUtils.tileCache;
        sb.length = 0;
        div = 60;
        if (arg < div) {
            sb.appendInt(xpIntoLevel - m);
            sb.appendChar('/');
            sb.appendInt(levelEndXp - m);
        }
        xpText.setChars(sb.buffer, sb.length, 0);

        // only update this if level changed
        skipa = shownLevel;
        // The level text is rebuilt only when the level changes, and it is empty at level 0.
        arg = level;
        skipa = skipa != arg ? 1 : 0;
        if (skipa !=0) {
            sb.length = 0;
            m = level;
            if (m > 0) {
                sb.appendString(Base.NLS("LEVEL"));
                sb.appendChar(' ');
                sb.appendInt(level);
            }
            levelText.setChars(sb.buffer, sb.length, 0);
            shownLevel = level;
        }
    }
}
