/*
 * Runs the level-select map. readDatum loads the tier, stage and level tables from a data stream.
 * resetLevel builds the map's buttons and panels from the current progress, and updateState plays
 * queued script dialogs or advances to the next level. openLevelMenu fills levelResult and pushes
 * the battle view, and enterLevel folds the battle outcome into counters held as SearchState bit
 * words. saveState writes these counters in a fixed layout to stateBuffer, readState reads that
 * layout back, and parseSave either applies an incoming save or stages a ConfirmScreen that update
 * or updateState pushes later. The state field orders the flow: 0 before the first start, 1 while
 * the map is interactive, 2 while a script dialog runs, and 3 while a battle view is pushed.
 */
package app.levels;

import mojo.Engine;
import mojo.Activity;
import mojo.Application;
import mojo.Base;
import mojo.DataReader;
import mojo.TextureRegion;
import mojo.Platform;
import mojo.PoolableObject;
import mojo.Transition;
import mojo.iap.Product;
import mojo.iap.PurchaseService;

import net.hexage.redcon.MainActivity;

import game.Cell;
import game.Glyph;
import game.ui.GameScreen;
import game.ui.GameHud;
import game.ui.ListMenu;
import game.ui.TileMap;
import game.ui.UnitRecord;
import game.ui.Unit2;
import game.ui.SlotEntry;
import game.ui.Screen;
import game.ui.DialogWidget;
import game.ui.PlanPanel;
import games.achievement.Achievement;
import client.ServiceClient;
import request.RequestBuilder;
import services.GameServices;
import services.ServicesConfig;
import apicalls.ProgressUpdate;
import mojo.iap.PurchaseResult;
import app.draw.LongHashMap;
import app.draw.GridSprite;
import app.screen.GameMenuScreen;
import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.Widget;
import app.ui.WidgetGroup;
import app.ui2.ConfirmScreen;
import game.GameApp;
import game.Palettes;
import game.RenderUtils;
import game.ui.CountdownWidget;
import game.ui.DialogScreen;
import game.ui.TextWidget;
import game.ui.InfoDialog;
import game.ui.ItemEntry;
import game.ui.ItemType;
import game.ui.LandscapeTile;
import game.ui.ListItem;
import game.ui.MapScreen;
import game.ui.NameItem;
import game.ui.NodeTable;
import game.ui.ResultScreen;
import game.ui.ScoreListScreen;
import game.ui.ScreenStack;
import game.ui.SearchState;
import game.ui.ShooterUnit;
import game.ui.ShortTriple;
import game.ui.SidebarPanel;
import game.ui.StatCounter;
import game.ui.StatusPanel;
import game.ui.TileSetDecoder;
import app.runtime.RuntimeBase;
import app.ui2.StoreScreen;
import services.AchievementEntry;
import app.ui.Fonts;
import app.screen.StringTable;
import app.text.Font;
import app.text.TextLabel;
import app.draw.ByteBuffer;
import app.draw.CharBuilder;
import app.ui.FreeLayout;
import app.ui.Label;

public final class GameActivity extends Activity {
   /**
    * Set by readDatum. resetLevel, dispatch, updateStatusLabel and refreshHud reach progress,
    * levels or the tier through this static, so they depend on readDatum having run on this same
    * object first.
    */
   public static GameActivity instance;
   /**
    * Bits OR-ed in from GameScreen.earnedFlags after each returned battle. It is cleared only by
    * resetProgress and is copied into the result screen's frame by openLevelMenu.
    */
   public int bonusFlags;
   public boolean hasBonus;
   /**
    * Set by openLevelMenu just before the battle save and cleared by enterLevel. If a save is read
    * while it is still set, readState counts the unfinished battle as a failure.
    */
   public boolean wasCompleted;
   public boolean resumed;
   public boolean levelPending;
   public boolean tierUnlockPending;
   public ByteBuffer pendingBuffer;
   public ByteBuffer messageBox;
   public int state;
   public boolean replay;
   public TextStyleData firstLevel;
   public ItemEntry stage;
   public TextStyleData currentLevel;
   public RootWidget world;
   public WidgetGroup hudPanel;
   public ListMenu menuPanel;
   public ExperienceBar sidebar;
   public ListMenu vertices;
   public OptionMenu scriptDialog;
   public TextLabel scoreLabel;
   public TextLabel tierLabel;
   public TextLabel perkLabel;
   public Label statusLabel;
   public NameItem pendingLevelNode;
   public ItemEntry pendingNode;
   public StyleEntry tierMessage;
   public ByteBuffer tierScript;
   public TileSetDecoder board;
   public boolean loadingSave;
   public ShortTriple[] tierTable;
   /**
    * Accumulates the bits that updateTierFlags reaches and is zeroed only by resetProgress.
    * enterLevel keeps the board-frame bits that fall inside this mask and ORs them into the start
    * word.
    */
   public int unlockMask;
   public ShortTriple[] stageTable;
   /**
    * Scratch array sized to tierTable by readDatum. openLevelMenu writes into it the indices of
    * the tier rows whose score range holds the current count, then picks one of them at random.
    */
   public short[] candidates;
   /**
    * Index of the first level whose tier byte equals the minTier byte in the data. It stays
    * Integer.MAX_VALUE if no level matches. At tier 0, levels from this index on divert to the
    * store, and the status label counts down to it.
    */
   public int minLevel;
   public TextStyleData[] levels;
   public boolean needsRefresh;
   /**
    * Millisecond stamp of the last recorded result or purchase, and the first long in every save.
    * A value of 0 tells parseSave that there is no local progress, so an incoming save is applied
    * without asking.
    */
   public long lastTime;
   public int saveSlot;
   /**
    * Copy of lastTime taken by saveState. parseSave drops an incoming save whose key equals it,
    * and it compares the key with it to choose the "newer" or "older" prompt text.
    */
   public long lastSaveTime;
   public boolean hasPendingLoad;
   public int saveVersion;
   /**
    * Key of the save last staged in a popup. The same key arriving again is ignored.
    */
   public long lastStateKey;
   public boolean selectDirty;
   public ConfirmScreen popup;
   public int failCount;
   public int progress;
   public int stars;
   /**
    * Holds the bytes of the latest saveState call. It is reset on each call and transformed in
    * place once the layout is complete.
    */
   public final ByteBuffer stateBuffer = new ByteBuffer();
   public final ByteBuffer scratchBuffer = new ByteBuffer();
   public final SearchState searchState = new SearchState();
   public final LandscapeTile levelResult = new LandscapeTile();
   public final MapScreen mapScreen = new MapScreen();
   public final LevelSelectScreen selectScreen = new LevelSelectScreen();
   /**
    * Six progress values filled by updateTierFlags. syncAchievements matches slot i to the
    * achievement entry whose b equals i.
    */
   public final int[] achievementProgress = new int[6];

   /**
    * Returns the first character after a "tier" prefix as a digit. For example, "tier2" gives 2
    * and "tier23" gives 2. "tier", "tierx" and any other name give -1.
    */
   public static int parseTier(String saveId) {
      if (saveId.startsWith("tier") && saveId.length() >= 5) {
         int ch = saveId.charAt(4);
         if (ch >= 48 && ch <= 57) {
            return ch - 48;
         }
      }

      return -1;
   }

   /**
    * Entered when this activity becomes active. The first entry (state 0) selects firstLevel,
    * which can queue that level's intro as messageBox. A return from a battle (state 3) goes back
    * to the map state. updateState then starts whichever queued item comes first.
    */
   @Override
   public final void start() {
      this.selectScreen.onUpdate();
      if (this.state == 0) {
         this.state = 1;
         this.selectLevel(this.firstLevel);
      }

      if (this.state == 3) {
         this.state = 1;
      }

      // The map takes presses whenever it shows outside a script.
      if (this.state == 1) {
         this.refreshSelection();
      }

      this.updateState();
   }

   @Override
   public final void update() {
      // Deferred save: enterLevel and purchases only set needsRefresh. The write, the achievement
      // sync, the local save and the upload wait until the map is interactive, so a result
      // recorded during a battle is written once the player is back on the map.
      this.world.onAttach();
      if (this.needsRefresh && this.state == 1) {
         this.needsRefresh = false;
         this.saveState();
         this.syncAchievements();
         GameApp.instance.saveLocal();
         GameApp.instance.uploadSave();
      }

      // A staged load prompt is pushed only while this activity is frontmost. During a Transition,
      // the transition's target counts as frontmost. loadingSave stops the prompt from being
      // pushed on every frame.
      if (this.hasPendingLoad) {
         Activity popup = this.popup;
         if (popup != null && this.state == 1 && !this.loadingSave) {
            Activity active = Application.instance.activity;
            Transition viewHost = Engine.transition;
            Activity ownerView = active == viewHost ? viewHost.target : active;
            if (ownerView == this) {
               this.loadingSave = true;
               popup.parent = this;
               popup.start();
               Application.instance.activity = popup;
            }
         }
      }
   }

   /**
    * Returns null when the current tier already reaches the requested one. Otherwise it builds
    * "tier" plus the target tier, followed by the current tier if that is above 0. For example,
    * target 3 from tier 1 gives "tier31" and from tier 0 gives "tier3". parseTier reads only the
    * first digit back.
    */
   public final String buildTierLabel(int tier) {
      int currentTier = this.currentTier();
      if (currentTier >= tier) {
         return null;
      } else {
         CharBuilder sb = RenderUtils.tileCache;
         sb.length = 0;
         sb.appendString("tier");
         sb.appendInt(tier);
         if (currentTier > 0) {
            sb.appendInt(currentTier);
         }

         return sb.toString();
      }
   }

   /**
    * The low three bits of the score word hold the owned tiers, and the result is the position of
    * the highest set bit. For example, 0b011 gives 2, 0b100 gives 3 and 0 gives 0. Buying tier n
    * ORs in bits 0..n-1, so the result becomes n.
    */
   public final int currentTier() {
      int abilityIndex = RuntimeBase.readBit(this.searchState.scoreIndex) & 7;
      return 32 - Integer.numberOfLeadingZeros(abilityIndex);
   }

