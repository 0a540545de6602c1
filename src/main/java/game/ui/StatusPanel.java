/*
 * A status panel at the bottom centre for one of three objects, picked by mode. onAttach runs the
 * matching updater. Each updater checks the name by reference and the stats as a packed int key.
 * It rebuilds only the label that changed, writing stats text into the shared
 * RenderUtils.tileCache builder, then calls layoutContent. layoutContent sizes the frame and sets
 * the bounds through layoutFrame. The constructor sets no labels or frame, so frame, nameLabel and
 * detailLabel have to be assigned before any update or paint.
 */
package game.ui;

import app.draw.CharBuilder;
import app.draw.GridSprite;
import app.screen.StringTable;
import app.text.Font;
import app.text.TextLabel;
import app.ui.Widget;
import game.RenderUtils;
import mojo.Engine;

// Bottom status panel showing the name and stats of a unit, an arena or a moving unit.
public final class StatusPanel extends Widget {
    public GridSprite frame;
    public TextLabel nameLabel;
    public TextLabel detailLabel;
    // Last shown name and packed stats; the labels are rebuilt only when these change.
    public String lastText;
    public int lastKey;
    // Object whose stats are shown; its type depends on mode.
    public AbstractPanel selected;
    /**
     * 0 shows a Unit2, 1 an Arena and 2 a MovingUnit, matching the casts in onAttach. Only
     * setTarget sets it here, to 1.
     */
    public int mode;
    public int detailY;
    public int contentHeight;

    public StatusPanel() {
    }

    public final void updateFromTarget(Unit2 target) {
        boolean changed = false;
        String description = target.title;
        // The comparison is by reference, so an equal but separate string still rebuilds the name.
        if (this.lastText != description) {
            this.lastText = description;
            TextLabel nameLabel = this.nameLabel;
            // A title wider than 460 px is replaced by the unit's name rather than wrapped.
            nameLabel.setText(16, nameLabel.sourceFont.measureString(description) > 460 ? target.name : description);
            changed = true;
        }
        SpriteDef order = target.weapon;
        float damageScale = target.getDamage();
        int health = Math.round(target.health);
        float[] bonuses = target.stats;
        int power = Math.round(bonuses[1]);
        int attack;
        // A unit without a weapon shows stats[0] as attack only when flag 0x100 is set. A unit
        // with a weapon shows the weapon's base damage as attack and the scaled damage separately.
        if (order == null) {
            if ((target.flags & 0x100) != 0) {
                attack = (int) bonuses[0];
            } else {
                attack = 0;
            }
        } else {
            attack = order.damage;
        }
        int damage;
        if (order == null) {
            damage = 0;
        } else {
            damage = Math.round(order.damage * damageScale);
        }
        // Health goes in the top byte, then power, attack and damage: health 5, power 2, attack 3
        // and damage 4 give 0x05020304.
        int key = (power & 0xFF) << 16 | health << 24 | (attack & 0xFF) << 8 | damage;
        // Rebuild the stats text only when the packed values change.
        if (this.lastKey != key) {
            this.lastKey = key;
            CharBuilder builder = RenderUtils.tileCache;
            builder.length = 0;
            // Each stat is written as a letter (H, P, A, D) and a number, with an \f code before
            // each. Positive power and weaponless attack get a '+'; zero values are left out.
            builder.appendString("H\f1");
            builder.appendInt(health);
            if (power != 0) {
                builder.appendString(" \f0P\f3");
                if (power > 0) {
                    builder.appendChar('+');
                }
                builder.appendInt(Math.abs(power));
            }
            if (order != null) {
                if (attack > 0) {
                    builder.appendString(" \f0A\f2");
                    builder.appendInt(attack);
                }
                if (damage > 0) {
                    builder.appendString(" \f0D\f4");
                    builder.appendInt(damage);
                }
            } else if (attack != 0) {
                builder.appendString(" \f0A\f2");
                if (attack > 0) {
                    builder.appendChar('+');
                }
                builder.appendInt(Math.abs(attack));
            }
            // The builder is shared and reset to length 0 each time, so its text is handed to the
            // label right away.
            this.detailLabel.setChars(builder.buffer, builder.length, 0);
            changed = true;
        }
        if (changed) {
            this.layoutContent();
        }
    }

    @Override
    public final void paint() {
        // A contentHeight of 0 means no layout has run yet, so nothing is drawn.
        if (this.contentHeight != 0) {
            int y = this.y;
            int cx = this.x + this.width / 2;
            this.frame.drawAligned(cx, y, 20);
            this.nameLabel.drawAligned(cx, y + 11, 20);
            this.detailLabel.drawAligned(cx, y + this.detailY, 20);
        }
    }

