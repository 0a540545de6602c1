/*
 * Runs the game's application object: it builds pooled objects from numeric type codes, loads
 * assets in eight steps spread over repeated calls to advanceLoading, and reads and writes the
 * save data. Step 6 builds every pooled object through createObjectForType, and step 7 creates
 * saveStream, the packet codec with its HMAC, together with the device stamp. saveLocal,
 * uploadSave and the cloud branch of handleEvent all use saveStream, so they can only run after
 * loading has passed step 7. The static flags and volumes are shared by every path: readSave fills
 * them from a save, saveLocal writes them back, and setFlag changes flags and marks the data
 * dirty. Cloud sync starts in submitOnline, which registers this object as a listener so that
 * handleEvent receives the service's events.
 */
package game;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.a0_2;

import game.ui.Arena;
import game.ui.ArrowShot;
import game.ui.ListMenu;
import game.ui.InventoryPanel;
import game.ui.MapScreen;
import game.ui.PlanPanel;
import game.ui.HomingMissile;
import game.ui.DialogWidget;
import game.ui.ToggleControl;
import game.ui.ListScreen;
import game.ui.InfoDialog;
import game.ui.ItemType;
import game.ui.LaserShot;
import game.ui.TileMap;
import game.ui.LevelInfo;
import game.ui.ModifierTable;
import game.ui.MovingUnit;
import game.ui.PaletteData;
import game.ui.PathTable;
import game.ui.SearchState;
import game.ui.Projectile;
import game.ui.ProjectileSprite2;
import game.ui.Runner;
import game.ui.ShooterUnit;
import game.ui.ShotSprite;
import game.ui.LevelHud;
import game.ui.FooterBar;
import game.ui.ScreenStack;
import game.ui.TileSetDecoder;
import game.ui.Turret;
import game.ui.Unit;
import game.ui.Unit2;

import mojo.iap.PurchaseService;

import client.ServiceClient;

import services.GameServices;
import app.ui.Fonts;
import core.LoadResult;
import core.SubmitCallback;

import geom.Transform;
import geom.PiecewiseCurve;

import java.io.File;
import java.io.FileOutputStream;

import app.levels.DialogScreen;
import app.levels.ExperienceBar;
import app.levels.GameActivity;
import app.levels.SpriteAnimator;
import app.levels.LevelSelectScreen;
import app.levels.OptionMenu;
import app.levels.StyleEntry;
import app.levels.TitleBar;
import app.levels.ToggleWidget;

import mojo.Activity;
import mojo.Application;
import mojo.AssetFile;
import mojo.Assets;
import mojo.Base;
import mojo.DataReader;
import mojo.DefaultMetricFont;
import mojo.Drawable;
import mojo.RenderState;
import mojo.EventListener;
import com.google.android.play.core.review.ReviewManager;
import app.transport.TransportContextLoader;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.Listenable;
import mojo.Platform;
import mojo.PoolableObject;
import mojo.ReadContext;
import mojo.SoundInstance;
import mojo.Texture;
import mojo.TextureRegion;
import mojo.audio.AudioManager;
import mojo.audio.SoundSystem;
import mojo.iap.PurchaseManager;

import net.hexage.redcon.MainActivity;

import ai.orders.CompositeSelector;
import ai.orders.CountSelector;
import ai.orders.ElementSelector;
import ai.orders.ExpressionSelector;
import ai.orders.FilterSelector;
import ai.orders.OrderController;
import ai.orders.OrderGroup;
import ai.orders.SpecialAbility;
import ai.orders.OrderRule;
import ai.orders.Selector;
import ai.orders.SquadController;
import ai.orders.StateSelector;
import ai.orders.TypeSelector;
import ai.orders.ValueSelector;

import payload.StringPayload;

import app.render.Figure;
import app.render.TileBatch;
import app.render.TileSet;

import request.RequestBuilder;

import app.runtime.RuntimeBase;

import app.screen.CarouselScreen;
import app.screen.MenuScreen;
import app.screen.StringTable;
import app.screen.TrialPurchaseScreen;
import app.screen.YesNoScreen;

import app.sprite.ParticleEmitter;
import app.sprite.SpriteFrame;
import app.sprite.SpriteData;

import app.ui2.ScrollingBackdrop;
import app.ui2.StoreScreen;

import tasks.Task;

import app.text.Font;
import app.text.FontLayout;
import app.text.FontRegistry;
import app.text.MetricFont;
import app.text.TextLabel;

import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.Label;
import app.ui.Widget;

import app.billing.ServiceHolder;

import app.draw.ByteBuffer;
import app.draw.LongHashMap;

/**
 * Singleton application object; the constructor publishes itself in instance, and
 * Application.instance is used in step 6 to reach createObjectForType.
 */
public final class GameApp extends Application {
   public static final LongHashMap stringTable = new LongHashMap(150);
   /**
    * Option bits tested with hasFlag and changed with setFlag. Step 7 sets them to -97 before
    * reading a save. That value is the complement of 96, so every bit is set except 32 and 64.
    * saveLocal stores them as a short.
    */
   public static int flags;
   /**
    * Platform feature 2, read again on every configurationChanged call.
    */
   public static boolean hasOption2;
   /**
    * True only when platform feature 2 is present and option bit 32 is set; recomputed in
    * configurationChanged.
    */
   public static boolean useOption;
   /**
    * Defaults to 100 in step 7 before the save is read; it is saved and read back as a single byte
    * and passed to AudioManager and SoundChannel.
    */
   public static int musicVolume;
   /**
    * Same handling as musicVolume: defaults to 100, kept as one byte in the save, and handed to
    * AudioManager.setEffectVolume.
    */
   public static int effectVolume;
   public static boolean spareFlag;
   /**
    * Set by the constructor; setFlag goes through it to call submitOnline.
    */
   public static GameApp instance;
   /**
    * Despite its name, this is a device stamp computed in step 7 from a hash of the device id
    * xored with the device salt. uploadSave writes it into cloud saves, and handleEvent compares
    * it so that saves from this device are not applied again.
    */
   public long startTime;
   /**
    * Index of the next loading step to run; values 0 to 7 select a case in advanceLoading, and any
    * value above 7 means loading is done.
    */
   public int loadStep;
   /**
    * Packet codec that frames, signs and unpacks save data; it stays null until step 7 creates it.
    */
   public PacketCodec saveStream;
   /**
    * Set in step 7; once true, advanceLoading returns true at once without running a step.
    */
   public boolean loaded;
   /**
    * When set, getSurfaceKey returns a key built from the view size instead of the inherited one.
    */
   public boolean useExtended;

   public GameApp() {
      instance = this;
   }

   @Override
   public final int getSurfaceKey() {
      // Packs the width into the high 16 bits and the height into the low 16 bits. For example,
      // 1280 by 720 gives 1280 << 16 | 720 = 83886800, so any change of size gives a different
      // key.
      return this.useExtended ? viewWidth << 16 | viewHeight : super.getSurfaceKey();
   }

   @Override
   public final void configurationChanged() {
      // Refreshes the platform option and font metrics whenever the configuration changes; step 7
      // also calls this once after flags have been read from the save, so useOption reflects the
      // saved bit 32.
      hasOption2 = Platform.hasFeature(2);
      boolean optionFlag = this.hasFlag(32);
      useOption = hasOption2 && optionFlag;
      Fonts.refreshMetrics();
      // Records the current scale in lastScale. The activity's maxScale is only raised, never
      // lowered, so the activity is told about a change only when the scale grows past its
      // previous maximum.
      int currentScale = scale;
      lastScale = currentScale;
      Activity currentActivity = activity;
      if (currentScale > currentActivity.maxScale) {
         currentActivity.maxScale = currentScale;
         currentActivity.configurationChanged();
      }

   }

