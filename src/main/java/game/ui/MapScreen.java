package game.ui;

import app.levels.GameActivity;
import app.levels.ToggleWidget;
import app.ui.Fonts;
import app.ui.RootWidget;
import app.ui.WidgetGroup;
import app.runtime.RuntimeBase;
import game.SoundEffect;
import mojo.Activity;
import mojo.Application;

/**
 * The customize screen before a battle: the page stack of lists on the left (tabs, tower, unit,
 * layout and perk rows, detail pages), the player's base (world) on the right, the perk bar, the
 * player panel and the BATTLE button. Rows drag towers, units and perks onto the base.
 */
public final class MapScreen extends Activity {
    public static MapScreen instance;
    public SearchState rules;
    public final Arena world = new Arena();
    public final SlotEntry side = new SlotEntry();
    public RootWidget root = new RootWidget();
    public ScreenStack screens;
    public ListScreen mainList, weaponList, utilityList, defenseList, layoutList, perkList;
    public DialogWidget unitPanel;
    public PlanPanel towerPanel;
    public InventoryPanel customizePanel;
    public LevelHud statsPanel;
    public ListMenu battleButton, tooltip;
    public InfoDialog itemPanel;
    public ToggleWidget backButton;
    public NodeTable catalog;
    public DragAction drag;
    /** The player's chosen layout (GameActivity reads it when a battle starts). */
    public ItemEntry selectedEntry;
    public TileMap selectedData;
    /** Left edge of the base on screen. */
    public int baseX;
    /** The ground (world y 0) on screen, where the battle's camera (topCameraY) puts it. */
    public int baseY;
    /** Set up by GameApp with the screen; this screen does not read them. */
    public int selectedTab;
    public boolean dirty;
    public Object pending;
    public app.ui.Widget activeButton;
    public mojo.TextureRegion iconTile;
    public ToggleControl[] itemButtons;
    public app.text.TextLabel hintLabel;
    public ListMenu cancelButton, scroller;
    public app.levels.OptionMenu messageBox;
    public String firstHint, secondHint, thirdHint;
    public app.levels.StyleEntry entry;
    public app.draw.ByteBuffer entries;

    public MapScreen() {
        instance = this;
    }

    /** Shows the player's base from a layout, as a preview that does not fight. */
    public final void showLayout(TileMap layout) {
        side.spell = layout;
        side.index = 0;
        side.visible = true;
        world.loadLevel(side, 1);
        world.onShow();
        customizePanel.screen = world;
        refreshLists(true);
    }

    /** A row of the main page that opens one list (event id). */
    public final LabelWidget createTab(String name, int id) {
        LabelWidget tab = new LabelWidget();
        tab.caption = name;
        (tab.textPanel = Fonts.bigFont.createState()).setText(0, name);
        tab.contentWidth = 96;
        tab.eventId = id;
        tab.addListener(this);
        return tab;
    }

    /** Fills the tower and unit lists from the catalog (GameActivity adds the owned layouts and perks). */
    public final void buildLists() {
        fillTowers(weaponList, catalog.primaryNodes);
        fillTowers(utilityList, catalog.secondaryNodes);
        for (NameRecord kind : catalog.leafNodes) {
            PlacementPanel row = new PlacementPanel();
            row.kind = kind;
            // A preview copy on the base, as the unit's detail page makes one.
            row.unit = (ShooterUnit) mojo.PoolableObject.pool[kind.typeId3].copyObject();
            row.unit.start(world, 0, 0, 1);
            row.titleLabel = label(kind.getName());
            row.costLabel = label(null);
            row.placedLabel = label(null);
            row.baseY = 120;
            addRow(defenseList, row);
        }
    }

    /** A row for each level of each chain: a later level's row and page offer its upgrade. */
    public final void fillTowers(ListScreen list, SpawnGroup[] groups) {
        for (SpawnGroup first : groups) for (SpawnGroup group = first; group != null; group = group.next) {
            PlacementWidget row = new PlacementWidget();
            row.unit = group;
            row.previewUnit = group.spawn();
            row.titleLabel = label(group.getName());
            row.statusLabel = label(null);
            row.countLabel = label(null);
            row.placed = -1;
            row.anchorY = 120;
            addRow(list, row);
        }
    }