   public final void dispatch(int event, Object sender, Object data) {
      // Only the low byte picks the action. Cases 2 to 4 are the eventIds that playScript gives
      // the script dialog, so they arrive when a script dialog finishes.
      switch (event & 255) {
         case 0:
            this.onBack();
            break;
         case 1:
            TextStyleData selected = this.currentLevel;
            // At tier 0, picking a level at or past minLevel opens the store with the dialog
            // object from pool slot 21 pushed on top of it. That dialog's parent is the store, so
            // leaving the dialog lands in the store rather than on the map.
            if (this.currentTier() == 0 && selected != null && selected.a >= this.minLevel) {
               Activity store = StoreScreen.storeInstance;
               store.parent = this;
               TextLabel promoLabel = app.levels.DialogScreen.font;
               Activity promo = (app.levels.DialogScreen)PoolableObject.pool[21];
               promo.parent = store;
               Application.instance.pushScreen(promo);
               return;
            }

            // Before any level is passed, the battle starts at once. Afterwards the map layout
            // screen is shown first, using the level's own layout f, or the map's current
            // selection when the level has none.
            if (this.progress == 0) {
               instance.openLevelMenu();
               break;
            }

            TextStyleData level = this.currentLevel;
            MapScreen mapScreen = this.mapScreen;
            mapScreen.showLayout(level.f != null ? level.f : mapScreen.selectedData);
            Application host = Application.instance;
            mapScreen.parent = host.activity;
            host.pushScreen(mapScreen);
            break;
         case 2:
         case 3:
         case 4:
            // A finished script returns the map to the interactive state. updateState then starts
            // the next queued item, so queued scripts and level advances run one per dialog.
            this.state = 1;
            this.refreshSelection();
            this.updateState();
            return;
         case 5:
            Application.instance.pushScreen(StoreScreen.storeInstance);
            break;
         case 6:
            Activity active = Application.instance.activity;
            Transition viewHost = Engine.transition;
            Activity ownerView = active == viewHost ? viewHost.target : active;
            // A review is requested only while this activity is frontmost and the map is
            // interactive, not during a script or battle.
            if (ownerView == this && this.state == 1) {
               GameApp.instance.requestReview();
            }
            break;
         default:
            break;
      }
   }

   /**
    * Rebuilds every map view from the stored progress: the shared map screen, the perk and layout
    * lists, one button per level that has a map node, the cumulative path through those buttons,
    * the XP bar and the world's child order. resetProgress and parseSave call it after changing
    * the counters.
    */
   public final void resetLevel() {
      this.state = 0;
      this.needsRefresh = false;
      ItemEntry level = this.stage;
      MapScreen mapScreen = this.mapScreen;
      // Makes the map screen the global view and its stack the shared stack before its screens are
      // reset, so the pushes that follow go to this map.
      GameScreen.view = mapScreen;
      ScreenStack.sharedInstance = mapScreen.screens;
      mapScreen.resetScreens();
      mapScreen.selectedData = null;
      mapScreen.selectedEntry = null;
      mapScreen.refreshLists(true);
      mapScreen.perkList.contentList.removeAllChildren();
      NameItem[] catalog = mapScreen.catalog.branchNodes;

      for (int i = 0; i < catalog.length; i++) {
         NameItem node = catalog[i];
         // Perk rows are added only for catalog nodes that the rules report as having depth, which
         // is how enterLevel treats a node as owned.
         if (mapScreen.rules.hasDepth(node)) {
            mapScreen.addRow(mapScreen.perkList, mapScreen.createItemButton(node));
         }
      }

      MapScreen.sortList(mapScreen.perkList, true);
      // The owned layouts get their rows as the perks do, each with its chain as enterLevel adds it.
      mapScreen.layoutList.contentList.removeAllChildren();
      for (ItemEntry root : mapScreen.catalog.edgeNodes) {
         if (mapScreen.rules.hasDepth(root)) {
            for (ItemEntry cur = root; cur != null; cur = cur.next) {
               mapScreen.addRow(mapScreen.layoutList, mapScreen.createNodeButton(cur));
            }
         }
      }

      MapScreen.sortList(mapScreen.layoutList, true);
      // The chosen layout is the stored stage, so the selection survives a rebuild.
      mapScreen.selectNode(level);
      TextStyleData first = this.firstLevel;
      LevelSelectScreen selectScreen = this.selectScreen;
      selectScreen.state = 0;
      selectScreen.showTime = Integer.MAX_VALUE;
      selectScreen.currentLevel = first;
      int progress = instance.progress;
      TextStyleData[] levels = instance.levels;
      int count = 0;

      for (int i = 0; i < levels.length; i++) {
         // Only levels with a nonzero map-node id b get a button. entries therefore keeps level
         // order but can be shorter than levels.
         count += levels[i].b > 0 ? 1 : 0;
      }

      selectScreen.entries = new LevelButton[count];
      int idx = 0;

      for (int i = 0; i < levels.length; i++) {
         TextStyleData lvl = levels[i];
         short idNodeId = lvl.b;
         if (idNodeId > 0) {
            short id = lvl.a;
            LevelButton e = new LevelButton();
            e.index = idx;
            // Example with progress 3: level 3 is unlocked but not completed, levels 0 to 2 are
            // unlocked and completed, and level 4 is locked.
            e.unlocked = progress >= id;
            e.completed = progress > id;
            // The highlight comes from a one-bit-per-level field in the nav panel's bit words.
            // enterLevel and updateState write that field.
            e.highlighted = RuntimeBase.readBitField(selectScreen.navPanel.bitsIndex, 1, id) == 1;
            // The map-node id b is a pool index. The Cell stored there sets the button's centre
            // through its glyph position.
            Cell idNode = (Cell)PoolableObject.pool[idNodeId];
            e.level = lvl;
            TileMap lvldata = lvl.i;
            CharBuilder sb = RenderUtils.tileCache;
            sb.length = 0;
            // The title is numbered from 1. For example, level a = 4 named "Dunes" gives "5.
            // Dunes".
            sb.appendInt(lvl.a + 1);
            sb.appendString(". ");
            sb.appendString(lvldata.name);
            e.title = sb.toString();
            e.subtitle = lvldata.label;
            // When the level has no label, the subtitle falls back to the first StyleEntry of its
            // intro script q. The text is trimmed and its line breaks are turned into spaces. It
            // is null when there is no intro.
            if (e.subtitle == null) {
               ByteBuffer intro = e.level.q;
               String desc;
               if (intro != null) {
                  StyleEntry se = ((StyleEntry[])intro.data)[0];
                  sb.length = 0;
                  String src = se.text;
                  int end = src.length();
                  int start;

                  // trim spaces and line breaks at both ends
                  for (start = 0; start < end; start++) {
                     char c = src.charAt(start);
                     if (c != ' ' && c != '\n' && c != '\r') {
                        break;
                     }
                  }

                  while (start < end) {
                     char cx = src.charAt(end - 1);
                     if (cx != ' ' && cx != '\n' && cx != '\r') {
                        break;
                     }

                     end--;
                  }

                  int len = end - start;
                  sb.ensureCapacity(sb.length + len);
                  src.getChars(start, end, sb.buffer, sb.length);
                  sb.length += len;

                  // Only '\n' becomes a space here. A '\r' inside the text is kept, because only
                  // the ends were trimmed of it.
                  for (int j = 0; j < sb.length; j++) {
                     char[] chars = sb.buffer;
                     char charx = chars[j];
                     if (charx == '\n') {
                        charx = ' ';
                     }

                     chars[j] = charx;
                  }

                  desc = sb.toString();
               } else {
                  desc = null;
               }

               e.subtitle = desc;
            }

            Glyph idSprite = idNode.glyph;
            int spriteX = e.centerX = (int)idSprite.x;
            int spriteY = e.centerY = (int)idSprite.y;
            SpriteAnimator animator = e.sprite;
            animator.x = spriteX;
            animator.y = spriteY;
            animator.clear();
            e.refreshFrame();
            // Each button starts its animation at a random offset below 50 frames, so the buttons
            // do not pulse in step.
            animator.advanceBy(RenderUtils.framesToTicks(RuntimeBase.randomBelow(50)));
            e.animSpeed = 0.0F;
            e.targetScale = 0.8F;
            animator.scaleX = 0.8F;
            animator.scaleY = 0.8F;
            selectScreen.entries[idx] = e;
            idx++;
         }
      }

      selectScreen.maxIndex = Integer.MAX_VALUE;
      LevelButton[] entries = selectScreen.entries;
      int entryCount = entries.length;
      // Both arrays are allocated only on the first build and sized from that build's entry count.
      // values holds an x,y pair per entry.
      if (selectScreen.positions == null) {
         selectScreen.positions = new float[entryCount];
         selectScreen.values = new float[entryCount * 2];
      }

      // Requires at least one level with a map node; otherwise this read of entry 0 fails.
      LevelButton firstEntry = entries[0];
      int prevX = firstEntry.centerX;
      int prevY = firstEntry.centerY;
      float dist = 0.0F;

      // cumulative path length through the level buttons
      for (int i = 0; i < selectScreen.entries.length; i++) {
         LevelButton entry = selectScreen.entries[i];
         int x = entry.centerX;
         int y = entry.centerY;
         float dx = x - prevX;
         float dy = y - prevY;
         // Example: centres (0,0), (3,4), (3,10) give positions 0, 5 and 11. The first step
         // measures 0 because prev starts at entry 0 itself.
         dist += (float)Math.sqrt(dy * dy + dx * dx);
         selectScreen.positions[i] = dist;
         float[] values = selectScreen.values;
         int idx2 = i * 2;
         values[idx2] = x;
         values[idx2 + 1] = y;
         prevY = y;
         prevX = x;
      }

      ExperienceBar bar = this.sidebar;
      // The bar is zeroed and refilled in one addXp call from the stored count, capped at the cost
      // of level 60, so its rank is recomputed rather than carried over.
      int cap = bar.levelTable.getCost(60);
      int xpToGo = Math.min(RuntimeBase.readBit(bar.levelTable.countIndex), cap);
      bar.rank = 0;
      bar.totalXp = 0;
      bar.pendingXp = 0;
      bar.rankStartXp = 0;
      bar.rankEndXp = 0;
      bar.addXp(xpToGo);
      this.refreshHud();
      // The world's children are re-added in a fixed order, with the map lines first and the menu
      // last. The status label is added only at tier 0.
      this.world.removeAllChildren();
      this.world.addChild(this.vertices);
      this.world.addChild(selectScreen);
      this.world.addChild(this.hudPanel);
      this.world.addChild(this.sidebar);
      this.world.addChild(this.menuPanel);
      if (this.currentTier() == 0) {
         this.world.addChild(this.statusLabel);
         this.updateStatusLabel();
      }
   }