   @Override
   public final void handleEvent(int event, Object source, Object argument) {
      // Events from the game services object are handled here and the method returns early, so
      // they never reach the audio branch below.
      if (source == Platform.getGameServices()) {
         Listenable session = Platform.getGameServices();
         // Event 5 carries a LoadResult holding the cloud save bytes. saveStream.readPacket
         // unpacks them, and a null result or null data leaves local progress untouched.
         if (event == 5) {
            LoadResult result = (LoadResult)argument;
            byte[] data = result.data;
            if (data != null) {
               ByteBuffer buffer = this.saveStream.readPacket(data);
               if (buffer != null) {
                  try {
                     // The version is read as an unsigned byte, and only versions up to 5 are
                     // accepted. Versions 4 and 5 carry an 8-byte stamp next; below 4, the
                     // short-circuit skips readLong. Example: version 3 is parsed at once, version
                     // 5 with a foreign stamp is parsed, and version 6 is ignored. Any exception
                     // while parsing is swallowed, so a broken cloud save leaves the local state
                     // in place.
                     int version = buffer.readByte() & 255;
                     // cloud saves written by this device are skipped
                     if (version <= 5 && (version < 4 || buffer.readLong() != this.startTime)) {
                        GameActivity.instance.parseSave(buffer, version);
                     }
                  } catch (Exception e) {
                  }
               }
            }

            // The listener is removed after one load result, so later service events are ignored
            // until submitOnline registers it again.
            session.removeListener(this);
         } else if (event == 4) {
            // an empty cloud takes this device's progress, if it has any (lastTime 0: no play here)
            if (GameActivity.instance.lastTime != 0L) {
               // Event 4 pushes local progress up through uploadSave; a lastTime of 0 means there
               // is nothing worth uploading.
               this.uploadSave();
            }
            session.removeListener(this);
         }

         return;
      }

      // Audio manager event 1 prefetches asset 3072, the first id of the sound range that step 2
      // loads into loopSounds.
      if (source instanceof AudioManager && event == 1) {
         Assets.prefetch(Assets.get(3072));
      }

   }

   /**
    * Factory for the object pool that step 6 builds from the object data file. Each short read
    * there is one of these type codes, and every object is created empty before any object reads
    * its data. Several codes share one class and differ only in a stored opcode or kind. Codes not
    * listed throw IllegalArgumentException, which stops that loading step.
    */
   public final PoolableObject createObjectForType(int type) {
      switch(type) {
         case 3:
            return new PiecewiseCurve();
         case 6:
            return new FontLayout();
         case 7:
            MetricFont metricFont = new DefaultMetricFont();
            metricFont.spanRecords = new int[64];
            metricFont.lineRecords = new int[64];
            return metricFont;
         case 8:
            return new FontRegistry(0);
         case 9:
            return new PurchaseManager();
         case 12:
            return new MenuScreen();
         case 13:
            return new YesNoScreen();
         case 14:
            return new TrialPurchaseScreen();
         case 15:
            return new CarouselScreen();
         case 16:
            return new Fonts(0);
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
            // Codes 23 to 31 all build CompositeSelector(0), and the code itself is kept as the
            // opcode so the selector can tell them apart; codes 38 and 39 below do the same with
            // CompositeSelector(1).
            Selector compositeSelector = new CompositeSelector(0);
            compositeSelector.opcode = type;
            return compositeSelector;
         case 32:
            Selector valueSelector = new ValueSelector();
            valueSelector.opcode = type;
            return valueSelector;
         case 34:
            Selector filterSelector = new FilterSelector(1);
            filterSelector.opcode = type;
            return filterSelector;
         case 35:
            Selector stateSelector = new StateSelector(1);
            stateSelector.opcode = type;
            return stateSelector;
         case 36:
         case 37:
            Selector countSelector = new CountSelector(1);
            countSelector.opcode = type;
            return countSelector;
         case 38:
         case 39:
            Selector groupSelector = new CompositeSelector(1);
            groupSelector.opcode = type;
            return groupSelector;
         case 40:
            Selector plainStateSelector = new StateSelector(0);
            plainStateSelector.opcode = type;
            return plainStateSelector;
         case 41:
            Selector elementSelector = new ElementSelector(1);
            elementSelector.opcode = type;
            return elementSelector;
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
            // The nineteen codes 43 to 61 share ExpressionSelector, each created with aggregate 1
            // and its own code as the opcode.
            ExpressionSelector expressionSelector = new ExpressionSelector();
            expressionSelector.aggregate = 1;
            expressionSelector.opcode = type;
            return expressionSelector;
         case 62:
            // Code 62 starts a TypeSelector with typeA 1 and excludeA 0 before its data is read.
            TypeSelector typeSelector = new TypeSelector();
            typeSelector.typeA = 1;
            typeSelector.excludeA = 0;
            typeSelector.opcode = type;
            return typeSelector;
         case 63:
            return new SquadController();
         case 64:
            return new OrderRule();
         case 65:
            return new OrderController();
         case 66:
            return new OrderGroup();
         case 67:
            return new SpecialAbility();
         case 68:
            return new ScrollingBackdrop();
         case 69:
            return new DialogScreen();
         case 70:
            return new GameActivity();
         case 71:
            return new TileSetDecoder();
         case 72:
            return new TileMap();
         case 73:
            return new PathTable();
         case 74:
            return new ItemType();
         case 75:
            return new LevelInfo();
         case 76:
            return new FontRegistry(1);
         case 77:
            return new Unit2();
         case 78:
            return new Turret();
         case 79:
            return new MovingUnit();
         case 80:
            return new PaletteData();
         case 81:
            return new ShooterUnit();
         case 83:
            return new Projectile();
         case 84:
            return new ShotSprite();
         case 85:
            return new HomingMissile();
         case 86:
            return new Runner();
         case 87:
            return new ArrowShot();
         case 88:
            return new LaserShot();
         case 90:
            return new ProjectileSprite2();
         case 91:
            return new Unit();
         case 92:
            return new TimelineData();
         case 93:
         case 94:
         case 95:
         case 96:
         case 97:
         case 98:
            // Codes 93 to 98 all become a Cell whose kind keeps the code, stored as a byte; the
            // values fit, so 93 stays 93.
            Cell cell = new Cell();
            cell.kind = (byte)type;
            return cell;
         case 105:
            return new ModifierTable();
         case 106:
            StoreScreen storeScreen = new StoreScreen();
            // The store screen starts with no selection, marked by index -1.
            storeScreen.selectedIndex = -1;
            return storeScreen;
         case 111:
            SoundChannel soundChannel = new SoundChannel();
            // A new sound channel starts in mode 0 with lastIndex -1, meaning nothing has been
            // played yet.
            soundChannel.mode = 0;
            soundChannel.lastIndex = -1;
            return soundChannel;
         case 112:
            SoundEffect soundEffect = new SoundEffect();
            soundEffect.minInterval = 1056;
            return soundEffect;
         default:
            // An unknown code throws with the code in the message, so a data file that does not
            // match this factory fails loudly instead of leaving a null slot in the pool.
            throw new IllegalArgumentException("unknown type " + type);
      }
   }

   /**
    * True when any bit of mask is set. For example, with the default flags of -97, hasFlag(8) is
    * true and hasFlag(32) is false.
    */
   public final boolean hasFlag(int mask) {
      return (flags & mask) != 0;
   }

