/*
 * Loads animated figures from one asset into shared static tables, bakes their animation into a
 * single vertex buffer, and draws a figure at a fractional row. loadFigure reads parts and curve
 * tracks, then calls updateFrame row by row for each figure to fill the sample buffers. From those
 * samples it derives packed per-row bounds, merges runs of rows whose dirty bit is clear into one
 * pass, and emits four vertices per drawn part holding its start transform plus the relative
 * change to the pass's end row. The per-row words in boundsData link a row to its pass and first
 * vertex, and sampleTransform, drawPart, loadBounds and transformBounds read them back. Scratch
 * and curve tables are released when loading ends, so updateFrame works only during loadFigure,
 * and every draw or bounds call needs a completed load first.
 */
package app.render;

import app.runtime.RuntimeBase;
import geom.AffineTransform;
import geom.Box;
import mojo.AssetFile;
import mojo.Assets;
import mojo.Base;
import mojo.DataReader;
import mojo.Drawable;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.Platform;
import mojo.Texture;
import mojo.VertexBuffer;

public final class Figure extends Base {
  /**
   * Per-figure values set by loadFigure: boneCount is the figure's row count and itemCount its
   * part count. visibleCount counts its parts whose flag byte has bit 0x80, which never get quads.
   * groupIndex is the palette-row group the figure falls in, and selected is the texture page
   * drawSegments binds. actorId, actionId and partIndex are copied from the file as they are.
   */
  public short groupIndex, boneCount, itemCount,
      visibleCount, actorId, actionId, partIndex, selected;
  /**
   * vertexOffset is this figure's first slot in boundsData (seven ints per row) and partOffset its
   * first slot in partData (nine ints per part). The other five each pack a count in the top byte
   * and a start index in the low 24 bits; linkInfo 0x03000010, for example, means three
   * vertex-carrying parts whose ids start at segmentIds[16].
   */
  public int vertexOffset, partOffset, boundsIndex, rangeInfo, linkInfo, extraInfo, shapeInfo;

  /**
   * Running write positions while figures are loaded one after another: vertexCursor and
   * partCursor advance by seven and nine ints per row and part, linkCount counts vertex-carrying
   * parts, and linkCursor and extraCount count six-float blocks in linkData and extraData.
   * maxLinkCount ends as the largest quad count of any pass. rowCount and sampleStride size the
   * sample buffers, with one slot per part per row.
   */
  public static int vertexCursor, partCursor, linkCount, linkCursor, extraCount, maxLinkCount, rowCount, sampleStride;
  /**
   * vertexInfo has two ints per atlas piece (packed origin, then vertexCount<<24 | start in
   * vertexPositions), boundsData seven ints per row, partData nine ints per part, and sampleKeys
   * two ints per sample slot. dirtyBits has one bit per row. dirtyBits, sampleKeys, partBounds and
   * the curve tables are set to null when loading ends.
   */
  public static int[] vertexInfo, boundsData, partData, groupRanges, partBounds, segmentIds, dirtyBits, sampleKeys;
  /**
   * linkData and extraData hold six floats per transform, laid out frame by frame within each
   * figure. sampleData holds eight floats per slot: x, y, scaleX, scaleY, cos, sin, angle and
   * shear.
   */
  public static float[] linkData, extraData, sampleData;
  /**
   * curveIndices maps a part's tracks to triples in curveSpans, which point into curveTimes and
   * curveValues. pieceRanges holds the row boundaries of both the draw ranges and the frame spans.
   */
  public static short[] pieceRanges, vertexPositions, curveTimes, curveSpans, curveIndices;
  public static float[] curveValues;

  /**
   * All figures in file order; figure i takes its two words from partBounds pair i.
   */
  public static Figure[] figures;
  /**
   * The tile set named "figure"; its piece rectangles, page sizes and textures feed both vertex
   * building and drawing.
   */
  public static TileSet atlas;
  /**
   * meshBuffer holds every figure's vertices back to back. palette is the index buffer requested
   * for maxLinkCount quads.
   */
  public static VertexBuffer palette, meshBuffer;

  /**
   * loadBounds and transformBounds write their result into worldBox, and loadFigure uses both
   * boxes as accumulators, so a result in worldBox lasts only until the next such call.
   */
  public static final Box worldBox = new Box(), partBox = new Box();
  /**
   * Scratch matrices: updateFrame uses affineA and affineB, and drawAt uses scratchMat, so calls
   * sharing them must not overlap.
   */
  public static final AffineTransform affineA = new AffineTransform(), affineB = new AffineTransform(), scratchMat = new AffineTransform();
  /**
   * One counter per stored layer value 0..14, which is layer -7..7 after the +7 bias. The counting
   * sort in loadFigure uses these counters, and perfIdxs holds their running start offsets.
   */
  public static final int[] onEngineMetric = new int[15];
  public static final int[] perfIdxs = new int[15];
  /**
   * Draw order of one pass's parts, stored as bytes and read back with & 0xff, so at most 256
   * parts per figure can be ordered.
   */
  public static final byte[] usedIdxsArr = new byte[256];

  /** Interpolates two stored transforms and composes the result with the parent matrix. */
  public static void interpolateTransform(AffineTransform out, float t, float[] frames, int from, int to, AffineTransform parent) {
    // frames holds six floats per entry at offsets 0 to 5: x, y, scaleX, scaleY, rotation in
    // radians and shear. from and to are the start indices of the two entries.
    float x0 = frames[from];
    float y0 = frames[from + 1];
    float scaleX0 = frames[from + 2];
    float scaleY0 = frames[from + 3];
    float shear0 = frames[from + 5];
    float rotation0 = frames[from + 4];
    float x1 = frames[to];
    float y1 = frames[to + 1];
    float scaleX1 = frames[to + 2];
    float scaleY1 = frames[to + 3];
    float shear1 = frames[to + 5];
    float rotation1 = frames[to + 4];
    // Each component is blended on its own. The rotation has no wrap, so blending 3.0 into -3.0
    // turns through zero rather than across pi.
    float scaleX = RuntimeBase.lerpFloat(scaleX0, scaleX1, t);
    float scaleY = RuntimeBase.lerpFloat(scaleY0, scaleY1, t);
    float shear = RuntimeBase.lerpFloat(shear0, shear1, t);
    float rotation = RuntimeBase.lerpFloat(rotation0, rotation1, t);
    float x = RuntimeBase.lerpFloat(x0, x1, t);
    float y = RuntimeBase.lerpFloat(y0, y1, t);
    double angle = rotation;
    float cos = (float) Math.cos(angle);
    float sin = (float) Math.sin(angle);
    // The local matrix is rotation times scale, with shear applied along the y axis. This is the
    // same form updateFrame decomposes into.
    float m00 = cos * scaleX;
    float cosScaleY = cos * scaleY;
    float sinScaleY = scaleY * sin;
    float m01 = cosScaleY * shear - sinScaleY;
    float m10 = sin * scaleX;
    float m11 = sinScaleY * shear + cosScaleY;
    // Computes out = parent * local for a 2x3 affine, where the translation is the parent applied
    // to (x, y). Parent fields are read again after out.m00 is written, so out must be a different
    // object from parent.
    float parent00 = parent.m00 * m00;
    float parent01 = parent.m01;
    out.m00 = parent01 * m10 + parent00;
    float parentA = parent.m00;
    out.m01 = parent01 * m11 + parentA * m01;
    out.m02 = parent.m01 * y + parentA * x + parent.m02;
    float parent10 = parent.m10 * m00;
    float parent11 = parent.m11;
    out.m10 = m10 * parent11 + parent10;
    float parentC = parent.m10;
    out.m11 = parent11 * m11 + m01 * parentC;
    out.m12 = parent.m11 * y + parentC * x + parent.m12;
  }