    public final ButtonWidget createNodeButton(ItemEntry layout) {
        ButtonWidget row = new ButtonWidget();
        row.owner = layout;
        row.target = layout.getDefinition();
        row.topLabel = label(layout.getName());
        row.bottomLabel = label(layout.label);
        row.offsetY3 = 120;
        row.addListener(this);
        row.setEnabled(true);
        return row;
    }

    public final SliderWidget createItemButton(NameItem perk) {
        SliderWidget row = new SliderWidget();
        ItemType type = (ItemType) mojo.PoolableObject.pool[perk.refIndex];
        row.item = perk;
        row.valueSource = type;
        row.iconPanel = label(type.name);
        row.thumbPanel = label(type.description);
        row.trackPanel = label(null);
        row.trackY = 120;
        row.addListener(this);
        row.setEnabled(true);
        return row;
    }

    public final app.text.TextLabel label(String text) {
        app.text.TextLabel label = Fonts.smallFont.createState();
        if (text != null) label.setText(0, text);
        return label;
    }

    public final void addRow(ListScreen list, ToggleControl row) {
        row.addListener(this);
        row.setEnabled(true);
        list.addItem(row);
    }

    /** Recounts every row of every list and the player panel. */
    public final void refreshLists(boolean recount) {
        ListScreen[] lists = {weaponList, utilityList, defenseList, layoutList, perkList};
        for (ListScreen list : lists) {
            WidgetGroup rows = list.contentList;
            for (int i = 0; i < rows.childCount; i++) {
                if (rows.children[i] instanceof ToggleControl) ((ToggleControl) rows.children[i]).setSelected(recount);
            }
        }
        statsPanel.refreshLabels();
    }

    /** After a purchase on a page: it shows what is left to buy, and the campaign is kept. */
    public final void bought(Screen page) {
        page.setFocused(true);
        GameActivity.instance.needsRefresh = true;
        keep();
    }

    /**
     * Copies the edited base into its layout and writes the campaign's save record, which marks it
     * changed, so Application.saveChanged (MainActivity.onPause) stores it when the app is left.
     */
    public final void keep() {
        world.mapData.copyFrom(world);
        GameActivity.instance.saveState();
    }

    /** A tower, unit or perk starts following the pointer. */
    public final void executeMove(DragAction action) {
        drag = action;
    }

    /** Drops the dragged thing: a tower onto free cells, a unit onto its slot, a perk into the bar. */
    public final void endDrag(DragAction action) {
        drag = null;
        int x = action.posX + action.offsetX - baseX, y = action.posY + action.offsetY2 - baseY;
        switch (action.mode) {
            case 1: {
                Unit2 tower = action.unitTarget;
                int cell = freeCell(x - tower.widthTiles * 48, y - tower.heightTiles * 96, tower);
                if (cell < 0) {
                    tower.recycle();
                    return;
                }
                world.placeTower(cell, tower);
                break;
            }
            case 2: {
                int slot = world.enemyCount < world.enemies.length ? findSlot(x, y) : -1;
                if (slot < 0) {
                    action.tileTarget.recycle();
                    return;
                }
                world.spawnEnemy(slot, action.tileTarget);
                break;
            }
            case 3: {
                int slot = customizePanel.slotIndex(action.posX, action.posY);
                if (slot < 0) return;
                ItemType old = world.modifierSlots[slot];
                if (old != null) world.removeModifier(old);
                putModifier(slot, action.itemTarget);
                // A perk taken from another slot trades places with the one it lands on.
                if (old != null && action.targetIndex >= 0) putModifier(action.targetIndex, old);
                break;
            }
        }
        SoundEffect.playPanned(628, 0);
        refreshLists(true);
        keep();
    }

    /** Equips a perk in a slot of the base; a stackable one acts only on the other board in battle. */
    public final void putModifier(int slot, ItemType item) {
        world.modifierSlots[slot] = item;
        if (!item.stackable) world.addModifier(item);
    }