   /**
    * Performs one loading step per call and returns true only when all eight steps are done, so
    * the caller keeps calling it, for example once per frame, until it succeeds. The steps depend
    * on their order: step 2 fills loopSounds, which step 6 assigns to sound effects, and step 7
    * looks up fonts that exist only after step 6 has read the pooled FontRegistry objects.
    */
   public final boolean advanceLoading() {
      if (this.loaded) {
         return true;
      }
      // loopSounds is the shared SoundEffect array indexed by sound id minus 3072; steps 2 and 6
      // fill and use it.
      int step = this.loadStep;
      SoundInstance[] loopSounds = SoundEffect.loopSounds;
      switch(step) {
         case 0: {
            // translations: ids come from res/nls, texts from the language file
            DataReader idReader = null;
            // The language file is looked up by the cached language code. If it is missing, no
            // translation map is built, but the string table below is still loaded.
            AssetFile textFile = Assets.find("res/nls_" + RuntimeBase.cachedString);
            DataReader textReader;
            if (textFile == null) {
               textReader = null;
            } else {
               textReader = Platform.openReader(textFile);
            }

            if (textReader != null) {
               AssetFile idFile = Assets.find("res/nls");
               if (idFile != null) {
                  idReader = Platform.openReader(idFile);
               }

               // Both the language file and the shared id file must exist before any translation
               // is read; each one starts with its own magic int, and a mismatch throws
               // IllegalStateException.
               if (idReader != null) {
                  if (idReader.readInt() != 1313624881) {
                     throw new IllegalStateException();
                  }

                  // A second int in the header is read and discarded before the count.
                  idReader.readInt();
                  int idCount = idReader.readShort();
                  long[] ids = new long[idCount];
                  // The ids are decoded straight from the reader's byte array, so the position is
                  // first moved past the whole block of idCount × 8 bytes to keep the reader
                  // consistent.
                  int start = idReader.position;
                  byte[] data = idReader.data;
                  idReader.position = idCount * 8 + start;

                  // big-endian 64-bit ids
                  for(int index = 0; index < idCount; ++index) {
                     int offset = index * 8 + start;
                     long high = (long)(data[offset] & 255) << 56;
                     // Builds each id from eight bytes, most significant first. For example, the
                     // bytes 00 00 00 00 00 00 01 02 give 258.
                     ids[index] = (long)(data[offset + 1] & 255) << 48 | high | (long)(data[offset + 2] & 255) << 40
                           | (long)(data[offset + 3] & 255) << 32 | (long)(data[offset + 4] & 255) << 24
                           | (long)(data[offset + 5] & 255) << 16 | (long)(data[offset + 6] & 255) << 8
                           | data[offset + 7] & 255;
                  }

                  // The translation map is sized for every id and published as
                  // RuntimeBase.gameBridge before any text is added.
                  LongHashMap translations = RuntimeBase.gameBridge = new LongHashMap(idCount);
                  if (textReader.readInt() != 1313624952) {
                     throw new IllegalStateException();
                  }

                  textReader.readInt();
                  // Texts are paired with ids by position: text n belongs to ids[n]. Empty texts
                  // are not stored, so those ids have no entry in the map.
                  int textCount = textReader.readShort();

                  for(int index = 0; index < textCount; ++index) {
                     String text = textReader.readString();
                     if (text.length() != 0) {
                        translations.put(ids[index], text);
                     }
                  }
               }
            }

            // Reads the base string table from asset 4100: a group count, then one unsigned size
            // byte per group, then all the strings of every group in order.
            DataReader stringReader = Platform.openReader(Assets.get(4100));
            int groupCount = stringReader.readShort();
            int[] info = new int[groupCount];
            int total = 0;

            // each entry packs the group size above the index of its first string
            for(int group = 0; group < groupCount; ++group) {
               int size = stringReader.readUnsignedByte();
               // For example, group sizes 3 and 5 give info[0] = 3 << 16 | 0 = 196608 and info[1]
               // = 5 << 16 | 3 = 327683, so each group can find its strings from the second half
               // alone.
               info[group] = size << 16 | total;
               total += size;
            }

            String[] strings = new String[total];

            for(int index = 0; index < total; ++index) {
               strings[index] = stringReader.readString();
            }

            StringTable.stringInfo = info;
            StringTable.strings = strings;
            // loadedFlags keeps one bit per string, rounded up to whole ints; 40 strings give (40
            // + 31) / 32 = 2 words.
            total += 31;
            StringTable.loadedFlags = new int[total / 32];
            // Tile sets are loaded before fonts in the same step.
            TileSet.loadAll();
            Font.loadFonts();
            ++this.loadStep;
            break;
         }
         case 1: {
            (TextureRegion.tileSet = TileSet.findByName("image")).loadTextures();
            TileSet tileSet = TextureRegion.tileSet;
            // Looks up the "image" tile set and loads its textures, then calls getTile for each
            // index from 0 to the length of pageOf, so every tile is fetched during loading.
            int length = tileSet.pageOf.length;

            for(int index = 0; index < length; ++index) {
               tileSet.getTile(index);
            }

            ++this.loadStep;
            break;
         }
         case 2: {
            Transform scratchMatrix = TileBatch.scratchMatrix;
            // Reads the tile batches from asset 4112 against the "sprite" atlas. It then builds
            // one shared quad mesh for all of their cells.
            AssetFile file = Assets.get(4112);
            TileBatch.atlas = TileSet.findByName("sprite");
            DataReader reader = Platform.openReader(file);
            int batchCount = reader.readShort();
            TileBatch.batches = new TileBatch[batchCount];
            // Skips a block of batchCount shorts plus one more short (2 bytes each) that comes
            // before the batch records.
            reader.skip(batchCount * 2 + 2);

            for(int batchIndex = 0; batchIndex < batchCount; ++batchIndex) {
               TileBatch batch = new TileBatch();
               // Each batch starts with layer -1.
               batch.layer = -1;
               int pointCount = reader.readShort();
               // Every cell takes six shorts: x, y, tile index, origin x, origin y and one more
               // value that is not used here.
               int cellLength = reader.readShort() * 6;
               reader.readShorts(batch.cells = new short[cellLength], 0, cellLength);
               int rowCount = reader.readShort();
               if (rowCount > 0) {
                  // pageOf holds x,y pairs, so it gets two shorts per point. offsets gets one
                  // extra entry to mark where the last row ends.
                  batch.pageOf = new short[pointCount * 2];
                  batch.offsets = new int[rowCount + 1];
                  int maxRow = 0;
                  int offset = 0;

                  for(int row = 0; row < rowCount; ++row) {
                     int rowLength = reader.readShort();
                     reader.readShorts(batch.pageOf, offset, rowLength);
                     // Row offsets and lengths are counted in points, which is half the number of
                     // shorts. For example, rows of 4 and 6 shorts give offsets 0, 2 and a final
                     // 5, and rowCount 6 / 2 = 3.
                     batch.offsets[row] = offset / 2;
                     offset += rowLength;
                     maxRow = Math.max(maxRow, rowLength);
                  }

                  batch.rowCount = maxRow / 2;
                  batch.offsets[rowCount] = offset / 2;
               }

               // Each named entry has a string followed by three shorts stored in extra at the
               // entry index × 3.
               int nameCount = reader.readShort();
               batch.extra = new short[nameCount * 3];
               batch.names = new String[nameCount];

               for(int nameIndex = 0; nameIndex < nameCount; ++nameIndex) {
                  batch.names[nameIndex] = reader.readString();
                  reader.readShorts(batch.extra, nameIndex * 3, 3);
               }

               int cellCount = batch.cells.length / 6;
               short[] rects = TileBatch.atlas.cellData;
               int maxY = Integer.MIN_VALUE;
               int minX = Integer.MAX_VALUE;
               int maxX = Integer.MIN_VALUE;
               int minY = Integer.MAX_VALUE;

               for(int cell = 0; cell < cellCount; ++cell) {
                  int base = cell * 6;
                  short[] cells = batch.cells;
                  short x = cells[base];
                  short y = cells[base + 1];
                  int rect = cells[base + 2] * 4;
                  short width = rects[rect + 2];
                  short height = rects[rect + 3];
                  minX = Math.min(minX, x);
                  minY = Math.min(minY, y);
                  maxX = Math.max(maxX, x + width);
                  maxY = Math.max(maxY, y + height);
               }

               if (batch.rowCount > 0) {
                  int pointTotal = batch.pageOf.length / 2;
                  int pointMaxY = Integer.MIN_VALUE;
                  int pointMinY = Integer.MAX_VALUE;
                  int cursor = 0;
                  int pointMaxX = Integer.MIN_VALUE;
                  int pointMinX = Integer.MAX_VALUE;

                  for(int point = 0; point < pointTotal; ++point) {
                     short[] points = batch.pageOf;
                     int next = cursor + 1;
                     short pointX = points[cursor];
                     cursor += 2;
                     short pointY = points[next];
                     pointMinX = Math.min(pointMinX, pointX);
                     pointMinY = Math.min(pointMinY, pointY);
                     pointMaxX = Math.max(pointMaxX, pointX);
                     pointMaxY = Math.max(pointMaxY, pointY);
                  }
               }

               TileBatch.batches[batchIndex] = batch;
            }

            // Drops the reader's byte array once every batch has been read.
            reader.data = null;
            int length = TileBatch.batches.length;
            int cellTotal = 0;
            int maxCells = 0;

            // Totals the cells of all batches so that one geometry buffer can hold a quad for each
            // of them.
            for(int index = 0; index < length; ++index) {
               int cells = TileBatch.batches[index].cells.length / 6;
               maxCells = Math.max(maxCells, cells);
               cellTotal += cells;
            }

            // one quad of four vertices per cell
            GeometryData geometry = new GeometryData();
            int vertexCount = cellTotal * 4;
            // The geometry gets four vertices per cell, using vertex format 8338, the same format
            // as the vertex buffer created below.
            geometry.allocate(vertexCount, 8338);
            int vertex = 0;

            for(int index = 0; index < length; ++index) {
               TileBatch batch = TileBatch.batches[index];
               short[] cells = batch.cells;
               TileSet atlas = TileBatch.atlas;
               short[] pageSizes = atlas.boundsData;
               short[] pageOf = atlas.pageOf;
               short[] rects = atlas.cellData;
               int cellCount = cells.length / 6;
               // quad is where the next cell's four vertices are written. The batch's first vertex
               // is kept in stride, so a batch draws its cells from that point in the shared mesh.
               int quad = vertex;

               for(int cell = 0; cell < cellCount; ++cell) {
                  int base = cell * 6;
                  short x = cells[base];
                  short y = cells[base + 1];
                  short tile = cells[base + 2];
                  short originX = cells[base + 3];
                  short originY = cells[base + 4];
                  int page = pageOf[tile] * 2;
                  short pageWidth = pageSizes[page];
                  short pageHeight = pageSizes[page + 1];
                  int rect = tile * 4;
                  short tileU = rects[rect];
                  short tileV = rects[rect + 1];
                  short tileWidth = rects[rect + 2];
                  short tileHeight = rects[rect + 3];
                  // Subtracting the origin places the tile relative to its anchor. For example, x
                  // 10 with origin x 4 puts the left edge at 6.
                  int left = x - originX;
                  int top = y - originY;
                  // Texture coordinates are pixel positions divided by the size of the tile's
                  // atlas page. For example, u 32 and width 16 on a 256-wide page give 0.125 to
                  // 0.1875.
                  float widthScale = pageWidth;
                  float heightScale = pageHeight;
                  geometry.setQuad(quad, left, top, left + tileWidth, top + tileHeight, tileU / widthScale, tileV / heightScale,
                        (tileU + tileWidth) / widthScale, (tileV + tileHeight) / heightScale, -1);
                  quad += 4;
               }

               // For example, batches of 3 and 2 cells get strides 0 and 12, and vertex ends at
               // 20, which equals vertexCount.
               batch.stride = vertex;
               batch.cellIndex = 0;
               vertex += batch.cells.length / 6 * 4;
            }

            (TileBatch.quadMesh = Graphics.createVertexBuffer(vertexCount, 8338, false)).upload(geometry, 0, 0, vertex);
            // All vertices are uploaded into one buffer, so the CPU-side geometry can be destroyed
            // afterwards.
            geometry.destroy();
            Drawable.ensureBuffer(28);

            // The four channel sounds are created first. The loop below then fills only the slots
            // that are still null for ids 3072 to 3219, so each of the 148 slots is created once.
            for(int index = 0; index < 4; ++index) {
               int soundId = SoundEffect.channelIds[index];
               AssetFile soundFile = Assets.get(soundId);
               MainActivity mainActivity = Platform.activity;
               loopSounds[soundId - 3072] = SoundSystem.createSound(1, soundFile);
            }

            for(int index = 0; index < 148; ++index) {
               if (loopSounds[index] == null) {
                  AssetFile soundFile = Assets.get(3072 + index);
                  MainActivity mainActivity = Platform.activity;
                  loopSounds[index] = SoundSystem.createSound(1, soundFile);
               }
            }

            // Tells the audio manager that every sound has been created.
            AudioManager.onPreloadComplete(this);
            ++this.loadStep;
            break;
         }
         case 3:
            // Step 3 loads the figure data and step 4 loads its atlas textures. Step 4 looks up
            // the "figure" tile set only if the atlas is still null at that point.
            Figure.loadFigure();
            ++this.loadStep;
            break;
         case 4:
            if (Figure.atlas == null) {
               Figure.atlas = TileSet.findByName("figure");
            }

            Figure.atlas.loadTextures();
            ++this.loadStep;
            break;
         case 5: {
            // Reads particle and sprite data from asset 4110 against the "particles" tile set.
            AssetFile file = Assets.get(4110);
            SpriteFrame.tileSet = TileSet.findByName("particles");
            DataReader reader = Platform.openReader(file);
            // Skips a table of unsigned-short count × 2 bytes, then loads the words the reader
            // uses for bit reads.
            reader.skip(reader.readUnsignedShort() * 2);
            reader.bitPosition = 0;
            reader.bitWords = reader.readIntArray();
            reader.readShort();
            int frameCount = reader.readShort();
            SpriteFrame.shapes = reader.readShortArray();
            SpriteFrame.curves = reader.readFloatArray();
            SpriteFrame.colors = reader.readShortArray();
            SpriteFrame.sizes = reader.readShortArray();
            SpriteFrame.frameIndexMap = new int[frameCount];
            // Builds frameIndexMap from runs of bytes. A value of zero or more gives the data
            // length of the current frame and moves the offset on. A negative value skips frames.
            // For example, 3, -127, 5 gives frame 0 = 3 << 24 | 0, skips frames 1 and 2, and gives
            // frame 3 = 5 << 24 | 3.
            int runCount = reader.readBitMask();
            int[] frameIndex = SpriteFrame.frameIndexMap;
            int frame = 0;
            int offset = 0;

            for(int run = 0; run < runCount; ++run) {
               int value = reader.readByte();
               if (value < 0) {
                  // negative values skip (value & 0x7f) + 1 frames
                  frame = (value & 127) + 1 + frame;
               } else {
                  frameIndex[frame] = value << 24 | offset;
                  ++frame;
                  offset += value;
               }
            }

            int groupCount = reader.readShort();
            int[] groups = new int[groupCount];
            int groupOffset = 0;

            for(int group = 0; group < groupCount; ++group) {
               int size = reader.readUnsignedShort();
               groups[group] = size << 16 | groupOffset;
               groupOffset += size;
            }

            int spriteCount = reader.readUnsignedShort();
            RuntimeBase.spriteData = new SpriteData[spriteCount];
            SpriteData.nextFrameId = 0;

            // Each sprite record gets its own index as its layer. SpriteData.nextFrameId is reset
            // first so numbering starts from zero.
            for(int index = 0; index < spriteCount; ++index) {
               SpriteData sprite = new SpriteData();
               RuntimeBase.spriteData[index] = sprite;
               sprite.layer = (short)index;
               sprite.readDatum(reader);
            }

            // The frame index map is dropped once every sprite record has been read.
            SpriteFrame.frameIndexMap = null;
            // The link table is read only when bytes remain after the sprites; it starts with a
            // byte that is skipped, then a count and pairs of unsigned shorts, of which the second
            // of each pair is stored in RuntimeBase.links.
            if (reader.limit - reader.position != 0) {
               reader.readByte();
               int linkCount = reader.readUnsignedShort();
               RuntimeBase.links = new int[linkCount];
               int linkIndex = 0;

               for(int link = 0; link < linkCount; ++link) {
                  int spriteIndex = reader.readUnsignedShort();
                  int target = reader.readUnsignedShort();
                  SpriteData sprite = RuntimeBase.spriteData[spriteIndex];
                  RuntimeBase.links[linkIndex] = target;
                  ++linkIndex;
               }
            }

            SpriteFrame.tileSet.loadTextures();
            // The particle emitter is created only if none exists yet, so running this step again
            // keeps the existing one.
            if (ParticleEmitter.instance == null) {
               ParticleEmitter.instance = new ParticleEmitter();
            }
            // Creates the "dim" render state used by RenderUtils.dimEffect.
            RenderUtils.dimEffect = new RenderState("dim");

            ++this.loadStep;
            break;
         }
         case 6: {
            // Builds the object pool from asset 4099. The counters reset just above make the
            // tables that objects append to fill from their first slot again.
            AssetFile file = Assets.get(4099);
            ReadContext context = new ReadContext();
            // the tables the objects append to are filled from their first slot again (a second start in one process)
            SoundEffect.count = ItemType.count = SoundChannel.entryOffset = 0;
            DataReader reader = Platform.openReader(file);
            int count = reader.readUnsignedShort();
            PoolableObject[] objects = new PoolableObject[count];

            // First pass: create every object from its type code without reading any data. All
            // objects therefore exist before any of them reads its data and refers to others
            // through reader.objects.
            for(int index = 0; index < count; ++index) {
               int type = reader.readShort();
               objects[index] = Application.instance.createObjectForType(type);
            }

            reader.bitPosition = 0;
            reader.bitWords = reader.readIntArray();
            reader.objects = objects;
            reader.context = context;

            // Second pass: each object reads its data with objectIndex set to its own position.
            for(int index = 0; index < count; ++index) {
               reader.objectIndex = index;
               objects[index].readDatum(reader);
            }

            // Clears the read context after use, and PoolableObject.pool keeps the objects. Later
            // code reaches them by fixed index, such as pool[410].
            reader.objects = null;
            reader.context = null;
            reader.bitWords = null;
            PoolableObject.pool = objects;
            reader.data = null;

            // range packs the slot count in the top byte and the first slot in the low 16 bits
            for(SoundEffect effect = SoundEffect.head; effect != null; effect = effect.next) {
               // Links each sound effect to its sounds. For example, a range of 0x0200000A covers
               // 2 slots starting at slot 10; each slot's sound id minus 3072 selects a sound
               // created in step 2, which is set to the effect's looping mode.
               int range = effect.packedRange;
               int slotCount = range >> 24;
               int firstSlot = range & 65535;

               for(int slot = 0; slot < slotCount; ++slot) {
                  short[] soundIds = SoundEffect.offsets;
                  int index = firstSlot + slot;
                  SoundInstance sound = loopSounds[soundIds[index] - 3072];
                  sound.setLooping(effect.looping);
                  SoundEffect.sounds[index] = sound;
               }
            }

            // The effect list head is cleared once every effect has been linked, and asset 4096 is
            // then prefetched.
            SoundEffect.head = null;
            Assets.prefetch(Assets.get(4096));
            ++this.loadStep;
            break;
         }
         case 7: {
            // Font ids 3 serve both the button font and the menu font. scaledSmallFont is true
            // when the small font is not a FontLayout.
            Fonts.hugeFont = FontRegistry.findFont(1);
            Fonts.bigFont = FontRegistry.findFont(2);
            Fonts.buttonFont = FontRegistry.findFont(3);
            Fonts.smallFont = FontRegistry.findFont(4);
            Fonts.menuFont = FontRegistry.findFont(3);
            Fonts.tinyFont = FontRegistry.findFont(5);
            FontRegistry.findFont(6);
            Fonts.iconFont = FontRegistry.findFont(7);
            Fonts.scaledSmallFont = !(Fonts.smallFont instanceof FontLayout);
            Math.min(viewWidth, viewHeight);
            Fonts.featureEnabled = Platform.hasFeature(5);
            // Default layout centres on both axes with alignment 5.
            LayoutParams defaultLayout = new LayoutParams();
            Fonts.defaultLayout = defaultLayout;
            defaultLayout.alignY = 5;
            defaultLayout.alignX = 5;
            StringTable.getStrings(59);
            // Font selection starts with none selected (-1) and a step of 1, then the metrics are
            // refreshed for the current view.
            Fonts.selection = -1;
            Fonts.selectionStep = 1;
            Fonts.refreshMetrics();
            // Marks loading as done. The step counter is still raised at the end of this case, so
            // the return value is true as well.
            this.loaded = true;
            PacketCodec codec = new PacketCodec();
            // The codec's scratch array is the same array as its stream's data, so saveLocal and
            // uploadSave can point the stream back at it before each write.
            codec.scratch = (byte[])(codec.stream = new ByteBuffer()).data;
            Digest digest = new Digest();
            byte[] key = new byte[6];

            for(int index = 0; index < 6; ++index) {
               // Copies the six characters of the key string into bytes.
               key[index] = (byte)("secret".charAt(index) & 255);
            }

            // HMAC: key padded to the block size, xored with the inner and outer pads
            Hmac hmac = new Hmac();
            hmac.digest = digest;
            // Sets up an HMAC over Digest with a 32-byte output and 64-byte inner and outer pads.
            hmac.output = new byte[32];
            byte[] innerPad = (byte[])(hmac.innerPad = new byte[64]);
            byte[] outerPad = (byte[])(hmac.outerPad = new byte[64]);
            MainActivity mainActivity = Platform.activity;
            // Only the first six bytes of each pad hold the key and the rest stay zero before the
            // XOR, as HMAC does for keys shorter than the block.
            System.arraycopy(key, 0, innerPad, 0, 6);
            System.arraycopy(key, 0, outerPad, 0, 6);

            for(int index = 0; index < 64; ++index) {
               ((byte[])hmac.innerPad)[index] ^= 0x36;
               ((byte[])hmac.outerPad)[index] ^= 0x5c;
            }

            // Resets the digest and feeds it the inner pad, so it starts in the state HMAC needs
            // before any message bytes; the codec then uses this HMAC as its cipher.
            Digest hmacDigest = (Digest)hmac.digest;
            hmacDigest.reset();
            byte[] pad = (byte[])hmac.innerPad;
            hmacDigest.update(pad, pad.length);
            codec.cipher = hmac;
            this.saveStream = codec;
            // The same device id and salt always give the same stamp, which is what lets
            // handleEvent recognise this device's own cloud saves.
            this.startTime = RuntimeBase.hashString(Platform.deviceId) ^ Platform.deviceSalt;
            GameActivity gameActivity = GameActivity.instance;
            // The game UI below is built only when the activity has no world yet, so running this
            // step again with an existing activity keeps its widgets.
            if (gameActivity.world == null) {
               gameActivity.state = 0;
               RootWidget root = gameActivity.world = new RootWidget();
               gameActivity.hudPanel = Fonts.instance.setupScene(root, gameActivity, 0);
               // The main play button is a ListMenu(2) that sends event 1 to the game activity.
               ListMenu playButton = new ListMenu(2);
               gameActivity.menuPanel = playButton;
               playButton.eventId = 1;
               playButton.addListener(gameActivity);
               ListMenu playSetup = gameActivity.menuPanel;
               playSetup.textHeight = 48;
               playSetup.offsetY4 = 48;
               String playText = StringTable.getString(54, 0);
               TextLabel playLabel = Fonts.buttonFont.createState();
               playSetup.labels = playLabel;
               playLabel.setText(0, playText);
               ((SpriteAnimator)playSetup.items).playSequenceFor(436, 0);
               Widget playWidget = gameActivity.menuPanel;
               int padding = Fonts.padding;
               // The play button sits below the bar by the bar height plus padding, with a left
               // margin of 40 and a bottom margin of 80.
               int playTop = Fonts.barHeight + padding;
               LayoutParams playLayout = LayoutParams.create(2, 4);
               playLayout.marginLeft = 40;
               playLayout.marginTop = playTop;
               playLayout.marginRight = padding;
               playLayout.marginBottom = 80;
               playWidget.margins = playLayout;
               Font buttonFont = Fonts.buttonFont;
               String firstText = StringTable.getString(54, 0);
               TextLabel firstLabel = buttonFont.createState();
               firstLabel.setText(0, firstText);
               // Separate labels for string ids 54, 55 and 56 are made with the button font and
               // kept as the score, tier and perk labels.
               gameActivity.scoreLabel = firstLabel;
               String secondText = StringTable.getString(55, 0);
               TextLabel secondLabel = buttonFont.createState();
               secondLabel.setText(0, secondText);
               gameActivity.tierLabel = secondLabel;
               String thirdText = StringTable.getString(56, 0);
               TextLabel thirdLabel = buttonFont.createState();
               thirdLabel.setText(0, thirdText);
               gameActivity.perkLabel = thirdLabel;
               (gameActivity.scriptDialog = new OptionMenu()).addListener(gameActivity);
               gameActivity.vertices = new ListMenu(0);
               // The experience bar shares the search state as its level table, starts hidden and
               // fills its parent.
               ExperienceBar xpBar = new ExperienceBar();
               gameActivity.sidebar = xpBar;
               SearchState profile = gameActivity.searchState;
               xpBar.levelTable = profile;
               // Clears bit 2 and then sets it, which leaves bit 2 set and keeps every other bit
               // as it was.
               xpBar.flags = xpBar.flags & -3 | 2;
               xpBar.visible = false;
               LayoutParams fill = LayoutParams.FILL;
               xpBar.margins = fill;
               Font xpFont = Fonts.smallFont;
               (xpBar.rankLabel = xpFont.createState()).setColor(-3354694);
               (xpBar.xpLabel = xpFont.createState()).setColor(-3354694);
               xpBar.xpLabel.setText(0, Base.NLS("XP"));
               // When the small font is not a FontLayout, the extra label uses Font.fonts[0]
               // instead, and its line height sets the row offset.
               if (!(xpFont instanceof FontLayout)) {
                  xpFont = Font.fonts[0];
               }

               (xpBar.extraLabel = xpFont.createState()).setColor(-3354694);
               xpBar.shownRank = -1;
               xpBar.rowOffset = xpFont.lineHeight();
               String language = RuntimeBase.cachedString;
               // The extra label is shown only when the cached language is English ("en") or
               // German ("de").
               xpBar.showExtra = "en".equals(language) || "de".equals(language);
               gameActivity.stateBuffer.reset();
               gameActivity.scratchBuffer.reset();
               // Each newCounter call reserves a fresh counter slot. The profile needs seventeen
               // of them, one for each of its index fields.
               gameActivity.stars = RuntimeBase.newCounter();
               // Pool slot 410 holds a TileSetDecoder. It serves as the board, the profile
               // template and, through its index, the profile owner.
               TileSetDecoder decoder = (TileSetDecoder)PoolableObject.pool[410];
               gameActivity.board = decoder;
               int levelCount = gameActivity.levels.length;
               profile.template = decoder;
               profile.owner = decoder.index;
               profile.startIndex = RuntimeBase.newCounter();
               profile.heapIndex = RuntimeBase.newCounter();
               profile.mapIndex = RuntimeBase.newCounter();
               profile.countIndex = RuntimeBase.newCounter();
               profile.resultIndex = RuntimeBase.newCounter();
               profile.openIndex = RuntimeBase.newCounter();
               profile.closedIndex = RuntimeBase.newCounter();
               profile.edgeIndex = RuntimeBase.newCounter();
               profile.pendingIndex = RuntimeBase.newCounter();
               profile.rankIndex = RuntimeBase.newCounter();
               profile.stackIndex = RuntimeBase.newCounter();
               profile.queueIndex = RuntimeBase.newCounter();
               profile.costIndex = RuntimeBase.newCounter();
               profile.scoreIndex = RuntimeBase.newCounter();
               profile.flagIndex = RuntimeBase.newCounter();
               profile.resetIndex = RuntimeBase.newCounter();
               profile.scratchIndex = RuntimeBase.newCounter();
               // 6 bits per catalog item, rounded up to whole 32-bit slots
               int itemWords = ((profile.capacity = profile.owner.sortedNodes.length) * 6 + 31) / 32;
               // The item words are reserved at the current end of RuntimeBase's bit storage. For
               // example, 50 catalog items need (300 + 31) / 32 = 10 words, each set to bitKey
               // before use.
               int itemSlot = RuntimeBase.bitCount;
               RuntimeBase.bitCount = itemSlot + itemWords;

               for(int index = 0; index < itemWords; ++index) {
                  RuntimeBase.bitWords[itemSlot + index] = RuntimeBase.bitKey;
                  RuntimeBase.bitChecksum = RuntimeBase.bitChecksum;
               }

               profile.bitsBase = itemSlot;
               profile.sizeCount = levelCount;
               // Levels need one bit each, rounded up to whole words. For example, 40 levels need
               // 2 words reserved right after the item words.
               levelCount += 31;
               int levelWords = levelCount / 32;
               int levelSlot = RuntimeBase.bitCount;
               RuntimeBase.bitCount = levelSlot + levelWords;

               for(int index = 0; index < levelWords; ++index) {
                  RuntimeBase.bitWords[levelSlot + index] = RuntimeBase.bitKey;
                  RuntimeBase.bitChecksum = RuntimeBase.bitChecksum;
               }

               profile.bitsIndex = levelSlot;
               // The profile is reset only after every counter and bit range has been assigned.
               profile.reset();
               // The map screen becomes the global MapScreen instance, opens on tab 0 and is
               // marked dirty so that it rebuilds.
               MapScreen customize = gameActivity.mapScreen;
               MapScreen.instance = customize;
               customize.rules = profile;
               customize.selectedTab = 0;
               customize.dirty = true;
               customize.pending = null;
               // Copies the reference screen size into Arena before the screen's widgets are laid
               // out.
               Arena.baseWidth = referenceWidth;
               Arena.baseHeight = referenceHeight;
               customize.catalog = ((TileSetDecoder)PoolableObject.pool[410]).index;
               customize.root = new RootWidget();
               (customize.backButton = new ToggleWidget(0, false)).setPadding(10, 30, 8, 8);
               customize.backButton.addListener(customize);
               ToggleWidget backButton = customize.backButton;
               // The back button switches between frames 421 and 420 for its active and idle
               // states and starts as the active button.
               backButton.activeFrame = 421;
               backButton.idleFrame = 420;
               backButton.refreshFrame();
               Widget backWidget = customize.backButton;
               LayoutParams backLayout = LayoutParams.create(1, 4);
               backLayout.marginLeft = 0;
               backLayout.marginTop = 0;
               backLayout.marginRight = 0;
               backLayout.marginBottom = 0;
               backWidget.margins = backLayout;
               customize.activeButton = customize.backButton;
               customize.iconTile = TextureRegion.tileSet.getTile(4);
               // The customize panel switches between the CUSTOMIZE and DONE labels and sends
               // event 14 to the map screen.
               InventoryPanel panel = new InventoryPanel();
               customize.customizePanel = panel;
               panel.visible = true;
               panel.margins = fill;
               (panel.collapsedLabel = Fonts.buttonFont.createState()).setText(0, Base.NLS("CUSTOMIZE"));
               (panel.expandedLabel = Fonts.buttonFont.createState()).setText(0, Base.NLS("DONE"));
               (panel.header = Fonts.smallFont.createState()).setColor(-1);
               panel.frame = new SpriteAnimator();
               panel.font = Figure.figures[350];
               panel.slotIndex = -1;
               panel.layout();
               InventoryPanel customizePanel = customize.customizePanel;
               customizePanel.eventId = 14;
               customizePanel.addListener(customize);
               customizePanel.setEnabled(true);
               // The stats panel reads the shared profile and sends event 16. Its five label pairs
               // each share one colour between title and value.
               LevelHud stats = new LevelHud();
               customize.statsPanel = stats;
               stats.state = profile;
               stats.visible = true;
               stats.margins = fill;
               Font statsFont = Fonts.smallFont;
               (stats.levelText = statsFont.createState()).setColor(-3354694);
               (stats.bonusText = statsFont.createState()).setColor(-3354694);
               stats.bonusText.setText(0, Base.NLS("XP"));
               // As with the experience bar, the XP text falls back to Font.fonts[0] when the
               // small font is not a FontLayout.
               if (!(statsFont instanceof FontLayout)) {
                  statsFont = Font.fonts[0];
               }

               (stats.xpText = statsFont.createState()).setColor(-3354694);
               stats.shownLevel = -1;
               stats.topMargin = statsFont.lineHeight();
               Font labelFont = Fonts.smallFont;
               stats.rowHeight = labelFont.lineHeight();
               (stats.levelTitle = labelFont.createState()).setText(0, Base.NLS("SCORE"));
               stats.levelTitle.setColor(-2097152);
               (stats.levelValue = labelFont.createState()).setColor(-2097152);
               (stats.xpTitle = labelFont.createState()).setText(0, Base.NLS("CREDITS"));
               stats.xpTitle.setColor(-79296);
               (stats.xpValue = labelFont.createState()).setColor(-79296);
               (stats.hpTitle = labelFont.createState()).setText(0, Base.NLS("EXPERIENCE"));
               stats.hpTitle.setColor(-1);
               (stats.hpValue = labelFont.createState()).setColor(-1);
               (stats.speedTitle = labelFont.createState()).setText(0, Base.NLS("WINNING STREAK"));
               stats.speedTitle.setColor(-5592406);
               (stats.speedValue = labelFont.createState()).setColor(-5592406);
               (stats.percentTitle = labelFont.createState()).setText(0, Base.NLS("WAR PROGRESS"));
               stats.percentTitle.setColor(-3355444);
               (stats.percentValue = labelFont.createState()).setColor(-3355444);
               String statsLanguage = RuntimeBase.cachedString;
               stats.showBonus = "en".equals(statsLanguage) || "de".equals(statsLanguage);
               LevelHud statsPanel = customize.statsPanel;
               statsPanel.eventId = 16;
               statsPanel.addListener(customize);
               statsPanel.setEnabled(true);
               // The screen stack sends event 13 to the map screen when the shown list changes.
               customize.screens = new ScreenStack();
               ScreenStack tabView = customize.screens;
               tabView.eventId = 13;
               tabView.addListener(customize);
               // One toggle slot is allocated per catalog node, to be filled later.
               customize.itemButtons = new ToggleControl[customize.catalog.sortedNodes.length];
               ListScreen mainList = new ListScreen();
               mainList.enabled = false;
               mainList.autoLayout = false;
               mainList.initLayout();
               // The main list offers five tabs with ids 1, 2, 3, 4 and 6, each opening one of the
               // lists created below.
               mainList.addItem(customize.createTab(Base.NLS("WEAPONS"), 1));
               mainList.addItem(customize.createTab(Base.NLS("UTILITIES"), 2));
               mainList.addItem(customize.createTab(Base.NLS("DEFENSES"), 3));
               mainList.addItem(customize.createTab(Base.NLS("LAYOUTS"), 4));
               mainList.addItem(customize.createTab(Base.NLS("PERKS"), 6));
               customize.mainList = mainList;
               ListScreen weaponList = new ListScreen();
               weaponList.setText(Base.NLS("WEAPONS"));
               weaponList.initLayout();
               customize.weaponList = weaponList;
               ListScreen utilityList = new ListScreen();
               utilityList.setText(Base.NLS("UTILITIES"));
               utilityList.initLayout();
               customize.utilityList = utilityList;
               ListScreen defenseList = new ListScreen();
               defenseList.setText(Base.NLS("DEFENSES"));
               defenseList.initLayout();
               customize.defenseList = defenseList;
               ListScreen layoutList = new ListScreen();
               layoutList.setText(Base.NLS("LAYOUTS"));
               layoutList.autoLayout = false;
               layoutList.initLayout();
               customize.layoutList = layoutList;
               ListScreen perkList = new ListScreen();
               perkList.autoLayout = false;
               perkList.setText(Base.NLS("PERKS"));
               perkList.initLayout();
               customize.perkList = perkList;
               // The battle button sends event 12 and uses the same 48-pixel text height as the
               // play button, with padding from Fonts.
               ListMenu battleButton = new ListMenu(2);
               customize.battleButton = battleButton;
               battleButton.eventId = 12;
               battleButton.addListener(customize);
               ListMenu battleSetup = customize.battleButton;
               battleSetup.textHeight = 48;
               battleSetup.offsetY4 = 48;
               int battlePadding = Fonts.padding;
               battleSetup.panelHeight = 20;
               battleSetup.itemCount = battlePadding;
               battleSetup.itemIndex = battlePadding;
               battleSetup.panelWidth = 20;
               String battleText = Base.NLS("BATTLE");
               TextLabel battleLabel = Fonts.buttonFont.createState();
               battleSetup.labels = battleLabel;
               battleLabel.setText(0, battleText);
               ((SpriteAnimator)battleSetup.items).playSequenceFor(436, 0);
               // Both info panels start hidden.
               DialogWidget infoPanel = new DialogWidget();
               infoPanel.visible = false;
               customize.unitPanel = infoPanel;
               infoPanel.visible2 = true;
               PlanPanel detailPanel = new PlanPanel();
               detailPanel.visible = false;
               customize.towerPanel = detailPanel;
               detailPanel.ready = true;
               // The main list is pushed first, so the stack always has a bottom screen to return
               // to.
               customize.screens.pushScreen(customize.mainList, true);
               TextLabel hintLabel = Font.fonts[3].createState();
               customize.hintLabel = hintLabel;
               hintLabel.outline = Palettes.distances;
               hintLabel.colors = InfoDialog.palette;
               customize.tooltip = new ListMenu(3);
               customize.cancelButton = new ListMenu(3);
               InfoDialog itemPanel = new InfoDialog();
               customize.itemPanel = itemPanel;
               itemPanel.eventId = 15;
               itemPanel.addListener(customize);
               (customize.messageBox = new OptionMenu()).addListener(customize);
               customize.scroller = new ListMenu(0);
               Font hintFont = Fonts.smallFont;
               // The three hints are wrapped at a width of 420 with the small font, using string
               // ids 4, 6 and 5.
               customize.firstHint = hintFont.wrapText(420, StringTable.getString(4, 0));
               customize.secondHint = hintFont.wrapText(420, StringTable.getString(6, 0));
               customize.thirdHint = hintFont.wrapText(420, StringTable.getString(5, 0));
               // A single StyleEntry is wrapped in a one-element array, which is held as the data
               // of a ByteBuffer.
               StyleEntry entry = customize.entry = new StyleEntry();
               ByteBuffer entries = customize.entries = new ByteBuffer(0);
               StyleEntry[] entryArray = new StyleEntry[1];
               entries.data = entryArray;
               entryArray[0] = entry;
               LevelSelectScreen summary = gameActivity.selectScreen;
               summary.visible = true;
               summary.margins = fill;
               TitleBar view = new TitleBar();
               summary.titleBar = view;
               view.visible = false;
               view.margins = fill;
               view.titleLabel = Fonts.smallFont.createState();
               int[] colors = (view.detailLabel = Fonts.smallFont.createState()).colors = Palettes.tintPalette;
               // Texture 1057 is bound and its wrap mode set; the title bar keeps it in a
               // ByteBuffer whose capacity is -1.
               Texture texture = Assets.load(1057).texture;
               texture.bind();
               texture.setWrapMode(10497);
               ByteBuffer textureHolder = new ByteBuffer(0);
               textureHolder.capacity = -1;
               view.cache = textureHolder;
               textureHolder.data = texture;
               Font bigFont = Fonts.bigFont;
               // originX is the wider of the two texts, string ids 54 and 55, measured in the big
               // font.
               view.originX = Math.max(bigFont.measureString(StringTable.getString(54, 0)), bigFont.measureString(StringTable.getString(55, 0)));
               summary.titleBar.setEnabled(false);
               summary.navPanel = GameActivity.instance.searchState;
               StyleEntry gameEntry = gameActivity.tierMessage = new StyleEntry();
               ByteBuffer gameEntries = gameActivity.tierScript = new ByteBuffer(0);
               StyleEntry[] gameEntryArray = new StyleEntry[1];
               gameEntries.data = gameEntryArray;
               gameEntryArray[0] = gameEntry;
               (gameActivity.statusLabel = new Label()).setText("");
               // The status label starts empty, uses the tint palette and sends event 5 to the
               // activity, with margins of 20 at the sides and 10 above and below.
               gameActivity.statusLabel.setFont(Fonts.smallFont);
               Label nameField = gameActivity.statusLabel;
               nameField.color = colors;
               nameField.eventId = 5;
               nameField.addListener(gameActivity);
               gameActivity.statusLabel.visible = true;
               Widget nameWidget = gameActivity.statusLabel;
               LayoutParams nameLayout = LayoutParams.create(0, 3);
               nameLayout.marginLeft = 20;
               nameLayout.marginTop = 10;
               nameLayout.marginRight = 20;
               nameLayout.marginBottom = 10;
               nameWidget.margins = nameLayout;
            }

            // Defaults are set before the save is read, so a missing or broken save leaves these
            // values in place.
            flags = -97;
            musicVolume = 100;
            effectVolume = 100;
            // File 1 is the one saveLocal writes, and file 0 is tried only when file 1 cannot be
            // loaded.
            byte[] saved = Platform.loadFile(1);
            byte[] saveData = saved == null ? Platform.loadFile(0) : saved;
            // A null buffer means nothing usable was unpacked and progress starts fresh; a failure
            // while reading is logged and also resets progress.
            ByteBuffer buffer = this.saveStream.readPacket(saveData);
            if (buffer == null) {
               GameActivity.instance.resetProgress();
            } else {
               try {
                  this.readSave(buffer, buffer.readByte() & 255);
               } catch (Exception e) {
                  Platform.logException(e);
                  GameActivity.instance.resetProgress();
               }
            }

            // Volumes are applied only after the save has been read, so saved values take effect
            // at once.
            AudioManager.setMusicVolume(musicVolume);
            AudioManager.setEffectVolume(effectVolume);
            SoundChannel.setPlaying(musicVolume);
            GameActivity activeGame = GameActivity.instance;
            // Billing is opened only when the current tier is not 3 and a purchase service exists
            // and is not yet open. The deadline is 300000 ms, which is five minutes from now.
            if (activeGame.currentTier() != 3) {
               PurchaseService billing = Platform.getPurchaseService();
               if (billing != null && !billing.isOpen()) {
                  billingDeadline = System.currentTimeMillis() + 300000L;
                  billing.ensureListener(activeGame);
                  billing.open();
               }
            }

            // The freshly loaded state needs no save, and configurationChanged is called so
            // useOption reflects the saved flags.
            dirty = false;
            this.configurationChanged();
            ++this.loadStep;
            break;
         }
         default:
            break;
      }

      // After step 7 the counter is 8, so this returns true, and the loaded check at the top
      // covers every later call.
      return this.loadStep > 7;
   }