  public static void loadFigure() {
    // Asset 4097 is parsed strictly in sequence. Reads below may not be reordered or dropped, even
    // where their value is discarded, because each read starts where the previous one stopped.
    AssetFile file = Assets.get(4097);
    // a second start in the same process loads the tables anew, from their first entries
    vertexCursor = partCursor = linkCount = linkCursor = extraCount = maxLinkCount = 0;
    // The resampling effect is created once and shared by every figure's draw calls.
    if (ResamplePass.secondary == null) {
      ResamplePass.secondary = new ResamplePass(1);
    }
    atlas = TileSet.findByName("figure");
    DataReader mainFile = Platform.openReader(file);
    // Skips a leading table whose length in shorts is given by the first word.
    mainFile.skip(mainFile.readUnsignedShort() * 2);
    mainFile.bitPosition = 0;
    mainFile.bitWords = mainFile.readIntArray();
    mainFile.readInt();
    int partTotal = mainFile.readInt();
    mainFile.readInt();
    int boundsRowTotal = mainFile.readInt();
    mainFile.readInt();
    rowCount = mainFile.readShort();
    sampleStride = mainFile.readShort();
    mainFile.readInt();
    mainFile.readInt();
    mainFile.readInt();
    // Two ints per atlas piece. A piece never listed below keeps zeros, meaning no vertices and
    // origin (0, 0).
    vertexInfo = new int[atlas.pageOf.length * 2];
    // Seven ints per row and nine per part, sized from totals in the header.
    boundsData = new int[boundsRowTotal * 7];
    partData = new int[partTotal * 9];
    curveTimes = mainFile.readShortArray();
    curveValues = mainFile.readFloatArray();
    curveSpans = mainFile.readShortArray();
    curveIndices = mainFile.readShortArray();
    // Each entry is a signed byte; non-negative values give the next part that many tracks,
    // starting at the running animStart in curveIndices.
    int animCount = mainFile.readBitMask();
    int[] parts = partData;
    int animIdx = 0;
    int animStart = 0;
    for (int animA = 0; animA < animCount; animA++) {
      int runLength = mainFile.readByte();
      // Skip example: -128 skips one part and -126 skips three.
      if (runLength < 0) {
        // negative values skip parts without tracks
        animIdx = (runLength & 0x7f) + 1 + animIdx;
      } else {
        // The track word sits in part slot 8. Values 2, 0, 3 give three parts (count, start) of
        // (2, 0), (0, 2) and (3, 2), and a skipped part keeps word 0, meaning no tracks. animIdx
        // numbers parts across all figures in file order, the same order partCursor follows below.
        parts[animIdx * 9 + 8] = runLength << 24 | animStart;
        animIdx++;
        animStart += runLength;
      }
    }
    pieceRanges = mainFile.readShortArray();
    partBounds = mainFile.readIntArray();
    vertexPositions = mainFile.readShortArray();
    // Sprite entries fill the second int of a piece's vertexInfo pair with vertexCount<<24 | start
    // index in vertexPositions, at two shorts per vertex.
    int spriteCount = mainFile.readShort();
    int[] vInfo = vertexInfo;
    for (int sprIdx = 0; sprIdx < spriteCount; sprIdx++) {
      vInfo[mainFile.readUnsignedShort() * 2 + 1] = mainFile.readInt();
    }
    int rangeCount = mainFile.readUnsignedShort();
    int[] ranges = new int[rangeCount];
    int index = 0;
    for (int r = 0; r < rangeCount; r++) {
      int size = mainFile.readUnsignedShort();
      ranges[r] = size << 16 | index;
      index += size;
    }
    // Each palette row stores size<<16 | running start. The sizes also give how many consecutive
    // figures share each groupIndex.
    int paletteRowCount = mainFile.readUnsignedShort();
    int[] paletteRows = new int[paletteRowCount];
    int paletteStride = 0;
    for (int pr = 0; pr < paletteRowCount; pr++) {
      int rowSize = mainFile.readUnsignedShort();
      paletteRows[pr] = rowSize << 16 | paletteStride;
      paletteStride += rowSize;
    }
    groupRanges = paletteRows;
    // Origins fill the first int of a piece's pair as x<<16 | y, each a signed short. Entries with
    // index 65535 are read but dropped.
    int vmipCount = mainFile.readUnsignedShort();
    for (int mip = 0; mip < vmipCount; mip++) {
      int mipIdx = mainFile.readUnsignedShort();
      int vmipVal = mainFile.readInt();
      if (mipIdx != 65535) {
        vertexInfo[mipIdx * 2] = vmipVal;
      }
    }
    // Read skeleton definitions
    int skeletonCount = mainFile.readUnsignedShort();
    // Each figure reads its ids and part list and is placed at the current table cursors. As a
    // result, figures occupy consecutive, non-overlapping slices of boundsData, partData and the
    // link tables.
    Figure[] skeletons = new Figure[skeletonCount];
    for (int i = 0; i < skeletonCount; i++) {
      Figure skeleton = new Figure();
      skeletons[i] = skeleton;
      int[] bounds = partBounds;
      int boundsSlot = i * 2;
      // partBounds holds two ints per figure. boundsIndex is boundary count<<24 | start in
      // pieceRanges for the draw ranges. rangeInfo is frame count<<24 | start in pieceRanges for
      // the frame spans.
      skeleton.boundsIndex = bounds[boundsSlot];
      skeleton.rangeInfo = bounds[boundsSlot + 1];
      skeleton.actorId = (short) mainFile.readUnsignedShort();
      skeleton.actionId = (short) mainFile.readUnsignedShort();
      skeleton.partIndex = (short) mainFile.readUnsignedShort();
      skeleton.vertexOffset = vertexCursor;
      skeleton.partOffset = partCursor;
      int rows = mainFile.readUnsignedShort();
      int sprites = mainFile.readUnsignedShort();
      int partAnimOffset = skeleton.partOffset;
      int hiddenCount = 0;
      int linkParts = 0;
      int linkVertices = 0;
      int extraParts = 0;
      for (int u = 0; u < sprites; u++) {
        // A nine-bit mask says which optional fields follow: bit 0 parent, 1 flags, 2 colour, 3
        // layer, 4 scaleX, 5 scaleY, 6 rotation, 7 posX, 8 posY. Absent fields default to parent
        // -1, flags 0, colour -1, layer 0, scales 65536 (1.0 in 16.16) and zero rotation and
        // position.
        int argA = mainFile.readBits(9);
        int parent = (argA & 1) != 0 ? mainFile.readUnsignedByte() : -1;
        int flags;
        if ((argA & 2) != 0) {
          flags = mainFile.readUnsignedByte();
        } else {
          flags = 0;
        }
        int piece = mainFile.readUnsignedShort();
        int offsetX = mainFile.readShort();
        int offsetY = mainFile.readShort();
        int color = (argA & 4) != 0 ? mainFile.readInt() : -1;
        int layer = (argA & 8) != 0 ? mainFile.readByte() : 0;
        int scaleY = 65536;
        int scaleX = (argA & 0x10) != 0 ? mainFile.readInt() : 65536;
        if ((argA & 0x20) != 0) {
          scaleY = mainFile.readInt();
        }
        int rotation = (argA & 0x40) != 0 ? mainFile.readInt() : 0;
        int posX = (argA & 0x80) != 0 ? mainFile.readInt() : 0;
        int posY = (argA & 0x100) != 0 ? mainFile.readInt() : 0;
        // Flag bit 0x02 marks parts that get extraData transforms, and bit 0x80 marks parts that
        // are never drawn. Both are counted per figure.
        extraParts += flags >> 1 & 1;
        hiddenCount += flags >> 7 & 1;
        // For a part not already flagged 0x10, the piece's vertex count decides. Five vertices
        // give hasVertices 1, which becomes 0 after the decrement and leaves the flags alone. Zero
        // vertices give 0, then -1, and -1 & 0x10 sets the flag.
        if ((flags & 0x10) == 0) {
          int vertexCount = vInfo[piece * 2 + 1] >> 24 & 0xff;
          int hasVertices;
          if (vertexCount > 0) {
            hasVertices = 1;
          } else {
            hasVertices = 0;
          }
          linkParts += hasVertices;
          linkVertices += vertexCount;
          hasVertices--;
          // parts without vertices get flag 0x10
          flags |= hasVertices & 0x10;
        }
        // Word 0 packs the parent, the flag byte and the piece; a parent of -1 becomes 255 in the
        // top byte, which updateFrame treats as no parent. Word 1 packs the layer with two 12-bit
        // offsets, so each offset reads back sign-extended in -2048..2047.
        parts[partAnimOffset] = parent << 24 | flags << 16 | piece;
        parts[partAnimOffset + 1] = layer << 24 | (offsetX & 0xfff) << 12 | offsetY & 0xfff;
        parts[partAnimOffset + 2] = color;
        parts[partAnimOffset + 3] = scaleX;
        parts[partAnimOffset + 4] = scaleY;
        parts[partAnimOffset + 5] = rotation;
        // posX goes to slot 7 and posY to slot 6, the order in which updateFrame reads them back.
        parts[partAnimOffset + 7] = posX;
        parts[partAnimOffset + 6] = posY;
        partAnimOffset += 9;
      }
      skeleton.boneCount = (short) rows;
      skeleton.itemCount = (short) sprites;
      skeleton.visibleCount = (short) hiddenCount;
      // Each figure records where its blocks start before the cursors move. Link ids get one slot
      // per vertex-carrying part, while linkData and extraData get one six-float block per such
      // part per frame. extraInfo carries the total link vertex count in its top byte.
      int frameCount = skeleton.rangeInfo >> 24 & 0xff;
      int linkGroup = linkCount;
      skeleton.linkInfo = linkParts << 24 | linkGroup;
      int extraGroup = linkCursor;
      skeleton.extraInfo = linkVertices << 24 | extraGroup;
      int shapeGroup = extraCount;
      skeleton.shapeInfo = extraParts << 24 | shapeGroup;
      // Example: a figure with 10 rows, 4 parts of which 2 carry vertices, and 3 frames moves
      // vertexCursor by 70, partCursor by 36 and linkCursor by 6 blocks.
      vertexCursor = rows * 7 + vertexCursor;
      partCursor = sprites * 9 + partCursor;
      linkCount = linkGroup + linkParts;
      linkCursor = linkParts * frameCount + extraGroup;
      extraCount = frameCount * extraParts + shapeGroup;
    }
    // Assign group indices to skeletons
    int rangeIndex = 0;
    // Palette row sizes are consumed in order: the first size figures get group 0, the next get
    // group 1, and so on. The sizes must not add up to more than the figure count.
    for (int group = 0; group < paletteRowCount; group++) {
      int groupSize = paletteRows[group] >> 16;
      for (int i = 0; i < groupSize; i++) {
        skeletons[rangeIndex].groupIndex = (short) group;
        rangeIndex++;
      }
    }
    figures = skeletons;
    // Every field has been read at this point, so the reader's data is released.
    mainFile.data = null;
    // Allocate runtime sample buffers
    int rowTotal = rowCount;
    // dirtyBits has a bit for each row 0..rowCount; rowCount 40 gives 72/32 = 2 words. The sample
    // buffers likewise hold rowCount + 1 rows, because each figure also samples row boneCount as
    // the end of its last pass.
    dirtyBits = new int[(rowTotal + 32) / 32];
    int sampleSlots = (rowTotal + 1) * sampleStride;
    sampleKeys = new int[sampleSlots * 2];
    sampleData = new float[sampleSlots * 8];
    // Link tables are sized from the cursor totals reached after the last figure.
    segmentIds = new int[linkCount];
    linkData = new float[linkCursor * 6];
    if (extraCount > 0) {
      extraData = new float[extraCount * 6];
    }
    // Count the quads of all visible parts over all rows
    int itemCount = 0;
    // Counts every non-hidden part on every row. This is an upper bound, because merged rows share
    // one quad per part and parts failing the colour or scale test emit none.
    for (int i = 0; i < figures.length; i++) {
      Figure skeleton = figures[i];
      itemCount += (skeleton.itemCount - skeleton.visibleCount) * skeleton.boneCount;
    }
    GeometryData geomData = new GeometryData();
    // Four vertices per counted quad.
    geomData.allocate(itemCount * 4, 559508);
    // Build vertex data for each skeleton
    int sk = 0;
    int vertexBase = 0;
    // Figures are processed in order and vertexBase carries over, so each figure's vertices follow
    // the previous figure's in the buffer.
    while (sk < skeletonCount) {
      Figure skeleton = figures[sk];
      int[] segments = boundsData;
      int partBase = skeleton.partOffset;
      short[] rects = atlas.cellData;
      // Nonzero when the figure has vertex-carrying parts. It decides whether vertex bounds are
      // stored for each row.
      int linkOff = skeleton.linkInfo >> 24;
      short[] posVert = vertexPositions;
      Box bounds = worldBox;
      Box bounds2 = partBox;
      int row = skeleton.vertexOffset;
      // Calculate bounds for each row
      for (int segmentIndex = 0; segmentIndex < skeleton.boneCount; segmentIndex++) {
        // updateFrame overwrites the shared sample rows and the dirty bit for row segmentIndex.
        // The pass-building loop further down reads them again.
        skeleton.updateFrame(segmentIndex);
        // Boxes start inverted, with left and top at the float maximum and right and bottom at its
        // negative, so the first point sets them.
        bounds.left = Float.MAX_VALUE;
        bounds.top = Float.MAX_VALUE;
        bounds.right = -3.4028235E38F;
        bounds.bottom = -3.4028235E38F;
        bounds2.left = Float.MAX_VALUE;
        bounds2.top = Float.MAX_VALUE;
        bounds2.right = -3.4028235E38F;
        bounds2.bottom = -3.4028235E38F;
        // Sample slots for this row: two key ints and eight floats per part, in part order.
        int lookupStart = sampleStride * segmentIndex;
        int sRowData = lookupStart * 8;
        int sKey = lookupStart * 2;
        int pieceCnt = 0;
        for (int p = 0; p < skeleton.itemCount; p++) {
          int part = p * 9 + partBase;
          int flags = parts[part];
          int piece = flags & 0xffff;
          int pieceRowOff = piece * 2;
          int flags16 = flags >> 16;
          if ((flags16 & 0x80) == 0) {
            float[] samples = sampleData;
            float sX = samples[sRowData + 2];
            float sY = samples[sRowData + 3];
            float cosR = samples[sRowData + 4];
            float sinR = samples[sRowData + 5];
            float bX = samples[sRowData];
            float bY = samples[sRowData + 1];
            // A zero scale only appears for parented parts whose world matrix was degenerate,
            // because updateFrame keeps its own scales at magnitude 0.01 or more. Such parts add
            // nothing to the bounds.
            if (sX != 0.0F && sY != 0.0F) {
              int offsets = parts[part + 1];
              // Shifting left 8 then arithmetic-right 20 sign-extends bits 12..23, and left 20
              // then right 20 does the same for bits 0..11. For example, 0xFFF in the low bits
              // reads as -1.
              int offX = offsets << 8 >> 20;
              int offY = offsets << 20 >> 20;
              int rowA = vInfo[pieceRowOff + 1];
              int vertexCount = rowA >> 24 & 0xff;
              int vCur = rowA & 0xffffff;
              // Bounds of the piece's own vertices
              if ((flags16 & 0x10) == 0 && vertexCount > 0) {
                // Vertices are stored relative to the piece origin. Subtracting the part offset
                // puts them in part space before the sampled rotation, scale and position are
                // applied; shear is not used for bounds.
                int origin = vInfo[pieceRowOff];
                int aX = (short) (origin >> 16) - offX;
                int aY = (short) (origin & 0xffff) - offY;
                float m00 = cosR * sX;
                float m01 = -sinR * sY;
                float m10 = sinR * sX;
                float m11 = cosR * sY;
                float left = bounds2.left;
                float top = bounds2.top;
                float right = bounds2.right;
                float bottom = bounds2.bottom;
                for (int j = 0; j < vertexCount; j++) {
                  int next = vCur + 1;
                  short p1 = posVert[vCur];
                  vCur += 2;
                  short p2 = posVert[next];
                  float px = p1 + aX;
                  float py = p2 + aY;
                  float wx = m01 * py + m00 * px + bX;
                  float wy = py * m11 + px * m10 + bY;
                  left = Math.min(left, wx);
                  top = Math.min(top, wy);
                  right = Math.max(right, wx);
                  bottom = Math.max(bottom, wy);
                }
                bounds2.left = left;
                bounds2.top = top;
                bounds2.right = right;
                bounds2.bottom = bottom;
              }
              // Bounds of the piece's quad
              if (sampleKeys[sKey] != 0) {
                pieceCnt++;
                int pwR = piece * 4;
                short pw = rects[pwR + 2];
                short ph = rects[pwR + 3];
                // The quad spans pw by ph from (-offX, -offY); all four corners are transformed
                // and folded into the box.
                int dx = 0 - offX;
                int dy = 0 - offY;
                float l = dx;
                float t = dy;
                float r = pw + dx;
                float bY2 = ph + dy;
                float bs00 = cosR * sX;
                float bs1 = -sinR * sY;
                float bs10 = sinR * sX;
                float bs2 = cosR * sY;
                float L = bounds.left;
                float T = bounds.top;
                float R = bounds.right;
                float B = bounds.bottom;
                float leftX = bs00 * l;
                float topX = bs1 * t;
                float adj = leftX + topX + bX;
                float leftY = l * bs10;
                float topY = t * bs2;
                float oX = leftY + topY + bY;
                L = Math.min(L, adj);
                T = Math.min(T, oX);
                R = Math.max(R, adj);
                B = Math.max(B, oX);
                float rightX = bs00 * r;
                adj = rightX + topX + bX;
                float rightY = bs10 * r;
                oX = topY + rightY + bY;
                L = Math.min(L, adj);
                T = Math.min(T, oX);
                R = Math.max(R, adj);
                B = Math.max(B, oX);
                float bottomX = bs1 * bY2;
                adj = leftX + bottomX + bX;
                float bottomY = bs2 * bY2;
                oX = leftY + bottomY + bY;
                L = Math.min(L, adj);
                T = Math.min(T, oX);
                R = Math.max(R, adj);
                B = Math.max(B, oX);
                adj = rightX + bottomX + bX;
                oX = rightY + bottomY + bY;
                L = Math.min(L, adj);
                T = Math.min(T, oX);
                R = Math.max(R, adj);
                B = Math.max(B, oX);
                bounds.left = L;
                bounds.top = T;
                bounds.right = R;
                bounds.bottom = B;
              }
            }
          }
          sKey += 2;
          sRowData += 8;
        }
        // Bounds pack as int(left)<<16 | int(top) & 0xffff, truncated toward zero. A row with no
        // counted quad stores 0, 0, which loadBounds reads as an empty box at the origin.
        if (pieceCnt > 0) {
          segments[row + 2] = (int) bounds.left << 16 | (int) bounds.top & 0xffff;
          segments[row + 3] = (int) bounds.right << 16 | (int) bounds.bottom & 0xffff;
        } else {
          segments[row + 2] = 0;
          segments[row + 3] = 0;
        }
        // Vertex bounds go into slots 5 and 6, but only for figures with vertex-carrying parts.
        if (linkOff > 0) {
          segments[row + 5] = (int) bounds2.left << 16 | (int) bounds2.top & 0xffff;
          segments[row + 6] = (int) bounds2.right << 16 | (int) bounds2.bottom & 0xffff;
        } else {
          segments[row + 5] = 0;
          segments[row + 6] = 0;
        }
        row += 7;
      }
      // One more row is sampled so that a pass ending at boneCount has a sample to interpolate
      // toward.
      skeleton.updateFrame(skeleton.boneCount);
      TileSet tiles = atlas;
      short[] sizes = tiles.boundsData;
      short[] pageOf = tiles.pageOf;
      short[] linkPos = pieceRanges;
      int packedLink = skeleton.boundsIndex;
      int linkCnt = packedLink & 0xffffff;
      int[] order5bit = dirtyBits;
      // boundsIndex points at vCount + 1 boundaries in pieceRanges. Consecutive pairs form the
      // draw ranges, which are walked in order while idx counts finished ranges.
      int vCount = (packedLink >> 24 & 0xff) - 1;
      short vStart = linkPos[linkCnt];
      short vEnd = linkPos[linkCnt + 1];
      short vertexSecPr = -1;
      int rowStart = vStart;
      int idx = 0;
      // Each pass covers rows rowStart..rowEnd-1 of the current draw range and emits their quads
      // once.
      while (true) {
        int nextRow = rowStart + 1;
        // Merge following rows as long as none of them is dirty
        int rowDirty = order5bit[rowStart / 32] >> (rowStart & 0x1f) & 1;
        int rowEnd;
        // Example with rows 0..5 and row 3 dirty: the passes cover [0,3), [3,4) and [4,6). A dirty
        // row always gets a pass of its own and ends any merge before it.
        for (rowEnd = nextRow; rowEnd < vEnd; rowEnd++) {
          rowDirty |= order5bit[rowEnd / 32] >> (rowEnd & 0x1f) & 1;
          if (rowDirty != 0) {
            break;
          }
        }
        int[] counts = onEngineMetric;
        for (int i = 0; i < 15; i++) {
          counts[i] = 0;
        }
        int[] keys = sampleKeys;
        // The layer sort uses the keys of the pass's first row only.
        int baseS = sampleStride * rowStart * 2;
        int flagHi = 0;
        // Layer histogram for this row
        for (int p = 0, i = baseS; p < skeleton.itemCount; p++, i += 2) {
          int validFlag = keys[i + 1];
          // validFlag - 7 is zero only for layer 0, so flagHi stays 0 only when every part is on
          // layer 0.
          flagHi |= validFlag - 7;
          counts[validFlag]++;
        }
        byte[] pieceIdxs = usedIdxsArr;
        if (flagHi == 0) {
          // All parts on the default layer keep their order
          for (int pi = 0; pi < skeleton.itemCount; pi++) {
            pieceIdxs[pi] = (byte) pi;
          }
        } else {
          // Exclusive prefix sum over layer buckets, then scatter part indices
          int[] offsets = perfIdxs;
          offsets[0] = 0;
          int sum = 0;
          for (int i2 = 1; i2 < 15; i2++) {
            sum += counts[i2 - 1];
            offsets[i2] = sum;
          }
          // Stable counting sort: lower layers come first, and parts keep index order within a
          // layer. Stored layers 8, 7, 7 for parts 0, 1, 2 give the order 1, 2, 0.
          int pt = baseS;
          int i2 = 0;
          while (i2 < skeleton.itemCount) {
            pieceIdxs[offsets[keys[pt + 1]]++] = (byte) i2;
            i2++;
            pt += 2;
          }
        }
        int dataBase = skeleton.partOffset;
        // vertexCount counts vertices written in this pass, starting where the previous pass
        // ended.
        int vertexCount = vertexBase;
        for (int pi = 0; pi < skeleton.itemCount; pi++) {
          int usedPi = pieceIdxs[pi] & 0xff;
          int part = usedPi * 9 + dataBase;
          int flags = parts[part];
          int piece = flags & 0xffff;
          if ((flags >> 16 & 0x80) == 0) {
            int integerPos = parts[part + 1];
            int ww = piece * 4;
            short px = rects[ww];
            short py = rects[ww + 1];
            short pw = rects[ww + 2];
            short ph = rects[ww + 3];
            vertexSecPr = pageOf[piece];
            int pageSlot = vertexSecPr * 2;
            short pageWidth = sizes[pageSlot];
            short pageHeight = sizes[pageSlot + 1];
            // dx and dy are the negated 12-bit part offsets, placing the quad's top-left corner
            // relative to the part origin. UVs are the rectangle divided by its page size.
            int dx = 0 - (integerPos << 8 >> 20);
            int dy = 0 - (integerPos << 20 >> 20);
            float width = pageWidth;
            float u1 = px / width;
            float height = pageHeight;
            float v1 = py / height;
            float u2 = (px + pw) / width;
            float v2 = (py + ph) / height;
            float left = dx;
            float top = dy;
            float right = dx + pw;
            float bottom = dy + ph;
            int stride = sampleStride;
            // The start sample comes from row rowStart and the end sample from row rowEnd, both in
            // the same part slot.
            int fromSlot = rowStart * stride + usedPi;
            int fromData = fromSlot * 8;
            int[] sKeys = sampleKeys;
            int fromColor = sKeys[fromSlot * 2];
            float[] sa = sampleData;
            float fromX = sa[fromData];
            float fromY = sa[fromData + 1];
            float fromScaleX = sa[fromData + 2];
            float fromScaleY = sa[fromData + 3];
            float fromAngle = sa[fromData + 6];
            float fromShear = sa[fromData + 7];
            float fromCos = sa[fromData + 4];
            float fromSin = sa[fromData + 5];
            int toSlot = stride * rowEnd + usedPi;
            int toData = toSlot * 8;
            int toColor = sKeys[toSlot * 2];
            float toX = sa[toData];
            float toY = sa[toData + 1];
            float toScaleX = sa[toData + 2];
            float toScaleY = sa[toData + 3];
            float toAngle = sa[toData + 6];
            float toShear = sa[toData + 7];
            // A quad is emitted when either end has a nonzero colour key and either end has both
            // scales above 0.01 in magnitude. Otherwise the part adds no vertices for this pass.
            if ((fromColor != 0 || toColor != 0)
                && (!(Math.abs(fromScaleX) <= 0.01F) && !(Math.abs(fromScaleY) <= 0.01F)
                    || !(Math.abs(toScaleX) <= 0.01F) && !(Math.abs(toScaleY) <= 0.01F))) {
              int slotCount = rowEnd - rowStart;
              // With merged rows the per-row angle step is taken from the next row
              if (slotCount > 1) {
                int nextData = (sampleStride * nextRow + usedPi) * 8;
                toAngle = sampleData[nextData + 6];
              }
              // If the pass spans one row, toAngle is the end row's own angle. IEEEremainder
              // brings the step into about -pi..pi and the checks fold the edges. A start angle of
              // 0.1 and a next-row angle of 0.3 over four rows give totalRot 0.1 + 0.2 * 4 = 0.9.
              float deltaRot = (float) Math.IEEEremainder(toAngle - fromAngle, 6.2831855F);
              if (deltaRot > 3.1415927F) {
                deltaRot -= 6.2831855F;
              } else if (deltaRot < -3.1415927F) {
                deltaRot += 6.2831855F;
              }
              double totalRot = deltaRot * slotCount + fromAngle;
              float cos = (float) Math.cos(totalRot);
              float sin = (float) Math.sin(totalRot);
              float fromA = fromCos * fromScaleX;
              float fromCosScaleY = fromCos * fromScaleY;
              float fromSinScaleY = fromScaleY * fromSin;
              float fromB = fromCosScaleY * fromShear - fromSinScaleY;
              float fromC = fromSin * fromScaleX;
              float fromD = fromSinScaleY * fromShear + fromCosScaleY;
              float toA = cos * toScaleX;
              float toCosScaleY = cos * toScaleY;
              float toSinScaleY = toScaleY * sin;
              float toB = toCosScaleY * toShear - toSinScaleY;
              float toC = sin * toScaleX;
              float toD = toSinScaleY * toShear + toCosScaleY;
              // Relative transform: target matrix times inverse of the start matrix
              float det = fromA * fromD - fromB * fromC;
              float inv00 = fromD / det;
              float inv01 = -fromB / det;
              float inv10 = -fromC / det;
              float inv11 = fromA / det;
              float rel00 = toB * inv10 + toA * inv00;
              float rel01 = toB * inv11 + toA * inv01;
              float rel10 = inv10 * toD + inv00 * toC;
              float rel11 = toD * inv11 + toC * inv01;
              // The relative matrix is split the same way updateFrame splits a world matrix. The
              // signed x scale comes from the first column, the y scale from the determinant, and
              // shear and angle from the remaining terms and atan2.
              float cross = rel00 * rel11 - rel01 * rel10;
              float sign = Math.copySign(1.0F, cross);
              float len = (float) Math.sqrt(rel10 * rel10 + rel00 * rel00) * sign;
              float scaleY = cross / len;
              float shear = (rel11 * rel10 + rel01 * rel00) / cross;
              float angle = (float) Math.atan2(rel10 * sign, sign * rel00);
              // Corners are pre-multiplied by the start matrix without translation; the start and
              // end positions travel separately in the vertex.
              float leftX = left * fromA;
              float topX = top * fromB;
              float leftY = left * fromC;
              float topY = top * fromD;
              // Quad corners: TL, TR, BL, BR
              emitQuad(geomData, vertexCount, leftX + topX, leftY + topY, u1, v1, fromColor, toColor, len, scaleY, shear, angle, fromX, fromY, toX, toY);
              float rightX = fromA * right;
              float rightY = right * fromC;
              emitQuad(geomData, vertexCount + 1, rightX + topX, rightY + topY, u2, v1, fromColor, toColor, len, scaleY, shear, angle, fromX, fromY, toX, toY);
              // lastCorner is fixed before vertexCount advances by four, so the fourth corner
              // still lands in the quad's last slot.
              int lastCorner = vertexCount + 3;
              float bottomX = bottom * fromB;
              float bottomY = bottom * fromD;
              emitQuad(geomData, vertexCount + 2, leftX + bottomX, leftY + bottomY, u1, v2, fromColor, toColor, len, scaleY, shear, angle, fromX, fromY, toX, toY);
              vertexCount += 4;
              emitQuad(geomData, lastCorner, rightX + bottomX, rightY + bottomY, u2, v2, fromColor, toColor, len, scaleY, shear, angle, fromX, fromY, toX, toY);
            }
          }
        }
        // written/4 quads for the pass; vertexWord packs that count with the pass's first vertex.
        int written = vertexCount - vertexBase;
        int piecesPer = written / 4;
        int vertexWord = piecesPer << 24 | vertexBase;
        // Every row of the pass gets the same pass word, idx<<24 | rowStart<<12 | rowEnd, and the
        // same vertex word; the 12-bit fields hold rows up to 4095. A pass with no quads leaves
        // its rows' words at zero, and sampleTransform then draws nothing for them.
        if (written > 0) {
          maxLinkCount = Math.max(piecesPer, maxLinkCount);
          int rowOff = rowStart * 7 + skeleton.vertexOffset;
          int rowWord = idx << 24 | rowStart << 12 | rowEnd;
          for (; rowStart < rowEnd; rowStart++) {
            segments[rowOff] = rowWord;
            segments[rowOff + 1] = vertexWord;
            rowOff += 7;
          }
        }
        // At the end of the current draw range, idx moves to the next range. After the last range,
        // the figure's span, link and extra data is written before moving on to the next figure.
        if (rowEnd == vEnd) {
          idx++;
          if (idx == vCount) {
            // The page of the last non-hidden part visited becomes the page drawSegments binds for
            // the whole figure, or -1 if none was visited.
            skeleton.selected = vertexSecPr;
            int linkGroup = skeleton.linkInfo >> 24;
            int frameInfo = skeleton.rangeInfo;
            int frameCount = frameInfo >> 24 & 0xff;
            int frameStart = frameInfo & 0xffffff;
            // Frame spans: rows between frame boundary i and i+1 get the span word i<<24 |
            // start<<12 | end in slot 4.
            int spans = frameCount - 1;
            // Store the frame span each row belongs to
            for (int i3 = 0; i3 < spans; i3++) {
              int entry = frameStart + i3;
              int sStart = linkPos[entry];
              short sEnd = linkPos[entry + 1];
              int i2 = sStart * 7 + skeleton.vertexOffset;
              int spanWord = i3 << 24 | sStart << 12 | sEnd;
              for (; sStart < sEnd; sStart++) {
                segments[i2 + 4] = spanWord;
                i2 += 7;
              }
            }
            // For each part without flag 0x10, segmentIds gets the piece's vertex word and
            // linkData gets one block per frame. Layout is frame-major: block (frame l, link ls)
            // sits at base + l*linkStride + ls*6.
            if (linkGroup != 0) {
              int shadowGroup = skeleton.linkInfo & 0xffffff;
              int shadowOff = (skeleton.extraInfo & 0xffffff) * 6;
              int[] segs = segmentIds;
              float[] links = linkData;
              int linkStride = linkGroup * 6;
              int pi = skeleton.partOffset;
              int ls = 0;
              for (int p = 0; p < skeleton.itemCount; p++) {
                int lFlags = parts[pi];
                if ((lFlags >> 16 & 0x10) == 0) {
                  int lFlags2 = parts[pi + 1];
                  int pieceSlot = (lFlags & 0xffff) * 2;
                  int lPos = vInfo[pieceSlot];
                  segs[shadowGroup + ls] = vInfo[pieceSlot + 1];
                  // Frame 0 samples the row at the first frame boundary. Later frames take their
                  // boundary modulo boneCount, so a boundary equal to boneCount reads row 0.
                  int sprRowOff = (linkPos[frameStart] * sampleStride + p) * 8;
                  int lOff = ls * 6 + shadowOff;
                  float[] sa = sampleData;
                  float bx = sa[sprRowOff + 2];
                  float by = sa[sprRowOff + 3];
                  float s1 = sa[sprRowOff];
                  float t1 = sa[sprRowOff + 1];
                  float shear = sa[sprRowOff + 7];
                  float angle = sa[sprRowOff + 6];
                  // tx, ty is the piece origin in part space (origin minus the part offset), which
                  // writeTransform maps to a world point.
                  float tx = (short) (lPos >> 16) - (lFlags2 << 8 >> 20);
                  float ty = (short) (lPos & 0xffff) - (lFlags2 << 20 >> 20);
                  writeTransform(links, lOff, tx, ty, bx, by, shear, angle, s1, t1);
                  int bStart = lOff + linkStride;
                  for (int l = 1; l < frameCount; l++) {
                    int sr2 = (linkPos[frameStart + l] % skeleton.boneCount * sampleStride + p) * 8;
                    float[] sa2 = sampleData;
                    float bx2 = sa2[sr2 + 2];
                    float by2 = sa2[sr2 + 3];
                    float s2 = sa2[sr2];
                    float t2 = sa2[sr2 + 1];
                    float shear2 = sa2[sr2 + 7];
                    // keep the angle continuous across frames
                    angle += RuntimeBase.angleBetween(angle, sa2[sr2 + 6]);
                    writeTransform(links, bStart, tx, ty, bx2, by2, shear2, angle, s2, t2);
                    bStart += linkStride;
                  }
                  ls++;
                }
                pi += 9;
              }
            }
            int shape = skeleton.shapeInfo;
            int extraGroup = shape >> 24;
            // Parts with flag 0x02 get the same per-frame layout in extraData. Each block holds x,
            // y, scaleX and scaleY, then the continuous value from sample slot 6 (angle) at slot 4
            // and sample slot 7 (shear) at slot 5, not a mapped point.
            if (extraGroup != 0) {
              int shadowOff = (shape & 0xffffff) * 6;
              float[] extras = extraData;
              short items = skeleton.itemCount;
              int extraStride = extraGroup * 6;
              int pi = skeleton.partOffset;
              int ls = 0;
              for (int p = 0; p < items; p++) {
                if ((parts[pi] >> 16 & 2) != 0) {
                  int sprRowOff = (linkPos[frameStart] * sampleStride + p) * 8;
                  int lOff = ls * 6 + shadowOff;
                  ls++;
                  float[] sa = sampleData;
                  float bx = sa[sprRowOff + 2];
                  float by = sa[sprRowOff + 3];
                  float rot = sa[sprRowOff + 7];
                  float scale = sa[sprRowOff + 6];
                  float s1 = sa[sprRowOff];
                  float t1 = sa[sprRowOff + 1];
                  extras[lOff] = s1;
                  extras[lOff + 1] = t1;
                  extras[lOff + 2] = bx;
                  extras[lOff + 3] = by;
                  extras[lOff + 5] = rot;
                  extras[lOff + 4] = scale;
                  int bOff = lOff + extraStride;
                  for (int l = 1; l < frameCount; l++) {
                    int sr3 = (linkPos[frameStart + l] % skeleton.boneCount * sampleStride + p) * 8;
                    float[] sa2 = sampleData;
                    float bx2 = sa2[sr3 + 2];
                    float by2 = sa2[sr3 + 3];
                    float s2 = sa2[sr3];
                    float t2 = sa2[sr3 + 1];
                    float rot2 = sa2[sr3 + 7];
                    scale += RuntimeBase.angleBetween(scale, sa2[sr3 + 6]);
                    extras[bOff] = s2;
                    extras[bOff + 1] = t2;
                    extras[bOff + 2] = bx2;
                    extras[bOff + 3] = by2;
                    extras[bOff + 5] = rot2;
                    extras[bOff + 4] = scale;
                    bOff += extraStride;
                  }
                }
                pi += 9;
              }
            }
            // vertexBase carries the figure's end position to the next figure, and the break
            // leaves the pass loop.
            sk++;
            vertexBase = vertexCount;
            break;
          }
          // The next range's end; its start is the current rowEnd, so draw ranges must be
          // contiguous.
          vEnd = linkPos[linkCnt + idx + 1];
        }
        rowStart = rowEnd;
        vertexBase = vertexCount;
      }
    }
    (meshBuffer = Graphics.createVertexBuffer(vertexBase, 559508, false)).upload(geomData, 0, 0, vertexBase);
    geomData.destroy();
    // The index buffer is requested for the largest quad count of any pass, because drawSegments
    // binds it for every draw.
    palette = Drawable.ensureBuffer(maxLinkCount);
    // updateFrame reads these arrays, so it cannot be called once loading ends.
    dirtyBits = null;
    sampleKeys = null;
    sampleData = null;
    curveTimes = null;
    curveValues = null;
    curveSpans = null;
    curveIndices = null;
    pieceRanges = null;
    partBounds = null;
  }