   /**
    * Runs the first pending item in a fixed priority order: a staged load prompt, the after-level
    * script, the level advance, the intro script, the one-time tier message, and then the
    * tier-unlock event. Each script path returns at once. The dialog's finishing event (2, 3 or 4)
    * comes back through dispatch, which calls this method again to reach the next item.
    */
   public final void updateState() {
      if (this.hasPendingLoad) {
         Activity popup = this.popup;
         if (popup != null) {
            // Setting selectDirty here refreshes the select screen on the first call after the
            // prompt closes.
            this.selectDirty = true;
            this.loadingSave = true;
            popup.parent = this;
            popup.start();
            Application.instance.activity = popup;
            return;
         }
      }

      LevelSelectScreen selectScreen = this.selectScreen;
      if (this.selectDirty) {
         this.selectDirty = false;
         selectScreen.onUpdate();
      }

      if (this.pendingBuffer != null) {
         // The after-level script queued by enterLevel runs before the advance. That is why
         // pendingBuffer is checked ahead of levelPending.
         this.playScript(this.pendingBuffer, false, 3);
         this.pendingBuffer = null;
         return;
      }

      if (this.levelPending) {
         this.levelPending = false;
         this.hasBonus = false;
         this.messageBox = null;
         MapScreen mapScreen = this.mapScreen;
         if (this.pendingNode != null) {
            // A layout gained in the battle becomes the map's selection.
            mapScreen.selectNode(this.pendingNode);
            this.pendingNode = null;
         }

         if (this.pendingLevelNode != null) {
            NameItem op = this.pendingLevelNode;
            // A perk gained in the battle goes into the first empty slot of the selected layout.
            // If every slot is filled, it is dropped.
            ItemType turretType = (ItemType)PoolableObject.pool[op.refIndex];
            TileMap fillTarget = mapScreen.selectedEntry.getDefinition();

            for (int placed = 0; placed < fillTarget.slots.length; placed++) {
               if (fillTarget.slots[placed] == 0) {
                  fillTarget.slots[placed] = turretType.typeId;
                  break;
               }
            }

            this.pendingLevelNode = null;
         }

         // While levels remain, the current button is marked completed and the next level becomes
         // current. That selection can queue the next level's intro as messageBox, which plays
         // further down in this same call.
         if (this.progress < this.levels.length) {
            TextStyleData current = this.currentLevel;
            LevelButton entry = selectScreen.findEntryFor(current);
            if (entry != null) {
               SearchState shown = selectScreen.navPanel;
               short currentIndex = current.a;
               boolean flag = RuntimeBase.readBitField(shown.bitsIndex, 1, currentIndex) == 1;
               entry.completed = true;
               entry.highlighted = flag;
               entry.refreshFrame();
            }

            TextStyleData next = this.levels[this.progress];
            short nextIndex = next.a;
            // The bit written for the next level index is 1 for indices up to 99 and 0 above that.
            int bit = nextIndex <= 99 ? 1 : 0;
            SearchState s = this.searchState;
            RuntimeBase.writeBitField(s.bitsIndex, 1, nextIndex, bit);
            this.selectLevel(next);
            this.updateStatusLabel();
            if (Platform.hasFeature(15)) {
               int tier = this.currentTier();
               int streak = RuntimeBase.readBit(s.scratchIndex);
               // With platform feature 15, a review event is queued once a paid tier is owned, at
               // least seven levels are passed and the streak is at least 2.
               if (tier != 0 && this.progress >= 7 && streak >= 2) {
                  this.tierUnlockPending = true;
               }
            }
         } else {
            this.saveState();
            // Past the last level, the state is saved and the dialog object in pool slot 20 is
            // pushed over this activity.
            TextLabel completeLabel = app.levels.DialogScreen.font;
            Activity complete = (app.levels.DialogScreen)PoolableObject.pool[20];
            complete.parent = this;
            Application.instance.pushScreen(complete);
         }
      }

      if (this.messageBox != null) {
         this.playScript(this.messageBox, true, 2);
         this.messageBox = null;
         return;
      }

      // App flag 1024 limits the tier message to one showing. The purchase handler clears the flag
      // after a tier upgrade, so the message shows again for the new tier. The text is row tier-1
      // of string table 72.
      if (!GameApp.instance.hasFlag(1024) && !this.scriptDialog.hasParent()) {
         GameApp.instance.setFlag(1024, true);
         String text = StringTable.getString(72, this.currentTier() - 1);
         StyleEntry messageEntry = this.tierMessage;
         messageEntry.text = text;
         messageEntry.bit = 4;
         this.playScript(this.tierScript, false, 4);
         return;
      }

      if (this.tierUnlockPending) {
         this.tierUnlockPending = false;
         // Queues an event carrying 6, the id that dispatch handles as a review request.
         Engine.postEvent(31680, this, 6, null);
      }
   }

   /**
    * Records a battle's outcome. returnFromMap marks a finished run. resultKind is the outcome
    * that openLevelMenu stored, where 0 means the level had not been passed before. The counts are
    * added to SearchState words, progress advances, the after-level script is queued, and
    * needsRefresh makes update() save later.
    */
   public final void enterLevel(boolean returnFromMap, int exp, int deaths, int shots, int endReason, NameItem mapNode, ItemEntry customNode) {
      this.replay = returnFromMap;
      this.wasCompleted = false;
      boolean completed = false;
      this.levelPending = false;
      this.tierUnlockPending = false;
      this.messageBox = null;
      this.pendingBuffer = null;
      MapScreen mapScreen = this.mapScreen;
      SearchState s = this.searchState;
      // A positive shot count advances the search state. If that moves it, the map lists are
      // rebuilt, and flagged rules re-apply their buckets with the stack mask.
      if (shots > 0 && s.advanceTo(shots)) {
         mapScreen.refreshLists(true);
         if (mapScreen.rules.isFlagged()) {
            SearchState tech = mapScreen.rules;
            int mask = RuntimeBase.readBit(tech.stackIndex);
            NodeTable ltype = tech.template.index;
            tech.applyBuckets(ltype.secondaryNodes, mask);
            tech.applyBuckets(ltype.primaryNodes, mask);
         }
      }

      if (customNode != null) {
         // A layout that was not owned gets rows for each node in its chain before its cell is
         // added. Owned layouts only get their cell and selection.
         if (mapScreen.rules.getDepth(customNode) <= 0) {
            for (ItemEntry cur = customNode; cur != null; cur = cur.next) {
               mapScreen.addRow(mapScreen.layoutList, mapScreen.createNodeButton(cur));
            }

            MapScreen.sortList(mapScreen.layoutList, true);
         }

         s.addCell(customNode);
         this.pendingNode = customNode;
      }

      if (mapNode != null) {
         if (mapScreen.rules.getDepth(mapNode) <= 0) {
            mapScreen.addRow(mapScreen.perkList, mapScreen.createItemButton(mapNode));
            MapScreen.sortList(mapScreen.perkList, true);
         }

         s.addCell(mapNode);
         this.pendingLevelNode = mapNode;
      }

      int resultKind = this.levelResult.tint;
      short levelIndex = this.currentLevel.a;
      if (returnFromMap) {
         // Only a first clear (outcome 0) advances progress and resets the fail run. Replays of
         // passed levels leave both untouched.
         if (resultKind == 0) {
            this.failCount = 0;
            this.progress++;
         }

         this.bonusFlags |= GameScreen.earnedFlags;
         RuntimeBase.addToBitWord(s.resetIndex, exp);
         RuntimeBase.addToBitWord(s.costIndex, deaths);
         RuntimeBase.addToBitWord(s.pendingIndex, 1);
         RuntimeBase.addToBitWord(s.resultIndex, endReason == 0 ? 1 : 0);
         RuntimeBase.addToBitWord(s.flagIndex, endReason == 1 ? 1 : 0);
         RuntimeBase.addToBitWord(s.mapIndex, GameScreen.playerStats.kills);
         StatCounter stats = GameScreen.battleStats;
         RuntimeBase.addToBitWord(s.edgeIndex, stats.kills);
         RuntimeBase.addToBitWord(s.closedIndex, stats.lightKills);
         RuntimeBase.addToBitWord(s.openIndex, stats.mediumKills);
         RuntimeBase.addToBitWord(s.heapIndex, stats.heavyKills);
         int sc = RuntimeBase.readBit(s.stackIndex);
         // The streak counts first clears made while the stack word is at least 3, and the best
         // value is kept. For example, a rank of 2 becomes 3 and a best of 2 is raised to 3. A
         // failure resets the rank to 0.
         if (resultKind == 0 && sc >= 3) {
            int max = Math.max(RuntimeBase.addToBitWord(s.rankIndex, 1), RuntimeBase.readBit(s.scratchIndex));
            RuntimeBase.setBitWord(s.scratchIndex, max);
         }

         // This bit takes the opposite sense to the one updateState writes. openLevelMenu compares
         // the stored bit with this same expression to choose between outcomes 2 and 3.
         int bit = this.progress <= 99 ? 0 : 1;
         RuntimeBase.writeBitField(s.bitsIndex, 1, levelIndex, bit);
         TextStyleData currentData = this.currentLevel;
         LevelSelectScreen ss = this.selectScreen;
         LevelButton currentEntry = ss.findEntryFor(currentData);
         if (currentEntry != null) {
            SearchState shown = ss.navPanel;
            short currentIndex = currentData.a;
            boolean flag = RuntimeBase.readBitField(shown.bitsIndex, 1, currentIndex) == 1;
            currentEntry.completed = true;
            currentEntry.highlighted = flag;
            currentEntry.refreshFrame();
         }

         int totalLevels = this.levels.length;
         // An advance is queued only for a first clear that leaves levels remaining.
         if (resultKind == 0 && this.replay && this.progress < totalLevels) {
            completed = true;
         }

         this.levelPending = completed;
         // The last level also sets levelPending. For example, with 10 levels, returning from
         // index 9 sets it even though progress reaches 10, so updateState shows the completion
         // dialog.
         this.levelPending = (returnFromMap && levelIndex == totalLevels - 1) | completed;
         if (returnFromMap) {
            ByteBuffer script = this.currentLevel.r;
            if (script != null) {
               this.pendingBuffer = script;
            }
         }
      } else if (resultKind == 0) {
         // Outcome 0 without a finished run counts as a failure: the fail count and the queue word
         // rise, and the streak resets.
         this.failCount++;
         RuntimeBase.addToBitWord(s.queueIndex, 1);
         RuntimeBase.setBitWord(s.rankIndex, 0);
      }

      if (returnFromMap && resultKind == 0) {
         this.updateTierFlags();
         UnitRecord[] awards = this.board.frames;
         int mask = 0;

         for (int i = 0; i < awards.length; i++) {
            // Each board frame's reloadTime names one bit. Only the bits already reached in
            // unlockMask pass into the start word.
            int bit = 1 << awards[i].reloadTime;
            if ((this.unlockMask & bit) != 0) {
               mask |= bit;
            }
         }

         RuntimeBase.orBitsAt(s.startIndex, mask);
      }

      if (exp > 0 && !s.isFlagged()) {
         // A score is submitted only when the run earned experience and the state is not flagged.
         // It is the running total, not this battle's gain.
         GameMenuScreen.submitScore(RuntimeBase.readBit(s.resetIndex));
      }

      this.refreshHud();
      this.needsRefresh = true;
      MainActivity activity = Platform.activity;
      this.lastTime = System.currentTimeMillis();
      RuntimeBase.flushBits();
   }