   public final void playStartupSound() {
      // Plays sound effect 590 with a pan of 0.
      SoundEffect.playPanned(590, 0);
   }

   /**
    * Does nothing unless the device reports an active network that is connected or connecting.
    * Option bit 8 must also be set, and the game services must be ready with feature 4.
    */
   public final void submitOnline() {
      ConnectivityManager manager = Platform.connectivityManager;
      boolean connected;
      NetworkInfo networkInfo;
      if (manager != null && (networkInfo = manager.getActiveNetworkInfo()) != null) {
         connected = networkInfo.isConnectedOrConnecting();
      } else {
         connected = false;
      }

      if (!connected) {
         return;
      }

      GameServices session = null;
      if (this.hasFlag(8)) {
         GameServices current = Platform.getGameServices();
         if (current != null && current.ready && current.hasFeature(4)) {
            session = current;
         }
      }

      if (session == null) {
         return;
      }

      // Removing the listener before adding it keeps exactly one registration, however often this
      // is called.
      session.removeListener(this);
      session.addListener(this);
      // The request is named "1" and uses request code 6671. It is sent only for a signed-in
      // session; any exception is logged instead of thrown.
      if (session.isSignedIn()) {
         try {
            String name = String.valueOf(1);
            ServiceClient client = session.client;
            RequestBuilder builder = RequestBuilder.create();
            builder.payload = new StringPayload(name, false);
            builder.requestCode = 6671;
            Task task = client.request(1, builder.build());
            task.onSuccess(new SubmitCallback(session, 0));
            // Failure is handled by a0_2 with argument 15, while uploadSave uses the same class
            // with 16.
            task.onFailure(new a0_2(15));
         } catch (Exception e) {
            Platform.logException(e);
         }
      }

   }

