/*
 * List row for one map entry. setSelected works out whether the row's map is the map now loaded
 * and whether the rule flags contain every bit the entry needs, and it tints both labels to match.
 * paint draws the row from that state. A click dispatches the widget's event. paint relies on the
 * preview position that onChange caches.
 */
package game.ui;

import app.render.Figure;
import app.runtime.RuntimeBase;
import geom.AffineTransform;

public final class ButtonWidget extends ToggleControl {
    public static app.text.TextLabel healthIcon;
    public TileMap target;
    public int drawX;
    public int drawY;
    public app.text.TextLabel topLabel;
    public app.text.TextLabel bottomLabel;
    public int cooldown;
    public boolean showCost;
    public ItemEntry owner;
    public int offsetY3;
    public boolean hovered;
    public boolean isCurrent;
    public boolean ready;
    
    @Override
    public final void setSelected(boolean selected) {
        MapScreen screen = MapScreen.instance;
        TileMap current = screen.world.mapData;
        // Reference comparison: the row counts as current only when it holds the very TileMap
        // object the world has loaded.
        isCurrent = target == current;
        
        SearchState rules = screen.rules;
        short mask = owner.flags;
        int bits = RuntimeBase.readBit(rules.flagIndex);
        
        // Every bit in mask must be set in bits. With mask 0b0101, bits 0b1101 gives 0b0101 and
        // the row is ready, while bits 0b1001 gives 0b0001 and it is not. A mask of 0 is always
        // ready.
        ready = (bits & mask) == mask;
        int color = ready ? 0xFFFFFFFF : 0x80808080;
        topLabel.setColor(color);
        bottomLabel.setColor(color);
    }
    
    @Override
    public final void getPreferredSize(mojo.Rect size, int width, int height) {
        size.x = width;
        // The offered width is kept and the height is always offsetY3, whatever height was
        // offered.
        size.y = offsetY3;
    }
    
    @Override
    public final void onChange() {
        // Cached so paint only has to add the shared Widget.offsetY: 72 px in from the row's left
        // edge and centred vertically.
        drawX = x + 72;
        drawY = y + (height / 2);
    }
    
    @Override
    public final void paint() {
        int startX = x;
        // Widget.offsetY is added to every y in paint, the preview included, so all parts of the
        // row shift together.
        int startY = y + app.ui.Widget.offsetY;
    
        if (isCurrent) {
            mojo.Canvas.fillRect(48, startX, startY, width, height);
        }
    
        int contentX = x + 136;
        int contentY = startY + 12;
    
        topLabel.drawAligned(contentX, contentY, 4);
    
        // The second label starts right below the first, so a taller top label pushes the cost
        // badge and cooldown marker down too.
        int secondRowY = contentY + topLabel.getHeight();
    
        bottomLabel.drawAligned(contentX, secondRowY, 4);
    
        if (showCost && !ready) {
            int badgeWidth = 30 + healthIcon.getWidth();
            int badgeHeight = 8 + healthIcon.getHeight();
            // The badge's right edge sits 8 px inside the row and the badge is centred on the
            // second row. For an icon 20×12 the badge is 50×20, placed at x+width−58,
            // secondRowY−10.
            int badgeX = x + width - 8 - badgeWidth;
            int badgeY = secondRowY - (badgeHeight / 2);
    
            mojo.Canvas.fillRect(0xFFFF7E00, badgeX, badgeY, badgeWidth, badgeHeight);
    
            int iconCenterX = badgeX + 15;
            int iconCenterY = badgeY + 4;
            healthIcon.drawAligned(iconCenterX, iconCenterY, 5);
        }
    
        if (cooldown > 0) {
            // The animation id is offset by the cooldown value, so each cooldown value selects a
            // different entry.
            int cooldownColor = 0x1C4 + cooldown;
            int cooldownX = topLabel.getWidth() + contentX + 8;
            int cooldownY = secondRowY - 4;
    
            game.RenderUtils.updateAnimation(cooldownColor, cooldownX, cooldownY);
        }
    
        TileMap previewMap = target;
        // The target map's spacing value is used as the index into Figure.figures for the preview.
        int figureIndex = previewMap.spacing;
    
        int previewX = drawX;
        int previewY = drawY + app.ui.Widget.offsetY;
    
        AffineTransform transform = game.RenderUtils.shadePaint;
        transform.setScale(1.0f, 1.0f);
        transform.m02 = previewX;
        transform.m12 = previewY;
    
        Figure figure = Figure.figures[figureIndex];
    
        figure.sampleTransform(0.0f, transform, -1);
    }
    
    @Override
    public final void onIdle(int unused1, int unused2) {
        hovered = true;
    }
    
    @Override
    public final void onClick(int x, int y) {
        // A click fires only after onIdle has set hovered and only if the point still lies inside
        // the widget.
        if (hovered && contains(x, y)) {
            dispatchEvent(eventId, null);
        }
    }
}