   /**
    * Prepares levelResult for the current level and pushes the battle view with state 3. The
    * battle screen and all its widgets are built once, the first time this runs, and
    * GameScreen.current is reused after that. The state is saved with wasCompleted set before the
    * push.
    */
   public final void openLevelMenu() {
      TileMap scoreData = this.currentLevel.f;
      if (scoreData == null) {
         scoreData = this.mapScreen.selectedData;
      }

      SearchState info = this.searchState;
      int sc = RuntimeBase.readBit(info.stackIndex);
      // Takes the last stage row whose threshold a is at most the stack count, or row 0 if none
      // is. Example: thresholds 0, 5, 10 with count 7 pick row 1.
      int i = this.stageTable.length - 1;

      ShortTriple tierInfo;
      while (true) {
         if (i < 0) {
            tierInfo = this.stageTable[0];
            break;
         }

         tierInfo = this.stageTable[i];
         if (sc >= tierInfo.a) {
            break;
         }

         i--;
      }

      SlotEntry scoreEntry = new SlotEntry();
      scoreEntry.unlocked = true;
      TextStyleData lvl = this.currentLevel;
      scoreEntry.index = lvl.e;
      scoreEntry.spell = scoreData;
      scoreEntry.icon = tierInfo;
      scoreEntry.count = sc;
      TileMap tipData = lvl.i;
      // A level without its own tip data gets one at random from the tier rows whose inclusive
      // range [a, b] holds the stack count. The choice is made by randomBelow(count - 1) over the
      // collected indices.
      if (tipData == null) {
         int count = 0;

         for (int idx = 0; idx < this.tierTable.length; idx++) {
            ShortTriple t = this.tierTable[idx];
            if (sc >= t.a && sc <= t.b) {
               this.candidates[count] = (short)idx;
               count++;
            }
         }

         int sel = RuntimeBase.randomBelow(count - 1);
         short tid = this.candidates[sel];
         short levelDataId = this.tierTable[tid].c;
         tipData = (TileMap)PoolableObject.pool[levelDataId];
      }

      SlotEntry tipEntry = new SlotEntry();
      // The tip takes the score entry's index with its low bit flipped. For example, 0 pairs with
      // 1 and 2 pairs with 3.
      tipEntry.index = scoreEntry.index ^ 1;
      tipEntry.spell = tipData;
      tipEntry.icon = tierInfo;
      tipEntry.count = sc;
      short levelIndex = this.currentLevel.a;
      int progress = this.progress;
      int outcome;
      // Outcome 0 means the level is not yet passed. 1 means it is passed and more levels remain.
      // When every level is passed, the level's stored bit is compared with the threshold
      // expression that enterLevel uses, giving 2 on a mismatch and 3 on a match.
      if (levelIndex < progress) {
         if (progress >= this.levels.length) {
            int storedBit = RuntimeBase.readBitField(info.bitsIndex, 1, levelIndex);
            if ((this.progress <= 99 ? 0 : 1) != storedBit) {
               outcome = 2;
            } else {
               outcome = 3;
            }
         } else {
            outcome = 1;
         }
      } else {
         outcome = 0;
      }

      this.replay = false;
      this.pendingLevelNode = null;
      this.pendingNode = null;
      this.wasCompleted = true;
      lvl = this.currentLevel;
      LandscapeTile tierStats = this.levelResult;
      tierStats.cell = lvl;
      tierStats.tint = outcome;
      tierStats.primary = scoreEntry;
      tierStats.secondary = tipEntry;
      // The fail run shows only for a first attempt. The bonus mark needs hasBonus and outcome 0.
      tierStats.layer = outcome != 0 ? 0 : this.failCount;
      tierStats.frame = this.bonusFlags;
      tierStats.mirrored = this.hasBonus && outcome == 0;
      // apply fills the result tile from the level only while tileId is still 0.
      if (tierStats.tileId == 0) {
         tierStats.apply(lvl);
      }

      this.saveState();
      GameApp.instance.saveLocal();
      // Built only on the first call. Later calls reuse GameScreen.current with all its widgets.
      if (GameScreen.current == null) {
         GameScreen engine = new GameScreen();
         GameScreen.current = engine;
         GameScreen.view = engine;
         Font fonts = Fonts.m;
         FadingEffect missFx = engine.missEffect;
         // The floating "MISS" label reuses its existing text state when the font accepts it.
         // Otherwise it disposes of the state and creates one from Fonts.m.
         missFx.fallSpeed = 30;
         LayoutPanel effectPanel = missFx.sprite;
         TextLabel missLabel = effectPanel.canvas;
         if (missLabel != null) {
            if (fonts.accepts(missLabel)) {
               missLabel.setFont(fonts);
            } else {
               missLabel.dispose();
               missLabel = fonts.createState();
            }
         } else {
            missLabel = fonts.createState();
         }

         effectPanel.canvas = missLabel;
         effectPanel.layer = 1;
         effectPanel.alignment = 64;
         String missText = Base.NLS("MISS");
         effectPanel.canvas.setText(48, missText);
         effectPanel.id = -16744193;
         GameScreen.screenWidth = Engine.width;
         GameScreen.screenHeight = Engine.height;
         GameHud hud = new GameHud();
         engine.hud = hud;
         hud.layout = FreeLayout.INSTANCE;
         hud.margins = LayoutParams.FILL;
         hud.camera = TextureRegion.tileSet.getTile(3);
         (hud.header = new ToggleWidget(3, false)).setPadding(20, 20, 5, 8);
         hud.header.addListener(hud);
         ToggleWidget btn = hud.header;
         btn.activeFrame = 421;
         btn.idleFrame = 420;
         btn.refreshFrame();
         hud.addChild(hud.header);
         (hud.footer = new ToggleWidget(4, true)).setPadding(6, 8, 5, 16);
         hud.footer.addListener(hud);
         btn = hud.footer;
         btn.activeFrame = 425;
         btn.idleFrame = 424;
         btn.refreshFrame();
         hud.addChild(hud.footer);
         hud.healthBar.setTexture(2);
         hud.manaBar.setTexture(5);
         hud.staminaBar.setTexture(1);
         hud.energyBar.setTexture(2);
         hud.shieldBar.setTexture(5);
         hud.armorBar.setTexture(1);
         // Six toggle widgets each for the item pool and the row, all reporting to the hud.
         hud.itemPool = new ToggleWidget[6];

         for (int j = 0; j < hud.itemPool.length; j++) {
            ToggleWidget rc = new ToggleWidget();
            rc.addListener(hud);
            hud.itemPool[j] = rc;
         }

         hud.rowItems = new ToggleWidget[6];

         for (int j = 0; j < hud.rowItems.length; j++) {
            ToggleWidget rc = new ToggleWidget();
            rc.addListener(hud);
            hud.rowItems[j] = rc;
         }

         // ListMenu.frame is a static, so the frame set here is shared by every ListMenu.
         ListMenu screenStackPanel = new ListMenu(1);
         engine.rosterBar = screenStackPanel;
         screenStackPanel.setEnabled(true);
         LayoutParams layout = LayoutParams.FILL;
         screenStackPanel.margins = layout;
         TextureRegion enemyButtonImages = TextureRegion.tileSet.getTile(12);
         (ListMenu.frame = new GridSprite()).setFrame(enemyButtonImages);
         engine.tooltip = new ListMenu(3);
         engine.extraPanel = new ListMenu(3);
         engine.messageLog = new ListMenu(0);
         Label pauseText = new Label();
         engine.pauseLabel = pauseText;
         pauseText.margins = layout;
         pauseText.alignment = 16;
         String text = Base.NLS("PAUSED");
         pauseText.setFont(Fonts.bigFont);
         pauseText.setText(text);
         TextWidget nodeTable = new TextWidget();
         engine.speedWidget = nodeTable;
         (nodeTable.valueText = Fonts.buttonFont.createState()).setText(0, "2x");
         (nodeTable.subtitleText = Fonts.buttonFont.createState()).setText(0, "3x");
         // The speed widget shows "2x" first. valueText and subtitleText hold the two captions,
         // and titleText points at whichever is current.
         nodeTable.titleText = nodeTable.valueText;
         engine.speedWidget.margins = layout;
         StatusPanel statusPanel = new StatusPanel();
         statusPanel.setEnabled(false);
         statusPanel.margins = layout;
         statusPanel.nameLabel = Fonts.smallFont.createState();
         TextLabel valueLabel = Font.fonts[3].createState();
         statusPanel.detailLabel = valueLabel;
         valueLabel.outline = Palettes.distances;
         valueLabel.colors = InfoDialog.palette;
         (statusPanel.frame = new GridSprite()).setFrame(TextureRegion.tileSet.getTile(12));
         engine.statusPanel = statusPanel;
         statusPanel.eventId = 14;
         statusPanel.addListener(engine);
         engine.statusPanel.setEnabled(true);
         engine.infoDialog = new InfoDialog();
         engine.perksPopup = new SidebarPanel();
         (engine.scriptDialog = new OptionMenu()).addListener(engine);
         CountdownWidget countdown = new CountdownWidget();
         countdown.lastStep = -1;
         engine.countdown = countdown;
         (countdown.background = Fonts.smallFont.createState()).setText(0, Base.NLS("Nuclear Strike"));
         Font smallFont = Font.fonts[0];
         countdown.label = smallFont.createState();
         countdown.offsetX = smallFont.measureString("0:");
         ScoreListScreen scoreScreen = new ScoreListScreen();
         engine.scoreScreen = scoreScreen;
         Font listFont = Fonts.m;
         // The score list gets a fixed pool of 20 row labels, and its row height is the list
         // font's line height.
         scoreScreen.rowLabels = new TextLabel[20];

         for (int j = 0; j < scoreScreen.rowLabels.length; j++) {
            scoreScreen.rowLabels[j] = listFont.createState();
         }

         scoreScreen.rowHeight = listFont.lineHeight();
         scoreScreen.titleLabel = Fonts.bigFont.createState();
         scoreScreen.subtitleLabel = Fonts.buttonFont.createState();
         scoreScreen.setEnabled(true);
         LayoutParams dialogLayout = LayoutParams.FILL;
         scoreScreen.margins = dialogLayout;
         // The score list, result screen and perk, fortress and medal dialogs all use eventId 15
         // and report to the battle screen.
         engine.scoreScreen.eventId = 15;
         engine.scoreScreen.addListener(engine);
         DialogScreen dialog = new DialogScreen(2);
         engine.perkDialog = dialog;
         dialog.setEnabled(true);
         dialog.margins = dialogLayout;
         (dialog.titleLabel = Fonts.bigFont.createState()).setText(0, Base.NLS("NEW PERK"));
         dialog.subtitleLabel = Fonts.smallFont.createState();
         (dialog.footerLabel = Fonts.smallFont.createState()).setColor(-4144960);
         engine.perkDialog.eventId = 15;
         engine.perkDialog.addListener(engine);
         ResultScreen resultScreen = new ResultScreen();
         engine.resultScreen = resultScreen;
         resultScreen.titleLabel = Fonts.bigFont.createState();
         (resultScreen.subtitleLabel = Fonts.buttonFont.createState()).setColor(-15276);
         resultScreen.footerLabel = Fonts.smallFont.createState();
         resultScreen.setEnabled(true);
         resultScreen.margins = dialogLayout;
         engine.resultScreen.eventId = 15;
         engine.resultScreen.addListener(engine);
         DialogScreen creditDialog = new DialogScreen(0);
         engine.fortressDialog = creditDialog;
         creditDialog.setEnabled(true);
         creditDialog.margins = dialogLayout;
         (creditDialog.titleLabel = Fonts.bigFont.createState()).setText(0, Base.NLS("NEW FORTRESS"));
         creditDialog.subtitleLabel = Fonts.smallFont.createState();
         (creditDialog.footerLabel = Fonts.smallFont.createState()).setColor(-4144960);
         engine.fortressDialog.eventId = 15;
         engine.fortressDialog.addListener(engine);
         DialogScreen medalDialog = new DialogScreen(1);
         engine.medalDialog = medalDialog;
         medalDialog.setEnabled(true);
         medalDialog.margins = dialogLayout;
         (medalDialog.titleLabel = Fonts.bigFont.createState()).setText(0, Base.NLS("NEW MEDAL"));
         medalDialog.subtitleLabel = Fonts.smallFont.createState();
         (medalDialog.footerLabel = Fonts.smallFont.createState()).setColor(-4144960);
         engine.medalDialog.eventId = 15;
         engine.medalDialog.addListener(engine);
      }

      // state 3 tells start() that this activity is being re-entered after a battle. Because the
      // view's parent is this activity, leaving the view comes back here.
      GameScreen.current.startBattle(tierStats);
      this.state = 3;
      Activity view = GameScreen.view;
      view.parent = this;
      Application.instance.pushScreen(view);
   }