  public static void emitQuad(GeometryData data, int vertexIndex, float posX, float posY, float u, float v, int fromColor, int toColor, float scaleX, float scaleY, float shear, float angle, float fromX, float fromY, float toX, float toY) {
    // Five attributes per vertex: 0 holds position and UV, 1 and 2 the start and end colour keys,
    // and 3 the relative shear and angle with the start position. Attribute 4 holds the relative
    // scales minus one and the position change, so a quad that does not move stores zeros there.
    data.setInt(vertexIndex, 1, fromColor);
    data.setInt(vertexIndex, 2, toColor);
    data.setFloats(vertexIndex, 0, posX, posY, u, v);
    data.setFloats(vertexIndex, 3, shear, angle, fromX, fromY);
    data.setFloats(vertexIndex, 4, scaleX - 1.0f, scaleY - 1.0f, toX - fromX, toY - fromY);
  }

  public static void writeTransform(float[] linkData, int offset, float tx, float ty, float scaleX, float scaleY, float shear, float angle, float x, float y) {
    // Builds the same rotation-scale-shear matrix used elsewhere and stores (tx, ty) mapped by it
    // plus (x, y) in slots 0 and 1. It then stores scaleX, scaleY, the angle at 4 and the shear at
    // 5. Angle 0, scales 1, shear 0, tx 3, ty 4, x 10, y 20 give (13, 24).
    double radians = angle;
    float cos = (float) Math.cos(radians);
    float sin = (float) Math.sin(radians);
    float cosScaleY = cos * scaleY;
    float sinScaleY = sin * scaleY;
    linkData[offset] = (cosScaleY * shear - sinScaleY) * ty + cos * scaleX * tx + x;
    linkData[offset + 1] = (sinScaleY * shear + cosScaleY) * ty + sin * scaleX * tx + y;
    linkData[offset + 2] = scaleX;
    linkData[offset + 3] = scaleY;
    linkData[offset + 5] = shear;
    linkData[offset + 4] = angle;
  }