   /**
    * Reads fields in the order saveLocal writes them: music volume, effect volume, flags, then
    * three extra fields from version 5 on, then a length-prefixed state block. Older saves
    * therefore skip the extra fields and keep their current values.
    */
   public final void readSave(ByteBuffer buffer, int version) {
      musicVolume = buffer.readByte();
      effectVolume = buffer.readByte();
      flags = buffer.readShort();
      if (version >= 5) {
         savedInt = buffer.readInt();
         savedByte = (byte)buffer.readByte();
         savedShort = (short)buffer.readShort();
      }

      int length = buffer.readShort();
      // Capacity is moved to the end of the state block, so state reads cannot run past it.
      buffer.capacity = buffer.position + length;
      GameActivity gameActivity = GameActivity.instance;
      // An empty state block resets progress. Otherwise the state is read, the level is reset, and
      // saveState is called in that order.
      if (buffer.capacity - buffer.position == 0) {
         gameActivity.resetProgress();
      } else {
         gameActivity.readState(buffer, version);
         gameActivity.resetLevel();
         gameActivity.saveState();
      }

   }

   /**
    * Uploads progress to the cloud under the same conditions as submitOnline. Nothing is sent
    * while the activity has a load pending, and nothing leaves the device unless the session is
    * signed in.
    */
   public final void uploadSave() {
      GameServices session = null;
      if (this.hasFlag(8)) {
         GameServices current = Platform.getGameServices();
         if (current != null && current.ready && current.hasFeature(4)) {
            session = current;
         }
      }

      if (session == null) {
         return;
      }

      if (!GameActivity.instance.hasPendingLoad) {
         PacketCodec codec = this.saveStream;
         byte[] scratch = codec.scratch;
         int length = scratch.length;
         ByteBuffer stream = codec.stream;
         // The stream is pointed back at the codec's scratch array each time, so repeated saves
         // reuse one buffer.
         stream.data = scratch;
         stream.position = 0;
         stream.capacity = length;
         // Four bytes are left free at the start. Version 5 follows, then the device stamp, with
         // no settings and no length prefix. For example, a 100-byte state gives 4 + 1 + 8 + 100 =
         // 113 bytes before writePacket.
         stream.skip(4);
         stream.writeByte(5);
         stream.writeLong(this.startTime);
         GameActivity gameActivity = GameActivity.instance;
         ByteBuffer state = gameActivity.stateBuffer;
         int stateLength = state.position;
         if (stateLength != 0) {
            int start = stream.position;
            stream.writeBytes((byte[])state.data, 0, stateLength);
            // The copied state bytes are passed through xorBytesWithRandom with the activity's
            // saveSlot, which touches only the range just written.
            RuntimeBase.xorBytesWithRandom(gameActivity.saveSlot, (byte[])stream.data, start, stateLength);
         }

         this.saveStream.writePacket();
         byte[] data = (byte[])stream.data;
         int size = stream.position;
         if (session.isSignedIn()) {
            // When the packet is shorter than the scratch array, it is copied into an array of
            // exactly its size.
            if (size != data.length) {
               byte[] copy = new byte[size];
               System.arraycopy(data, 0, copy, 0, size);
               data = copy;
            }

            try {
               String playerId = session.playerId;
               String name = String.valueOf(1);
               ServiceClient client = session.client;
               RequestBuilder builder = RequestBuilder.create();
               // Request "1" with code 6671 is sent, as in submitOnline but with the payload flag
               // set to true. ServiceHolder receives the packet bytes and player id for the
               // success case.
               builder.payload = new StringPayload(name, true);
               builder.requestCode = 6671;
               Task task = client.request(1, builder.build());
               task.onSuccess(new ServiceHolder(session, data, playerId));
               task.onFailure(new a0_2(16));
            } catch (Exception e) {
               Platform.logException(e);
            }
         }
      }

   }

