package app.levels;

import mojo.Activity;
import mojo.AppHost;
import mojo.Base;
import mojo.DataReader;
import mojo.Images;
import mojo.Platform;
import mojo.PoolableObject;
import mojo.ViewHost;
import mojo.iap.Product;
import mojo.iap.PurchaseMessage;
import mojo.iap.PurchaseService;

import net.hexage.redcon.MainActivity;

import achievements.Achievement;
import apicalls.ProgressUpdate;
import apiclient.ApiClient;
import apirequest.ApiRequest;
import billing.BillingService;
import game.GameApp;
import game.Palettes;
import game.RenderUtils;
import core.Sprite;
import core.SpriteFrame;
import game.ui.AwardDef;
import game.ui.BoardData;
import game.ui.ButtonPanel;
import game.ui.ControlPanel;
import game.ui.CountdownWidget;
import game.ui.DialogScreen;
import game.ui.Engine;
import game.ui.HudLayer;
import game.ui.InfoDialog;
import game.ui.ItemEntry;
import game.ui.ItemType;
import game.ui.LevelData;
import game.ui.LevelResult;
import game.ui.ListItem;
import game.ui.MapPanel;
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
import game.ui.TechNode;
import game.ui.TileSetDecoder;
import game.ui.TowerPanel;
import game.ui.UnitPanel;
import game.ui.UnitType;
import app.runtime.RuntimeBase;
import screens.MessageDialog;
import app.ui2.StoreScreen;
import services.AchievementEntry;
import services.AchievementTracker;
import services.Fonts;
import strings.Leaderboards;
import app.screen.StringTable;
import app.text.Font;
import app.text.TextLabel;
import app.draw.ByteBuffer;
import app.draw.CharBuilder;
import util.LongMap;
import util.SpriteBatch;
import widgets.Container;
import widgets.FormLayout;
import app.ui.FreeLayout;
import app.ui.Label;
import widgets.Panel;
import widgets.Widget;

public final class GameActivity extends Activity {
   public static GameActivity instance;
   public int bonusFlags;
   public boolean hasBonus;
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
   public Container world;
   public Panel hudPanel;
   public ButtonPanel menuPanel;
   public ExperienceBar sidebar;
   public MessageLog vertices;
   public ScriptDialog scriptDialog;
   public TextLabel scoreLabel;
   public TextLabel tierLabel;
   public TextLabel perkLabel;
   public Label statusLabel;
   public NameItem pendingLevelNode;
   public ItemEntry pendingNode;
   public StyleEntry tierMessage;
   public ByteBuffer tierScript;
   public BoardData board;
   public boolean loadingSave;
   public ShortTriple[] tierTable;
   public int unlockMask;
   public ShortTriple[] stageTable;
   public short[] candidates;
   public int minLevel;
   public TextStyleData[] levels;
   public boolean needsRefresh;
   public long lastTime;
   public int saveSlot;
   public long lastSaveTime;
   public boolean hasPendingLoad;
   public int saveVersion;
   public long lastStateKey;
   public boolean selectDirty;
   public MessageDialog popup;
   public int failCount;
   public int progress;
   public int stars;
   public final ByteBuffer stateBuffer = new ByteBuffer();
   public final ByteBuffer scratchBuffer = new ByteBuffer();
   public final SearchState searchState = new SearchState();
   public final LevelResult levelResult = new LevelResult();
   public final MapScreen mapScreen = new MapScreen();
   public final LevelSelectScreen selectScreen = new LevelSelectScreen();
   public final int[] achievementProgress = new int[6];