  public final void drawAt(float t, int x, int y) {
    // Only the translation of the shared scratch matrix is set, and -1 is passed through as the
    // tint colour.
    AffineTransform m = scratchMat;
    m.m02 = x;
    m.m12 = y;
    sampleTransform(t, m, -1);
  }

  public final void sampleTransform(float t, AffineTransform matrix, int flipX) {
    // t is clamped to 0..boneCount and truncated to a row no higher than boneCount-1. With
    // boneCount 10, t 10 reads row 9 and t 3.7 reads row 3.
    float clamped = RuntimeBase.clampFloat(t, 0.0f, boneCount);
    int minVal = Math.min((int) clamped, boneCount - 1);
    int[] dd = boundsData;
    int dd2 = minVal * 7 + this.vertexOffset;
    int offDataMin = dd[dd2];
    int offDataMax = dd[dd2 + 1];
    // The row's pass word gives the pass bounds, and its vertex word gives the first vertex and
    // the quad count, at six indices per quad.
    int offMin = offDataMin >> 12 & 0xfff;
    int offMax = offDataMin & 0xfff;
    int offB = offDataMax & 0xffffff;
    int offC = (offDataMax >> 24 & 0xff) * 6;
    // Rows that got no quads have count 0 and draw nothing.
    if (offC == 0) {
      return;
    }
    Graphics.setTransform(matrix);
    // The amount is the position inside the merged pass: t 6 in pass [4, 8) gives 0.5. With a last
    // pass of [8, 10), t 10 gives 1.0.
    drawSegments((clamped - offMin) / (offMax - offMin), offB, offC, flipX);
  }

