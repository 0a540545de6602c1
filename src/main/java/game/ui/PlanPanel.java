/*
 * Shows a purchase popup for a spawn group's unit, with a stats line, rows of extra weapon and
 * label icons, a scrolling wrapped description and a status button. `setFocused` spawns the unit,
 * builds the widgets once and picks the button's action, cost and color from the map rules.
 * `onChange` lays the widgets out below the icon rows, and `paint` draws rows at the same offsets
 * that `setFocused` reserved. A button press reaches `handleEvent`, which commits the purchase
 * through `MapScreen`, and `onLayout` recycles the spawned unit.
 */
package game.ui;

import app.draw.CharBuilder;
import app.ui.Fonts;
import app.levels.ContentWidget;
import app.runtime.RuntimeBase;
import app.render.Figure;
import app.screen.StringTable;
import app.text.Font;
import app.text.TextLabel;
import app.ui.FlexLayout;
import app.ui.Label;
import app.ui.RootWidget;
import app.ui.ScrollView;
import app.ui.Widget;
import game.Palettes;
import game.RenderUtils;
import game.SoundEffect;
import mojo.Canvas;
import mojo.Rect;

public final class PlanPanel
  extends Screen
{
  public static final Rect SCRATCH_SIZE = new Rect();

  public SpawnGroup unit;
  public boolean multiSelect;
  public boolean ready;
  public TextLabel panel;
  public TextLabel titleLabel;
  public Label statusLabel;
  public ScrollView detailView;
  public Unit2 ship;
  public int panelHeight;

  public static String formatCost(int titleCode, int cost)
  {
    // Uses the shared `RenderUtils.tileCache` builder, so the string is built and converted before
    // any other use of that buffer; for example, a cost of 150 yields the title, a newline and
    // "$150".
    CharBuilder sb = RenderUtils.tileCache;
    sb.length = 0;
    sb.appendObject(StringTable.getString(titleCode, 0));
    sb.appendString("\n$");
    sb.appendInt(cost);
    return sb.toString();
  }

  public static void drawStats(Unit2 s, TextLabel panel)
  {
    SpriteDef orders[] = s.weapons;

    SpriteDef spec = (orders != null) ? orders[0] : null;
    int healthInt = (int) s.maxHealth;
    int supplyCost = s.supply;
    // With a weapon, the "A" value is the first weapon's `damage`; without one it is the unit's
    // `costPerMount`.
    int maxRange = (spec == null) ? s.costPerMount : spec.damage;

    CharBuilder sb = RenderUtils.tileCache;
    sb.length = 0;
    // Each value is preceded by a `\f` code and a digit that pick its style from the palettes the
    // panel is given.
    sb.appendString("H\f1");
    sb.appendInt(healthInt);

    if (supplyCost != 0)
      {
        sb.appendString(" \f0P\f3");
        // A '+' is written only for positive values; negative values keep their own '-'.
        if (supplyCost > 0) sb.appendChar('+');
        sb.appendInt(supplyCost);
      }
    if (spec != null)
      {
        // The speed appears only when it rounds above zero, but it is printed unrounded.
        int roundedSpeed = Math.round(spec.speed);

        if (maxRange > 0)
          {
            sb.appendString(" \f0A\f2");
            sb.appendInt(maxRange);
          }
        if (roundedSpeed > 0)
          {
            sb.appendString(" \f0D\f4");
            sb.appendFloat(spec.speed);
          }
      }
    else if (maxRange != 0)
      {
        sb.appendString(" \f0A\f2");
        if (maxRange > 0) sb.appendChar('+');
        sb.appendInt(maxRange);
      }
    // For example, health 120 and supply -2 with no weapons and a zero `costPerMount` give
    // "H\f1120 \f0P\f3-2".
    panel.setChars(sb.buffer, sb.length, 0);
  }

  @Override
  public final void onChange()
  {
    // The status label's height is measured first so the detail view can take the space left
    // between the icon rows and the label.
    int statusH = layoutBox(statusLabel);
    int wrapWidth = this.width - 32;
    String infoStr = ship.getDescription();
    // The description is wrapped to the popup width minus 32, matching the 16-unit insets on each
    // side.
    String l = titleLabel.sourceFont.wrapText(wrapWidth, infoStr);
    titleLabel.setText(0, l);

    int px = this.x + 16;
    int py = this.y + 8;
    int topY = py + panelHeight;
    int dW = this.width - 16;
    // For example, a height of 400, a `panelHeight` of 50 and a status height of 40 leave 400 - 58
    // - 40 = 302 for the detail view.
    int dH = this.height - (panelHeight + 8) - statusH;
    detailView.getPreferredSize(SCRATCH_SIZE, dW, dH);
    detailView.setBounds(px, topY, dW, dH);
  }

  @Override
  public final void attachToRoot()
  {
    Widget rw = this;
    // Walks up the parent chain to the topmost widget.
    for (Widget w = rw.parent; w != null; rw = w, w = rw.parent)
    {
    }
    if (rw instanceof RootWidget)
      ((RootWidget) rw).setCapture(detailView);
  }

  @Override
  public final void onLayout()
  {
    // Clearing `ship` makes the next `setFocused` spawn a fresh unit.
    this.ship.recycle();
    this.ship = null;
    if (Fonts.autoDispose)
      {
        this.titleLabel.dispose();
      }
  }

  @Override
  public final void getPreferredSize(Rect size, int w, int h)
  {
    size.x = w;
    size.y = h;
  }

  @Override
  public final void setFocused(boolean f)
  {
    // The unit is spawned even before the panel is ready, so `ship` is set whenever the early
    // return is taken.
    if (this.ship == null) this.ship = this.unit.spawn();
    if (!this.ready) return;

    // The widgets are built only on the first ready call and reused afterwards.
    if (this.panel == null)
      {
        this.panel = Font.fonts[3].createState();
        this.panel.outline = Palettes.distances;
        this.panel.colors = InfoDialog.palette;
        this.titleLabel = Fonts.smallFont.createState();
        this.titleLabel.colors = Palettes.tintPalette;
        this.statusLabel = new Label();
        this.statusLabel.setEnabled(true);
        this.statusLabel.addListener(this);
        this.statusLabel.setFont(Fonts.smallFont);
        this.statusLabel.alignment = 48;
        this.detailView = new ScrollView();
        this.detailView.layout = new FlexLayout(0, 2);
        ContentWidget w = new ContentWidget();
        w.margins = ContentWidget.sharedStyle;
        w.content = this.titleLabel;
        this.detailView.addChild(w);
      }
    Unit2 s = this.ship;
    this.setText(s.title);
    drawStats(s, this.panel);

    boolean extraPanel = ((s.labels != null) && (s.labels.length > 1)) || ((s.weapons != null) && (s.weapons.length > 1));
    int textH = this.panel.getHeight();
    // With a text height of 20, the panel takes 26 with no extra rows, 94 with one and 162 when
    // both weapons and labels have more than one entry, matching the offsets `paint` uses.
    this.panelHeight = textH + 6;
    // the icon rows replace the small bottom gap
    if (extraPanel) this.panelHeight = textH + 74;
    if ((s.labels != null) && (s.labels.length > 1) && (s.weapons != null) && (s.weapons.length > 1)) this.panelHeight += 68;
    this.onChange();
    ScrollView content = this.detailView;
    // Scrolling is reset to the top and any fling is stopped each time the page opens.
    content.scrollOffset = RuntimeBase.clampInt(0, 0, Math.max(0, content.contentHeight - content.height));
    content.flingVelocity = 0.0f;
    content.scrollTarget = -1;
    // The children are added afresh on each call, so a page opened again holds each one once.
    this.removeAllChildren();
    this.addChild(content);

    SearchState b = MapScreen.instance.rules;
    int occupiedMask = RuntimeBase.readBit(b.flagIndex);
    int creditMask = RuntimeBase.readBit(b.costIndex);

    SpawnGroup u = this.unit;
    // The required party bits come from the unit, or in multi-select mode from the next unit,
    // where no next unit means nothing is required.
    short requiredParty = u.flags;
    if (this.multiSelect)
      {
        SpawnGroup u2 = u.next;
        if (u2 == null) {
          requiredParty = 0;
        } else {
          requiredParty = u2.flags;
        }
      }
    boolean validNext = u.prev != null;
    boolean flagged = b.isFlagged();

    boolean active;
    int resultColor = 0xFFFF7E00;
    // When the rules lack every required bit, the button becomes an always-active link (event 4)
    // to the options screen, in the default orange.
    if ((requiredParty != 0) && ((occupiedMask & requiredParty) == 0))
      {
        active = true;
        this.statusLabel.eventId = 4;
        this.statusLabel.setText(StringTable.getString(1, 0));
        this.addChild(this.statusLabel);
      }
    else if (!flagged)
      {
        if (this.multiSelect)
          {
            SpawnGroup u2 = this.unit.next;
            if ((u2 != null) && u2.matches(b))
              {
                // A cost is the XOR of a group's `delay` and `seed`, and the button is active only
                // while that cost does not exceed the value read from the credit bit word.
                int cost = u2.delay ^ u2.seed;
                active = cost <= creditMask;
                this.statusLabel.eventId = 3;
                this.statusLabel.setText(formatCost(3, cost));
                this.addChild(this.statusLabel);
                resultColor = 0xFF0080FF;
              }
            else
              {
                active = false;
                resultColor = 0xFF808080;
              }
          }
        else if (!validNext)
          {
            SpawnGroup u2 = this.unit;
            int used = u2.countAll(b);
            // A new unit is refused once the count in the rules reaches the group's spawn count or
            // the group no longer matches the rules.
            if ((used >= u2.spawnCount(b)) || !u2.matches(b))
              {
                active = false;
                resultColor = 0xFF808080;
              }
            else
              {
                // sum the costs along the chain from the parent up to this unit
                int cost = 0;
                // The loop follows `next` from the parent and stops at this unit, so it costs
                // every group up to and including this one; `handleEvent` charges the same sum.
                for (SpawnGroup t = u2.parent; t != null; t = t.next)
                  {
                    cost += t.delay ^ t.seed;
                    if (t == u2) break;
                  }
                active = cost <= creditMask;
                this.statusLabel.eventId = 1;
                this.statusLabel.setText(formatCost(2, cost));
                this.addChild(this.statusLabel);
              }
          }
        else
          {
            SpawnGroup u2 = this.unit.prev;
            if (u2 == null)
              {
                active = false;
                resultColor = 0xFF808080;
              }
            else
              {
                int qPrimary = u2.stateBits;
                // An upgrade is offered only while the 6-bit field selected by the previous
                // group's `stateBits` holds a positive count.
                int matchCount = RuntimeBase.readBitField(b.bitsBase, 6, qPrimary);
                if (matchCount <= 0)
                  {
                    active = false;
                    resultColor = 0xFF808080;
                  }
                else
                  {
                    u2 = this.unit;
                    int enemyResist = u2.delay;
                    int cost = u2.seed ^ enemyResist;
                    active = cost <= creditMask;
                    this.statusLabel.eventId = 2;
                    this.statusLabel.setText(formatCost(3, cost));
                    this.addChild(this.statusLabel);
                    resultColor = 0xFF0080FF;
                  }
              }
          }
      }
    else
      {
        active = false;
        resultColor = 0xFF808080;
      }
    // Inactive buttons are drawn in dark and light grey and disabled; active ones take the chosen
    // color.
    if (!active)
      {
        this.statusLabel.setEnabled(false);
        this.statusLabel.handle = 0xFF404040;
        this.statusLabel.icon = 0xFF808080;
      }
    else
      {
        this.statusLabel.setEnabled(true);
        this.statusLabel.handle = -1;
        this.statusLabel.icon = resultColor;
      }
  }

  @Override
  public final void handleEvent(int id, Object a1, Object a2)
  {
    Unit2 target;
    switch (id)
    {
      case 4:
        // Opening options returns before the popup is closed.
        MapScreen.instance.showOptions();
        return;
      case 1:
        MapScreen s = MapScreen.instance;
        SpawnGroup u = this.unit;
        // The cell is added before the flag check, and credits are deducted only while the rules
        // stay unflagged.
        s.rules.addCell(u);
        if (!s.rules.isFlagged())
          {
            SearchState b = s.rules;
            // sum the costs along the chain from the parent up to this unit
            int cost = 0;
            for (SpawnGroup t = u.parent; t != null; t = t.next)
              {
                cost += t.delay ^ t.seed;
                if (t == u) break;
              }
            RuntimeBase.addToBitWord(b.costIndex, -cost);
          }
        SoundEffect.playPanned(628, 0);
        s.refreshLists(false);
        s.hidePopups();
        break;
      case 3:
        s = MapScreen.instance;
        target = null;
        Arena l = s.world;
        Unit2[] towerArray = l.towers;
        int count = l.towerCount;
        // The first tower marked as moved becomes the target, or null when none is.
        for (int i = 0; i < count; i++)
          {
            Unit2 t = towerArray[i];
            if (t.isMoved)
              {
                target = t;
                break;
              }
          }
        s.commitBuilding(this.unit, target);
        break;
      case 2:
        u = this.unit.prev;
        s = MapScreen.instance;
        target = null;
        l = s.world;
        towerArray = l.towers;
        count = l.towerCount;
        // The target is the first tower whose data index and level match the previous group's
        // `typeId2` and `index2`.
        short tt = u.typeId2;
        short tlvl = u.index2;
        for (int i = 0; i < count; i++)
          {
            Unit2 t = towerArray[i];
            if ((t.dataIndex == tt) && (t.level == tlvl))
              {
                target = t;
                break;
              }
          }
        s.commitBuilding(u, target);
        break;
    }
    // Every event except 4 ends by recording the purchase and closing the popups.
    MapScreen.instance.bought(this);
    MapScreen.instance.hidePopups();
  }

  @Override
  public final void paint()
  {
    // Dims the area behind the popup with a translucent black fill.
    Canvas.fillRect(0xB0000000, this.x, this.y, this.width, this.height);
    int x0 = this.x;
    int y0 = this.y;
    int iy = y0 + 8;
    SpriteDef[] orders = this.ship.weapons;
    if ((orders != null) && (orders.length > 1))
      {
        int oy = y0 + 39;
        int ix = x0 + 47;
        // Icons start at index 1, since entry 0 is summarized in the stats text, and sit 62 units
        // apart.
        for (int i = 1; i < orders.length; i++)
          {
            int id = orders[i].frameCount;
            Figure.figures[id].drawAt(0.0f, ix, oy);
            ix += 62;
          }
        iy = y0 + 76;
      }
    TextRecord2[] nameList = this.ship.labels;
    // Drawn only for more than one entry, as setFocused reserves the row.
    if ((nameList != null) && (nameList.length > 1))
      {
        int ny = iy + 31;
        int ix = x0 + 47;
        for (int i = 1; i < nameList.length; i++)
          {
            Figure.figures[nameList[i].offsetX].drawAt(0.0f, ix, ny);
            ix += 62;
          }
        iy += 68;
      }
    int ix = x0 + 16;
    // The stats text is drawn below whichever icon rows were drawn, which is why `iy` advances
    // after each row.
    this.panel.drawAligned(ix, iy, 0);
    this.detailView.paint();
    // The status label is painted only when `setFocused` attached it.
    if (this.statusLabel.hasParent()) this.statusLabel.paint();
  }
}
