package game.ui;

import app.levels.ToggleWidget;
import app.ui.WidgetGroup;
import geom.AffineTransform;
import geom.Matrix;
import mojo.Engine;
import mojo.RenderState;
import mojo.TextureRegion;

// In-game HUD: gauge bars of both boards, a header and footer button and two rows of item buttons.
public final class GameHud extends WidgetGroup {
    public static int rowTop = 30;
    public static int rowHeight = 12;
    public static int columnTop = 30;
    public static int columnGap = 6;
    public static int itemsWidth;

    public ToggleWidget header;
    public ToggleWidget footer;
    public ToggleWidget[] itemPool;
    public int poolUsed;

    public ToggleWidget[] rowItems;
    public int rowCount;
    public final AffineTransform batch = new AffineTransform();

    public TextureRegion camera;
    public int originX;
    public int originY;
    public final GaugeBar healthBar = new GaugeBar();
    public final GaugeBar manaBar = new GaugeBar();
    public final GaugeBar staminaBar = new GaugeBar();
    public final GaugeBar energyBar = new GaugeBar();
    public final GaugeBar shieldBar = new GaugeBar();
    public final GaugeBar armorBar = new GaugeBar();

    @Override
    public final void onChange() {
        // The strip of an 800-px screen, centred on wider ones: the pause (header) and speed
        // (footer) buttons in the middle, the player's gauges left of them and the opponent's
        // right of them (health 135 px, shield and energy 87 px).
        this.originX = this.x + Math.max(this.width - 800, 0) / 2;
        this.originY = this.y;
        int centre = this.originX + 400;
        this.header.setBounds(centre - 64, this.originY, 60, 56);
        this.footer.setBounds(centre + 4, this.originY, 60, 56);
        this.healthBar.setBounds(centre - 80 - 135, this.originY + 6, 135, 12);
        this.staminaBar.setBounds(centre - 80 - 87, this.originY + 22, 87, 8);
        this.manaBar.setBounds(centre - 80 - 87, this.originY + 34, 87, 8);
        this.energyBar.setBounds(centre + 80, this.originY + 6, 135, 12);
        this.armorBar.setBounds(centre + 80, this.originY + 22, 87, 8);
        this.shieldBar.setBounds(centre + 80, this.originY + 34, 87, 8);
    }

    // Sets an 87px bar from max and current: the offset follows the missing part,
    // the width shrinks only once current exceeds max.
    public static void updateBarFill(GaugeBar bar, float max, float current) {
        // Example, max 100: current 80 gives offset 69.6 and width 87; current 120 gives offset 87
        // and width 69.6, reaching 0 at current 200. A max of 0 yields NaN or infinite values, not
        // an exception.
        float missingFraction = max - current;
        float currentFraction;
        if (missingFraction >= 0.0F) {
            currentFraction = 87.0f;
            missingFraction /= max;
        } else {
            currentFraction = Math.max(missingFraction + max, 0.0F) * 87.0f / max;
            missingFraction = 0.0F;
        }
        bar.setFill(87.0f * (1.0f - missingFraction), currentFraction);
    }

    // Sets an 87px bar whose width follows current/max and whose offset follows
    // what is left after the consumed amount.
    public static void updateBarDrain(GaugeBar bar, float max, float current, float consumed) {
        // Example, max 100, current 60, consumed 20: width 52.2, offset 52.2. With consumed 80 the
        // leftover is -20, giving (-20 + 60) / 100 and the same offset.
        float currentFraction = Math.max(current / max, 0.0F) * 87.0f;
        float leftoverFraction = current - consumed;
        float drainedFraction;
        if (leftoverFraction >= 0.0F) {
            drainedFraction = leftoverFraction / max;
        } else {
            drainedFraction = (leftoverFraction + current) / max;
        }
        bar.setFill(87.0f * (1.0f - drainedFraction), currentFraction);
    }

    public final void addItem(int eventId, int activeFrame, int idleFrame, boolean toggled, int groupId, String text) {
        // Throws once poolUsed reaches the pool length; clearItems resets the count.
        ToggleWidget item = this.itemPool[this.poolUsed++];
        item.eventId = eventId;
        item.latching = true;
        item.setToggled(toggled);
        item.activeFrame = activeFrame;
        item.idleFrame = idleFrame;
        // Runs after both frames are set, so it picks from the new values.
        item.refreshFrame();
        item.groupId = groupId;
        item.text = text;
        this.addChild(item);
    }

    public final void clearItems() {
        for (int i = 0; i < this.poolUsed; ++i) {
            this.itemPool[i].removeFromParent();
        }
        this.poolUsed = 0;
        // itemsWidth is static, so clearing any instance resets it for all.
        itemsWidth = 0;
    }

    public final void setItemActive(FadeButton button, boolean active) {
        // Returns when already in the requested state, so a button is never added or removed
        // twice.
        if (button.hasParent() == active) {
            return;
        }
        if (active) {
            this.addChild(button);
        } else {
            this.removeChild(button);
        }
    }

