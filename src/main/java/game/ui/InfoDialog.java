/*
 * A popup for one Unit2. showInfo fills the title, stats and wrapped description, then sizes the
 * frame from their heights. The width is 712 when the cached language string is "ru" and 680
 * otherwise, and the height is at least 480. It centres the popup and attaches it to the root.
 * paint needs the layout and info that showInfo sets. A click detaches the popup, dispatches event
 * 0 and plays a sound.
 */
package game.ui;

import app.ui.Fonts;
import app.draw.GridSprite;
import app.render.Figure;
import app.runtime.RuntimeBase;
import app.text.Font;
import app.text.TextLabel;
import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.Widget;
import game.Palettes;
import game.RenderUtils;
import game.SoundEffect;
import mojo.Engine;

// Popup showing a unit's name, stats and description; a click closes it.
public final class InfoDialog extends Widget {
    public Unit2 info;
    public final TextLabel titleText;
    public final TextLabel bodyText;
    public final TextLabel footerText;
    public GridSprite layout;
    public boolean hasExtras;
    /**
     * The height of the title band: the font line height plus 16.
     */
    public final int lineHeight;
    // Colors used by the stats text.
    public static final int[] palette = new int[]{-1, -6954958, -82361, -9837834, -52429};

    public InfoDialog() {
        this.setEnabled(true);
        this.margins = LayoutParams.DEFAULT;
        Font bold = Fonts.buttonFont;
        this.titleText = bold.createState();
        this.bodyText = Font.fonts[3].createState();
        this.bodyText.outline = Palettes.distances;
        this.bodyText.colors = palette;
        this.footerText = bold.createState();
        this.footerText.colors = Palettes.tintPalette;
        this.lineHeight = bold.lineHeight() + 16;
    }

    @Override
    public final void onChange() {
    }

    @Override
    public final void paint() {
        int sw = Engine.width;
        int sx = this.x;
        int sy = this.y;
        int cx = sw / 2;
        this.layout.drawAligned(sx, sy, 0);
        int ty = sy + this.lineHeight / 2;
        this.titleText.drawAligned(cx, ty, 48);
        int rowY = sy + (this.lineHeight - 4);
        Unit2 unit = this.info;
        SpriteDef[] orders;
        // Icons start from index 1, 47 px in and 62 px apart, so entry 0 gets no icon.
        if (unit.weapons != null && (orders = unit.weapons).length > 1) {
            int gx = sx + 47;
            int gy = rowY + 31;
            for (int i = 1; i < orders.length; i++) {
                short spriteIndex = orders[i].frameCount;
                Figure.figures[spriteIndex].drawAt(0, gx, gy);
                gx += 62;
            }
        }
        // This row uses the same start point as the weapon row above.
        TextRecord2[] entries2;
        if (unit.labels != null && (entries2 = unit.labels).length > 1) {
            int gx = sx + 47;
            int gy = rowY + 31;
            for (int i = 1; i < entries2.length; i++) {
                short spriteIndex = entries2[i].offsetX;
                Figure.figures[spriteIndex].drawAt(0, gx, gy);
                gx += 62;
            }
        }
        // 68 px are kept for the icon row whenever either array has more than one entry.
        int bodyY = rowY + (this.hasExtras ? 68 : 0);
        this.bodyText.drawAligned(sx + 16, bodyY, 5);
        int footerY = bodyY + 6 + this.bodyText.getHeight();
        this.footerText.drawAligned(sx + 16, footerY, 0);
    }

    @Override
    public final void screenChanged() {
        int sw = Engine.width;
        int sh = Engine.height;
        int w = this.layout.width;
        int h = this.layout.height;
        // The popup is centred horizontally and, vertically, with the title band subtracted, but
        // kept at least 4 px down: screen 600, h 480 and lineHeight 40 give (600-480-40)/2 = 40.
        this.setBounds((sw - w) / 2, Math.max(4, (sh - h - this.lineHeight) / 2), w, h);
    }

    @Override
    public final void onIdle(int p, int p2) {
    }

    @Override
    public final void onClick(int x, int y) {
        this.releaseResources();
        this.dispatchEvent(0, null);
        SoundEffect.playPanned(590, 0);
    }

    public final void releaseResources() {
        this.removeFromParent();
        // The popup is always detached, but the footer text is disposed only when autoDispose is
        // set.
        if (!Fonts.autoDispose) {
            return;
        }
        this.footerText.dispose();
    }

    public final void showInfo(RootWidget root, Unit2 info) {
        int sw = Engine.width;
        int sh = Engine.height;
        this.info = info;
        this.titleText.setText(0, info.title);
        TextLabel labelBody = this.bodyText;
        PlanPanel.drawStats(info, labelBody);
        int w = "ru".equals(RuntimeBase.cachedString) ? 712 : 680;
        int textWidth = w - 32;
        TextLabel labelInfo = this.footerText;
        labelInfo.setText(0, labelInfo.sourceFont.wrapText(textWidth, info.getDescription()));
        int titleH = this.lineHeight;
        // The height adds the title band less 4, the description height plus 20, and the stats
        // height. For example, 40-4+100+20 = 156, and with 150 of stats, 306; 68 is added for
        // icons, and the total is raised to at least 480.
        int textTop = titleH - 4 + labelInfo.getHeight() + 20;
        int infoBottom = textTop + labelBody.getHeight();
        TextRecord2[] nl;
        SpriteDef[] orders;
        // Both arrays are checked, as in paint, so the height and the drawing agree.
        this.hasExtras = (this.info.labels != null && (nl = this.info.labels).length > 1) || ((this.info.weapons != null && (orders = this.info.weapons).length > 1));
        int h = this.hasExtras ? infoBottom + 68 : infoBottom;
        h = Math.max(h, 480);
        this.layout = RenderUtils.acquireFrame(w, h);
        this.setBounds((sw - w) / 2, Math.max(4, (sh - h - titleH) / 2), w, h);
        // If showInfo runs again while the popup is open, it isn't added to the root twice.
        if (!this.hasParent()) {
            root.addChild(this);
        }
    }
}
