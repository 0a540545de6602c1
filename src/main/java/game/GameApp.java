package game;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.a0_2;
import androidx.fragment.app.q0_2;

import battle.ActiveUnit;
import battle.Arena;
import game.ui.ArrowShot;
import battle.Background;
import battle.Button;
import battle.CustomizePanel;
import battle.CustomizeScreen;
import battle.DetailPanel;
import game.ui.HomingMissile;
import battle.InfoPanel;
import battle.ItemButton;
import battle.ItemList;
import battle.ItemPanel;
import game.ui.ItemType;
import game.ui.LaserShot;
import battle.LevelData;
import game.ui.LevelInfo;
import battle.Loadout;
import game.ui.ModifierTable;
import game.ui.MovingUnit;
import battle.Node;
import game.ui.PaletteData;
import game.ui.PathTable;
import battle.Profile;
import battle.Projectile;
import game.ui.ProjectileSprite2;
import game.ui.Runner;
import game.ui.ShooterUnit;
import game.ui.ShotSprite;
import battle.StatsPanel;
import battle.TabStrip;
import battle.TabView;
import battle.Tier;
import game.ui.TileSetDecoder;
import game.ui.Turret;
import battle.Unit;

import billing.BillingConnection;

import client.ServiceClient;

import core.CloudSession;
import core.Fonts;
import core.LoadResult;
import core.SubmitCallback;

import geom.Matrix;
import geom.PiecewiseCurve;

import hash.Digest;

import java.io.File;
import java.io.FileOutputStream;

import levels.ConfirmDialog;
import app.levels.DialogScreen;
import app.levels.ExperienceBar;
import app.levels.GameActivity;
import levels.Icon;
import levels.IconButton;
import levels.ImageView;
import levels.ListEntry;
import levels.MessageBox;
import levels.Scroller;
import levels.SummaryPanel;
import levels.SummaryView;

import mac.Hmac;

import mojo.Activity;
import mojo.Application;
import mojo.AssetFile;
import mojo.Assets;
import mojo.Base;
import mojo.DataReader;
import mojo.DefaultMetricFont;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.Listenable;
import mojo.Platform;
import mojo.PoolableObject;
import mojo.ReadContext;
import mojo.Sound;
import mojo.Texture;
import mojo.TileAtlas;
import mojo.audio.AudioManager;
import mojo.audio.SoundSystem;
import mojo.iap.PurchaseManager;

import net.hexage.redcon.MainActivity;

import ai.orders.CompositeSelector;
import orders.CountSelector;
import ai.orders.ElementSelector;
import ai.orders.ExpressionSelector;
import ai.orders.FilterSelector;
import ai.orders.OrderController;
import orders.OrderGroup;
import orders.OrderRule;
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

import sprite.EffectPool;
import sprite.ParticleSystem;
import sprite.Particles;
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
import ui.TextField;
import ui.Widget;

import app.billing.ServiceHolder;

import app.draw.ByteBuffer;
import util.HashFunction;
import util.HashRegistry;
import app.draw.LongHashMap;

public final class GameApp extends Application {
   public static final LongHashMap stringTable = new LongHashMap(150);
   public static int flags;
   public static boolean hasOption2;
   public static boolean useOption;
   public static int musicVolume;
   public static int effectVolume;
   public static boolean spareFlag;
   public static GameApp instance;
   /**
    * Not a clock value. Step 7 sets it to the device id hash xored with the device salt, and
    * uploads write it so this device can recognise its own cloud saves.
    */
   public long startTime;
   public int loadStep;
   public PacketCodec saveStream;
   public boolean loaded;
   public boolean useExtended;

   @Override
   public final int getSurfaceKey() {
      // Packs width above height. For example, 1280x720 gives 0x050002D0. Heights of 65536 or more
      // would overlap the width bits.
      return this.useExtended ? viewWidth << 16 | viewHeight : super.getSurfaceKey();
   }

   @Override
   public final void configurationChanged() {
      hasOption2 = Platform.hasFeature(2);
      boolean optionFlag = this.hasFlag(32);
      // Needs both platform feature 2 and flag bit 32.
      useOption = hasOption2 && optionFlag;
      Fonts.refreshMetrics();
      int currentScale = scale;
      lastScale = currentScale;
      Activity currentActivity = activity;
      // maxScale only grows. The activity is reconfigured only when the scale exceeds every
      // earlier one.
      if (currentScale > currentActivity.maxScale) {
         currentActivity.maxScale = currentScale;
         currentActivity.configurationChanged();
      }

   }

   @Override
   public final void handleEvent(int event, Object source, Object argument) {
      if (source == Platform.getCloudSession()) {
         Listenable session = Platform.getCloudSession();
         // Only events 4 and 5 detach the listener. Other events from the session are ignored but
         // keep it registered.
         if (event == 5) {
            LoadResult result = (LoadResult)argument;
            byte[] data = result.data;
            if (data != null) {
               ByteBuffer buffer = this.saveStream.readPacket(data);
               if (buffer != null) {
                  try {
                     // The version is read unsigned. Versions 4 and 5 carry the uploader's
                     // startTime next, so only those are compared. Older ones are always parsed,
                     // and anything above 5 is ignored.
                     int version = buffer.readByte() & 255;
                     // cloud saves written by this device are skipped
                     if (version <= 5 && (version < 4 || buffer.readLong() != this.startTime)) {
                        GameActivity.instance.parseSave(buffer, version);
                     }
                  } catch (Exception e) {
                  }
               }
            }

            session.removeListener(this);
         } else if (event == 4) {
            session.removeListener(this);
         }

         return;
      }

      if (source instanceof AudioManager && event == 1) {
         Assets.prefetch(Assets.get(3072));
      }

   }