    // Returns the event id of the column under (x, y), or -1 above the row or right of x 392.
    public final int pickIcon(int x, int y) {
        // Columns end at x 198, 295 and 392; x is not shifted by originX, while rows begin 15px
        // below originY.
        if (y < this.originY + 0x0F) {
            return -1;
        }
        if (x < 0xC6) {
            return 46;
        }
        if (x < 0x127) {
            return 47;
        }
        if (x < 0x188) {
            return 44;
        }
        return -1;
    }

    // Lays out the pooled items left to right and records their total width.
    public final void layoutItems() {
        int height = columnTop + 73;
        int left = 0;
        for (int i = 0; i < this.poolUsed; ++i) {
            int edge;
            if (i == 0) {
                edge = this.originX + 18;
            } else {
                edge = columnGap;
            }
            // With columnGap 6, later items are 68 wide; the first is originX + 80.
            int width = edge + 56 + columnGap;
            ToggleWidget item = this.itemPool[i];
            item.setPadding(17, columnGap, columnTop, edge);
            item.setBounds(left, 0, width, height);
            left += width;
        }
        itemsWidth = left;
    }

    // Lays out the row items right to left from the screen's right edge.
    public final void layoutRowItems() {
        int height = rowTop + 74;
        int right = Engine.width;
        for (int i = 0; i < this.rowCount; ++i) {
            int edge;
            if (i == 0) {
                edge = this.originX + 7;
            } else {
                edge = rowHeight;
            }
            // With rowHeight 12, later items are 90 wide; the first is originX + 85. rowHeight
            // serves as horizontal padding here.
            int width = rowHeight + 66 + edge;
            // Subtracting before setBounds makes item 0 the rightmost.
            right -= width;
            ToggleWidget item = this.rowItems[i];
            item.setPadding(8, edge, rowTop, rowHeight);
            item.setBounds(right, 0, width, height);
        }
    }

    @Override
    public final void paint() {
        // Move the view to the HUD origin before drawing the background.
        TextureRegion bgRegion = this.camera;
        float originX = this.originX;
        float originY = this.originY;
        // Flags the render state as changed before the view matrix translation is overwritten.
        RenderState.stateFlags |= 1;
        Matrix tx = RenderState.scratchMatrix;
        tx.m03 = originX;
        tx.m13 = originY;
        RenderState.activeMatrix = tx;
        bgRegion.bind();
        this.camera.draw(this.batch);
        this.header.paint();
        this.staminaBar.paint();
        this.manaBar.paint();
        this.healthBar.drawBlinking();
        this.footer.paint();
        this.armorBar.paint();
        this.shieldBar.paint();
        this.energyBar.drawBlinking();
        for (int i = 0; i < this.poolUsed; ++i) {
            this.itemPool[i].paint();
        }
        // Row items are painted only while attached.
        for (int i = 0; i < this.rowCount; ++i) {
            ToggleWidget item = this.rowItems[i];
            if (item.hasParent()) {
                item.paint();
            }
        }
    }

    // Refreshes the bars from both boards, then the child widgets.
    @Override
    public final void onAttach() {
        // The left board feeds the health, stamina and mana bars; the right board feeds the
        // energy, armor and shield bars.
        Arena player = GameScreen.leftBoard;
        {
            float maxHealth = player.goldBalance;
            // Health bars scale to 135px, not 87px; a healthMax of 0 gives a NaN or infinite
            // width.
            float healthFill = (player.livesDisplay / maxHealth) * 135.0f;
            this.healthBar.setFill(0.0F, healthFill);
        }
        {
            float maxShield = player.threatTotal;
            float currentShield = player.defenseTotal;
            updateBarFill(this.staminaBar, maxShield, currentShield);
        }
        {
            float maxEnergy = player.scoreTotal;
            float currentEnergy = player.reserveLeft;
            float energyDrain = player.reserveRight;
            updateBarDrain(this.manaBar, maxEnergy, currentEnergy, energyDrain);
        }
        {
            Arena enemy = GameScreen.rightBoard;
            this.energyBar.setFill(0.0F,
                    (enemy.livesDisplay / enemy.goldBalance) * 135.0f);
            {
                float maxShield = enemy.threatTotal;
                float currentShield = enemy.defenseTotal;
                updateBarFill(this.armorBar, maxShield, currentShield);
            }
            {
                float maxEnergy = enemy.scoreTotal;
                float currentEnergy = enemy.reserveLeft;
                float energyDrain = enemy.reserveRight;
                updateBarDrain(this.shieldBar, maxEnergy, currentEnergy, energyDrain);
            }
        }
        this.header.onAttach();
        this.footer.onAttach();
        for (int i = 0; i < this.poolUsed; ++i) {
            this.itemPool[i].onAttach();
        }
        for (int i = 0; i < this.rowCount; ++i) {
            this.rowItems[i].onAttach();
        }
    }

    @Override
    public final void handleEvent(int eventId, Object source, Object data) {
        // Every event is forwarded unchanged to the current game screen.
        GameScreen.current.handleEvent(eventId, source, data);
    }
}
