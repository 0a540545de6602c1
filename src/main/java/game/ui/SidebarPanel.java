/*
 * A panel centred on the screen that lists the filled modifier slots of target. Each slot gets its
 * item icon and a label from rows. target and contentPane have to be set before paint or
 * screenChanged runs. This class builds the row labels but never sets their text. A click detaches
 * the panel and plays a sound.
 */
package game.ui;

import app.ui.Fonts;
import app.draw.GridSprite;
import app.text.Font;
import app.text.TextLabel;
import app.ui.LayoutParams;
import app.ui.Widget;
import game.Palettes;
import game.SoundEffect;
import mojo.Engine;

// Centered panel listing an arena's modifier slots; a click closes it.
public final class SidebarPanel extends Widget {
    public final TextLabel title;
    public final TextLabel[] rows = new TextLabel[4];
    public final int lineHeight;
    public Arena target;
    public GridSprite contentPane;

    public SidebarPanel() {
        this.setEnabled(true);
        this.margins = LayoutParams.DEFAULT;
        Font bold = Fonts.smallFont;
        this.title = bold.createState();
        for (int i = 0; i < this.rows.length; i++) {
            TextLabel lbl = bold.createState();
            lbl.colors = Palettes.tintPalette;
            this.rows[i] = lbl;
        }
        // The title band is the font line height plus 16; slot rows start 12 px below it.
        this.lineHeight = bold.lineHeight() + 16;
    }

    @Override
    public final void paint() {
        this.contentPane.drawAligned(this.x, this.y, 0);
        int cx = this.x + this.width / 2;
        int ty = this.y + this.lineHeight / 2;
        this.title.drawAligned(cx, ty, 48);
        // One row per filled slot: its text, and the item drawn left of it.
        int row = this.y + this.lineHeight + 12;
        ItemType[] slots = this.target.modifierSlots;
        int label = this.x + 40;
        int icon = this.x + 80;
        for (int i = 0; i < slots.length; i++) {
            ItemType it = slots[i];
            if (it == null) {
                continue;
            }
            // A label is picked by slot index, so empty slots leave their labels unused and take
            // no space.
            this.rows[i].drawAligned(icon, row, 0);
            // Each row is at least 48 px tall so the icon fits, with a 16 px gap after it; the
            // icon is centred on that height.
            int h = Math.max(this.rows[i].getHeight(), 48);
            it.draw(label, row + h / 2);
            row += h + 16;
        }
    }

    @Override
    public final void screenChanged() {
        int sw = Engine.width;
        int sh = Engine.height;
        int w = this.contentPane.width;
        int h = this.contentPane.height;
        // The panel is centred and then raised by the title band, but kept at least 90 px above
        // the bottom. Screen 600, h 400 and lineHeight 30 give min(70, 110) = 70.
        this.setBounds((sw - w) / 2, Math.min((sh - h) / 2 - this.lineHeight, sh - 90 - h), w, h);
    }

    @Override
    public final void onClick(int x, int y) {
        this.releaseResources();
        SoundEffect.playPanned(590, 0);
    }

    public final void releaseResources() {
        this.removeFromParent();
        // The panel is always detached, but its labels are disposed only when autoDispose is set.
        if (!Fonts.autoDispose) {
            return;
        }
        this.title.dispose();
        for (int i = 0; i < this.rows.length; i++) {
            this.rows[i].dispose();
        }
    }
}