    /** The cell of the tower's top-left corner at (x, y) when its whole footprint is free, else -1. */
    public final int freeCell(int x, int y, Unit2 tower) {
        Arena w = world;
        int cx = (x - w.originX2 + 48) / 96, cy = (y - w.originY2 + 48) / 96;
        if (x + 48 < w.originX2 || y + 48 < w.originY2 || cx + tower.widthTiles > w.gridWidth || cy + tower.heightTiles > w.gridHeight) return -1;
        for (int j = 0; j < tower.heightTiles; j++) {
            for (int i = 0; i < tower.widthTiles; i++) {
                int k = (cy + j) * w.gridWidth + cx + i;
                if (w.cells[k] != null) return -1;
            }
        }
        return cy * w.gridWidth + cx;
    }

    /** The free unit slot of the base's map nearest to (x, y), or -1. */
    public final int findSlot(int x, int y) {
        PathPlacer placer = new PathPlacer();
        placer.level = world;
        int slot = placer.findNearestSlot(x, y);
        for (int i = 0; slot >= 0 && i < world.enemyCount; i++) {
            if (world.enemies[i].counter == slot) return -1;
        }
        return slot;
    }

    /** Marks a perk being taken out of its slot: its row shows it is no longer equipped. */
    public final void highlightUnit(ItemType item) {
        refreshLists(true);
    }

    public final void showTooltip(int x, int y, String title, String text) {
        tooltip.setLabels(root, x, y, 8 | 16, title, text);
    }

    /** Closes the tooltip once a detail page has bought something. */
    public final void hidePopups() {
        tooltip.removeFromParent();
    }

    /** The requirement button: opens the store. */
    public final void showOptions() {
        Activity store = app.ui2.StoreScreen.storeInstance;
        store.parent = this;
        Application.instance.pushScreen(store);
    }

    /** Buys group.next and puts it in place of tower (when one is given). */
    public final void commitBuilding(SpawnGroup group, Unit2 tower) {
        SpawnGroup up = group.next;
        rules.addCell(up);
        // The upgraded one leaves the count of its old level.
        RuntimeBase.writeBitField(rules.bitsBase, 6, group.stateBits, rules.getDepth(group) - 1);
        if (!rules.isFlagged()) RuntimeBase.addToBitWord(rules.costIndex, -(up.delay ^ up.seed));
        if (tower != null) {
            int packed = tower.cellIndex;
            world.removeTower(tower);
            Unit2 built = up.spawn();
            world.placeTower(((packed >> 16) - built.heightTiles + 1) * world.gridWidth + (packed & 0xFFFF), built);
        }
        SoundEffect.playPanned(628, 0);
        refreshLists(true);
    }

    /** Shows the layout of a campaign node on the base. */
    public final void selectNode(ItemEntry layout) {
        selectedEntry = layout;
        selectedData = layout.getDefinition();
    }

    /** Back to the main page with an empty history. */
    public final void resetScreens() {
        screens.history.d();
        screens.pushScreen(mainList, false);
    }

    /** Orders a list's rows by their catalog sort order (descending when asked). */
    public static void sortList(ListScreen list, boolean descending) {
        WidgetGroup rows = list.contentList;
        for (int i = 1; i < rows.childCount; i++) {
            for (int j = i; j > 0 && (descending ? sortKey(rows.children[j - 1]) < sortKey(rows.children[j]) : sortKey(rows.children[j - 1]) > sortKey(rows.children[j])); j--) {
                app.ui.Widget w = rows.children[j];
                rows.children[j] = rows.children[j - 1];
                rows.children[j - 1] = w;
            }
        }
        rows.onChange();
    }

    public static int sortKey(app.ui.Widget row) {
        if (row instanceof ButtonWidget) return ((ButtonWidget) row).owner.sortOrder;
        if (row instanceof SliderWidget) return ((SliderWidget) row).item.sortOrder;
        return 0;
    }