  public final void drawPart(int part, AffineTransform matrix, int flipX) {
    // Uses row 0's vertex word. part counts quads in that row's layer-sorted pass, not part
    // numbers, and one quad's six indices are drawn at amount 0.
    int dd = Math.min(0, boneCount - 1) * 7 + vertexOffset;
    int offB = part * 4 + (boundsData[dd + 1] & 0xffffff);
    Graphics.setTransform(matrix);
    drawSegments(0.0F, offB, 6, flipX);
  }

  /**
   * a is the effect's interpolation amount, b the first vertex, c the vertex count and d the tint
   * colour (callers pass -1 or a premultiplied colour).
   * The default effect is restored afterwards so later draws are unaffected.
   */
  public final void drawSegments(float a, int b, int c, int d) {
    // The effect, its amount and flag bit 0x40 are set before binding. The vertex buffer is bound
    // from vertex b, so the draw can start at index 0 for every figure.
    ResamplePass effect = ResamplePass.secondary;
    Graphics.currentShader = effect;
    effect.params.x = a;
    effect.flags |= 0x40;
    TileSet tiles = atlas;
    // selected is the page chosen while loading, so every quad of the figure is drawn with that
    // page's texture.
    short page = selected;
    Texture texture = tiles.textures[page].texture;
    Graphics.setColor(d);
    Graphics.bindTexture(texture);
    Graphics.bindIndexBuffer(palette);
    Graphics.bindVertexBuffer(meshBuffer, b);
    Graphics.drawArrays(4, 0, c);
    Graphics.currentShader = Graphics.defaultShader;
  }