    public final void setTarget(Arena target) {
        this.mode = 1;
        this.selected = target;
        this.updateFromShip(target);
    }

    public final void layoutContent() {
        int nameHeight = this.nameLabel.getHeight();
        int detailHeight = this.detailLabel.sourceFont.lineHeight();
        // Despite its name, contentHeight holds the wider label's width. Widths 150 and 180 give
        // 200 with padding, raised to the minimum of 210.
        this.contentHeight = Math.max(this.detailLabel.getWidth(), this.nameLabel.getWidth());
        int frameWidth = this.contentHeight + 20;
        // The height is the name height, 8, one detail line and 22, whether or not the details
        // wrap.
        int frameHeight = nameHeight + 8 + detailHeight + 22;
        frameWidth = Math.max(frameWidth, 210);
        this.frame.setSize(frameWidth, frameHeight);
        // The detail text starts 8 px below the name, which is drawn at 11.
        this.detailY = 11 + nameHeight + 8;
        this.layoutFrame();
    }

    public final void updateFromShip(Arena _selected) {
        Arena selected = _selected;
        boolean changed = false;
        String description = selected.mapData.name;
        if (this.lastText != description) {
            this.lastText = description;
            TextLabel nameLabel = this.nameLabel;
            Font font = nameLabel.sourceFont;
            String text = description;
            // Arena names wider than 460 px are wrapped rather than replaced, unlike unit titles.
            if (font.measureString(text) > 460) {
                text = font.wrapText(460, text);
            }
            nameLabel.setText(16, text);
            changed = true;
        }
        int lives  = Math.round(selected.livesDisplay);
        int diff   = Math.round(selected.threatTotal - selected.defenseTotal);
        int cargo  = Math.round(selected.reserveLeft - selected.reserveRight);
        // Lives go in the top byte, then cargo and diff; the low byte is always 0.
        int key = (cargo & 0xFF) << 16 | lives << 24 | (diff & 0xFF) << 8;
        // Rebuild the stats text only when the packed values change.
        if (this.lastKey != key)
        {
            this.lastKey = key;
            CharBuilder builder = RenderUtils.tileCache;
            builder.length = 0;
            builder.appendString("H\f1");
            builder.appendInt(lives);
            builder.appendString(" \f0P\f3");
            // Cargo and diff always show a sign, including '+' for 0.
            builder.appendChar(cargo >= 0 ? '+' : '-');
            builder.appendInt(Math.abs(cargo));
            builder.appendString(" \f0A\f2");
            builder.appendChar(diff >= 0 ? '+' : '-');
            builder.appendInt(Math.abs(diff));
            TextLabel detailLabel = this.detailLabel;
            detailLabel.setChars(builder.buffer, builder.length, 0);
            changed = true;
        }
        if (changed)
        {
            this.layoutContent();
        }
    }

    public final void layoutFrame() {
        int sw = Engine.width;
        int sh = Engine.height;
        int w = Math.max(this.frame.width, 210);
        int h = this.frame.height + 5;
        // The frame gets 5 extra px and sits flush with the screen bottom, centred horizontally.
        this.setBounds((sw - w) / 2, sh - h, w, h);
    }

    @Override
    public final void onAttach() {
        switch (this.mode) {
            case 0:
                this.updateFromTarget((Unit2)this.selected);
                break;
            case 1:
                this.updateFromShip((Arena)this.selected);
                break;
            case 2: {
                MovingUnit mover = (MovingUnit)this.selected;
                // An unsorted mover switches the panel to the left board, which also sets mode to
                // 1 for later attaches.
                if (!mover.isSorted()) {
                    this.setTarget(GameScreen.leftBoard);
                } else {
                    boolean changed = false;
                    String description = StringTable.getString(45, 0);
                    if (this.lastText != description) {
                        this.lastText = description;
                        this.nameLabel.setText(0, description);
                        changed = true;
                    }
                    int fuel = Math.round(mover.gaugeValue);
                    // Only the rounded gauge value is packed, in the top byte, and the name comes
                    // from string-table entry 45.
                    int key = fuel << 24;
                    if (this.lastKey != key) {
                        this.lastKey = key;
                        CharBuilder builder = RenderUtils.tileCache;
                        builder.length = 0;
                        builder.appendString("H\f1");
                        builder.appendInt(fuel);
                        this.detailLabel.setChars(builder.buffer, builder.length, 0);
                        changed = true;
                    }
                    if (changed) {
                        this.layoutContent();
                    }
                }
            }
        }
    }
}