    @Override
    public final void start() {
        if (root.childCount == 0) {
            // The full-screen panels go under the list column and the buttons.
            root.addChild(statsPanel);
            root.addChild(customizePanel);
            root.addChild(screens);
            root.addChild(battleButton);
            root.addChild(backButton);
            screens.margins = app.ui.LayoutParams.UNMANAGED;
            battleButton.margins = app.ui.LayoutParams.create(2, 4);
            buildLists();
        }
        // The panel opens collapsed, which also gives its icon its sequence (437).
        customizePanel.setExpanded(false);
        GameScreen.paused = true;
        onResize();
        refreshLists(true);
    }

    @Override
    public final void onResize() {
        // The list column takes the right two fifths (a row's drag leaves it to the left); the
        // base is drawn left of it.
        screens.setBounds(mojo.Engine.width * 3 / 5, 0, mojo.Engine.width * 2 / 5, mojo.Engine.height);
        // BATTLE sits in the base's bottom-right corner, clear of the list's detail buttons.
        battleButton.margins.marginRight = screens.width;
        root.setBounds(0, 0, mojo.Engine.width, mojo.Engine.height);
        baseX = 0;
        baseY = mojo.Engine.height - world.computeScrollLimit();
        // The perk bar and the stats panel take the space above the base, so a tap on the base
        // reaches its towers.
        customizePanel.setBounds(0, 0, screens.x, baseY + world.originY2);
        statsPanel.setBounds(0, 0, screens.x, baseY + world.originY2);
    }

    @Override
    public final void update() {
        root.onAttach();
    }

    @Override
    public final void render() {
        mojo.RenderState.offsetX = baseX;
        mojo.RenderState.offsetY = baseY;
        mojo.RenderState.stateFlags |= 1;
        world.drawGrid(0);
        GameScreen.spriteCount = 0;
        world.onUpdate();
        GameScreen.drawSprites();
        mojo.RenderState.offsetX = mojo.RenderState.offsetY = 0;
        mojo.RenderState.stateFlags |= 1;
        root.paint();
        if (drag != null) drag.paint();
    }

    @Override
    public final void pointerPressed(int x, int y) {
        root.onIdle(x, y);
    }

    @Override
    public final void pointerDragged(int x, int y) {
        root.onData(x, y);
    }

    @Override
    public final void pointerReleased(int x, int y) {
        if (root.hasCapture()) {
            root.onClick(x, y);
        } else {
            // A tap on a tower of the base shows its card.
            Unit2 tower = world.towerAtPixel(x - baseX, y - baseY);
            if (tower != null) itemPanel.showInfo(root, tower);
        }
        root.setCapture(null);
    }

    @Override
    public final void onBack() {
        if (screens.history.a > 0) screens.popScreen(true);
        else leave();
    }

    /** Keeps the edited base as the layout and goes back. */
    public final void leave() {
        world.mapData.copyFrom(world);
        super.onBack();
    }

    @Override
    public final void handleEvent(int event, Object source, Object data) {
        switch (event) {
            // The back button and the rows send 0: a row opens its detail page or shows its layout.
            case 0: if (source == backButton) { leave(); break; }
            default:
                if (source instanceof PlacementWidget) {
                    towerPanel.unit = ((PlacementWidget) source).unit;
                    screens.pushScreen(towerPanel, true);
                } else if (source instanceof PlacementPanel) {
                    unitPanel.sprite = ((PlacementPanel) source).kind;
                    screens.pushScreen(unitPanel, true);
                } else if (source instanceof ButtonWidget) {
                    // The base shown keeps its edits, and the layout picked is the one that fights.
                    world.mapData.copyFrom(world);
                    selectNode(((ButtonWidget) source).owner);
                    showLayout(((ButtonWidget) source).owner.getDefinition());
                }
                break;
            case 1: screens.pushScreen(weaponList, true); break;
            case 2: screens.pushScreen(utilityList, true); break;
            case 3: screens.pushScreen(defenseList, true); break;
            case 4: screens.pushScreen(layoutList, true); break;
            case 6: screens.pushScreen(perkList, true); break;
            case 12:
                world.mapData.copyFrom(world);
                GameActivity.instance.openLevelMenu();
                break;
            case 14: customizePanel.setExpanded(!customizePanel.expanded); break;
        }
    }
}