   /**
    * Takes the digit right after the "tier" prefix: "tier2" gives 2, while "tier", "tierX" and
    * "x2" give -1. Only one digit is read, so "tier31" gives 3.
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

   @Override
   public final void onUpdate() {
      this.selectScreen.onUpdate();
      if (this.state == 0) {
         this.state = 1;
         this.selectLevel(this.firstLevel);
      }

      if (this.state == 3) {
         this.state = 1;
      }

      this.updateState();
   }

   @Override
   public final void onRender() {
      this.world.w();
      // Saving waits for state 1, so it never runs while a script plays or a battle is starting.
      if (this.needsRefresh && this.state == 1) {
         this.needsRefresh = false;
         this.saveState();
         this.syncAchievements();
         GameApp.instance.saveLocal();
         GameApp.instance.uploadSave();
      }

      // The pending-load dialog is shown only while this activity is the active view, either
      // directly or as the owner of the shared ViewHost, and no dialog is already open.
      if (this.hasPendingLoad) {
         Activity popup = this.popup;
         if (popup != null && this.state == 1 && !this.loadingSave) {
            Activity active = AppHost.instance.activeView;
            ViewHost viewHost = AppHost.viewHost;
            Activity ownerView = active == viewHost ? viewHost.owner : active;
            if (ownerView == this) {
               this.loadingSave = true;
               popup.d = this;
               popup.setActive(true);
               AppHost.instance.activeView = popup;
            }
         }
      }
   }

   /**
    * Returns null when the player already has this tier. Otherwise it builds "tier" plus the
    * target tier, followed by the current tier when that is above 0. For example, tier 3 from tier
    * 1 gives "tier31", and parseTier still reads 3 from it.
    */
   public final String buildTierLabel(int tier) {
      int currentTier = this.currentTier();
      if (currentTier >= tier) {
         return null;
      } else {
         CharBuilder sb = RenderUtils.scratch;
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
    * The tier is the bit length of the low three bits: 0 gives 0, 1 gives 1, 2 or 3 gives 2, and 4
    * to 7 gives 3.
    */
   public final int currentTier() {
      int abilityIndex = RuntimeBase.readBitWord(this.searchState.d) & 7;
      return 32 - Integer.numberOfLeadingZeros(abilityIndex);
   }

   public final void dispatch(int event, Object sender, Object data) {
      // Only the low byte of the event id selects the action.
      switch (event & 255) {
         case 0:
            this.onBack();
            break;
         case 1:
            AppHost.instance.showScreen();
            TextStyleData selected = this.currentLevel;
            // At tier 0, a level at or beyond minLevel opens the promo screen first, with the
            // store set as the screen it returns to.
            if (this.currentTier() == 0 && selected != null && selected.a >= this.minLevel) {
               Activity store = StoreScreen.w;
               store.d = this;
               TextLabel promoLabel = MessageScreen.m;
               Activity promo = (MessageScreen)PoolableObject.c[21];
               promo.d = store;
               AppHost.instance.pushScreen(promo);
               return;
            }

            // With no progress, the level menu starts the battle directly and the map is skipped.
            if (this.progress == 0) {
               instance.openLevelMenu();
               break;
            }

            TextStyleData level = this.currentLevel;
            ByteBuffer note = level.q;
            MapScreen mapScreen = this.mapScreen;
            if (note != null) {
               if (ScriptDialog.Q != note) {
                  mapScreen.mode = 65536;
               } else if ((note.c & 16) != 0) {
                  mapScreen.mode = 131055;
               }
            }

            mapScreen.loadLevel(level, true);
            AppHost host = AppHost.instance;
            mapScreen.d = host.activeView;
            host.pushScreen(mapScreen);
            break;
         case 2:
         case 3:
         case 4:
            this.state = 1;
            this.refreshSelection();
            this.updateState();
            return;
         case 5:
            AppHost.instance.showScreen();
            AppHost.instance.openScreen(StoreScreen.w);
            break;
         case 6:
            Activity active = AppHost.instance.activeView;
            ViewHost viewHost = AppHost.viewHost;
            Activity ownerView = active == viewHost ? viewHost.owner : active;
            if (ownerView == this && this.state == 1) {
               GameApp.instance.e();
            }
            break;
         default:
            break;
      }
   }

   /**
    * Rebuilds the map and level-select views from the current state, and leaves state at 0 so that
    * onUpdate selects firstLevel once.
    */
   public final void resetLevel() {
      this.state = 0;
      this.needsRefresh = false;
      ItemEntry level = this.stage;
      MapScreen mapScreen = this.mapScreen;
      Engine.renderer = mapScreen;
      mapScreen.result = this.levelResult;
      ScreenStack.sharedInstance = mapScreen.screens;
      mapScreen.towerBar.C();
      mapScreen.towerBar.B();
      mapScreen.unitBar.y(false);
      ViewSettings reflectionView = mapScreen.view;
      reflectionView.i = 32;
      reflectionView.l = 1;
      reflectionView.k = false;
      mapScreen.layer.z();
      mapScreen.layer.x(mapScreen.background);
      mapScreen.layer.x(mapScreen.overlay);
      mapScreen.layer.x(mapScreen.towerBar);
      mapScreen.layer.x(mapScreen.unitBar);
      mapScreen.layer.x(mapScreen.controls);
      mapScreen.resetScreens();
      mapScreen.phase = 1;
      mapScreen.selectedData = null;
      mapScreen.selectedEntry = null;
      mapScreen.focus = null;
      mapScreen.dragging = false;
      mapScreen.unlocked = false;
      mapScreen.refreshButtons(false);
      mapScreen.refreshLayout();
      mapScreen.refreshInfo();
      mapScreen.itemList.F.z();
      NameItem[] catalog = mapScreen.itemCatalog.d;

      for (int i = 0; i < catalog.length; i++) {
         NameItem node = catalog[i];
         if (mapScreen.tech.h(node)) {
            mapScreen.itemList.E(mapScreen.createItemButton(node));
         }
      }

      MapScreen.sortList(mapScreen.itemList, true);
      mapScreen.selectNode(level, false);
      TextStyleData first = this.firstLevel;
      LevelSelectScreen selectScreen = this.selectScreen;
      selectScreen.state = 0;
      selectScreen.showTime = Integer.MAX_VALUE;
      selectScreen.currentLevel = first;
      int progress = instance.progress;
      TextStyleData[] levels = instance.levels;
      int count = 0;

      // Only levels with a positive b get a button, so a button's index can differ from its level
      // index. At least one such level is needed, because entries[0] is read below.
      for (int i = 0; i < levels.length; i++) {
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
            e.d = idx;
            e.h = progress >= id;
            e.i = progress > id;
            // Buttons with an index of at least progress are reachable, and those below progress
            // are marked as passed.
            e.j = RuntimeBase.getLongProperty(selectScreen.x.k, 1, id) == 1;
            Sprite idNode = (Sprite)PoolableObject.c[idNodeId];
            e.e = lvl;
            LevelData lvldata = lvl.i;
            CharBuilder sb = RenderUtils.scratch;
            sb.length = 0;
            sb.appendInt(lvl.a + 1);
            sb.i(". ");
            sb.appendString(lvldata.d);
            e.f = sb.toString();
            e.g = lvldata.e;
            // With no description text, one is made from the first intro style entry. Spaces, CR
            // and LF are trimmed at both ends, and inner LFs become spaces. For example, "\n
            // Hold\nthe line \r" becomes "Hold the line".
            if (e.g == null) {
               ByteBuffer intro = e.e.q;
               String desc;
               if (intro != null) {
                  StyleEntry se = ((StyleEntry[])intro.d)[0];
                  sb.length = 0;
                  String src = se.f;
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
                  sb.g(sb.length + len);
                  src.getChars(start, end, sb.c, sb.length);
                  sb.length += len;

                  for (int j = 0; j < sb.length; j++) {
                     char[] chars = sb.c;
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

               e.g = desc;
            }

            SpriteFrame idSprite = idNode.f;
            int spriteX = e.k = (int)idSprite.j;
            int spriteY = e.l = (int)idSprite.k;
            SpriteAnimator animator = e.p;
            animator.f = spriteX;
            animator.g = spriteY;
            animator.q();
            e.h();
            animator.h(RenderUtils.ticksToFrames(RuntimeBase.randomInt(50)));
            e.n = 0.0F;
            e.o = 0.8F;
            animator.b = 0.8F;
            animator.c = 0.8F;
            selectScreen.entries[idx] = e;
            idx++;
         }
      }

      selectScreen.maxIndex = Integer.MAX_VALUE;
      LevelButton[] entries = selectScreen.entries;
      int entryCount = entries.length;
      // Both arrays are allocated on the first reset only and reused after that.
      if (selectScreen.positions == null) {
         selectScreen.positions = new float[entryCount];
         selectScreen.values = new float[entryCount * 2];
      }

      LevelButton firstEntry = entries[0];
      int prevX = firstEntry.k;
      int prevY = firstEntry.l;
      float dist = 0.0F;

      // cumulative path length through the level buttons
      for (int i = 0; i < selectScreen.entries.length; i++) {
         LevelButton entry = selectScreen.entries[i];
         int x = entry.k;
         int y = entry.l;
         float dx = x - prevX;
         float dy = y - prevY;
         dist += (float)Math.sqrt(dy * dy + dx * dx);
         selectScreen.positions[i] = dist;
         float[] values = selectScreen.values;
         int idx2 = i * 2;
         values[idx2] = x;
         values[idx2 + 1] = y;
         prevY = y;
         prevX = x;
      }

      // The bar is cleared, then refilled with the XP word capped at e(60).
      ExperienceBar bar = this.sidebar;
      int cap = bar.levelTable.e(60);
      int xpToGo = Math.min(RuntimeBase.readBitWord(bar.levelTable.i), cap);
      bar.A = 0;
      bar.B = 0;
      bar.C = 0;
      bar.D = 0;
      bar.E = 0;
      bar.addXp(xpToGo);
      this.refreshHud();
      this.world.z();
      this.world.x(this.vertices);
      this.world.x(selectScreen);
      this.world.x(this.hudPanel);
      this.world.x(this.sidebar);
      this.world.x(this.menuPanel);
      // The status label appears only at tier 0.
      if (this.currentTier() == 0) {
         this.world.x(this.statusLabel);
         this.updateStatusLabel();
      }
   }

   /**
    * Runs at most one visible step per call, and each return leaves later steps for the next
    * update. The order is: pending load dialog, end-of-level script, level advance, intro script,
    * one-time tier message, then the tier unlock event.
    */
   public final void updateState() {
      if (this.hasPendingLoad) {
         Activity popup = this.popup;
         if (popup != null) {
            this.selectDirty = true;
            this.loadingSave = true;
            popup.d = this;
            popup.setActive(true);
            AppHost.instance.activeView = popup;
            return;
         }
      }

      LevelSelectScreen selectScreen = this.selectScreen;
      if (this.selectDirty) {
         this.selectDirty = false;
         selectScreen.onUpdate();
      }

      // The end-of-level script queued by enterLevel plays before the level advance. It returns
      // first, so levelPending is handled on a later update.
      if (this.pendingBuffer != null) {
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
            mapScreen.selectNode(this.pendingNode, false);
            this.pendingNode = null;
         }

         // Puts the picked-up item into the first empty (0) slot of the selected entry. When every
         // slot is taken, nothing is placed.
         if (this.pendingLevelNode != null) {
            NameItem op = this.pendingLevelNode;
            ItemType turretType = (ItemType)PoolableObject.c[op.g];
            LevelData fillTarget = mapScreen.selectedEntry.a();

            for (int placed = 0; placed < fillTarget.r.length; placed++) {
               if (fillTarget.r[placed] == 0) {
                  fillTarget.r[placed] = turretType.d;
                  break;
               }
            }

            this.pendingLevelNode = null;
         }

         // While levels remain, the next level is unlocked and selected. After the last level, a
         // save is made and the completion screen is pushed.
         if (this.progress < this.levels.length) {
            TextStyleData current = this.currentLevel;
            LevelButton entry = selectScreen.findEntryFor(current);
            if (entry != null) {
               SearchState shown = selectScreen.x;
               short currentIndex = current.a;
               boolean flag = RuntimeBase.getLongProperty(shown.k, 1, currentIndex) == 1;
               entry.i = true;
               entry.j = flag;
               entry.h();
            }

            TextStyleData next = this.levels[this.progress];
            short nextIndex = next.a;
            int bit = nextIndex <= 99 ? 1 : 0;
            SearchState s = this.searchState;
            RuntimeBase.setLongProperty(s.k, 1, nextIndex, bit);
            this.selectLevel(next);
            this.updateStatusLabel();
            if (Platform.hasCapability(15)) {
               int tier = this.currentTier();
               int streak = RuntimeBase.readBitWord(s.r);
               // The unlock prompt is queued only with platform capability 15, a tier above 0,
               // progress of at least 7, and a streak of at least 2. It is posted as event 6,
               // which dispatch handles only while this activity is in front in state 1.
               if (tier != 0 && this.progress >= 7 && streak >= 2) {
                  this.tierUnlockPending = true;
               }
            }
         } else {
            this.saveState();
            TextLabel completeLabel = MessageScreen.m;
            Activity complete = (MessageScreen)PoolableObject.c[20];
            complete.d = this;
            AppHost.instance.pushScreen(complete);
         }
      }

      if (this.messageBox != null) {
         this.playScript(this.messageBox, true, 2);
         this.messageBox = null;
         return;
      }

      // Plays the tier message once. Flag 1024 stays set until a tier purchase clears it.
      if (!GameApp.instance.hasFlag(1024) && !this.scriptDialog.h()) {
         GameApp.instance.setFlag(1024, true);
         String text = StringTable.getString(72, this.currentTier() - 1);
         StyleEntry messageEntry = this.tierMessage;
         messageEntry.f = text;
         messageEntry.c = 4;
         this.playScript(this.tierScript, false, 4);
         return;
      }

      if (this.tierUnlockPending) {
         this.tierUnlockPending = false;
         AppHost.eventSink.preFrameEvent(31680, this, 6, null);
      }
   }

   /**
    * Entry point when a battle or map visit ends. Pending follow-ups are cleared first, so nothing
    * left over from the previous run fires.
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
      if (shots > 0 && s.b(shots)) {
         mapScreen.unlocked = true;
         mapScreen.upgradeButton.y = false;
         mapScreen.sellButton.y = false;
         mapScreen.refreshButtons(false);
         mapScreen.refreshLayout();
         if (mapScreen.tech.i()) {
            SearchState tech = mapScreen.tech;
            int mask = RuntimeBase.readBitWord(tech.h);
            TileSetDecoder ltype = tech.a.f;
            tech.c(ltype.b, mask);
            tech.c(ltype.a, mask);
         }
      }

      if (customNode != null) {
         if (mapScreen.tech.d(customNode) <= 0) {
            for (ItemEntry cur = customNode; cur != null; cur = cur.l) {
               mapScreen.nodeList.E(mapScreen.createNodeButton(cur));
            }

            MapScreen.sortList(mapScreen.nodeList, true);
         }

         s.a(customNode);
         this.pendingNode = customNode;
      }

      if (mapNode != null) {
         if (mapScreen.tech.d(mapNode) <= 0) {
            mapScreen.itemList.E(mapScreen.createItemButton(mapNode));
            MapScreen.sortList(mapScreen.itemList, true);
         }

         s.a(mapNode);
         this.pendingLevelNode = mapNode;
      }

      int resultKind = this.levelResult.k;
      short levelIndex = this.currentLevel.a;
      // A result of kind 0 advances progress and clears the fail count only when returning from
      // the map. Without the map return, the same result counts as one more failure at line 684.
      if (returnFromMap) {
         if (resultKind == 0) {
            this.failCount = 0;
            this.progress++;
         }

         this.bonusFlags |= Engine.earnedFlags;
         RuntimeBase.writeBitField(s.e, exp);
         RuntimeBase.writeBitField(s.f, deaths);
         RuntimeBase.writeBitField(s.o, 1);
         RuntimeBase.writeBitField(s.p, endReason == 0 ? 1 : 0);
         RuntimeBase.writeBitField(s.q, endReason == 1 ? 1 : 0);
         RuntimeBase.writeBitField(s.s, Engine.playerStats.kills);
         StatCounter stats = Engine.battleStats;
         RuntimeBase.writeBitField(s.t, stats.kills);
         RuntimeBase.writeBitField(s.u, stats.lightKills);
         RuntimeBase.writeBitField(s.v, stats.mediumKills);
         RuntimeBase.writeBitField(s.w, stats.heavyKills);
         int sc = RuntimeBase.readBitWord(s.h);
         // The streak record s.r only ever takes the larger value, and is updated only when s.h is
         // at least 3.
         if (resultKind == 0 && sc >= 3) {
            int max = Math.max(RuntimeBase.writeBitField(s.g, 1), RuntimeBase.readBitWord(s.r));
            RuntimeBase.setBitWord(s.r, max);
         }

         int bit = this.progress <= 99 ? 0 : 1;
         RuntimeBase.setLongProperty(s.k, 1, levelIndex, bit);
         TextStyleData currentData = this.currentLevel;
         LevelSelectScreen ss = this.selectScreen;
         LevelButton currentEntry = ss.findEntryFor(currentData);
         if (currentEntry != null) {
            SearchState shown = ss.x;
            short currentIndex = currentData.a;
            boolean flag = RuntimeBase.getLongProperty(shown.k, 1, currentIndex) == 1;
            currentEntry.i = true;
            currentEntry.j = flag;
            currentEntry.h();
         }

         int totalLevels = this.levels.length;
         if (resultKind == 0 && this.replay && this.progress < totalLevels) {
            completed = true;
         }

         this.levelPending = completed;
         // The advance step is queued when a replayed level is passed with levels still remaining,
         // or whenever the last level in the list has just been played.
         this.levelPending = (returnFromMap && levelIndex == totalLevels - 1) | completed;
         if (returnFromMap) {
            ByteBuffer script = this.currentLevel.r;
            if (script != null) {
               this.pendingBuffer = script;
            }
         }
      } else if (resultKind == 0) {
         this.failCount++;
         RuntimeBase.writeBitField(s.n, 1);
         RuntimeBase.setBitWord(s.g, 0);
      }

      if (returnFromMap && resultKind == 0) {
         this.updateTierFlags();
         AwardDef[] awards = this.board.g;
         int mask = 0;

         // Only award bits that are also set in unlockMask are carried into s.c.
         for (int i = 0; i < awards.length; i++) {
            int bit = 1 << awards[i].h;
            if ((this.unlockMask & bit) != 0) {
               mask |= bit;
            }
         }

         RuntimeBase.orBitsAt(s.c, mask);
      }

      if (exp > 0 && !s.i()) {
         Leaderboards.submitScore(RuntimeBase.readBitWord(s.e));
      }

      this.refreshHud();
      // onRender saves and uploads on the next frame in state 1. lastTime becomes the key that
      // parseSave compares saves by.
      this.needsRefresh = true;
      MainActivity activity = Platform.C;
      this.lastTime = System.currentTimeMillis();
      RuntimeBase.flushBits();
   }

   /**
    * Builds the result entries and starts a battle for the current level. wasCompleted stays set
    * in the save until enterLevel clears it.
    */
   public final void openLevelMenu() {
      LevelData scoreData = this.currentLevel.f;
      if (scoreData == null) {
         scoreData = this.mapScreen.selectedData;
      }

      SearchState info = this.searchState;
      int sc = RuntimeBase.readBitWord(info.h);
      // Scans from the last stage row down and takes the first row whose a is at most sc. For
      // example, thresholds 0, 100 and 250 with sc 120 pick the row at 100. When no row qualifies,
      // row 0 is used.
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

      ListItem scoreEntry = new ListItem();
      scoreEntry.c = true;
      TextStyleData lvl = this.currentLevel;
      scoreEntry.b = lvl.e;
      scoreEntry.f = scoreData;
      scoreEntry.g = tierInfo;
      scoreEntry.e = sc;
      LevelData tipData = lvl.i;
      if (tipData == null) {
         int count = 0;

         // Tip rows qualify when sc lies in their inclusive range [a, b]. candidates has one slot
         // per row, so it always has room for every match.
         for (int idx = 0; idx < this.tierTable.length; idx++) {
            ShortTriple t = this.tierTable[idx];
            if (sc >= t.a && sc <= t.b) {
               this.candidates[count] = (short)idx;
               count++;
            }
         }

         int sel = RuntimeBase.randomInt(count - 1);
         short tid = this.candidates[sel];
         short levelDataId = this.tierTable[tid].c;
         tipData = (LevelData)PoolableObject.c[levelDataId];
      }

      ListItem tipEntry = new ListItem();
      tipEntry.b = scoreEntry.b ^ 1;
      tipEntry.f = tipData;
      tipEntry.g = tierInfo;
      tipEntry.e = sc;
      short levelIndex = this.currentLevel.a;
      int progress = this.progress;
      int outcome;
      // Outcome 0 means the level is not yet passed, and 1 means passed with levels remaining.
      // Once every level is done, the outcome is 2 or 3, depending on whether the stored bit
      // matches the one enterLevel would write for the current progress.
      if (levelIndex < progress) {
         if (progress >= this.levels.length) {
            int storedBit = RuntimeBase.getLongProperty(info.k, 1, levelIndex);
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
      LevelResult tierStats = this.levelResult;
      tierStats.a = lvl;
      tierStats.k = outcome;
      tierStats.b = scoreEntry;
      tierStats.c = tipEntry;
      // The fail count and the bonus are reported only for outcome 0.
      tierStats.l = outcome != 0 ? 0 : this.failCount;
      tierStats.m = this.bonusFlags;
      tierStats.n = this.hasBonus && outcome == 0;
      if (tierStats.d == 0) {
         tierStats.a(lvl);
      }

      this.saveState();
      GameApp.instance.saveLocal();
      // The battle engine is built on first use and kept in Engine.sharedInstance. Later calls
      // only start a new battle on it.
      if (Engine.sharedInstance == null) {
         Engine engine = new Engine();
         Engine.sharedInstance = engine;
         Engine.renderer = engine;
         engine.h = null;
         HudLayer hudRoot = engine.i;
         (hudRoot.q = engine.j).r = hudRoot;
         Font fonts = Fonts.m;
         FadingEffect missFx = engine.missEffect;
         missFx.t = 30;
         LayoutPanel effectPanel = missFx.v;
         TextLabel missLabel = effectPanel.r;
         if (missLabel != null) {
            if (fonts.o(missLabel)) {
               missLabel.n(fonts);
            } else {
               missLabel.dispose();
               missLabel = fonts.h();
            }
         } else {
            missLabel = fonts.h();
         }

         effectPanel.r = missLabel;
         effectPanel.j = 1;
         effectPanel.i = 64;
         String missText = Base.NLS("MISS");
         effectPanel.r.o(48, missText);
         effectPanel.h = -16744193;
         Engine.screenWidth = AppHost.screenWidth;
         Engine.screenHeight = AppHost.screenHeight;
         engine.u = new Container();
         ControlPanel hud = new ControlPanel();
         engine.v = hud;
         hud.v = FreeLayout.c;
         hud.l = FormLayout.p;
         hud.z = Images.o.b(3);
         (hud.B = new Glyph(3, false)).y(20, 20, 5, 8);
         hud.B.addListener(hud);
         Glyph btn = hud.B;
         btn.y = 421;
         btn.x = 420;
         btn.A();
         hud.x(hud.B);
         (hud.C = new Glyph(4, true)).y(6, 8, 5, 16);
         hud.C.addListener(hud);
         btn = hud.C;
         btn.y = 425;
         btn.x = 424;
         btn.A();
         hud.x(hud.C);
         hud.D.x(2);
         hud.E.x(5);
         hud.F.x(1);
         hud.G.x(2);
         hud.H.x(5);
         hud.I.x(1);
         hud.J = new Glyph[6];

         for (int j = 0; j < hud.J.length; j++) {
            Glyph rc = new Glyph();
            rc.addListener(hud);
            hud.J[j] = rc;
         }

         hud.L = new Glyph[6];

         for (int j = 0; j < hud.L.length; j++) {
            Glyph rc = new Glyph();
            rc.addListener(hud);
            hud.L[j] = rc;
         }

         ButtonPanel screenStackPanel = new ButtonPanel(1);
         engine.E = screenStackPanel;
         screenStackPanel.v(true);
         FormLayout layout = FormLayout.p;
         screenStackPanel.l = layout;
         Images enemyButtonImages = Images.o.b(12);
         (ButtonPanel.C = new SpriteBatch()).n(enemyButtonImages);
         engine.z = new ButtonPanel(3);
         engine.extraPanel = new ButtonPanel(3);
         engine.A = new MessageLog();
         Label pauseText = new Label();
         engine.B = pauseText;
         pauseText.l = layout;
         pauseText.w = 16;
         String text = Base.NLS("PAUSED");
         pauseText.x(Fonts.j);
         pauseText.y(text);
         NodeTable nodeTable = new NodeTable();
         engine.G = nodeTable;
         (nodeTable.u = Fonts.l.h()).o(0, "2x");
         (nodeTable.v = Fonts.l.h()).o(0, "3x");
         nodeTable.t = nodeTable.u;
         engine.G.l = layout;
         StatusPanel statusPanel = new StatusPanel();
         statusPanel.v(false);
         statusPanel.l = layout;
         statusPanel.t = Fonts.m.h();
         TextLabel valueLabel = Font.h[3].h();
         statusPanel.u = valueLabel;
         valueLabel.h = Palettes.l;
         valueLabel.i = InfoDialog.A;
         (statusPanel.B = new SpriteBatch()).n(Images.o.b(12));
         engine.w = statusPanel;
         statusPanel.b = 14;
         statusPanel.addListener(engine);
         engine.w.v(true);
         engine.x = new InfoDialog();
         engine.y = new SidebarPanel();
         (engine.D = new ScriptDialog()).addListener(engine);
         CountdownWidget countdown = new CountdownWidget();
         countdown.w = -1;
         engine.F = countdown;
         (countdown.t = Fonts.m.h()).o(0, Base.NLS("Nuclear Strike"));
         Font smallFont = Font.h[0];
         countdown.u = smallFont.h();
         countdown.v = smallFont.m("0:");
         ScoreListScreen scoreScreen = new ScoreListScreen();
         engine.O = scoreScreen;
         Font listFont = Fonts.m;
         scoreScreen.u = new TextLabel[20];

         for (int j = 0; j < scoreScreen.u.length; j++) {
            scoreScreen.u[j] = listFont.h();
         }

         scoreScreen.C = listFont.i();
         scoreScreen.w = Fonts.j.h();
         scoreScreen.x = Fonts.l.h();
         scoreScreen.v(true);
         FormLayout dialogLayout = FormLayout.p;
         scoreScreen.l = dialogLayout;
         engine.O.b = 15;
         engine.O.addListener(engine);
         DialogScreen dialog = new DialogScreen(2);
         engine.P = dialog;
         dialog.v(true);
         dialog.l = dialogLayout;
         (dialog.u = Fonts.j.h()).o(0, Base.NLS("NEW PERK"));
         dialog.w = Fonts.m.h();
         (dialog.x = Fonts.m.h()).l(-4144960);
         engine.P.b = 15;
         engine.P.addListener(engine);
         ResultScreen resultScreen = new ResultScreen();
         engine.R = resultScreen;
         resultScreen.u = Fonts.j.h();
         (resultScreen.v = Fonts.l.h()).l(-15276);
         resultScreen.w = Fonts.m.h();
         resultScreen.v(true);
         resultScreen.l = dialogLayout;
         engine.R.b = 15;
         engine.R.addListener(engine);
         DialogScreen creditDialog = new DialogScreen(0);
         engine.Q = creditDialog;
         creditDialog.v(true);
         creditDialog.l = dialogLayout;
         (creditDialog.u = Fonts.j.h()).o(0, Base.NLS("NEW FORTRESS"));
         creditDialog.w = Fonts.m.h();
         (creditDialog.x = Fonts.m.h()).l(-4144960);
         engine.Q.b = 15;
         engine.Q.addListener(engine);
         DialogScreen medalDialog = new DialogScreen(1);
         engine.S = medalDialog;
         medalDialog.v(true);
         medalDialog.l = dialogLayout;
         (medalDialog.u = Fonts.j.h()).o(0, Base.NLS("NEW MEDAL"));
         medalDialog.w = Fonts.m.h();
         (medalDialog.x = Fonts.m.h()).l(-4144960);
         engine.S.b = 15;
         engine.S.addListener(engine);
      }

      Engine.sharedInstance.startBattle(tierStats);
      // State 3 lets onUpdate return to state 1 once this activity updates again.
      this.state = 3;
      Activity view = Engine.renderer;
      view.d = this;
      AppHost.instance.pushScreen(view);
   }

   /**
    * Pushes achievement progress to the service. It does nothing when s.i() is set or the tracker
    * is not ready.
    */
   public final void syncAchievements() {
      if (this.searchState.i()) {
         return;
      }

      AchievementTracker tracker = Platform.getAchievements();
      if (tracker != null && tracker.d && tracker.c(3)) {
         this.updateTierFlags();

         for (int i = 0; i < this.achievementProgress.length; i++) {
            int progress = this.achievementProgress[i];
            Fonts defs = AchievementTracker.m;
            AchievementEntry achievement = null;
            AchievementEntry[] entries = (AchievementEntry[])defs.e;

            for (int j = 0; j < entries.length; j++) {
               if (i == entries[j].b) {
                  achievement = entries[j];
                  break;
               }
            }

            if (achievement != null) {
               // Progress is scaled to a percentage and capped at 100. For example, 3 out of a
               // target of 6 gives 50.
               int percent = Math.min(progress * 100 / achievement.d, 100);
               // A request goes out only when the percentage rises above the stored one. The
               // stored value is raised before sending, so the same percentage is never sent
               // twice.
               if (percent > achievement.e) {
                  achievement.e = percent;
                  String achievementId = achievement.c;
                  if (tracker.a()) {
                     Achievement serviceAchievement = (Achievement)tracker.g.get(achievementId);
                     if (serviceAchievement != null) {
                        try {
                           // Entries where h() is 1 receive the raw progress count. All others get
                           // a single request once they reach 100 percent.
                           if (serviceAchievement.h() == 1) {
                              ApiClient client = tracker.k;
                              ApiRequest request = ApiRequest.b();
                              com.android.billingclient.api.e_2 unlockParams = new com.android.billingclient.api.e_2();
                              unlockParams.b = achievementId;
                              unlockParams.c = progress;
                              request.d = unlockParams;
                              request.c = 6609;
                              client.c(1, request.a());
                           } else if (percent == 100) {
                              ApiClient client = tracker.k;
                              ApiRequest request = ApiRequest.b();
                              request.d = new ProgressUpdate(7, achievementId);
                              request.c = 6605;
                              client.c(1, request.a());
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
    * Starts a new game but keeps the s.c bits. They are read before s.j() and ORed back
    * afterwards.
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
      TileSetDecoder level = this.board.f;
      SearchState s = this.searchState;
      int mask = RuntimeBase.readBitWord(s.c);
      s.j();
      ItemEntry[] roots = level.e;

      for (int i = 0; i < roots.length; i++) {
         for (ItemEntry path = roots[i].k; path != null; path = path.l) {
            LevelData data = path.a();
            data.n = 0;
            data.p = 0;

            for (int j = 0; j < data.r.length; j++) {
               data.r[j] = 0;
            }
         }
      }

      s.a(level.e[0]);
      RuntimeBase.orBitsAt(s.c, mask);
      this.unlockMask = 0;

      for (int i = 0; i < this.achievementProgress.length; i++) {
         this.achievementProgress[i] = 0;
      }

      TextStyleData first = this.firstLevel = this.levels[0];
      short firstIndex = first.a;
      int bit = firstIndex <= 99 ? 1 : 0;
      RuntimeBase.setLongProperty(s.k, 1, firstIndex, bit);
      this.stage = level.e[0];
      this.replay = false;
      this.pendingLevelNode = null;
      this.pendingNode = null;
      this.resetLevel();
      this.saveState();
   }

   /**
    * Takes a save record from elsewhere. An empty buffer is ignored, and so is anything that
    * arrives while an earlier load is still waiting for the player's answer.
    */
   public final void parseSave(ByteBuffer src, int version) {
      int limit = src.c;
      int position = src.a;
      if (limit - position == 0) {
         return;
      }

      if (this.hasPendingLoad) {
         return;
      }

      // Reads the key and progress from the header, then returns the position to the record start,
      // so the copy below still contains the header that readState reads again.
      src.b = position;
      long dataKey = src.e();
      src.g();
      int savedProgress = src.f();
      src.a = src.b;
      long lastSave = this.lastSaveTime;
      // Skips a record that is our own last save, or one that was already offered once.
      if (lastSave == dataKey) {
         return;
      }

      if (dataKey == this.lastStateKey) {
         return;
      }

      ByteBuffer working = this.scratchBuffer;
      working.a();
      int readLimit = src.c;
      int readPos = src.a;
      int len = readLimit - readPos;
      if (readPos + len > readLimit) {
         throw new RuntimeException();
      }

      working.k((byte[])src.d, readPos, len);
      src.a += len;
      working.c = working.a;
      int pos = 0;
      working.a = 0;
      this.saveVersion = version;
      // With no local play recorded (lastTime 0), the incoming state is applied at once. Otherwise
      // the player is asked first, and onRender or updateState show the dialog.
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
      RuntimeBase.readBitWord(this.searchState.h);
      int progress = this.progress;
      // Message 14 is used when the incoming key is larger than our last save, and message 15
      // otherwise.
      String template = StringTable.getString(dataKey > lastSave ? 14 : 15, 0);
      String[] values = new String[]{String.valueOf(savedProgress), String.valueOf(progress)};
      CharBuilder cb = RenderUtils.scratch;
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
                  cb.c(template, pos, start);
               }

               digit -= 49;
               String value = digit < 2 ? values[digit] : null;
               if (value != null) {
                  cb.appendString(value.toString());
               }

               pos = start + 2;
               start = template.indexOf(36, pos);
               continue;
            }

            start = template.indexOf(36, next);
         }

         if (pos < end) {
            cb.c(template, pos, end);
         }
      } else {
         cb.appendString(template);
      }

      String message = cb.toString();
      MessageDialog dialog = new MessageDialog(1);
      dialog.s = message;
      dialog.k = true;
      this.popup = dialog;
   }

   /**
    * Restores state in exactly the order saveState wrote it. Fields added in later formats are
    * read only when version is high enough: version 2 adds the flags word, version 3 adds bonus
    * and stars, and version 5 adds the s.k words.
    */
   public final void readState(ByteBuffer src, int version) {
      this.lastTime = src.e();
      src.g();
      this.hasBonus = false;
      this.wasCompleted = false;
      this.progress = src.f();
      this.failCount = src.f();
      int timerLoaded;
      if (version >= 2) {
         int flags = src.f();
         this.wasCompleted = (flags & 1) != 0;
         // This is the word saveState writes from bonusFlags. It is read to keep the position and
         // then dropped.
         src.f();
         if (version >= 3) {
            this.hasBonus = (flags & 2) != 0;
            RuntimeBase.setBitWord(this.stars, src.c());
         }

         timerLoaded = (flags & 4) != 0 ? 1 : 0;
      } else {
         timerLoaded = 0;
      }

      // A finished game has progress equal to levels.length, so this clamp selects the last level
      // instead of running past the array.
      int levelIndex = Math.min(this.progress, this.levels.length - 1);
      this.firstLevel = this.levels[levelIndex];
      TileSetDecoder gridDef = this.board.f;
      int stageId = src.f();
      // An unknown stage id falls back to the first root entry.
      if ((this.stage = (ItemEntry)gridDef.h[stageId]) == null) {
         this.stage = gridDef.e[0];
      }

      SearchState s = this.searchState;
      RuntimeBase.orBitsAt(s.c, src.f());
      RuntimeBase.orBitsAt(s.d, src.f());
      RuntimeBase.setBitWord(s.e, src.d());
      RuntimeBase.setBitWord(s.f, src.d());
      RuntimeBase.setBitWord(s.g, src.d());
      RuntimeBase.setBitWord(s.h, 0);
      RuntimeBase.setBitWord(s.i, 0);
      s.b(src.d());
      RuntimeBase.setBitWord(s.n, src.f());
      RuntimeBase.setBitWord(s.o, src.f());
      RuntimeBase.setBitWord(s.p, src.f());
      RuntimeBase.setBitWord(s.q, src.f());
      RuntimeBase.setBitWord(s.r, src.f());
      RuntimeBase.setBitWord(s.s, src.f());
      RuntimeBase.setBitWord(s.t, src.f());
      RuntimeBase.setBitWord(s.u, src.f());
      RuntimeBase.setBitWord(s.v, src.f());
      RuntimeBase.setBitWord(s.w, src.f());
      if (version >= 5) {
         int base = s.k;
         int words = src.f();

         for (int i = 0; i < words; i++) {
            RuntimeBase.setBitWord(base + i, src.d());
         }
      }

      TechNode[] idLookup = s.b.h;
      int modeCount = src.f();

      for (int i = 0; i < modeCount; i++) {
         int packed = src.f();
         // Unpacks the layout written by saveState: bits 10 to 15 hold the mode and the low 10
         // bits hold the node id. Ids that no longer resolve to a node are skipped.
         int mode = packed >> 10 & 63;
         TechNode node = idLookup[packed & 1023];
         if (node != null) {
            int nodeId = node.f;
            RuntimeBase.setLongProperty(s.m, 6, nodeId, mode);
         }
      }

      int pathCount = src.c();

      for (int i = 0; i < pathCount; i++) {
         ItemEntry path = (ItemEntry)idLookup[src.f()];
         int mask = src.g();

         for (ItemEntry pathNode = path.k; pathNode != null; pathNode = pathNode.l) {
            if (((1 << pathNode.j) & mask) != 0) {
               LevelData data = pathNode.a();
               int unitCount = data.n = src.c();
               // Buffers only grow. Each unit takes 5 shorts, holding x, y and type in the first
               // three. Each tower takes 2 shorts, holding position and type.
               if (data.o.length < unitCount * 5) {
                  data.o = new short[unitCount * 5];
               }

               for (int j = 0; j < data.n; j++) {
                  int slot = j * 5;
                  int unitX = src.f();
                  int unitY = src.c();
                  long typeKey = src.e();
                  Object found = null;
                  if (typeKey != 0L) {
                     LongMap objects = GameApp.L;
                     int index = objects.a(typeKey);
                     if (index >= 0) {
                        found = objects.g[index];
                     }
                  }

                  UnitType unitType = (UnitType)found;
                  short[] units = data.o;
                  units[slot] = (short)unitX;
                  units[slot + 1] = (short)unitY;
                  units[slot + 2] = unitType.w;
               }

               int towerCount = data.p = src.c();
               if (data.q.length < towerCount * 2) {
                  data.q = new short[towerCount * 2];
               }

               for (int j = 0; j < data.p; j++) {
                  int towerPos = src.c();
                  int slot = j * 2;
                  long typeKey = src.e();
                  Object found = null;
                  if (typeKey != 0L) {
                     LongMap objects = GameApp.L;
                     int index = objects.a(typeKey);
                     if (index >= 0) {
                        found = objects.g[index];
                     }
                  }

                  ShooterUnit weaponType = (ShooterUnit)found;
                  short[] towers = data.q;
                  towers[slot] = (short)towerPos;
                  towers[slot + 1] = weaponType.w;
               }

               int itemCount = src.c();
               short[] slots = data.r;

               // Every item slot is cleared first, so slots missing from the save end up empty.
               for (int j = 0; j < slots.length; j++) {
                  slots[j] = 0;
               }

               for (int j = 0; j < itemCount; j++) {
                  int slot = src.c();
                  long typeKey = src.e();
                  Object found = null;
                  if (typeKey != 0L) {
                     LongMap objects = GameApp.L;
                     int index = objects.a(typeKey);
                     if (index >= 0) {
                        found = objects.g[index];
                     }
                  }

                  slots[slot] = ((ItemType)found).d;
               }
            }
         }
      }

      if (version < 5) {
         RuntimeBase.setLongProperty(s.k, 1, levelIndex, 1);

         for (int i = 99; i < this.progress; i++) {
            RuntimeBase.setLongProperty(s.k, 1, i, 1);
         }
      }

      if (timerLoaded != 0) {
         RuntimeBase.orBitsAt(s.d, 4096);
      }

      // openLevelMenu saves with wasCompleted set, and enterLevel clears it. A save that still has
      // it set therefore stopped inside a battle, and it is counted as a failure the same way
      // enterLevel counts one.
      if (this.wasCompleted) {
         this.failCount++;
         RuntimeBase.writeBitField(s.n, 1);
         RuntimeBase.setBitWord(s.g, 0);
      }
   }

   /**
    * Marks the level as current on the select screen. For a level not yet passed, the intro script
    * is queued, unless its c holds no bits other than 16.
    */
   public final void selectLevel(TextStyleData data) {
      this.currentLevel = data;
      LevelSelectScreen selectScreen = this.selectScreen;
      LevelButton entry = selectScreen.findEntryFor(data);
      if (entry != null) {
         entry.h = true;
         SearchState shown = selectScreen.x;
         short index = data.a;
         entry.j = RuntimeBase.getLongProperty(shown.k, 1, index) == 1;
         selectScreen.A(entry, true, false);
         selectScreen.z(entry);
      }

      boolean passed = data.a < this.progress;
      ByteBuffer replayBuffer = data.q;
      if (!passed && replayBuffer != null && (replayBuffer.c & ~16) != 0) {
         this.messageBox = replayBuffer;
      }
   }

   /**
    * Writes the save record. The field order must match readState call for call: n pairs with e, o
    * with f, l with c, and m with d. Flag bits are 1 for wasCompleted, 2 for hasBonus and 4 for
    * s.i(), and readState decodes them the same way.
    */
   public final void saveState() {
      ByteBuffer state = this.stateBuffer;
      state.a();
      state.n(this.lastTime);
      SearchState s = this.searchState;
      state.l(RuntimeBase.readBitWord(s.h));
      int flags = (s.i() ? 4 : 0) | ((this.wasCompleted ? 1 : 0) | (this.hasBonus ? 2 : 0));
      state.o(this.progress);
      state.o(this.failCount);
      state.o(flags);
      state.o(this.bonusFlags);
      state.l(RuntimeBase.readBitWord(this.stars));
      state.o(this.mapScreen.selectedEntry.b);
      state.o(RuntimeBase.readBitWord(s.c));
      state.o(RuntimeBase.readBitWord(s.d));
      state.m(RuntimeBase.readBitWord(s.e));
      state.m(RuntimeBase.readBitWord(s.f));
      state.m(RuntimeBase.readBitWord(s.g));
      state.m(RuntimeBase.readBitWord(s.i));
      state.o(RuntimeBase.readBitWord(s.n));
      state.o(RuntimeBase.readBitWord(s.o));
      state.o(RuntimeBase.readBitWord(s.p));
      state.o(RuntimeBase.readBitWord(s.q));
      state.o(RuntimeBase.readBitWord(s.r));
      state.o(RuntimeBase.readBitWord(s.s));
      state.o(RuntimeBase.readBitWord(s.t));
      state.o(RuntimeBase.readBitWord(s.u));
      state.o(RuntimeBase.readBitWord(s.v));
      state.o(RuntimeBase.readBitWord(s.w));
      int base = s.k;
      int words = (s.j + 31) / 32;
      state.o(words);

      for (int i = 0; i < words; i++) {
         state.m(RuntimeBase.readBitWord(base + i));
      }

      // reserve room for the count, write the entries, then patch the count in
      state.b = state.a;
      state.i(2);
      TechNode[] idLookup = s.b.g;
      int modeCount = 0;

      for (int i = 0; i < s.l; i++) {
         int mode = RuntimeBase.getLongProperty(s.m, 6, i);
         if (mode > 0) {
            modeCount++;
            // Each entry packs the mode above bit 10 and the node id into the low 10 bits. For
            // example, mode 3 on node 17 gives 3 << 10 | 17 = 3089. readState takes back only 6
            // mode bits (bits 10 to 15).
            state.o(mode << 10 | idLookup[i].b);
         }
      }

      int end = state.a;
      state.a = state.b;
      state.b = end;
      state.o(modeCount);
      state.b = state.a = state.b;
      // Same back-patching for the path count, with one reserved unit that l(pathCount) fills at
      // line 1532.
      state.i(1);
      ItemEntry[] nodeTable = s.b.e;
      int pathCount = 0;

      for (int i = 0; i < nodeTable.length; i++) {
         ItemEntry root = nodeTable[i];
         if (s.h(root)) {
            for (ItemEntry node = root.k; node != null; node = node.l) {
               LevelData levelData = node.a();
               if (levelData.n == 0 && levelData.p == 0) {
                  continue;
               }

               pathCount++;
               state.o(root.b);
               int mask = 0;

               for (ItemEntry j = root.k; j != null; j = j.l) {
                  LevelData entryData = j.a();
                  if (entryData.n != 0 || entryData.p != 0) {
                     mask |= 1 << j.j;
                  }
               }

               state.l(mask);

               for (ItemEntry entry = root.k; entry != null; entry = entry.l) {
                  if (((1 << entry.j) & mask) != 0) {
                     LevelData entryData = entry.a();
                     state.l(entryData.n);

                     for (int j = 0; j < entryData.n; j++) {
                        int slot = j * 5;
                        short[] units = entryData.o;
                        short unitX = units[slot];
                        short unitY = units[slot + 1];
                        short typeId = units[slot + 2];
                        UnitType unitType = (UnitType)PoolableObject.c[typeId];
                        state.o(unitX);
                        state.l(unitY);
                        state.n(unitType.x);
                     }

                     state.l(entryData.p);

                     for (int j = 0; j < entryData.p; j++) {
                        int slot = j * 2;
                        short[] towers = entryData.q;
                        short towerPos = towers[slot];
                        short typeId = towers[slot + 1];
                        ShooterUnit weaponType = (ShooterUnit)PoolableObject.c[typeId];
                        state.l(towerPos);
                        state.n(weaponType.x);
                     }

                     int itemCount = 0;
                     short[] slots = entryData.r;

                     for (int j = 0; j < slots.length; j++) {
                        itemCount += slots[j] != 0 ? 1 : 0;
                     }

                     state.l(itemCount);

                     for (int j = 0; j < slots.length; j++) {
                        short itemId = slots[j];
                        if (itemId != 0) {
                           ItemType itemType = (ItemType)PoolableObject.c[itemId];
                           state.l(j);
                           state.n(itemType.e);
                        }
                     }
                  }
               }
               // Each root is written at most once. The first node holding data writes a mask
               // covering every node of that root that has units or towers, then the scan moves on
               // to the next root.
               break;
            }
         }
      }

      int pathEnd = state.a;
      state.a = state.b;
      state.b = pathEnd;
      state.l(pathCount);
      int finalEnd = state.a;
      state.a = state.b;
      state.b = finalEnd;
      // Remembering the key of our own save lets parseSave ignore the copy of this record when it
      // comes back from upload.
      this.lastSaveTime = this.lastTime;
      RuntimeBase.writeBitsWithRandom(this.saveSlot = RuntimeBase.nextPowerOfTwo(32), (byte[])state.d, 0, state.a);
      AppHost.instance.c = true;
   }

   /**
    * Hides the selection UI and enters state 2 until the script ends. Intro scripts are passed
    * flag 16.
    */
   public final void playScript(ByteBuffer script, boolean intro, int kind) {
      Widget hud = this.hudPanel;
      int flags = 0;
      if (hud != null) {
         hud.f = false;
      }

      this.menuPanel.f = false;
      this.sidebar.f = false;
      LevelSelectScreen selectScreen = this.selectScreen;
      selectScreen.v(false);
      selectScreen.w.c = 0;
      selectScreen.maxIndex = Integer.MAX_VALUE;
      selectScreen.scroller.d();
      this.statusLabel.f = false;
      this.state = 2;
      ScriptDialog dialog = this.scriptDialog;
      dialog.b = kind;
      dialog.z(script, intro ? 16 : flags);
      this.world.x(this.scriptDialog);
      this.scriptDialog.t();
   }

   /**
    * The sidebar and status label are shown only once progress is above 0.
    */
   public final void refreshSelection() {
      Widget hud = this.hudPanel;
      if (hud != null) {
         hud.f = true;
      }

      LevelSelectScreen selectScreen = this.selectScreen;
      selectScreen.v(true);
      selectScreen.w.c = 1;
      this.menuPanel.f = true;
      Widget bar = this.sidebar;
      int progress = this.progress;
      bar.f = progress > 0;
      this.statusLabel.f = progress > 0;
   }

   /**
    * Runs once: the 4096 bit of s.d is set here, and a save restores it through the timer flag.
    */
   public final void skipLevel() {
      SearchState s = this.searchState;
      if (!s.i()) {
         RuntimeBase.orBitsAt(s.d, 4096);
         MapScreen mapScreen = this.mapScreen;
         SearchState tiles = mapScreen.tech;
         int mask = RuntimeBase.readBitWord(tiles.h);
         TileSetDecoder defs = tiles.a.f;
         tiles.c(defs.b, mask);
         tiles.c(defs.a, mask);
         LevelData selected = mapScreen.selectedData;
         if (selected != null) {
            selected.i(mapScreen.tech);
            mapScreen.showData(mapScreen.selectedData);
            mapScreen.towerBar.B();
            mapScreen.refreshButtons(true);
            mapScreen.refreshLayout();
         }
      }
   }

   /**
    * Fills the six progress slots and ORs the matching bits into unlockMask, which never loses
    * bits. The bit for each slot is: slot 0 uses 1 (tier above 0), slot 1 uses 2 (all three kill
    * counts above 0), slot 2 uses 4 (streak of 6), slot 3 uses 8 (p reaching 12), slot 4 uses 16
    * (t reaching 100), and slot 5 uses 32 (o reaching 100).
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
      int lockedCount = RuntimeBase.readBitWord(s.o);
      int plusCount = RuntimeBase.readBitWord(s.p);
      int streak = RuntimeBase.readBitWord(s.r);
      int work = RuntimeBase.readBitWord(s.t);
      int nuclear = RuntimeBase.readBitWord(s.u);
      int spends = RuntimeBase.readBitWord(s.v);
      int wu = RuntimeBase.readBitWord(s.w);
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

   /**
    * The label id is 379 plus the tier. The bar is 32 high with one margin above and one below, so
    * a margin of 4 gives 40.
    */
   public final void refreshHud() {
      ExperienceBar bar = this.sidebar;
      int labelId = instance.currentTier() + 379;
      bar.F.o(labelId, 0);
      int cap = bar.levelTable.e(60);
      bar.C = Math.min(RuntimeBase.readBitWord(bar.levelTable.i), cap) - bar.B;
      int margin = bar.v;
      bar.H = margin + 32 + margin;
   }

   /**
    * At tier 0 this shows how many levels remain before minLevel, never below 0. For example,
    * minLevel 10 with progress 4 shows 6.
    */
   public final void updateStatusLabel() {
      if (this.currentTier() == 0) {
         int progress = this.progress;
         if (progress == 0) {
            return;
         }

         int remaining = Math.max(this.minLevel - progress, 0);
         String amount = String.valueOf(remaining);
         CharBuilder builder = RenderUtils.scratch;
         builder.length = 0;
         builder.h(StringTable.getString(68, 0), amount);
         String text = builder.toString();
         this.statusLabel.y(text);
         return;
      }

      this.statusLabel.s();
   }

   @Override
   public final void dispatchEvent(int id, Object data) {
      this.dispatch(id, this, data);
   }

   @Override
   public final void onResize() {
      int sw = AppHost.screenWidth;
      int gh = AppHost.screenHeight;
      this.selectScreen.u(0, 0, sw, gh);
      this.vertices.u(0, 16, sw, gh);
      ExperienceBar bar = this.sidebar;
      int barHeight = bar.H;
      int margin = Fonts.r;
      bar.u(sw - margin - 320, 0, margin + 320, barHeight);
      this.world.u(0, 0, sw, gh);
      this.world.screenChanged();
      FreeLayout.f(this.world, this.menuPanel);
   }

   @Override
   public final void handleEvent(int id, Object source, Object data) {
      if (source instanceof Widget) {
         this.dispatch(((Widget)source).b, source, data);
      } else if (source instanceof PurchaseService) {
         BillingService billing = Platform.getBilling();
         switch (id) {
            case 2:
               billing.requestRestore(false);
               break;
            case 5:
               PurchaseMessage msg = (PurchaseMessage)data;
               // Only messages with b equal to 0 change state, and each one ends with a save that
               // onRender also uploads.
               if (msg.b == 0) {
                  Product product = Product.findProductBySKU(msg.c);
                  if (product != null) {
                     String productName = product.getName();
                     // A consumed "nuclear_strike" lowers stars by one, never below 0. Any other
                     // product counts only if its name parses as a tier above the current one.
                     if ("nuclear_strike".equals(productName)) {
                        int count = Math.max(RuntimeBase.readBitWord(this.stars) - 1, 0);
                        RuntimeBase.setBitWord(this.stars, count);
                     } else {
                        int newTier = parseTier(productName);
                        if (newTier == -1) {
                           return;
                        }

                        int currentTier = this.currentTier();
                        if (currentTier >= newTier) {
                           return;
                        }

                        if (currentTier < newTier) {
                           SearchState s = this.searchState;
                           // Setting every bit below newTier makes currentTier() return newTier.
                           // For example, newTier 3 ORs in 7, and the bit length of 7 is 3.
                           RuntimeBase.orBitsAt(s.d, (1 << newTier) - 1);
                           // The first tier purchase also sets bit 1 of s.c and pushes achievement
                           // progress at once.
                           if (currentTier == 0) {
                              RuntimeBase.orBitsAt(s.c, 1);
                              this.syncAchievements();
                           }

                           if (newTier == 3) {
                              RuntimeBase.writeBitField(s.f, 2000);
                           }

                           this.refreshHud();
                           MapScreen currentView = this.mapScreen;
                           currentView.towerBar.B();
                           currentView.refreshButtons(false);
                           currentView.refreshLayout();
                           currentView.refreshInfo();
                           MapPanel activeScreen = currentView.screens.y;
                           UnitPanel unitPanel = currentView.unitPanel;
                           if (activeScreen == unitPanel) {
                              unitPanel.H = true;
                              unitPanel.D(false);
                              unitPanel.m();
                           } else {
                              TowerPanel towerPanel = currentView.towerPanel;
                              if (activeScreen == towerPanel) {
                                 towerPanel.G = true;
                                 towerPanel.D(false);
                                 towerPanel.m();
                              }
                           }

                           // Clearing flag 1024 lets updateState show the tier message again for
                           // the new tier.
                           GameApp.instance.setFlag(1024, false);
                        }

                        this.updateStatusLabel();
                     }

                     this.needsRefresh = true;
                     this.lastTime = System.currentTimeMillis();
                     this.saveState();
                  }
               }
         }
      }
   }

   @Override
   public final void onBack() {
      if (this.scriptDialog.h()) {
         ScriptDialog dialog = this.scriptDialog;
         dialog.x();
         dialog.dispatchEvent(1, null);
      } else {
         AppHost.instance.showScreen();
         AppHost.instance.pushScreen(this.d);
      }
   }

   @Override
   public final void keyPressed(int key, int code) {
      if (this.world.A()) {
         this.world.k(code);
      } else {
         // Code 13 acts as event 1, but only while the menu panel is shown and active.
         if (code == 13 && this.menuPanel.i() && this.menuPanel.f) {
            this.dispatch(1, this, null);
         }
      }
   }

   @Override
   public final void pointerHover(int x, int y) {
      LevelSelectScreen ss = this.selectScreen;
      if (ss.j()) {
         ss.showTime = ss.u + 792;
         ss.hoverX = x;
         ss.hoverY = y;
      }
   }

   @Override
   public final void onDraw() {
      this.world.n();
   }

   /**
    * Also sets the static instance, which other methods of this class read.
    */
   @Override
   public final void readDatum(DataReader is) {
      instance = this;
      int count = is.n();
      this.tierTable = new ShortTriple[count];

      for (int i = 0; i < count; i++) {
         ShortTriple tier = new ShortTriple();
         tier.a = (short)is.e();
         tier.b = (short)is.e();
         // Each tip row holds an inclusive range [a, b] and c, the id of its tip data.
         tier.c = (short)is.n();
         this.tierTable[i] = tier;
      }

      this.candidates = new short[count];
      int stageCount = is.n();
      this.stageTable = new ShortTriple[stageCount];

      for (int i = 0; i < stageCount; i++) {
         ShortTriple sec = new ShortTriple();
         sec.a = (short)is.e();
         sec.b = (short)is.e();
         sec.c = (short)is.e();
         this.stageTable[i] = sec;
      }

      int minTier = is.e();
      this.minLevel = Integer.MAX_VALUE;
      this.levels = new TextStyleData[is.n()];
      short prevTier = 1;

      for (int i = 0; i < this.levels.length; i++) {
         TextStyleData lvl = new TextStyleData();
         lvl.a = (short)i;
         lvl.v = RuntimeBase.nextRandom();
         // The 7 flag bits are shifted up by one, so bit k+1 tells whether the k-th optional field
         // follows.
         int flags = is.c(7) << 1;
         if ((flags >> 1 & 1) != 0) {
            lvl.b = (short)is.n();
         }

         // c carries over from the previous level, starting at 1, unless this level supplies its
         // own.
         lvl.c = (short)prevTier;
         if ((flags >> 2 & 1) != 0) {
            lvl.c = (short)is.t();
         }

         lvl.d = (short)is.i();
         // A d of 0 is stored as -1.
         if (lvl.d == 0) {
            lvl.d = -1;
         }

         if ((flags >> 3 & 1) != 0) {
            lvl.e = (short)is.e();
         }

         if ((flags >> 4 & 1) != 0) {
            lvl.f = (LevelData)is.g();
         }

         if ((flags >> 5 & 1) != 0) {
            lvl.g = is.n();
            lvl.h = is.k();
         }

         lvl.i = (LevelData)is.g();
         if ((flags >> 6 & 1) != 0) {
            lvl.j = is.n();
            lvl.k = is.k();
         }

         // These four values are stored XORed with the level's random v, so reading them back
         // needs another XOR with v.
         lvl.l = is.n() ^ lvl.v;
         lvl.m = is.n() ^ lvl.v;
         lvl.n = is.n() ^ lvl.v;
         lvl.o = is.e() ^ lvl.v;
         if ((flags >> 7 & 1) != 0) {
            lvl.p = (LevelData)is.g();
         }

         if (is.a()) {
            lvl.q = TextStyleData.readStyles(is);
         }

         if (is.a()) {
            lvl.r = TextStyleData.readStyles(is);
         }

         if (is.a()) {
            lvl.s = TextStyleData.readStyles(is);
         }

         if (is.a()) {
            lvl.t = TextStyleData.readStyles(is);
         }

         // A bit set in the mask means a new string is read into the shared NAMES slot. Without
         // it, the slot filled by an earlier level is reused, so level order matters.
         if (is.a()) {
            StringPool pool = new StringPool();
            lvl.u = pool;
            int poolCount = is.n();
            pool.b = new byte[poolCount];
            pool.c = new String[poolCount];
            int mask = is.c(poolCount);

            for (int j = 0; j < poolCount; j++) {
               int x = is.e();
               String value;
               if ((1 << j & mask) != 0) {
                  value = Base.NLS(is.s());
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
         // minLevel is the first level whose c equals minTier. If no level matches it stays at
         // MAX_VALUE, and the promo check in dispatch never passes.
         if (prevTier == minTier) {
            this.minLevel = Math.min(i, this.minLevel);
         }
      }
   }

   @Override
   public final void onPointerDown(int x, int y) {
      if (this.world.A()) {
         this.world.o(x, y);
      }
   }

   @Override
   public final void onPointerPress(int x, int y) {
      this.world.p(x, y);
      this.world.A();
   }

   @Override
   public final void onPointerRelease(int x, int y) {
      if (this.world.A()) {
         this.world.q(x, y);
      }
   }

   @Override
   public final void onScroll(int delta, int flags) {
      Widget focused = this.world.x;
      if (focused != null) {
         focused.r(delta, flags);
      }
   }
}