   /**
    * Factory for the type codes read from asset 4099 in step 6. Codes not listed throw
    * IllegalArgumentException. Selectors keep the code in opcode, so one class serves several
    * codes.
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
            // Codes 23 to 31 share one class and differ only by opcode.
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
            ExpressionSelector expressionSelector = new ExpressionSelector();
            expressionSelector.aggregate = 1;
            expressionSelector.opcode = type;
            return expressionSelector;
         case 62:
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
         case 68:
            return new ScrollingBackdrop();
         case 69:
            return new DialogScreen();
         case 70:
            return new GameActivity();
         case 71:
            return new TileSetDecoder();
         case 72:
            return new LevelData();
         case 73:
            return new PathTable();
         case 74:
            return new ItemType();
         case 75:
            return new LevelInfo();
         case 76:
            return new FontRegistry(1);
         case 77:
            return new ActiveUnit();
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
            // The type is stored as a byte. Codes 93 to 98 fit without loss.
            Cell cell = new Cell();
            cell.kind = (byte)type;
            return cell;
         case 105:
            return new ModifierTable();
         case 106:
            StoreScreen storeScreen = new StoreScreen();
            storeScreen.selectedIndex = -1;
            return storeScreen;
         case 111:
            SoundChannel soundChannel = new SoundChannel();
            soundChannel.mode = 0;
            soundChannel.lastIndex = -1;
            return soundChannel;
         case 112:
            SoundEffect soundEffect = new SoundEffect();
            soundEffect.minInterval = 1056;
            return soundEffect;
         default:
            throw new IllegalArgumentException(q0_2.a(type, "unknown type "));
      }
   }

   /**
    * True if any bit of the mask is set, not all of them. For example, mask 40 is true when either
    * 8 or 32 is set.
    */
   public final boolean hasFlag(int mask) {
      return (flags & mask) != 0;
   }

