/*
 * Shows a series of message boxes taken from a list of StyleEntry records. Each box has a
 * type-specific icon and goes through fade-in (state 3), shown (2) and fade-out (4). open stores
 * the list and the disabled mask, and lays out the first entry that nextOption accepts, so at
 * least one entry must pass its filters. A key or click while shown starts the fade-out. When the
 * fade-out ends, onAttach lays out the next entry, or closes and dispatches action 2. The
 * bottom-right close button dispatches action 1. The YES/NO row dispatches action 2 with the
 * chosen Boolean.
 */
package app.levels;

import app.runtime.RuntimeBase;
import app.draw.ByteBuffer;
import app.draw.GridSprite;
import app.render.TileBatch;
import app.text.TextLabel;
import app.ui.LayoutParams;
import app.ui.Widget;
import game.Palettes;
import game.RenderUtils;
import game.SoundEffect;
import app.ui.Fonts;
import mojo.Base;
import mojo.Drawable;
import mojo.Engine;
import mojo.Platform;
import mojo.TextureRegion;

public final class OptionMenu extends Widget {
    /**
     * Both arrays are indexed by entry type. Alignment 1 places the icon at the frame's left, 2 at
     * its right, and any other value leaves it at the centre offset 0.
     */
    public static final int[] optionIcons = {7, 10, 9, 8, 11};
    public static final int[] optionAlignment = {16, 16, 2, 1, 16};

    public ByteBuffer entries;
    /**
     * If bit n is set, entries whose bit field is n are skipped.
     */
    public int disabledMask;

    public final TextureRegion closeIcon;

    public final TextLabel messageLabel;
    public final TextLabel yesLabel;
    public final TextLabel noLabel;

    public GridSprite titleBox;

    public int totalHeight;
    public int textOffset;

    public boolean showConfirm;
    public boolean hasCloseButton;

    public int selectedType;

    /**
     * Index in entries of the entry being shown. nextOption scans forward from the one after it.
     */
    public int itemIndex;

    // 3: fading in, 2: shown, 4: fading out
    public int state;
    /**
     * Time of the last fade-in start. Clicks are ignored for 5280 units after it.
     */
    public int stateStart;
    /**
     * Start of the current fade, from which onAttach and paint measure elapsed time.
     */
    public int lastChangeTime;

    /**
     * Layers for the icon's second and third cells. Zero means that cell is not drawn.
     */
    public int extraIconA;
    public int extraIconB;

    public int itemsY;

    public TileBatch currentIcon;
    public int iconX;

    /**
     * Each call checks the time since lastChangeTime. After 2640 units a fade-in becomes shown,
     * and sound 574 plays for types below 4. After 2640 units a fade-out either moves to the next
     * allowed entry or closes the menu.
     */
    @Override public final void onAttach() {
        var elapsed = Engine.time - lastChangeTime;
        switch (state) {
            case 3:
                if (elapsed >= 2640) {
                    lastChangeTime = Engine.time;
                    state = 2;
                    if (selectedType < 4) {
                        SoundEffect.playPanned(574, /* pan */ 0);
                    }
                }
                break;
            case 4:
                if (elapsed >= 2640) {
                    // layoutOption sets state 3 only when the type changes. A next entry of the
                    // same type replaces the text and goes straight to shown.
                    var next = nextOption();
                    if (next != null) {
                        layoutOption(next);
                    } else {
                        close();
                        dispatchEvent(/* action */ 2, null);
                    }
                }
                break;
        }
    }

    @Override public final void onKey(int keyCode) {
        switch (keyCode) {
            case 3:
            case 13:
            case 44:
                // Only a shown box restarts the fade timer. A press during a fade keeps the old
                // start time, so the fade-out still ends within 2640 units of it.
                if (state == 2) lastChangeTime = Engine.time;
                state = 4;
                SoundEffect.playPanned(573, /* pan */ 0);
                break;
        }
    }