   /**
    * Writes the full local save to the file named "1", which readSave and step 7 read back.
    * Writing is skipped when the packet's digest matches the one last recorded for that file.
    */
   public final void saveLocal() {
      boolean written = true;
      // dirty is cleared first, so the save counts as handled even when the file write below
      // fails.
      dirty = false;
      PacketCodec codec = this.saveStream;
      byte[] scratch = codec.scratch;
      int length = scratch.length;
      ByteBuffer stream = codec.stream;
      stream.data = scratch;
      stream.position = 0;
      stream.capacity = length;
      // The layout after the 4 free bytes is: version 5, music and effect volume, flags, an int, a
      // byte, a short, then the 2-byte state length at offset 16.
      stream.skip(4);
      stream.writeByte(5);
      stream.writeByte(musicVolume);
      stream.writeByte(effectVolume);
      stream.writeShort(flags);
      stream.writeInt(savedInt);
      stream.writeByte(savedByte);
      stream.writeShort(savedShort);
      int lengthPosition = stream.position;
      // Two bytes are reserved for the state length, which is filled in once the state has been
      // written.
      stream.skip(2);
      GameActivity gameActivity = GameActivity.instance;
      ByteBuffer state = gameActivity.stateBuffer;
      int stateLength = state.position;
      // A state position of 0 leaves the block empty, and readSave then resets progress.
      if (stateLength != 0) {
         int start = stream.position;
         stream.writeBytes((byte[])state.data, 0, stateLength);
         RuntimeBase.xorBytesWithRandom(gameActivity.saveSlot, (byte[])stream.data, start, stateLength);
      }

      // fill in the length of the state block
      int end = stream.position;
      // For example, a 100-byte state ends at 118, so 118 - 16 - 2 = 100 is written at offset 16.
      stream.position = lengthPosition;
      stream.writeShort(end - lengthPosition - 2);
      stream.position = end;
      this.saveStream.writePacket();
      byte[] data = (byte[])stream.data;
      int size = stream.position;
      MainActivity mainActivity = Platform.activity;
      Integer slot = new Integer(1);
      // With no recorded hash the packet counts as changed. Otherwise both digests are compared
      // byte by byte, and arrays of different lengths or a null digest count as different.
      byte[] previousHash = (byte[])Platform.fileHashes.get(slot);
      boolean changed;
      if (previousHash == null) {
         changed = true;
      } else {
         byte[] hash = Platform.digest(data, size);
         boolean same = previousHash == hash;
         if (!same && hash != null && previousHash.length == hash.length) {
            same = true;

            for(int index = 0; index < previousHash.length; ++index) {
               if (previousHash[index] != hash[index]) {
                  same = false;
                  break;
               }
            }
         }

         changed = !same;
      }

      if (changed) {
         // The new digest is recorded for slot 1 before the file is written.
         byte[] hash = Platform.digest(data, size);
         Platform.fileHashes.put(new Integer(1), hash);
         String name = String.valueOf(1);
         String tempName = name + ".tmp";
         FileOutputStream output = null;

         // write to a temporary file first, then move it over the save
         try {
            // The packet goes into a temporary file first, so the real save file is never left
            // half written; a failed write closes the stream and skips the rename.
            output = Platform.activity.openFileOutput(tempName, 0);
            output.write(data, 0, size);
            output.close();
         } catch (Exception e) {
            if (output != null) {
               try {
                  output.close();
               } catch (Exception closeError) {
               }
            }

            written = false;
         }

         if (written) {
            File file = Platform.activity.getFileStreamPath(name);
            File tempFile = Platform.activity.getFileStreamPath(tempName);
            // The rename runs under the platform file lock. If the first rename fails, the old
            // file is deleted and the rename is tried again.
            synchronized(Platform.fileLock) {
               if (!tempFile.renameTo(file)) {
                  file.delete();
                  tempFile.renameTo(file);
               }
            }
         }
      }

   }