   /**
    * Runs one stage per call and returns true once loading is finished, so callers can spread
    * loading over frames. Stage order matters: step 0 loads the tile sets that later steps look up
    * by name. Step 2 fills the loop sounds that step 6 binds. Step 6 builds the object table that
    * step 7 indexes.
    */
   public final boolean advanceLoading() {
      if (this.loaded) {
         return true;
      }
      int step = this.loadStep;
      Sound[] loopSounds = SoundEffect.loopSounds;
      switch(step) {
         case 0: {
            // translations: ids come from res/nls, texts from the language file
            DataReader idReader = null;
            // The language file is chosen by RuntimeBase.cachedString. If it or res/nls is
            // missing, no translation map is built.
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

               if (idReader != null) {
                  // Each file starts with a fixed tag. A mismatch throws IllegalStateException
                  // instead of reading misaligned data.
                  if (idReader.readInt() != 1313624881) {
                     throw new IllegalStateException();
                  }

                  idReader.readInt();
                  int idCount = idReader.readShort();
                  long[] ids = new long[idCount];
                  int start = idReader.pos;
                  byte[] data = idReader.data;
                  // The ids are read straight from the data array, so pos is moved past the whole
                  // id block by hand.
                  idReader.pos = idCount * 8 + start;

                  // big-endian 64-bit ids
                  for(int index = 0; index < idCount; ++index) {
                     int offset = index * 8 + start;
                     long high = (long)(data[offset] & 255) << 56;
                     ids[index] = (long)(data[offset + 1] & 255) << 48 | high | (long)(data[offset + 2] & 255) << 40
                           | (long)(data[offset + 3] & 255) << 32 | (long)(data[offset + 4] & 255) << 24
                           | (long)(data[offset + 5] & 255) << 16 | (long)(data[offset + 6] & 255) << 8
                           | data[offset + 7] & 255;
                  }

                  LongHashMap translations = RuntimeBase.gameBridge = new LongHashMap(idCount);
                  if (textReader.readInt() != 1313624952) {
                     throw new IllegalStateException();
                  }

                  textReader.readInt();
                  int textCount = textReader.readShort();

                  // Text i pairs with ids[i], so textCount must not exceed idCount. Empty texts
                  // are left out of the map.
                  for(int index = 0; index < textCount; ++index) {
                     String text = textReader.readText();
                     if (text.length() != 0) {
                        translations.put(ids[index], text);
                     }
                  }
               }
            }

            DataReader stringReader = Platform.openReader(Assets.get(4100));
            int groupCount = stringReader.readShort();
            int[] info = new int[groupCount];
            int total = 0;

            // each entry packs the group size above the index of its first string
            for(int group = 0; group < groupCount; ++group) {
               int size = stringReader.readUnsignedByte();
               // Example: group sizes 3 and 5 give info[0] = 3 << 16 | 0 and info[1] = 5 << 16 |
               // 3, with total 8. Sizes are unsigned bytes, so at most 255 strings per group.
               info[group] = size << 16 | total;
               total += size;
            }

            String[] strings = new String[total];

            for(int index = 0; index < total; ++index) {
               strings[index] = stringReader.readString();
            }

            StringTable.stringInfo = info;
            StringTable.strings = strings;
            // One flag bit per string, rounded up. For example, 33 strings need 2 ints.
            total += 31;
            StringTable.loadedFlags = new int[total / 32];
            TileSet.loadAll();
            Font.loadFonts();
            ++this.loadStep;
            break;
         }
         case 1: {
            int atlasCount = TileAtlas.atlasCount;
            (TileAtlas.tileSet = TileSet.findByName("image")).loadTextures();
            TileSet tileSet = TileAtlas.tileSet;
            int length = tileSet.pageOf.length;

            // Each tile is fetched once with the result discarded, so getTile's work happens
            // during loading.
            for(int index = 0; index < length; ++index) {
               tileSet.getTile(index);
            }

            ++this.loadStep;
            break;
         }
         case 2: {
            Matrix scratchMatrix = TileBatch.scratchMatrix;
            AssetFile file = Assets.get(4112);
            TileBatch.atlas = TileSet.findByName("sprite");
            DataReader reader = Platform.openReader(file);
            int batchCount = reader.readShort();
            TileBatch.batches = new TileBatch[batchCount];
            // Skips batchCount shorts plus one more short before the batch records.
            reader.skip(batchCount * 2 + 2);

            for(int batchIndex = 0; batchIndex < batchCount; ++batchIndex) {
               TileBatch batch = new TileBatch();
               batch.layer = -1;
               int pointCount = reader.readShort();
               // Each cell is six shorts. Positions 0 to 4 are x, y, tile, originX and originY.
               int cellLength = reader.readShort() * 6;
               reader.readShorts(batch.cells = new short[cellLength], 0, cellLength);
               int rowCount = reader.readShort();
               if (rowCount > 0) {
                  // Points are x,y pairs. offsets count points, and offsets[rowCount] marks the
                  // end, so row r spans offsets[r] to offsets[r + 1]. For example, rows of 6 and 4
                  // shorts give offsets 0, 3, 5 and rowCount 3, the longest row in points.
                  batch.pageOf = new short[pointCount * 2];
                  batch.offsets = new int[rowCount + 1];
                  int maxRow = 0;
                  int offset = 0;

                  for(int row = 0; row < rowCount; ++row) {
                     int rowLength = reader.readShort();
                     reader.readShorts(batch.pageOf, offset, rowLength);
                     batch.offsets[row] = offset / 2;
                     offset += rowLength;
                     maxRow = Math.max(maxRow, rowLength);
                  }

                  batch.rowCount = maxRow / 2;
                  batch.offsets[rowCount] = offset / 2;
               }

               int nameCount = reader.readShort();
               // Three shorts per name.
               batch.extra = new short[nameCount * 3];
               batch.names = new String[nameCount];

               for(int nameIndex = 0; nameIndex < nameCount; ++nameIndex) {
                  batch.names[nameIndex] = reader.readString();
                  reader.readShorts(batch.extra, nameIndex * 3, 3);
               }

               int cellCount = batch.cells.length / 6;
               short[] rects = TileBatch.atlas.rects;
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

            reader.data = null;
            int length = TileBatch.batches.length;
            int cellTotal = 0;
            int maxCells = 0;

            for(int index = 0; index < length; ++index) {
               int cells = TileBatch.batches[index].cells.length / 6;
               maxCells = Math.max(maxCells, cells);
               cellTotal += cells;
            }

            // one quad of four vertices per cell
            GeometryData geometry = new GeometryData();
            // Four vertices per cell. For example, 10 cells in total allocate 40 vertices.
            int vertexCount = cellTotal * 4;
            geometry.allocate(vertexCount, 8338);
            int vertex = 0;

            for(int index = 0; index < length; ++index) {
               TileBatch batch = TileBatch.batches[index];
               short[] cells = batch.cells;
               TileSet atlas = TileBatch.atlas;
               short[] pageSizes = atlas.pageSizes;
               short[] pageOf = atlas.pageOf;
               short[] rects = atlas.rects;
               int cellCount = cells.length / 6;
               int quad = vertex;

               for(int cell = 0; cell < cellCount; ++cell) {
                  int base = cell * 6;
                  short x = cells[base];
                  short y = cells[base + 1];
                  short tile = cells[base + 2];
                  short originX = cells[base + 3];
                  short originY = cells[base + 4];
                  // pageSizes holds a width,height pair per page, and rects holds u, v, width and
                  // height per tile.
                  int page = pageOf[tile] * 2;
                  short pageWidth = pageSizes[page];
                  short pageHeight = pageSizes[page + 1];
                  int rect = tile * 4;
                  short tileU = rects[rect];
                  short tileV = rects[rect + 1];
                  short tileWidth = rects[rect + 2];
                  short tileHeight = rects[rect + 3];
                  // The quad is offset by the cell origin. UVs are normalised by page size, so u =
                  // 64 and width 32 on a 256-wide page give 0.25 to 0.375.
                  int left = x - originX;
                  int top = y - originY;
                  float widthScale = pageWidth;
                  float heightScale = pageHeight;
                  geometry.setQuad(quad, left, top, left + tileWidth, top + tileHeight, tileU / widthScale, tileV / heightScale,
                        (tileU + tileWidth) / widthScale, (tileV + tileHeight) / heightScale, -1);
                  quad += 4;
               }

               // firstVertex is where this batch's quads start in the shared vertex buffer.
               batch.firstVertex = vertex;
               batch.state = 0;
               vertex += batch.cells.length / 6 * 4;
            }

            (TileBatch.vertexBuffer = Graphics.createVertexBuffer(vertexCount, 8338, false)).upload(geometry, 0, 0, vertex);
            geometry.release();
            RenderPool.reserve(28);

            for(int index = 0; index < 4; ++index) {
               int soundId = SoundEffect.preloadIds[index];
               AssetFile soundFile = Assets.get(soundId);
               MainActivity mainActivity = Platform.mainActivity;
               // loopSounds is indexed by asset id minus 3072. The four preload ids are created
               // first, and the loop below fills the rest of the 148 slots.
               loopSounds[soundId - 3072] = SoundSystem.createSound(1, soundFile);
            }

            for(int index = 0; index < 148; ++index) {
               if (loopSounds[index] == null) {
                  AssetFile soundFile = Assets.get(3072 + index);
                  MainActivity mainActivity = Platform.mainActivity;
                  loopSounds[index] = SoundSystem.createSound(1, soundFile);
               }
            }

            AudioManager.onPreloadComplete(this);
            ++this.loadStep;
            break;
         }
         case 3:
            Figure.init();
            ++this.loadStep;
            break;
         case 4:
            // The figure set is looked up only if nothing has set it yet.
            if (Figure.figureSet == null) {
               Figure.figureSet = TileSet.findByName("figure");
            }

            Figure.figureSet.loadTextures();
            ++this.loadStep;
            break;
         case 5: {
            AssetFile file = Assets.get(4110);
            RuntimeBase.effectPool = new EffectPool();
            Particles.tileSet = TileSet.findByName("particles");
            DataReader reader = Platform.openReader(file);
            reader.skip(reader.readUnsignedShort() * 2);
            reader.stringOffset = 0;
            reader.strings = reader.readStrings();
            reader.readShort();
            int frameCount = reader.readShort();
            Particles.shapes = reader.readBlock();
            Particles.curves = reader.readTable();
            Particles.colors = reader.readBlock();
            Particles.sizes = reader.readBlock();
            Particles.frameIndex = new int[frameCount];
            int runCount = reader.readCount();
            int[] frameIndex = Particles.frameIndex;
            int frame = 0;
            int offset = 0;

            // Non-negative bytes fill one frame with the count in the top byte and the running
            // offset below. For example, 3, -127, 5 sets frame 0 to 3 << 24 | 0, leaves frames 1
            // and 2 at zero, and sets frame 3 to 5 << 24 | 3.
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

            for(int index = 0; index < spriteCount; ++index) {
               SpriteData sprite = new SpriteData();
               RuntimeBase.spriteData[index] = sprite;
               sprite.index = (short)index;
               sprite.readDatum(reader);
            }

            // frameIndex is needed only while the sprites are read above.
            Particles.frameIndex = null;
            // The link section is optional and read only when bytes remain.
            if (reader.limit - reader.pos != 0) {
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

            Particles.tileSet.loadTextures();
            if (ParticleSystem.instance == null) {
               ParticleSystem.instance = new ParticleSystem();
            }

            ++this.loadStep;
            break;
         }
         case 6: {
            AssetFile file = Assets.get(4099);
            ReadContext context = new ReadContext();
            DataReader reader = Platform.openReader(file);
            int count = reader.readUnsignedShort();
            PoolableObject[] objects = new PoolableObject[count];

            // Objects are created in a first pass and read in a second. This lets readDatum refer
            // to any other object by index through reader.objects, including ones that appear
            // later in the file.
            for(int index = 0; index < count; ++index) {
               int type = reader.readShort();
               objects[index] = Application.current.createObjectForType(type);
            }

            reader.stringOffset = 0;
            reader.strings = reader.readStrings();
            reader.objects = objects;
            reader.context = context;

            for(int index = 0; index < count; ++index) {
               reader.objectIndex = index;
               objects[index].readDatum(reader);
            }

            reader.objects = null;
            reader.context = null;
            reader.strings = null;
            // Later code reads the table by fixed index, for example 410 in step 7.
            PoolableObject.table = objects;
            reader.data = null;

            // range packs the slot count in the top byte and the first slot in the low 16 bits
            for(SoundEffect effect = SoundEffect.pending; effect != null; effect = effect.next) {
               int range = effect.range;
               // For example, range 0x03000010 binds three slots starting at 16. Each sound id
               // must be an asset id of at least 3072.
               int slotCount = range >> 24;
               int firstSlot = range & 65535;

               for(int slot = 0; slot < slotCount; ++slot) {
                  short[] soundIds = SoundEffect.soundIds;
                  int index = firstSlot + slot;
                  Sound sound = loopSounds[soundIds[index] - 3072];
                  sound.setLooping(effect.looping);
                  SoundEffect.slotSounds[index] = sound;
               }
            }

            // Cleared so these effects are not bound again.
            SoundEffect.pending = null;
            Assets.prefetch(Assets.get(4096));
            ++this.loadStep;
            break;
         }
         case 7: {
            Fonts.hugeFont = FontRegistry.get(1);
            Fonts.bigFont = FontRegistry.get(2);
            Fonts.buttonFont = FontRegistry.get(3);
            Fonts.smallFont = FontRegistry.get(4);
            Fonts.menuFont = FontRegistry.get(3);
            Fonts.tinyFont = FontRegistry.get(5);
            FontRegistry.get(6);
            Fonts.iconFont = FontRegistry.get(7);
            // True when the small font is not a FontLayout. The value labels below then fall back
            // to a built-in font.
            Fonts.scaledSmallFont = !(Fonts.smallFont instanceof FontLayout);
            Math.min(viewWidth, viewHeight);
            Fonts.featureEnabled = Platform.hasFeature(5);
            LayoutParams defaultLayout = new LayoutParams();
            Fonts.defaultLayout = defaultLayout;
            defaultLayout.alignY = 5;
            defaultLayout.alignX = 5;
            StringTable.load(59);
            Fonts.selection = -1;
            Fonts.selectionStep = 1;
            Fonts.refreshMetrics();
            // Set before the rest of this step runs. From here on, advanceLoading returns true at
            // once on every call.
            this.loaded = true;
            PacketCodec codec = new PacketCodec();
            // The codec's stream and scratch share one array. Both save paths reset the stream
            // onto scratch before writing.
            codec.scratch = (byte[])(codec.stream = new ByteBuffer()).data;
            Digest digest = new Digest();
            HashFunction hashFunction = HashRegistry.standard;
            byte[] key = new byte[6];

            for(int index = 0; index < 6; ++index) {
               key[index] = (byte)("secret".charAt(index) & 255);
            }

            // HMAC: key padded to the block size, xored with the inner and outer pads
            Hmac hmac = new Hmac();
            hmac.digest = digest;
            hmac.output = new byte[32];
            byte[] innerPad = (byte[])(hmac.innerPad = new byte[64]);
            byte[] outerPad = (byte[])(hmac.outerPad = new byte[64]);
            MainActivity mainActivity = Platform.mainActivity;
            System.arraycopy(key, 0, innerPad, 0, 6);
            System.arraycopy(key, 0, outerPad, 0, 6);

            for(int index = 0; index < 64; ++index) {
               ((byte[])hmac.innerPad)[index] ^= 0x36;
               ((byte[])hmac.outerPad)[index] ^= 0x5c;
            }

            // The inner pad is hashed up front, so data fed through the codec continues the inner
            // hash.
            Digest hmacDigest = (Digest)hmac.digest;
            hmacDigest.reset();
            byte[] pad = (byte[])hmac.innerPad;
            hmacDigest.update(pad, pad.length);
            codec.hmac = hmac;
            this.saveStream = codec;
            this.startTime = RuntimeBase.hash(Platform.deviceId) ^ Platform.deviceSalt;
            GameActivity gameActivity = GameActivity.instance;
            // The UI is built only on the first load, while the root is still null.
            if (gameActivity.root == null) {
               gameActivity.mode = 0;
               RootWidget root = gameActivity.root = new RootWidget();
               gameActivity.screen = Fonts.screenManager.push(root, gameActivity, 0);
               Button playButton = new Button(2);
               gameActivity.playButton = playButton;
               playButton.id = 1;
               playButton.addListener(gameActivity);
               Button playSetup = gameActivity.playButton;
               playSetup.minWidth = 48;
               playSetup.minHeight = 48;
               String playText = StringTable.get(54, 0);
               TextLabel playLabel = Fonts.buttonFont.createLabel();
               playSetup.label = playLabel;
               playLabel.setText(0, playText);
               ((Icon)playSetup.icon).setIcon(436, 0);
               Widget playWidget = gameActivity.playButton;
               int padding = Fonts.padding;
               int playTop = Fonts.barHeight + padding;
               LayoutParams playLayout = LayoutParams.create(2, 4);
               playLayout.left = 40;
               playLayout.top = playTop;
               playLayout.right = padding;
               playLayout.bottom = 80;
               playWidget.layout = playLayout;
               Font buttonFont = Fonts.buttonFont;
               String firstText = StringTable.get(54, 0);
               TextLabel firstLabel = buttonFont.createLabel();
               firstLabel.setText(0, firstText);
               gameActivity.firstLabel = firstLabel;
               String secondText = StringTable.get(55, 0);
               TextLabel secondLabel = buttonFont.createLabel();
               secondLabel.setText(0, secondText);
               gameActivity.secondLabel = secondLabel;
               String thirdText = StringTable.get(56, 0);
               TextLabel thirdLabel = buttonFont.createLabel();
               thirdLabel.setText(0, thirdText);
               gameActivity.thirdLabel = thirdLabel;
               (gameActivity.messageBox = new MessageBox()).addListener(gameActivity);
               gameActivity.scroller = new Scroller();
               ExperienceBar xpBar = new ExperienceBar();
               gameActivity.xpBar = xpBar;
               Profile profile = gameActivity.profile;
               xpBar.model = profile;
               // Clears and then sets the bit with value 2, so it ends up set.
               xpBar.flags = xpBar.flags & -3 | 2;
               xpBar.setVisible(false);
               LayoutParams fill = LayoutParams.fill;
               xpBar.layout = fill;
               Font xpFont = Fonts.smallFont;
               (xpBar.levelLabel = xpFont.createLabel()).setColor(-3354694);
               (xpBar.xpLabel = xpFont.createLabel()).setColor(-3354694);
               xpBar.xpLabel.setText(0, Base.NLS("XP"));
               if (!(xpFont instanceof FontLayout)) {
                  xpFont = Font.builtIn[0];
               }

               (xpBar.valueLabel = xpFont.createLabel()).setColor(-3354694);
               xpBar.value = -1;
               xpBar.lineHeight = xpFont.lineHeight();
               String language = RuntimeBase.cachedString;
               // Short labels apply only for English and German.
               xpBar.shortLabels = "en".equals(language) || "de".equals(language);
               gameActivity.stateBuffer.reset();
               gameActivity.pendingBuffer.reset();
               gameActivity.sessionCounter = RuntimeBase.newCounter();
               // Entry 410 of the object table built in step 6 must be a TileSetDecoder (type 71).
               // Any other type throws ClassCastException here and again for the customize
               // catalog.
               TileSetDecoder decoder = (TileSetDecoder)PoolableObject.table[410];
               gameActivity.decoder = decoder;
               int levelCount = gameActivity.levels.length;
               profile.decoder = decoder;
               profile.catalog = decoder.catalog;
               profile.firstCounter = RuntimeBase.newCounter();
               profile.secondCounter = RuntimeBase.newCounter();
               profile.thirdCounter = RuntimeBase.newCounter();
               profile.fourthCounter = RuntimeBase.newCounter();
               profile.fifthCounter = RuntimeBase.newCounter();
               profile.sixthCounter = RuntimeBase.newCounter();
               profile.seventhCounter = RuntimeBase.newCounter();
               profile.eighthCounter = RuntimeBase.newCounter();
               profile.ninthCounter = RuntimeBase.newCounter();
               profile.tenthCounter = RuntimeBase.newCounter();
               profile.eleventhCounter = RuntimeBase.newCounter();
               profile.twelfthCounter = RuntimeBase.newCounter();
               profile.thirteenthCounter = RuntimeBase.newCounter();
               profile.fourteenthCounter = RuntimeBase.newCounter();
               profile.fifteenthCounter = RuntimeBase.newCounter();
               profile.sixteenthCounter = RuntimeBase.newCounter();
               profile.seventeenthCounter = RuntimeBase.newCounter();
               // 6 bits per catalog item, rounded up to whole 32-bit slots
               int itemWords = ((profile.itemCount = profile.catalog.entries.length) * 6 + 31) / 32;
               // Slots are reserved by bumping slotCount, so the item bits and then the level bits
               // take consecutive ranges, each seeded with slotSeed.
               int itemSlot = RuntimeBase.slotCount;
               RuntimeBase.slotCount = itemSlot + itemWords;

               for(int index = 0; index < itemWords; ++index) {
                  RuntimeBase.slots[itemSlot + index] = RuntimeBase.slotSeed;
                  RuntimeBase.slotKey = RuntimeBase.slotKey;
               }

               profile.itemSlot = itemSlot;
               profile.levelCount = levelCount;
               levelCount += 31;
               // One bit per level. For example, 40 levels give (40 + 31) / 32 = 2 words.
               int levelWords = levelCount / 32;
               int levelSlot = RuntimeBase.slotCount;
               RuntimeBase.slotCount = levelSlot + levelWords;

               for(int index = 0; index < levelWords; ++index) {
                  RuntimeBase.slots[levelSlot + index] = RuntimeBase.slotSeed;
                  RuntimeBase.slotKey = RuntimeBase.slotKey;
               }

               profile.levelSlot = levelSlot;
               profile.reset();
               CustomizeScreen customize = gameActivity.customizeScreen;
               CustomizeScreen.current = customize;
               customize.profile = profile;
               customize.selectedTab = 0;
               customize.dirty = true;
               customize.pending = null;
               Node first = customize.first;
               (first.next = customize.last).previous = first;
               Arena.baseWidth = referenceWidth;
               Arena.baseHeight = referenceHeight;
               customize.catalog = ((TileSetDecoder)PoolableObject.table[410]).catalog;
               Loadout loadout = new Loadout();
               customize.loadout = loadout;
               loadout.expanded = false;
               loadout.active = true;
               loadout.page = 0;
               customize.root = new RootWidget();
               (customize.backButton = new IconButton(0, false)).setPadding(10, 30, 8, 8);
               customize.backButton.addListener(customize);
               IconButton backButton = customize.backButton;
               backButton.pressedIconId = 421;
               backButton.iconId = 420;
               backButton.update();
               Widget backWidget = customize.backButton;
               LayoutParams backLayout = LayoutParams.create(1, 4);
               backLayout.left = 0;
               backLayout.top = 0;
               backLayout.right = 0;
               backLayout.bottom = 0;
               backWidget.layout = backLayout;
               customize.activeButton = customize.backButton;
               customize.iconTile = TileAtlas.tileSet.getTile(4);
               CustomizePanel panel = new CustomizePanel();
               customize.customizePanel = panel;
               panel.model = customize.selection;
               panel.setVisible(true);
               panel.layout = fill;
               (panel.titleLabel = Fonts.buttonFont.createLabel()).setText(0, Base.NLS("CUSTOMIZE"));
               (panel.doneLabel = Fonts.buttonFont.createLabel()).setText(0, Base.NLS("DONE"));
               (panel.label = Fonts.smallFont.createLabel()).setColor(-1);
               panel.rowHeight = panel.label.font.lineHeight();
               panel.icon = new Icon();
               panel.figure = Figure.figures[350];
               panel.selected = -1;
               panel.layoutChildren();
               CustomizePanel customizePanel = customize.customizePanel;
               customizePanel.id = 14;
               customizePanel.addListener(customize);
               StatsPanel stats = new StatsPanel();
               customize.statsPanel = stats;
               stats.model = profile;
               stats.setVisible(true);
               stats.layout = fill;
               Font statsFont = Fonts.smallFont;
               (stats.levelLabel = statsFont.createLabel()).setColor(-3354694);
               (stats.xpLabel = statsFont.createLabel()).setColor(-3354694);
               stats.xpLabel.setText(0, Base.NLS("XP"));
               if (!(statsFont instanceof FontLayout)) {
                  statsFont = Font.builtIn[0];
               }

               (stats.valueLabel = statsFont.createLabel()).setColor(-3354694);
               stats.value = -1;
               stats.lineHeight = statsFont.lineHeight();
               Font labelFont = Fonts.smallFont;
               stats.rowHeight = labelFont.lineHeight();
               (stats.scoreTitle = labelFont.createLabel()).setText(0, Base.NLS("SCORE"));
               stats.scoreTitle.setColor(-2097152);
               (stats.scoreValue = labelFont.createLabel()).setColor(-2097152);
               (stats.creditsTitle = labelFont.createLabel()).setText(0, Base.NLS("CREDITS"));
               stats.creditsTitle.setColor(-79296);
               (stats.creditsValue = labelFont.createLabel()).setColor(-79296);
               (stats.experienceTitle = labelFont.createLabel()).setText(0, Base.NLS("EXPERIENCE"));
               stats.experienceTitle.setColor(-1);
               (stats.experienceValue = labelFont.createLabel()).setColor(-1);
               (stats.streakTitle = labelFont.createLabel()).setText(0, Base.NLS("WINNING STREAK"));
               stats.streakTitle.setColor(-5592406);
               (stats.streakValue = labelFont.createLabel()).setColor(-5592406);
               (stats.progressTitle = labelFont.createLabel()).setText(0, Base.NLS("WAR PROGRESS"));
               stats.progressTitle.setColor(-3355444);
               (stats.progressValue = labelFont.createLabel()).setColor(-3355444);
               String statsLanguage = RuntimeBase.cachedString;
               stats.shortLabels = "en".equals(statsLanguage) || "de".equals(statsLanguage);
               StatsPanel statsPanel = customize.statsPanel;
               statsPanel.id = 16;
               statsPanel.addListener(customize);
               (customize.tabView = new TabView()).strip = new TabStrip();
               TabView tabView = customize.tabView;
               tabView.id = 13;
               tabView.addListener(customize);
               customize.itemButtons = new ItemButton[customize.catalog.entries.length];
               ItemList mainList = new ItemList();
               mainList.showTitle = false;
               mainList.showScrollbar = false;
               mainList.build();
               mainList.add(customize.createTab(Base.NLS("WEAPONS"), 1, true));
               mainList.add(customize.createTab(Base.NLS("UTILITIES"), 2, false));
               mainList.add(customize.createTab(Base.NLS("DEFENSES"), 3, false));
               mainList.add(customize.createTab(Base.NLS("LAYOUTS"), 4, false));
               mainList.add(customize.createTab(Base.NLS("PERKS"), 6, false));
               customize.mainList = mainList;
               ItemList weaponList = new ItemList();
               weaponList.setTitle(Base.NLS("WEAPONS"));
               weaponList.build();
               customize.weaponList = weaponList;
               ItemList utilityList = new ItemList();
               utilityList.setTitle(Base.NLS("UTILITIES"));
               utilityList.build();
               customize.utilityList = utilityList;
               ItemList defenseList = new ItemList();
               defenseList.setTitle(Base.NLS("DEFENSES"));
               defenseList.build();
               customize.defenseList = defenseList;
               ItemList layoutList = new ItemList();
               layoutList.setTitle(Base.NLS("LAYOUTS"));
               layoutList.showScrollbar = false;
               layoutList.build();
               customize.layoutList = layoutList;
               ItemList perkList = new ItemList();
               perkList.showScrollbar = false;
               perkList.setTitle(Base.NLS("PERKS"));
               perkList.build();
               customize.perkList = perkList;
               Button battleButton = new Button(2);
               customize.battleButton = battleButton;
               battleButton.id = 12;
               battleButton.addListener(customize);
               Button battleSetup = customize.battleButton;
               battleSetup.minWidth = 48;
               battleSetup.minHeight = 48;
               int battlePadding = Fonts.padding;
               battleSetup.paddingLeft = 20;
               battleSetup.paddingTop = battlePadding;
               battleSetup.paddingRight = battlePadding;
               battleSetup.paddingBottom = 20;
               String battleText = Base.NLS("BATTLE");
               TextLabel battleLabel = Fonts.buttonFont.createLabel();
               battleSetup.label = battleLabel;
               battleLabel.setText(0, battleText);
               ((Icon)battleSetup.icon).setIcon(436, 0);
               InfoPanel infoPanel = new InfoPanel();
               infoPanel.setVisible(false);
               customize.infoPanel = infoPanel;
               infoPanel.overlay = true;
               DetailPanel detailPanel = new DetailPanel();
               detailPanel.setVisible(false);
               customize.detailPanel = detailPanel;
               detailPanel.overlay = true;
               customize.tabView.show(customize.mainList, true);
               TextLabel hintLabel = Font.builtIn[3].createLabel();
               customize.hintLabel = hintLabel;
               hintLabel.outline = Colors.shadow;
               hintLabel.palette = ItemPanel.colors;
               customize.confirmButton = new Button(3);
               customize.cancelButton = new Button(3);
               ItemPanel itemPanel = new ItemPanel();
               customize.itemPanel = itemPanel;
               itemPanel.id = 15;
               itemPanel.addListener(customize);
               ConfirmDialog confirmDialog = new ConfirmDialog();
               customize.confirmDialog = confirmDialog;
               confirmDialog.id = 16;
               confirmDialog.addListener(customize);
               (customize.messageBox = new MessageBox()).addListener(customize);
               RenderPool.ensureSize(256, 256);
               ImageView previousImage = Background.image;
               TileAtlas backgroundTile = TileAtlas.tileSet.getTile(6);
               (Background.image = new ImageView()).setTile(backgroundTile);
               customize.scroller = new Scroller();
               Font hintFont = Fonts.smallFont;
               customize.firstHint = hintFont.layout(420, StringTable.get(4, 0));
               customize.secondHint = hintFont.layout(420, StringTable.get(6, 0));
               customize.thirdHint = hintFont.layout(420, StringTable.get(5, 0));
               ListEntry entry = customize.entry = new ListEntry();
               ByteBuffer entries = customize.entries = new ByteBuffer(0);
               ListEntry[] entryArray = new ListEntry[1];
               entries.data = entryArray;
               entryArray[0] = entry;
               SummaryPanel summary = gameActivity.summaryPanel;
               summary.setVisible(true);
               summary.layout = fill;
               SummaryView view = new SummaryView();
               summary.view = view;
               view.setVisible(false);
               view.layout = fill;
               view.titleLabel = Fonts.smallFont.createLabel();
               // The same palette is later given to the name field.
               int[] colors = (view.valueLabel = Fonts.smallFont.createLabel()).palette = Colors.text;
               Texture texture = Assets.getImage(1057).texture;
               texture.bind();
               texture.setWrapMode(10497);
               ByteBuffer textureHolder = new ByteBuffer(0);
               textureHolder.capacity = -1;
               view.textureHolder = textureHolder;
               textureHolder.data = texture;
               Font bigFont = Fonts.bigFont;
               view.labelWidth = Math.max(bigFont.measure(StringTable.get(54, 0)), bigFont.measure(StringTable.get(55, 0)));
               summary.view.enabled = false;
               summary.profile = GameActivity.instance.profile;
               ListEntry gameEntry = gameActivity.entry = new ListEntry();
               ByteBuffer gameEntries = gameActivity.entries = new ByteBuffer(0);
               ListEntry[] gameEntryArray = new ListEntry[1];
               gameEntries.data = gameEntryArray;
               gameEntryArray[0] = gameEntry;
               (gameActivity.nameField = new TextField()).setText("");
               gameActivity.nameField.setFont(Fonts.smallFont);
               TextField nameField = gameActivity.nameField;
               nameField.colors = colors;
               // Names are limited to 16 characters.
               nameField.maxLength = 16;
               nameField.id = 5;
               nameField.addListener(gameActivity);
               gameActivity.nameField.setVisible(true);
               Widget nameWidget = gameActivity.nameField;
               LayoutParams nameLayout = LayoutParams.create(0, 3);
               nameLayout.left = 20;
               nameLayout.top = 10;
               nameLayout.right = 20;
               nameLayout.bottom = 10;
               nameWidget.layout = nameLayout;
               Loadout customLoadout = customize.loadout;
               // Requires at least one tier. With an empty array, tiers[0] throws.
               int tierIndex = gameActivity.tiers.length - 1;

               // highest tier without cost, else the first one
               while(true) {
                  Tier tier;
                  if (tierIndex >= 0) {
                     tier = gameActivity.tiers[tierIndex];
                     if (tier.cost > 0) {
                        --tierIndex;
                        continue;
                     }
                  } else {
                     tier = gameActivity.tiers[0];
                  }

                  customLoadout.tier = tier;
                  break;
               }
            }

            // Defaults are set before reading, so a missing or rejected save keeps them. -97 is
            // every bit except 32 and 64.
            flags = -97;
            musicVolume = 100;
            effectVolume = 100;
            byte[] saved = Platform.loadFile(1);
            // Slot 1 is tried first, and slot 0 only when slot 1 has no data. saveLocal writes
            // only slot 1.
            byte[] saveData = saved == null ? Platform.loadFile(0) : saved;
            ByteBuffer buffer = this.saveStream.readPacket(saveData);
            if (buffer == null) {
               GameActivity.instance.resetSave();
            } else {
               try {
                  // readSave assigns settings as it goes. If it throws midway, the values read so
                  // far stay in place after the reset.
                  this.readSave(buffer, buffer.readByte() & 255);
               } catch (Exception e) {
                  Platform.logException(e);
                  GameActivity.instance.resetSave();
               }
            }

            AudioManager.setMusicVolume(musicVolume);
            AudioManager.setEffectVolume(effectVolume);
            SoundChannel.setVolume(musicVolume);
            GameActivity activeGame = GameActivity.instance;
            // Billing opens only when the game state is not 3 and no connection is open yet. The
            // deadline is five minutes, 300000 ms, from now.
            if (activeGame.getState() != 3) {
               BillingConnection billing = Platform.getBilling();
               if (billing != null && !billing.isOpen()) {
                  billingDeadline = System.currentTimeMillis() + 300000L;
                  billing.ensureListener(activeGame);
                  billing.open();
               }
            }

            // configurationChanged runs after the save is applied, so useOption reflects the
            // loaded flags rather than the defaults.
            dirty = false;
            this.configurationChanged();
            ++this.loadStep;
            break;
         }
         default:
            break;
      }

      // True only after step 7 has run.
      return this.loadStep > 7;
   }

   public final void playStartupSound() {
      SoundEffect.play(590, 0);
   }

   /**
    * Does nothing without an active network, flag 8, and a ready session holding scope 4. Request
    * errors are logged, not thrown.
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

      CloudSession session = null;
      if (this.hasFlag(8)) {
         CloudSession current = Platform.getCloudSession();
         if (current != null && current.ready && current.hasScope(4)) {
            session = current;
         }
      }

      if (session == null) {
         return;
      }

      // Removing before adding keeps the listener registered only once.
      session.removeListener(this);
      session.addListener(this);
      if (session.isSignedIn()) {
         try {
            // Uses the same name "1" as the local save file.
            String name = String.valueOf(1);
            ServiceClient client = session.client;
            RequestBuilder builder = RequestBuilder.create();
            builder.payload = new StringPayload(name, false);
            builder.requestCode = 6671;
            Task task = client.request(1, builder.build());
            task.onSuccess(new SubmitCallback(session, 0));
            task.onFailure(new a0_2(15));
         } catch (Exception e) {
            Platform.logException(e);
         }
      }

   }

   /**
    * Field order must mirror saveLocal: two volume bytes, the flags short, then an int, a byte and
    * a short from version 5 on, then a length-prefixed state block.
    */
   public final void readSave(ByteBuffer buffer, int version) {
      musicVolume = buffer.readByte();
      effectVolume = buffer.readByte();
      flags = buffer.readShort();
      if (version >= 5) {
         savedInt = buffer.readInt();
         savedByte = buffer.readByte();
         savedShort = buffer.readShort();
      }

      int length = buffer.readShort();
      // Capacity is clamped to the end of the state block, so loadSave cannot read past it. A zero
      // length means there is no progress, and the save is reset instead.
      buffer.capacity = buffer.position + length;
      GameActivity gameActivity = GameActivity.instance;
      if (buffer.capacity - buffer.position == 0) {
         gameActivity.resetSave();
      } else {
         gameActivity.loadSave(buffer, version);
         gameActivity.applyProgress();
         gameActivity.refresh();
      }

   }

   /**
    * Cloud uploads use their own layout: version byte 5, then startTime, then the state bytes with
    * no length prefix and no settings. handleEvent relies on startTime sitting right after the
    * version.
    */
   public final void uploadSave() {
      CloudSession session = null;
      if (this.hasFlag(8)) {
         CloudSession current = Platform.getCloudSession();
         if (current != null && current.ready && current.hasScope(4)) {
            session = current;
         }
      }

      if (session == null) {
         return;
      }

      // Nothing is uploaded while GameActivity reports a pending load.
      if (!GameActivity.instance.hasPendingLoad) {
         PacketCodec codec = this.saveStream;
         byte[] scratch = codec.scratch;
         int length = scratch.length;
         ByteBuffer stream = codec.stream;
         stream.data = scratch;
         stream.position = 0;
         stream.capacity = length;
         // Both save paths skip the first four bytes before the version byte and then call
         // writePacket. readPacket yields a buffer that starts at the version byte.
         stream.skip(4);
         stream.writeByte(5);
         stream.writeLong(this.startTime);
         GameActivity gameActivity = GameActivity.instance;
         ByteBuffer state = gameActivity.stateBuffer;
         int stateLength = state.position;
         if (stateLength != 0) {
            int start = stream.position;
            stream.writeBytes((byte[])state.data, 0, stateLength);
            // The state is copied into the output and xored in place there, so stateBuffer itself
            // stays unchanged.
            RuntimeBase.xorBytesWithRandom(gameActivity.saveSlot, (byte[])stream.data, start, stateLength);
         }

         this.saveStream.writePacket();
         byte[] data = (byte[])stream.data;
         int size = stream.position;
         if (session.isSignedIn()) {
            // The scratch array is larger than the packet, so only the written bytes are sent.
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
    * dirty is cleared before writing, so a failed write does not set it again.
    */
   public final void saveLocal() {
      boolean written = true;
      dirty = false;
      PacketCodec codec = this.saveStream;
      byte[] scratch = codec.scratch;
      int length = scratch.length;
      ByteBuffer stream = codec.stream;
      stream.data = scratch;
      stream.position = 0;
      stream.capacity = length;
      stream.skip(4);
      stream.writeByte(5);
      stream.writeByte(musicVolume);
      stream.writeByte(effectVolume);
      stream.writeShort(flags);
      stream.writeInt(savedInt);
      stream.writeByte(savedByte);
      stream.writeShort(savedShort);
      // The two bytes reserved here get the state length patched in below. For example, a 120-byte
      // state block writes 120.
      int lengthPosition = stream.position;
      stream.skip(2);
      GameActivity gameActivity = GameActivity.instance;
      ByteBuffer state = gameActivity.stateBuffer;
      int stateLength = state.position;
      if (stateLength != 0) {
         int start = stream.position;
         stream.writeBytes((byte[])state.data, 0, stateLength);
         RuntimeBase.xorBytesWithRandom(gameActivity.saveSlot, (byte[])stream.data, start, stateLength);
      }

      // fill in the length of the state block
      int end = stream.position;
      stream.position = lengthPosition;
      stream.writeShort(end - lengthPosition - 2);
      stream.position = end;
      this.saveStream.writePacket();
      byte[] data = (byte[])stream.data;
      int size = stream.position;
      MainActivity mainActivity = Platform.mainActivity;
      Integer slot = new Integer(1);
      // The write is skipped when the digest matches the one last recorded for slot 1. With no
      // recorded digest, the file is always written.
      byte[] previousHash = (byte[])Platform.fileHashes.get(slot);
      boolean changed;
      if (previousHash == null) {
         changed = true;
      } else {
         byte[] hash = Platform.digest(data, size);
         // Same reference or equal bytes both count as unchanged. A null digest counts as changed.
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
         byte[] hash = Platform.digest(data, size);
         Platform.fileHashes.put(new Integer(1), hash);
         String name = String.valueOf(1);
         String tempName = name + ".tmp";
         FileOutputStream output = null;

         // write to a temporary file first, then move it over the save
         try {
            // Mode 0 is MODE_PRIVATE. The data goes to "1.tmp" first and the existing save is
            // untouched until the rename.
            output = Platform.mainActivity.openFileOutput(tempName, 0);
            output.write(data, 0, size);
            output.close();
         } catch (Exception e) {
            if (output != null) {
               try {
                  output.close();
               } catch (Exception closeError) {
               }
            }

            // If writing the temporary file fails, no rename happens and the existing save file
            // stays as it was.
            written = false;
         }

         if (written) {
            File file = Platform.mainActivity.getFileStreamPath(name);
            File tempFile = Platform.mainActivity.getFileStreamPath(tempName);
            synchronized(Platform.fileLock) {
               // If the rename onto an existing file fails, the old save is deleted and the rename
               // retried. Both steps hold fileLock.
               if (!tempFile.renameTo(file)) {
                  file.delete();
                  tempFile.renameTo(file);
               }
            }
         }
      }

   }

   /**
    * Does nothing when the state already matches. For multi-bit masks, hasFlag counts any set bit
    * as enabled. Enabling bit 8 also triggers submitOnline.
    */
   public final void setFlag(int mask, boolean enabled) {
      if (enabled != this.hasFlag(mask)) {
         dirty = true;
         flags = flags & ~mask | (enabled ? mask : 0);
         if (mask == 8 && enabled) {
            instance.submitOnline();
         }

      }
   }
}