    @Override public final void onClick(int x, int y) {
        // 5280 units covers the 2640-unit fade-in plus the same time again.
        if (Engine.time < stateStart + 5280) {
            return;
        }
        if (hasCloseButton) {
            // The close button's hit area is the 128x128 square at the bottom-right corner.
            var buttonX = Engine.width - 128;
            var buttonY = Engine.height - 128;
            if (x >= buttonX && y >= buttonY) {
                close();
                dispatchEvent(/* action */ 1, null);
                return;
            }
        }
        if (showConfirm) {
            var choice = 0;
            var buttonY = Engine.height - yesLabel.getHeight() - 20;
            // NO sits at the bottom-left (choice -1, FALSE) and YES at the bottom-right (+1,
            // TRUE). Each hit area is the label width plus 40. A click between the buttons or
            // above them does nothing, but it still returns before the fade-out branch.
            if (y >= buttonY) {
                var leftEnd = noLabel.getWidth() + 40;
                var rightStart = Engine.width - (yesLabel.getWidth() + 40);
                if ((x <= leftEnd) || (x >= rightStart)) {
                    choice = x <= leftEnd ? -1 : +1;
                }
            }
            if (choice != 0) {
                close();
                dispatchEvent(/* action */ 2, choice > 0 ? Boolean.TRUE : Boolean.FALSE);
            }
            return;
        }
        if (state == 2) {
            state = 4;
            lastChangeTime = Engine.time;
            SoundEffect.playPanned(573, /* pan */ 0);
        }
    }

    @Override public final void onIdle(int x, int y) { }

    @Override public final void screenChanged() {
        setBounds(0, 0, Engine.width, Engine.height);
    }

    @Override public final void paint() {
        var elapsed = Engine.time - lastChangeTime;
        var backgroundAlpha = switch (state) {
            case 3 -> RuntimeBase.lerpInt(0, 191, elapsed, 2640);
            case 4 -> RuntimeBase.lerpInt(191, 0, elapsed, 2640);
            default -> 255;
        };
        var color = Drawable.replicateAlpha(backgroundAlpha);
        var centerX = Engine.width / 2;
        // The frame is 600 wide, centred horizontally, with its top at itemsY.
        var frameX = centerX - /* width */ 600 / 2;
        var frameY = itemsY;
        titleBox.color = color;
        titleBox.drawAligned(frameX, frameY, /* offset */ 0);
        var iconX = centerX + this.iconX;
        var iconY = frameY + 1;
        // Cell 0 takes the fade color. Cells 1 and 2 are drawn over it with the entry's primary
        // and secondary values as layers.
        currentIcon.cellIndex = 0;
        currentIcon.layer = color;
        currentIcon.drawAt(iconX, iconY);
        if (extraIconA != 0) {
            currentIcon.cellIndex = 1;
            currentIcon.layer = extraIconA;
            currentIcon.drawAt(iconX, iconY);
        }
        if (extraIconB != 0) {
            currentIcon.cellIndex = 2;
            currentIcon.layer = extraIconB;
            currentIcon.drawAt(iconX, iconY);
        }
        // textOffset is the midpoint of the label bounds, so subtracting it puts the text's middle
        // on the frame's midline.
        var textY = frameY + totalHeight / 2 - textOffset;
        messageLabel.setColor(color);
        messageLabel.drawAligned(centerX, textY, 20);
        if (hasCloseButton) {
            var padding = Fonts.iconMargin;
            closeIcon.drawAligned(Engine.width - padding, Engine.height - padding, 10);
        }
        if (showConfirm) {
            noLabel.drawAligned(20, Engine.height, 9);
            yesLabel.drawAligned(Engine.width - 20, Engine.height, 10);
        }
    }