  public final void loadBounds() {
    // Decodes row 0's packed quad bounds: >>16 sign-extends the high half and the short cast the
    // low half, so 0xFFF60014 gives left -10 and top 20.
    int dd = Math.min((int) 0.0F, boneCount - 1) * 7 + vertexOffset;
    int[] data = boundsData;
    int offDataMin = data[dd + 2];
    int offDataMax = data[dd + 3];
    Box box = worldBox;
    box.left = offDataMin >> 16;
    box.top = (short) (offDataMin & 0xffff);
    box.right = offDataMax >> 16;
    box.bottom = (short) (offDataMax & 0xffff);
  }

  /** Transforms the stored bounds of the given row by the matrix into worldBox. */
  public final void transformBounds(float t, AffineTransform m) {
    // t is truncated and capped at boneCount-1 but not raised to 0, so callers pass t of 0 or
    // more; the halves decode as in loadBounds.
    int dd = Math.min((int) t, boneCount - 1) * 7 + vertexOffset;
    int[] data = boundsData;
    int offDataMin = data[dd + 2];
    int offDataMax = data[dd + 3];
    worldBox.setToTransformedBounds(m,
        offDataMin >> 16,
        (short) (offDataMin & 0xffff),
        offDataMax >> 16,
        (short) (offDataMax & 0xffff));
  }