   /**
    * Pushes the six achievement values to the game services. It does nothing while the state is
    * flagged, and it needs services that are ready and have feature 3.
    */
   public final void syncAchievements() {
      if (this.searchState.isFlagged()) {
         return;
      }

      GameServices tracker = Platform.getGameServices();
      if (tracker != null && tracker.ready && tracker.hasFeature(3)) {
         this.updateTierFlags();

         for (int i = 0; i < this.achievementProgress.length; i++) {
            int progress = this.achievementProgress[i];
            ServicesConfig defs = GameServices.config;
            AchievementEntry achievement = null;
            AchievementEntry[] entries = (AchievementEntry[])defs.achievements;

            for (int j = 0; j < entries.length; j++) {
               if (i == entries[j].b) {
                  achievement = entries[j];
                  break;
               }
            }

            if (achievement != null) {
               // The percentage is capped at 100. For example, progress 3 against target d = 12
               // gives 25. A request is sent only when the value beats the stored e and the player
               // is signed in, and e is raised before the request goes out.
               int percent = Math.min(progress * 100 / achievement.d, 100);
               if (percent > achievement.e) {
                  String achievementId = achievement.c;
                  if (tracker.isSignedIn()) {
                     achievement.e = percent;
                     Achievement serviceAchievement = (Achievement)tracker.achievementMap.get(achievementId);
                     if (serviceAchievement != null) {
                        try {
                           // Type 1 achievements receive the raw progress through request 6609.
                           // Any other type is sent only at 100 percent, through request 6605. A
                           // thrown exception is logged, and the loop goes on to the next slot.
                           if (serviceAchievement.getType() == 1) {
                              ServiceClient client = tracker.client;
                              RequestBuilder request = RequestBuilder.create();
                              com.android.billingclient.api.e_2 unlockParams = new com.android.billingclient.api.e_2();
                              unlockParams.b = achievementId;
                              unlockParams.c = progress;
                              request.payload = unlockParams;
                              request.requestCode = 6609;
                              client.request(1, request.build());
                           } else if (percent == 100) {
                              ServiceClient client = tracker.client;
                              RequestBuilder request = RequestBuilder.create();
                              request.payload = new ProgressUpdate(7, achievementId);
                              request.requestCode = 6605;
                              client.request(1, request.build());
                           }
                        } catch (Exception e) {
                           Platform.logException(e);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Starts a new game: it zeroes the counters, the fail run and the achievement slots, clears
    * every layout's cells, pairs and slots, owns only the first layout, marks level 0, rebuilds
    * the map and saves.
    */
   public final void resetProgress() {
      this.lastTime = 0L;
      this.resumed = false;
      this.failCount = 0;
      this.progress = 0;
      this.hasBonus = false;
      this.wasCompleted = false;
      this.bonusFlags = 0;
      RuntimeBase.setBitWord(this.stars, 0);
      this.hasPendingLoad = false;
      this.saveVersion = 0;
      this.lastStateKey = 0L;
      this.selectDirty = false;
      NodeTable level = this.board.index;
      SearchState s = this.searchState;
      // The start-word bits are read before s.reset() and OR-ed back afterwards, so they survive a
      // new game.
      int mask = RuntimeBase.readBit(s.startIndex);
      s.reset();
      ItemEntry[] roots = level.edgeNodes;

      for (int i = 0; i < roots.length; i++) {
         for (ItemEntry path = roots[i].root; path != null; path = path.next) {
            TileMap data = path.getDefinition();
            data.cellCount = 0;
            data.pairCount = 0;

            for (int j = 0; j < data.slots.length; j++) {
               data.slots[j] = 0;
            }
         }
      }

      s.addCell(level.edgeNodes[0]);
      RuntimeBase.orBitsAt(s.startIndex, mask);
      this.unlockMask = 0;

      for (int i = 0; i < this.achievementProgress.length; i++) {
         this.achievementProgress[i] = 0;
      }

      TextStyleData first = this.firstLevel = this.levels[0];
      short firstIndex = first.a;
      // Level 0's bit is set to 1, since its index is at most 99.
      int bit = firstIndex <= 99 ? 1 : 0;
      RuntimeBase.writeBitField(s.bitsIndex, 1, firstIndex, bit);
      this.stage = level.edgeNodes[0];
      this.replay = false;
      this.pendingLevelNode = null;
      this.pendingNode = null;
      this.resetLevel();
      this.saveState();
   }

   /**
    * Weighs an incoming save against local state. It does nothing on an empty buffer, while a load
    * prompt is pending, or when the key matches the last written save or the last staged one.
    * Without local progress, the save is applied at once. Otherwise a ConfirmScreen comparing the
    * two progress values is staged, which update or updateState pushes later.
    */
   public final void parseSave(ByteBuffer src, int version) {
      int limit = src.capacity;
      int position = src.position;
      if (limit - position == 0) {
         return;
      }

      if (this.hasPendingLoad) {
         return;
      }

      // Peeks at the header (key, one byte, progress) using gapEnd as a mark, then rewinds so the
      // copy below takes the whole save.
      src.gapEnd = position;
      long dataKey = src.readLong();
      src.readUnsignedByte();
      int savedProgress = src.readShort();
      src.position = src.gapEnd;
      long lastSave = this.lastSaveTime;
      if (lastSave == dataKey) {
         return;
      }

      if (dataKey == this.lastStateKey) {
         return;
      }

      ByteBuffer working = this.scratchBuffer;
      working.reset();
      int readLimit = src.capacity;
      int readPos = src.position;
      int len = readLimit - readPos;
      if (readPos + len > readLimit) {
         throw new RuntimeException();
      }

      working.writeBytes((byte[])src.data, readPos, len);
      src.position += len;
      // Marks the copied length as the readable end and rewinds, so readState reads from the start
      // of the copy.
      working.capacity = working.position;
      int pos = 0;
      working.position = 0;
      this.saveVersion = version;
      // A lastTime of 0 means nothing has been recorded locally, so the save replaces the state
      // without a prompt.
      if (this.lastTime == 0L) {
         this.hasPendingLoad = false;
         this.selectDirty = true;
         this.readState(working, version);
         this.resetLevel();
         this.saveState();
         return;
      }

      this.hasPendingLoad = true;
      this.selectDirty = false;
      this.lastStateKey = dataKey;
      RuntimeBase.readBit(this.searchState.stackIndex);
      int progress = this.progress;
      // The key is the writer's lastTime stamp. A key greater than the last local save picks
      // prompt text 14, and any other key picks 15.
      String template = StringTable.getString(dataKey > lastSave ? 14 : 15, 0);
      String[] values = new String[]{String.valueOf(savedProgress), String.valueOf(progress)};
      CharBuilder cb = RenderUtils.tileCache;
      cb.length = 0;
      // replace $1..$9 placeholders with the values above
      int start = template.indexOf(36);
      if (start != -1) {
         int end = template.length();

         while (start != -1) {
            int next = start + 1;
            if (next >= end) {
               break;
            }

            int digit = template.charAt(next);
            if (digit >= 49 && digit <= 57) {
               if (start > pos) {
                  cb.appendRange(template, pos, start);
               }

               digit -= 49;
               // Only $1 (saved progress) and $2 (local progress) have values, and $3 to $9 are
               // dropped. For example, "Cloud $1, local $2" with 12 and 8 gives "Cloud 12, local
               // 8".
               String value = digit < 2 ? values[digit] : null;
               if (value != null) {
                  cb.appendString(value.toString());
               }

               pos = start + 2;
               start = template.indexOf(36, pos);
               continue;
            }

            // A '$' not followed by a digit 1 to 9 stays as text, and the search resumes after it.
            // A '$' in the last position stops the scan and is copied with the tail.
            start = template.indexOf(36, next);
         }

         if (pos < end) {
            cb.appendRange(template, pos, end);
         }
      } else {
         cb.appendString(template);
      }

      String message = cb.toString();
      ConfirmScreen dialog = new ConfirmScreen(1);
      dialog.caption = message;
      dialog.showBackground = true;
      this.popup = dialog;
   }

   /**
    * Reads the layout that saveState writes, in the same order. Fields are gated by version: 2
    * adds the flags and bonus words, 3 adds hasBonus and stars, and 5 adds the per-level bit
    * words. Counters not covered by a version are left as they were.
    */
   public final void readState(ByteBuffer src, int version) {
      this.lastTime = src.readLong();
      // The stack byte from the header is skipped, because that word is rebuilt from the saved
      // count through advanceTo below.
      src.readUnsignedByte();
      this.hasBonus = false;
      this.wasCompleted = false;
      this.progress = src.readShort();
      this.failCount = src.readShort();
      int timerLoaded;
      if (version >= 2) {
         int flags = src.readShort();
         this.wasCompleted = (flags & 1) != 0;
         // The word saveState writes from bonusFlags.
         this.bonusFlags = src.readShort();
         if (version >= 3) {
            this.hasBonus = (flags & 2) != 0;
            RuntimeBase.setBitWord(this.stars, src.readByte());
         }

         timerLoaded = (flags & 4) != 0 ? 1 : 0;
      } else {
         timerLoaded = 0;
      }

      // Clamped so that a fully passed game selects the last level. For example, 10 levels with
      // progress 10 give levels[9].
      int levelIndex = Math.min(this.progress, this.levels.length - 1);
      this.firstLevel = this.levels[levelIndex];
      NodeTable gridDef = this.board.index;
      int stageId = src.readShort();
      // The stage is read as a bucket id, matching the selected-entry index that saveState writes.
      // An empty bucket falls back to the first layout.
      if ((this.stage = (ItemEntry)gridDef.buckets[stageId]) == null) {
         this.stage = gridDef.edgeNodes[0];
      }

      SearchState s = this.searchState;
      // OR rather than set, so start and score bits already held, such as those kept by
      // resetProgress, are not lost.
      RuntimeBase.orBitsAt(s.startIndex, src.readShort());
      RuntimeBase.orBitsAt(s.scoreIndex, src.readShort());
      RuntimeBase.setBitWord(s.resetIndex, src.readInt());
      RuntimeBase.setBitWord(s.costIndex, src.readInt());
      RuntimeBase.setBitWord(s.rankIndex, src.readInt());
      // Both words are zeroed so that advanceTo rebuilds them from the saved count.
      RuntimeBase.setBitWord(s.stackIndex, 0);
      RuntimeBase.setBitWord(s.countIndex, 0);
      s.advanceTo(src.readInt());
      RuntimeBase.setBitWord(s.queueIndex, src.readShort());
      RuntimeBase.setBitWord(s.pendingIndex, src.readShort());
      RuntimeBase.setBitWord(s.resultIndex, src.readShort());
      RuntimeBase.setBitWord(s.flagIndex, src.readShort());
      RuntimeBase.setBitWord(s.scratchIndex, src.readShort());
      RuntimeBase.setBitWord(s.mapIndex, src.readShort());
      RuntimeBase.setBitWord(s.edgeIndex, src.readShort());
      RuntimeBase.setBitWord(s.closedIndex, src.readShort());
      RuntimeBase.setBitWord(s.openIndex, src.readShort());
      RuntimeBase.setBitWord(s.heapIndex, src.readShort());
      if (version >= 5) {
         int base = s.bitsIndex;
         int words = src.readShort();

         for (int i = 0; i < words; i++) {
            RuntimeBase.setBitWord(base + i, src.readInt());
         }
      }

      ListItem[] idLookup = s.owner.buckets;
      int modeCount = src.readShort();

      for (int i = 0; i < modeCount; i++) {
         int packed = src.readShort();
         // Each entry packs a 6-bit mode above a 10-bit node id. For example, 0x0C05 gives mode 3
         // for node 5. Ids with no node are skipped.
         int mode = packed >> 10 & 63;
         ListItem node = idLookup[packed & 1023];
         if (node != null) {
            int nodeId = node.stateBits;
            RuntimeBase.writeBitField(s.bitsBase, 6, nodeId, mode);
         }
      }

      int pathCount = src.readByte();

      for (int i = 0; i < pathCount; i++) {
         ItemEntry path = (ItemEntry)idLookup[src.readShort()];
         int mask = src.readUnsignedByte();

         // The mask byte marks which steps of the chain carry data. Only those steps read cells,
         // pairs and items.
         for (ItemEntry pathNode = path.root; pathNode != null; pathNode = pathNode.next) {
            if (((1 << pathNode.step) & mask) != 0) {
               TileMap data = pathNode.getDefinition();
               int unitCount = data.cellCount = src.readByte();
               // The arrays grow only when they are too small, so a larger array from earlier is
               // reused as it is.
               if (data.cells.length < unitCount * 5) {
                  data.cells = new short[unitCount * 5];
               }

               for (int j = 0; j < data.cellCount; j++) {
                  // Cells take five shorts each, but only x, y and the type's data index are read
                  // here. Type keys are looked up in GameApp.stringTable.
                  int slot = j * 5;
                  int unitX = src.readShort();
                  int unitY = src.readByte();
                  long typeKey = src.readLong();
                  Object found = null;
                  if (typeKey != 0L) {
                     LongHashMap objects = GameApp.stringTable;
                     int index = objects.findSlot(typeKey);
                     if (index >= 0) {
                        found = objects.values[index];
                     }
                  }

                  Unit2 unitType = (Unit2)found;
                  short[] units = data.cells;
                  units[slot] = (short)unitX;
                  units[slot + 1] = (short)unitY;
                  units[slot + 2] = unitType.dataIndex;
               }

               int towerCount = data.pairCount = src.readByte();
               if (data.pairs.length < towerCount * 2) {
                  data.pairs = new short[towerCount * 2];
               }

               for (int j = 0; j < data.pairCount; j++) {
                  int towerPos = src.readByte();
                  int slot = j * 2;
                  long typeKey = src.readLong();
                  Object found = null;
                  if (typeKey != 0L) {
                     LongHashMap objects = GameApp.stringTable;
                     int index = objects.findSlot(typeKey);
                     if (index >= 0) {
                        found = objects.values[index];
                     }
                  }

                  ShooterUnit weaponType = (ShooterUnit)found;
                  short[] towers = data.pairs;
                  towers[slot] = (short)towerPos;
                  towers[slot + 1] = weaponType.kind;
               }

               int itemCount = src.readByte();
               short[] slots = data.slots;

               // Slots are cleared first, so only the listed positions hold items after loading.
               for (int j = 0; j < slots.length; j++) {
                  slots[j] = 0;
               }

               for (int j = 0; j < itemCount; j++) {
                  int slot = src.readByte();
                  long typeKey = src.readLong();
                  Object found = null;
                  if (typeKey != 0L) {
                     LongHashMap objects = GameApp.stringTable;
                     int index = objects.findSlot(typeKey);
                     if (index >= 0) {
                        found = objects.values[index];
                     }
                  }

                  slots[slot] = ((ItemType)found).typeId;
               }
            }
         }
      }

      // Saves before version 5 carry no per-level bits, so they are rebuilt: the clamped current
      // level and every index from 99 up to progress - 1 are set to 1.
      if (version < 5) {
         RuntimeBase.writeBitField(s.bitsIndex, 1, levelIndex, 1);

         for (int i = 99; i < this.progress; i++) {
            RuntimeBase.writeBitField(s.bitsIndex, 1, i, 1);
         }
      }

      if (timerLoaded != 0) {
         // Flag bit 4 restores score bit 4096, the same bit that skipLevel sets.
         RuntimeBase.orBitsAt(s.scoreIndex, 4096);
      }

      // wasCompleted is still set only if the save was taken between openLevelMenu and enterLevel,
      // so that unfinished battle counts as a failure.
      if (this.wasCompleted) {
         this.failCount++;
         RuntimeBase.addToBitWord(s.queueIndex, 1);
         RuntimeBase.setBitWord(s.rankIndex, 0);
      }
   }

   /**
    * Makes data the current level, updates and scrolls to its button if it has one, and queues the
    * level's intro as messageBox when the level is not yet passed.
    */
   public final void selectLevel(TextStyleData data) {
      this.currentLevel = data;
      LevelSelectScreen selectScreen = this.selectScreen;
      LevelButton entry = selectScreen.findEntryFor(data);
      if (entry != null) {
         entry.unlocked = true;
         SearchState shown = selectScreen.navPanel;
         short index = data.a;
         entry.highlighted = RuntimeBase.readBitField(shown.bitsIndex, 1, index) == 1;
         selectScreen.selectEntry(entry, true, false);
         selectScreen.scrollToEntry(entry);
      }

      boolean passed = data.a < this.progress;
      ByteBuffer replayBuffer = data.q;
      // The intro is queued only when the buffer's capacity has a bit other than 16 set. For
      // example, capacities 0 and 16 are skipped and 32 is queued.
      if (!passed && replayBuffer != null && (replayBuffer.capacity & ~16) != 0) {
         this.messageBox = replayBuffer;
      }
   }

   /**
    * Serializes the progress in a fixed order: the stamp, the stack byte, progress, the fail run,
    * flags (1 for wasCompleted, 2 for hasBonus, 4 for flagged), the bonus word, stars, the
    * selected layout, the SearchState words, the per-level bit words, the packed modes and the
    * layout contents. readState must read in the same order. The finished bytes are transformed in
    * place, and the application is marked dirty.
    */
   public final void saveState() {
      ByteBuffer state = this.stateBuffer;
      state.reset();
      state.writeLong(this.lastTime);
      SearchState s = this.searchState;
      state.writeByte(RuntimeBase.readBit(s.stackIndex));
      int flags = (s.isFlagged() ? 4 : 0) | ((this.wasCompleted ? 1 : 0) | (this.hasBonus ? 2 : 0));
      state.writeShort(this.progress);
      state.writeShort(this.failCount);
      state.writeShort(flags);
      state.writeShort(this.bonusFlags);
      state.writeByte(RuntimeBase.readBit(this.stars));
      state.writeShort(this.mapScreen.selectedEntry.index);
      state.writeShort(RuntimeBase.readBit(s.startIndex));
      state.writeShort(RuntimeBase.readBit(s.scoreIndex));
      state.writeInt(RuntimeBase.readBit(s.resetIndex));
      state.writeInt(RuntimeBase.readBit(s.costIndex));
      state.writeInt(RuntimeBase.readBit(s.rankIndex));
      state.writeInt(RuntimeBase.readBit(s.countIndex));
      state.writeShort(RuntimeBase.readBit(s.queueIndex));
      state.writeShort(RuntimeBase.readBit(s.pendingIndex));
      state.writeShort(RuntimeBase.readBit(s.resultIndex));
      state.writeShort(RuntimeBase.readBit(s.flagIndex));
      state.writeShort(RuntimeBase.readBit(s.scratchIndex));
      state.writeShort(RuntimeBase.readBit(s.mapIndex));
      state.writeShort(RuntimeBase.readBit(s.edgeIndex));
      state.writeShort(RuntimeBase.readBit(s.closedIndex));
      state.writeShort(RuntimeBase.readBit(s.openIndex));
      state.writeShort(RuntimeBase.readBit(s.heapIndex));
      int base = s.bitsIndex;
      // Rounds up to whole 32-bit words. For example, a size of 33 gives 2 words.
      int words = (s.sizeCount + 31) / 32;
      state.writeShort(words);

      for (int i = 0; i < words; i++) {
         state.writeInt(RuntimeBase.readBit(base + i));
      }

      // reserve room for the count, write the entries, then patch the count in
      state.gapEnd = state.position;
      state.skip(2);
      ListItem[] idLookup = s.owner.sortedNodes;
      int modeCount = 0;

      for (int i = 0; i < s.capacity; i++) {
         int mode = RuntimeBase.readBitField(s.bitsBase, 6, i);
         if (mode > 0) {
            modeCount++;
            state.writeShort(mode << 10 | idLookup[i].index);
         }
      }

      // Jumps back to the reserved gap to write the count, then sets position and gapEnd to the
      // end so that writing resumes after the entries.
      int end = state.position;
      state.position = state.gapEnd;
      state.gapEnd = end;
      state.writeShort(modeCount);
      state.gapEnd = state.position = state.gapEnd;
      // One byte is reserved for the layout count, which is patched in after the loop in the same
      // way.
      state.skip(1);
      ItemEntry[] nodeTable = s.owner.edgeNodes;
      int pathCount = 0;

      for (int i = 0; i < nodeTable.length; i++) {
         ItemEntry root = nodeTable[i];
         if (s.hasDepth(root)) {
            for (ItemEntry node = root.root; node != null; node = node.next) {
               TileMap levelData = node.getDefinition();
               // The scan over the chain looks for its first node with data. Once it finds one,
               // the whole root is written and the break ends the scan, so each owned root appears
               // at most once.
               if (levelData.cellCount == 0 && levelData.pairCount == 0) {
                  continue;
               }

               pathCount++;
               state.writeShort(root.index);
               int mask = 0;

               for (ItemEntry j = root.root; j != null; j = j.next) {
                  TileMap entryData = j.getDefinition();
                  if (entryData.cellCount != 0 || entryData.pairCount != 0) {
                     // The mask has one bit per step with data. For example, data at steps 0 and 2
                     // gives mask 5.
                     mask |= 1 << j.step;
                  }
               }

               state.writeByte(mask);

               for (ItemEntry entry = root.root; entry != null; entry = entry.next) {
                  if (((1 << entry.step) & mask) != 0) {
                     TileMap entryData = entry.getDefinition();
                     state.writeByte(entryData.cellCount);

                     for (int j = 0; j < entryData.cellCount; j++) {
                        int slot = j * 5;
                        short[] units = entryData.cells;
                        short unitX = units[slot];
                        short unitY = units[slot + 1];
                        short typeId = units[slot + 2];
                        Unit2 unitType = (Unit2)PoolableObject.pool[typeId];
                        state.writeShort(unitX);
                        state.writeByte(unitY);
                        state.writeLong(unitType.nameHash);
                     }

                     state.writeByte(entryData.pairCount);

                     for (int j = 0; j < entryData.pairCount; j++) {
                        int slot = j * 2;
                        short[] towers = entryData.pairs;
                        short towerPos = towers[slot];
                        short typeId = towers[slot + 1];
                        ShooterUnit weaponType = (ShooterUnit)PoolableObject.pool[typeId];
                        state.writeByte(towerPos);
                        state.writeLong(weaponType.key);
                     }

                     int itemCount = 0;
                     short[] slots = entryData.slots;

                     for (int j = 0; j < slots.length; j++) {
                        itemCount += slots[j] != 0 ? 1 : 0;
                     }

                     state.writeByte(itemCount);

                     for (int j = 0; j < slots.length; j++) {
                        short itemId = slots[j];
                        if (itemId != 0) {
                           ItemType itemType = (ItemType)PoolableObject.pool[itemId];
                           state.writeByte(j);
                           state.writeLong(itemType.nameHash);
                        }
                     }
                  }
               }
               break;
            }
         }
      }

      int pathEnd = state.position;
      state.position = state.gapEnd;
      state.gapEnd = pathEnd;
      state.writeByte(pathCount);
      int finalEnd = state.position;
      state.position = state.gapEnd;
      state.gapEnd = finalEnd;
      this.lastSaveTime = this.lastTime;
      // The transform covers only the written length. saveSlot holds the value it was given.
      RuntimeBase.xorBytesWithRandom(this.saveSlot = RuntimeBase.nextPowerOfTwo(32), (byte[])state.data, 0, state.position);
      Application.instance.dirty = true;
   }

   /**
    * Hides the map's controls, disables level selection, sets state 2 and opens the script in the
    * dialog. kind becomes the dialog's eventId, and dispatch receives it when the script ends. An
    * intro opens with flag 16.
    */
   public final void playScript(ByteBuffer script, boolean intro, int kind) {
      Widget hud = this.hudPanel;
      int flags = 0;
      if (hud != null) {
         hud.visible = false;
      }

      this.menuPanel.visible = false;
      this.sidebar.visible = false;
      LevelSelectScreen selectScreen = this.selectScreen;
      selectScreen.setEnabled(false);
      selectScreen.titleBar.zOrder = 0;
      selectScreen.maxIndex = Integer.MAX_VALUE;
      selectScreen.activeTrails.d();
      this.statusLabel.visible = false;
      this.state = 2;
      OptionMenu dialog = this.scriptDialog;
      dialog.eventId = kind;
      dialog.open(script, intro ? 16 : flags);
      this.world.addChild(this.scriptDialog);
      this.scriptDialog.screenChanged();
   }

   public final void refreshSelection() {
      Widget hud = this.hudPanel;
      if (hud != null) {
         hud.visible = true;
      }

      LevelSelectScreen selectScreen = this.selectScreen;
      selectScreen.setEnabled(true);
      selectScreen.titleBar.zOrder = 1;
      this.menuPanel.visible = true;
      Widget bar = this.sidebar;
      int progress = this.progress;
      // The XP bar and status label stay hidden until at least one level is passed.
      bar.visible = progress > 0;
      this.statusLabel.visible = progress > 0;
   }

   /**
    * Sets score bit 4096, which saveState and readState keep through flag 4. It then re-applies
    * the map rules' buckets and redraws the selected layout. It does nothing while the state is
    * flagged.
    */
   public final void skipLevel() {
      SearchState s = this.searchState;
      if (!s.isFlagged()) {
         RuntimeBase.orBitsAt(s.scoreIndex, 4096);
         MapScreen mapScreen = this.mapScreen;
         SearchState tiles = mapScreen.rules;
         int mask = RuntimeBase.readBit(tiles.stackIndex);
         NodeTable defs = tiles.template.index;
         tiles.applyBuckets(defs.secondaryNodes, mask);
         tiles.applyBuckets(defs.primaryNodes, mask);
         TileMap selected = mapScreen.selectedData;
         if (selected != null) {
            selected.resolveTiles(mapScreen.rules);
            mapScreen.showLayout(mapScreen.selectedData);
            mapScreen.refreshLists(true);
         }
      }
   }

   /**
    * Turns the counters into achievement values and unlock bits. Bit 1 needs a paid tier. Bit 2
    * needs kills of all three sizes. Bit 4 needs a streak of 6. Bit 8 needs 12 results. Bit 16
    * needs 100 edge kills. Bit 32 needs 100 completed runs. Each value is capped at its target.
    * For example, a streak of 4 stores 4 in slot 2 but sets no bit 4. The bits only accumulate in
    * unlockMask.
    */
   public final void updateTierFlags() {
      int tierIndex = this.currentTier();
      int[] progress = this.achievementProgress;
      int flagMask;
      if (tierIndex != 0) {
         progress[0] = 1;
         flagMask = 1;
      } else {
         flagMask = 0;
      }

      SearchState s = this.searchState;
      int lockedCount = RuntimeBase.readBit(s.pendingIndex);
      int plusCount = RuntimeBase.readBit(s.resultIndex);
      int streak = RuntimeBase.readBit(s.scratchIndex);
      int work = RuntimeBase.readBit(s.edgeIndex);
      int nuclear = RuntimeBase.readBit(s.closedIndex);
      int spends = RuntimeBase.readBit(s.openIndex);
      int wu = RuntimeBase.readBit(s.heapIndex);
      if (nuclear > 0 && spends > 0 && wu > 0) {
         flagMask |= 2;
         progress[1] = 1;
      }

      int streakCount = Math.min(streak, 6);
      flagMask |= streakCount == 6 ? 4 : 0;
      progress[2] = streakCount;
      int tScore = Math.min(work, 100);
      flagMask |= tScore == 100 ? 16 : 0;
      progress[4] = tScore;
      int tier2Clean = Math.min(lockedCount, 100);
      flagMask |= tier2Clean == 100 ? 32 : 0;
      progress[5] = tier2Clean;
      int tier3Star = Math.min(plusCount, 12);
      flagMask |= tier3Star == 12 ? 8 : 0;
      progress[3] = tier3Star;
      this.unlockMask = flagMask | this.unlockMask;
   }

   public final void refreshHud() {
      ExperienceBar bar = this.sidebar;
      int labelId = instance.currentTier() + 379;
      bar.icon.playSequenceFor(labelId, 0);
      int cap = bar.levelTable.getCost(60);
      // pendingXp is the capped count minus the XP already shown, so the bar animates only the
      // difference.
      bar.pendingXp = Math.min(RuntimeBase.readBit(bar.levelTable.countIndex), cap) - bar.totalXp;
      int margin = bar.rowOffset;
      bar.height = (short)(margin + 32 + margin);
   }

   /**
    * At tier 0 with some progress, shows how many levels remain before the paywall. For example,
    * minLevel 5 with progress 2 shows 3, and the count never goes below 0. Before any progress,
    * the label is left unchanged. At a paid tier, it is emptied.
    */
   public final void updateStatusLabel() {
      if (this.currentTier() == 0) {
         int progress = this.progress;
         if (progress == 0) {
            return;
         }

         int remaining = Math.max(this.minLevel - progress, 0);
         String amount = String.valueOf(remaining);
         CharBuilder builder = RenderUtils.tileCache;
         builder.length = 0;
         builder.appendWithPlaceholder(StringTable.getString(68, 0), amount);
         String text = builder.toString();
         this.statusLabel.setText(text);
         return;
      }

      this.statusLabel.setText("");
   }

   /**
    * Events sent to the activity itself share the widget path through dispatch.
    */
   @Override
   public final void dispatchEvent(int id, Object data) {
      this.dispatch(id, this, data);
   }

   /**
    * Fills the screen with the map and world, places the XP bar at the top-right corner (320 plus
    * the font margin wide), and places the menu with FreeLayout.
    */
   @Override
   public final void onResize() {
      int sw = Engine.width;
      int gh = Engine.height;
      this.selectScreen.setBounds(0, 0, sw, gh);
      this.vertices.setBounds(0, 16, sw, gh);
      ExperienceBar bar = this.sidebar;
      int barHeight = bar.height;
      int margin = Fonts.r;
      bar.setBounds(sw - margin - 320, 0, margin + 320, barHeight);
      this.world.setBounds(0, 0, sw, gh);
      this.world.screenChanged();
      FreeLayout.placeIn(this.world, this.menuPanel);
   }

   /**
    * Widget events go through dispatch by their eventId. Purchase events with id 2 start a
    * restore, and id 5 carries a PurchaseResult.
    */
   @Override
   public final void handleEvent(int id, Object source, Object data) {
      if (source instanceof Widget) {
         this.dispatch(((Widget)source).eventId, source, data);
      } else if (source instanceof PurchaseService) {
         PurchaseService billing = Platform.getPurchaseService();
         switch (id) {
            case 2:
               billing.requestRestore(false);
               break;
            case 5:
               PurchaseResult msg = (PurchaseResult)data;
               if (msg.status == 0) {
                  Product product = Product.findProductBySKU(msg.sku);
                  if (product != null) {
                     String productName = product.getName();
                     if ("nuclear_strike".equals(productName)) {
                        // Consuming "nuclear_strike" takes one from the star count, without going
                        // below 0.
                        int count = Math.max(RuntimeBase.readBit(this.stars) - 1, 0);
                        RuntimeBase.setBitWord(this.stars, count);
                     } else {
                        int newTier = parseTier(productName);
                        if (newTier == -1) {
                           return;
                        }

                        int currentTier = this.currentTier();
                        // A tier that is not above the current one is ignored, so repeated or
                        // restored purchases do not stack. For example, buying tier 3 at tier 1
                        // ORs in 7, and currentTier becomes 3.
                        if (currentTier >= newTier) {
                           return;
                        }

                        if (currentTier < newTier) {
                           SearchState s = this.searchState;
                           RuntimeBase.orBitsAt(s.scoreIndex, (1 << newTier) - 1);
                           // The first paid tier also sets start bit 1 and syncs achievements, so
                           // the tier achievement reports at once.
                           if (currentTier == 0) {
                              RuntimeBase.orBitsAt(s.startIndex, 1);
                              this.syncAchievements();
                           }

                           if (newTier == 3) {
                              RuntimeBase.addToBitWord(s.costIndex, 2000);
                           }

                           this.refreshHud();
                           MapScreen currentView = this.mapScreen;
                           currentView.refreshLists(true);
                           // Only the open panel of the map, either units or towers, is refreshed
                           // to reflect the new tier.
                           Screen activeScreen = currentView.screens.topScreen;
                           DialogWidget unitPanel = currentView.unitPanel;
                           if (activeScreen == unitPanel) {
                              unitPanel.visible2 = true;
                              unitPanel.setFocused(false);
                              unitPanel.onChange();
                           } else {
                              PlanPanel towerPanel = currentView.towerPanel;
                              if (activeScreen == towerPanel) {
                                 towerPanel.ready = true;
                                 towerPanel.setFocused(false);
                                 towerPanel.onChange();
                              }
                           }

                           GameApp.instance.setFlag(1024, false);
                        }

                        this.updateStatusLabel();
                     }

                     // Every successful purchase is stamped and saved at once. needsRefresh also
                     // queues the upload for update().
                     this.needsRefresh = true;
                     this.lastTime = System.currentTimeMillis();
                     this.saveState();
                  }
               }
         }
      }
   }

   /**
    * Back closes a running script dialog and sends it event 1. Otherwise it pushes the parent
    * screen.
    */
   @Override
   public final void onBack() {
      if (this.scriptDialog.hasParent()) {
         OptionMenu dialog = this.scriptDialog;
         dialog.close();
         dialog.dispatchEvent(1, null);
      } else {
         Application.instance.pushScreen(this.parent);
      }
   }

   /**
    * Keys go to the captured widget when there is one. Otherwise a key code of 13 acts as menu
    * event 1, but only while the menu is enabled and visible.
    */
   @Override
   public final void keyPressed(int key, int code) {
      if (this.world.hasCapture()) {
         this.world.onKey(code);
      } else {
         if (code == 13 && this.menuPanel.isEnabled() && this.menuPanel.visible) {
            this.dispatch(1, this, null);
         }
      }
   }

   /**
    * Hovering records the pointer and extends the select screen's showTime past its clock. It does
    * nothing while selection is disabled, such as during a script.
    */
   @Override
   public final void pointerHover(int x, int y) {
      LevelSelectScreen ss = this.selectScreen;
      if (ss.isEnabled()) {
         ss.showTime = ss.time + 792;
         ss.hoverX = x;
         ss.hoverY = y;
      }
   }

   @Override
   public final void render() {
      this.world.paint();
   }

   /**
    * Reads the tier table (byte min, byte max, short data id), the stage table (three bytes each),
    * the minTier byte and the levels. Each level keeps its index in a and a random v. Seven flag
    * bits are shifted left by one, so flag k is tested with (flags >> k & 1) for k from 1 to 7.
    */
   @Override
   public final void readDatum(DataReader is) {
      instance = this;
      int count = is.readShort();
      this.tierTable = new ShortTriple[count];

      for (int i = 0; i < count; i++) {
         ShortTriple tier = new ShortTriple();
         tier.a = (short)is.readByte();
         tier.b = (short)is.readByte();
         tier.c = (short)is.readShort();
         this.tierTable[i] = tier;
      }

      this.candidates = new short[count];
      int stageCount = is.readShort();
      this.stageTable = new ShortTriple[stageCount];

      for (int i = 0; i < stageCount; i++) {
         ShortTriple sec = new ShortTriple();
         sec.a = (short)is.readByte();
         sec.b = (short)is.readByte();
         sec.c = (short)is.readByte();
         this.stageTable[i] = sec;
      }

      int minTier = is.readByte();
      this.minLevel = Integer.MAX_VALUE;
      this.levels = new TextStyleData[is.readShort()];
      short prevTier = 1;

      for (int i = 0; i < this.levels.length; i++) {
         TextStyleData lvl = new TextStyleData();
         lvl.a = (short)i;
         lvl.v = RuntimeBase.nextRandom();
         int flags = is.readBits(7) << 1;
         if ((flags >> 1 & 1) != 0) {
            lvl.b = (short)is.readShort();
         }

         // Without its own tier byte, a level inherits the previous level's tier, starting from 1.
         lvl.c = (short)prevTier;
         if ((flags >> 2 & 1) != 0) {
            lvl.c = (short)is.readUnsignedByte();
         }

         lvl.d = (short)is.readShort();
         // A stored 0 becomes -1.
         if (lvl.d == 0) {
            lvl.d = -1;
         }

         if ((flags >> 3 & 1) != 0) {
            lvl.e = (short)is.readByte();
         }

         if ((flags >> 4 & 1) != 0) {
            lvl.f = (TileMap)is.readObject();
         }

         if ((flags >> 5 & 1) != 0) {
            lvl.g = is.readShort();
            lvl.h = is.readInt();
         }

         lvl.i = (TileMap)is.readObject();
         if ((flags >> 6 & 1) != 0) {
            lvl.j = is.readShort();
            lvl.k = is.readInt();
         }

         // These four values are kept XOR-ed with the level's own random v.
         lvl.l = is.readShort() ^ lvl.v;
         lvl.m = is.readShort() ^ lvl.v;
         lvl.n = is.readShort() ^ lvl.v;
         lvl.o = is.readByte() ^ lvl.v;
         if ((flags >> 7 & 1) != 0) {
            lvl.p = (TileMap)is.readObject();
         }

         if (is.readBit()) {
            lvl.q = TextStyleData.readStyles(is);
         }

         if (is.readBit()) {
            lvl.r = TextStyleData.readStyles(is);
         }

         if (is.readBit()) {
            lvl.s = TextStyleData.readStyles(is);
         }

         if (is.readBit()) {
            lvl.t = TextStyleData.readStyles(is);
         }

         if (is.readBit()) {
            // Each pool entry names a slot x in the shared StringPool.NAMES. When the entry's mask
            // bit is set, a new localized string is read and stored into NAMES. Otherwise the
            // entry reuses what an earlier level stored in that slot. d collects one bit per slot
            // used.
            StringPool pool = new StringPool();
            lvl.u = pool;
            int poolCount = is.readShort();
            pool.b = new byte[poolCount];
            pool.c = new String[poolCount];
            int mask = is.readBits(poolCount);

            for (int j = 0; j < poolCount; j++) {
               int x = is.readByte();
               String value;
               if ((1 << j & mask) != 0) {
                  value = Base.NLS(is.readString());
                  StringPool.NAMES[x] = value;
               } else {
                  value = StringPool.NAMES[x];
               }

               pool.b[j] = (byte)x;
               pool.c[j] = value;
               pool.d |= 1 << x;
            }
         }

         prevTier = lvl.c;
         this.levels[i] = lvl;
         // Only the first level whose tier equals minTier sets minLevel, because later matches are
         // larger indices.
         if (prevTier == minTier) {
            this.minLevel = Math.min(i, this.minLevel);
         }
      }
   }

   @Override
   public final void pointerDragged(int x, int y) {
      if (this.world.hasCapture()) {
         this.world.onData(x, y);
      }
   }

   /**
    * Presses always reach the world. Drags and releases are forwarded only while a widget holds
    * the capture.
    */
   @Override
   public final void pointerPressed(int x, int y) {
      this.world.onIdle(x, y);
      this.world.hasCapture();
   }

   @Override
   public final void pointerReleased(int x, int y) {
      if (this.world.hasCapture()) {
         this.world.onClick(x, y);
      }
   }

   /**
    * Scrolling goes only to the captured widget and is dropped when there is none.
    */
   @Override
   public final void onScroll(int delta, int flags) {
      Widget focused = this.world.captured;
      if (focused != null) {
         focused.onPointerMove(delta, flags);
      }
   }
}