   /** Asks for the in-app review; TransportContextLoader(1) shows its dialog when there is one. */
   public final void requestReview() {
      ReviewManager.create(Platform.activity).requestReviewFlow().addOnCompleteListener(new TransportContextLoader(1));
   }

   /**
    * Connects billing with listener. A connection that is already open restores the purchases at
    * once when restore is set; a new one reports event 2, on which GameActivity restores them.
    */
   public final void enterGame(EventListener listener, boolean restore) {
      PurchaseService billing = Platform.getPurchaseService();
      if (billing != null) {
         billing.ensureListener(listener);
         if (!billing.isOpen()) {
            billing.open();
         } else if (restore) {
            billing.requestRestore(false);
         }
      }
   }

   /**
    * Changes flags only when the bit state actually changes, which marks the data dirty. For
    * example, with flags 0, setFlag(8, true) gives flags 8 and starts submitOnline, while
    * setFlag(8, true) again does nothing.
    */
   public final void setFlag(int mask, boolean enabled) {
      if (enabled != this.hasFlag(mask)) {
         dirty = true;
         // Clears the mask bits and sets them again only when enabled, so multi-bit masks switch
         // as a unit.
         flags = flags & ~mask | (enabled ? mask : 0);
         if (mask == 8 && enabled) {
            instance.submitOnline();
         }

      }
   }
}