  /** Evaluates all part tracks for one row and writes the samples, colors, layers and dirty bit. */
  public final void updateFrame(int t) {
    int[] pd = partData;
    int pBase = this.partOffset;
    short[] cTime = curveTimes;
    float[] cVal = curveValues;
    short[] cSpan = curveSpans;
    short[] cKeys = curveIndices;
    // CRC-32 table, built once
    if (RuntimeBase.tmpInts == null) {
      int[] table = new int[256];
      for (int n = 0; n < 256; n++) {
        int i = 8;
        int c = n;
        while (--i >= 0) {
          if ((c & 1) != 0) {
            c = c >>> 1 ^ 0xedb88320;
            continue;
          }
          c >>>= 1;
        }
        table[n] = c;
      }
      RuntimeBase.tmpInts = table;
    }

    // Slot base for row t; this row's samples are both written here and used for parent lookups in
    // the same call.
    int row = sampleStride * t;
    int keyOff = row * 2;
    int quadOff = row * 8;
    int changedMask = 0;
    // Parts run in index order, so a parent's sample for row t is current only if the parent's
    // index is lower than the child's. Otherwise the child reads whatever that slot held before.
    for (int p = 0; p < this.itemCount; p++) {
      int trackWord = pd[pBase + 8];
      int nTracks = trackWord >> 24 & 0xff;
      int fn = trackWord & 0xffffff;
      int piece = pd[pBase];
      int parent = piece >> 24 & 0xff;
      int flags = piece >> 16;
      int layer = pd[pBase + 1] >> 24;
      int color = pd[pBase + 2];
      // Base values are 16.16 fixed point: 65536 is 1.0 and 98304 is 1.5. Rotation is in degrees.
      float scaleX = pd[pBase + 3] / 65536.0F;
      float scaleY = pd[pBase + 4] / 65536.0F;
      float rotation = pd[pBase + 5] / 65536.0F;
      float x = pd[pBase + 7] / 65536.0F;
      float y = pd[pBase + 6] / 65536.0F;
      // Evaluate animation curves
      for (int i = 0; i < nTracks; i++) {
        // Each track's span triple holds component<<8 | keyCount, the first key time and the first
        // value.
        int spanSlot = (cKeys[fn + i] & 0xffff) * 3;
        short valueCount = cSpan[spanSlot];
        int spanStart = cSpan[spanSlot + 1] & 0xffff;
        int valueStart = cSpan[spanSlot + 2] & 0xffff;
        int keyCount = valueCount & 0xff;
        short firstTime = cTime[spanStart];
        short lastTime = cTime[spanStart + keyCount - 1];
        float val;
        evaluate: {
          // Times at or before the first key take the first value, and times at or after the last
          // key take the last value. In between, a binary search finds the key pair with time <= t
          // < nextTime and blends linearly. Times 0, 10, 20 with values 1, 3, 5 give 3 + 2 * 5 /
          // 10 = 4 at t 15.
          if (t <= firstTime) {
            val = cVal[valueStart];
          } else {
            if (t < lastTime) {
              keyCount--;
              int mid = keyCount / 2;
              int lo = 0;
              while (true) {
                int at = spanStart + mid;
                short time = cTime[at];
                if (t < time) {
                  keyCount = mid;
                } else {
                  short nextTime = cTime[at + 1];
                  if (t < nextTime) {
                    int valueAt = valueStart + mid;
                    float from = cVal[valueAt];
                    val = (cVal[valueAt + 1] - from) * (t - time) / (nextTime - time) + from;
                    break evaluate;
                  }
                  lo = mid;
                }
                mid = (lo + keyCount) / 2;
              }
            }
            val = cVal[valueStart + keyCount - 1];
          }
        }
        // Apply the curve to its component
        switch (valueCount >> 8) {
          case 0 -> layer = (int) val;
          case 1 -> scaleX = val;
          case 2 -> scaleY = val;
          case 3 -> rotation = val;
          case 4 -> x = val;
          case 5 -> y = val;
          // Colour components 6 to 9 set bytes 3 down to 0 from a 0..1 value scaled to 255, so 0.5
          // becomes 128. Unknown component codes are ignored.
          case 6 -> color = Math.round(val * 255.0F) << 24 | color & 0xffffff;
          case 7 -> color = Math.round(val * 255.0F) << 16 | color & 0xff00ffff;
          case 8 -> color = Math.round(val * 255.0F) << 8 | color & 0xffff00ff;
          case 9 -> color = Math.round(val * 255.0F) | color & ~0xff;
          default -> {
          }
        }
      }
      // The bias maps layers -7..7 to 0..14, the counter range used by the sort in loadFigure.
      layer += 7;
      float angle = RuntimeBase.degreesToRadians(rotation);
      double cA = angle;
      float cosA = (float) Math.cos(cA);
      float sinA = (float) Math.sin(cA);
      int packedColor = Drawable.convertColor(color, flags & 1);
      // Scales keep their sign but are held at magnitude 0.01 or more, so 0 and 0.004 both become
      // 0.01.
      float signedScaleX = Math.copySign(Math.max(Math.abs(scaleX), 0.01F), scaleX);
      float signedScaleY = Math.copySign(Math.max(Math.abs(scaleY), 0.01F), scaleY);
      float shear;
      // Compose with the parent part's transform
      if (parent != 255) {
        int aM = (sampleStride * t + parent) * 8;
        float[] parentData = sampleData;
        float pScaleX = parentData[aM + 2];
        float pScaleY = parentData[aM + 3];
        float pShear = parentData[aM + 7];
        float pCos = parentData[aM + 4];
        float pSin = parentData[aM + 5];
        float pX = parentData[aM];
        float pY = parentData[aM + 1];
        AffineTransform world = affineA;
        world.m02 = pX;
        world.m12 = pY;
        world.m00 = pCos * pScaleX;
        float cosScaleY = pCos * pScaleY;
        float sinScaleY = pScaleY * pSin;
        world.m01 = cosScaleY * pShear - sinScaleY;
        world.m10 = pSin * pScaleX;
        world.m11 = sinScaleY * pShear + cosScaleY;
        AffineTransform local = affineB;
        local.m02 = x;
        local.m12 = y;
        local.setScaleRotation(signedScaleX, signedScaleY, cosA, sinA);
        world.multiply(world, local);
        x = world.m02;
        y = world.m12;
        // Flags 0x20 and 0x40 keep the local rotation and the local scale instead of the world
        // ones. With both set, the world matrix supplies only the position, and shear is 0.
        if ((flags & 0x60) != 96) {
          // Decompose the world matrix into scale, shear and rotation
          float m00 = world.m00;
          float m01 = world.m01;
          float localAngle = angle;
          float m10 = world.m10;
          float m11 = world.m11;
          float det = m00 * m11 - m01 * m10;
          float sign = Math.copySign(1.0F, det);
          float localCos;
          float worldScaleX;
          float worldScaleY;
          float worldSin;
          // A near-singular world matrix (|det| <= 1e-6) yields zero scales, shear and angle with
          // cosine 1.
          if (Math.abs(det) > 1e-06F) {
            shear = (m11 * m10 + m01 * m00) / det;
            localCos = cosA;
            worldScaleX = (float) Math.sqrt(m10 * m10 + m00 * m00) * sign;
            angle = (float) Math.atan2(m10 * sign, sign * m00);
            double worldAngle = angle;
            cosA = (float) Math.cos(worldAngle);
            worldSin = (float) Math.sin(worldAngle);
            worldScaleY = det / worldScaleX;
          } else {
            localCos = cosA;
            cosA = 1.0F;
            angle = 0.0F;
            worldScaleY = 0.0F;
            worldSin = 0.0F;
            shear = 0.0F;
            worldScaleX = 0.0F;
          }
          if ((flags & 0x20) == 0) {
            sinA = worldSin;
          } else {
            // With 0x20 set, the local angle and cosine are restored, and sinA still holds the
            // local sine.
            angle = localAngle;
            cosA = localCos;
          }
          if ((flags & 0x40) == 0) {
            signedScaleY = worldScaleY;
            signedScaleX = worldScaleX;
          }
        } else {
          shear = 0.0F;
        }
      } else {
        shear = 0.0F;
      }
      // Keys store the converted colour and the biased layer; samples store x, y, scaleX, scaleY,
      // cos, sin, angle and shear.
      int[] keys = sampleKeys;
      keys[keyOff] = packedColor;
      keys[keyOff + 1] = layer;
      float[] samples = sampleData;
      samples[quadOff] = x;
      samples[quadOff + 1] = y;
      samples[quadOff + 2] = signedScaleX;
      samples[quadOff + 3] = signedScaleY;
      samples[quadOff + 4] = cosA;
      samples[quadOff + 5] = sinA;
      samples[quadOff + 6] = angle;
      samples[quadOff + 7] = shear;
      // A row is dirty when any drawn part ends up with nonzero shear. loadFigure never merges a
      // dirty row with the rows after it.
      changedMask |= shear != 0.0F && (flags & 0x80) == 0 ? 1 : 0;
      pBase += 9;
      keyOff += 2;
      quadOff += 8;
    }
    // Mark the row as dirty when a sheared part changed it
    int[] dirty = dirtyBits;
    // Sets or clears bit t, leaving the other bits; t 37 writes word 1, bit 5.
    int bit = t & 0x1f;
    int word = t / 32;
    dirty[word] = changedMask << bit | dirty[word] & ~(1 << bit);
  }
}