    public final void layoutOption(StyleEntry entry) {
        var font = messageLabel.sourceFont;
        var message = entry.text;
        // This is checked before wrapping because wrapping may add line breaks.
        var singleLineInput = message.indexOf('\n') == -1;
        message = font.wrapText(/* width */ 600 - 40, message);
        messageLabel.setText(80, message);
        TextLabel.bounds.left = messageLabel.boundsLeft;
        TextLabel.bounds.top = messageLabel.boundsTop;
        TextLabel.bounds.right = messageLabel.boundsRight;
        TextLabel.bounds.bottom = messageLabel.boundsBottom;
        // Midpoint of the top and bottom bounds; for example, top 10 and bottom 50 give 30.
        textOffset = (int)(TextLabel.bounds.top + TextLabel.bounds.bottom) / 2;
        // Adds 20 of padding above and below the text.
        totalHeight = 20 + messageLabel.getHeight() + 20;
        // Extra space below the text: two empty rows for single-line input, one when the wrapped
        // text ends in a newline.
        if (singleLineInput) {
            totalHeight += font.emptyLineAdvance() * 2;
        } else if (message.endsWith("\n")) {
            totalHeight += font.emptyLineAdvance();
        }
        titleBox = RenderUtils.acquireFrame(/* width */ 600, totalHeight);
        // This is compared before selectedType is overwritten. A change of type starts a new
        // fade-in, while the same type stays shown.
        var transitioning = entry.bit != selectedType;
        selectedType = entry.bit;
        extraIconA = entry.primary;
        extraIconB = entry.secondary;
        var iconIndex = optionIcons[selectedType];
        var track = TileBatch.batches[iconIndex];
        currentIcon = track;
        // Each cell takes six ints in cells. An icon with fewer than three cells gets no extra
        // layers.
        if ((track.cells.length / 6) < 3) {
            extraIconA = 0;
            extraIconB = 0;
        }
        var alignment = optionAlignment[selectedType];
        var cellIndex = Math.min(0, (track.cells.length / 6) - 1);
        var base = cellIndex * 6;
        var bounds = TileBatch.atlas.cellData;
        var atlas = TileBatch.scratchMatrix;
        // Cell 0's position is cells[0] - cells[3] by cells[1] - cells[4]. The atlas glyph's width
        // and height extend it, and the result is held in 16.16 fixed point in the scratch
        // rectangle.
        var availableX = track.cells[base + 0] - track.cells[base + 3];
        var availableY = track.cells[base + 1] - track.cells[base + 4];
        var glyphIndex = track.cells[base + 2];

        var boundsBase = glyphIndex * 4;
        var usedWidth = bounds[boundsBase + 2];
        var usedHeight = bounds[boundsBase + 3];

        atlas.left = availableX << 16;
        atlas.top = availableY << 16;
        atlas.right = (availableX + usedWidth) << 16;
        atlas.bottom = (availableY + usedHeight) << 16;
        iconX = 0;
        // Alignment 1 puts the icon's left edge 280 left of centre, 20 inside the frame. Alignment
        // 2 puts its right edge on the frame's right edge at +300.
        if (alignment == 1) {
            iconX = -294 + 14 - (atlas.left >> 16);
        } else if (alignment == 2) {
            iconX = 300 - (atlas.right >> 16);
        }
        // The frame sits 356 below a top margin that centres a 256-tall block, and that margin is
        // never negative. For example, height 1080 gives topSpace 824 / 2 - 356 = 56 and itemsY
        // 412.
        var topSpace = Math.max((Engine.height - 256) / 2 - 356, 0);
        itemsY = topSpace + 356;
        // Type 4 without a close button sits at topSpace + 292 instead; at height 1080 that is
        // 348.
        if (selectedType == 4 && !hasCloseButton) {
            topSpace += 292;
            itemsY = topSpace;
        }
        if (transitioning) {
            state = 3;
            stateStart = Engine.time;
            lastChangeTime = Engine.time;
        } else {
            state = 2;
        }
    }

    public final void close() {
        removeFromParent();
        if (Fonts.autoDispose) {
            messageLabel.dispose();
        }
    }

    /**
     * Skips entries whose type bit is in disabledMask, and entries whose index has bits outside
     * the allowed set. The allowed set is 1 when platform feature 5 is present and 2 otherwise.
     * Index 0 always passes and index 3 never does. Returns null at the end, leaving itemIndex
     * equal to the length.
     */
    public final StyleEntry nextOption() {
        var allowed = Platform.hasFeature(5) ? 1 : 2;
        var options = ((StyleEntry[])entries.data);
        for (itemIndex += 1; itemIndex < options.length; itemIndex += 1) {
            var entry = options[itemIndex];
            if ((disabledMask & (1 << entry.bit)) != 0) {
                continue;
            }
            if ((allowed & entry.index) != entry.index) {
                continue;
            }
            return entry;
        }
        return null;
    }

    public final void open(ByteBuffer options, int disabledMask) {
        this.entries = options;
        this.disabledMask = disabledMask;
        // currentList is static, so it holds the list most recently opened by any menu.
        currentList = options;
        setBounds(0, 0, Engine.width, Engine.height);
        // A list with more than one entry gets the close button.
        this.hasCloseButton = ((StyleEntry[])options.data).length > 1;
        this.showConfirm = false;
        this.itemIndex = -1;
        this.selectedType = -1;
        layoutOption(nextOption());
        RenderUtils.setFlag(7);
    }

    public static ByteBuffer currentList;

    {
        // Runs before every constructor. The YES and NO labels set here are the ones whose widths
        // onClick uses for the hit areas.
        setEnabled(true);
        margins = LayoutParams.DEFAULT;
        messageLabel = Fonts.base.createState();
        messageLabel.colors = Palettes.tintPalette;
        closeIcon = TextureRegion.tileSet.getTile(/* id */ 11);
        noLabel = Fonts.smallFont.createState();
        yesLabel = Fonts.smallFont.createState();
        noLabel.setText(0, Base.NLS("NO"));
        yesLabel.setText(0, Base.NLS("YES"));
    }
}
