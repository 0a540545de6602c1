/*
 * Keeps widgets in a doubly linked list between two sentinels, indexes the visible ones in a
 * four-level spatial hash, and dispatches collisions between them. insert and remove maintain the
 * list, each widget's openList slot in originY, and a two-stage sleeping/pending chain that delays
 * recycling. sortedList turns the list into a parent-linked chain in insertion order. step runs
 * each widget's onHide, rebuilds the hash by bumping grid.generation, collects candidate pairs,
 * tests bounds and then polygon edges, and calls onAttach as the layer bits allow; queryRect and
 * queryMask read the same structures between steps.
 */
package game.ui;

import app.runtime.RuntimeBase;
import com.android.billingclient.api.s;
import com.android.billingclient.api.w_2;
import geom.Polygon;
import mojo.Activity;
import mojo.Platform;

import net.hexage.redcon.MainActivity;

public abstract class CollisionSpace extends Activity {

    public static int frameCounter;
    /**
     * Current time: insert copies it into sortKey, and queryRect and the pair loop in step skip
     * widgets whose sortKey is later.
     */
    public static int now;
    public static int phase;
    public static float timeStep;
    /**
     * Head of the parent-linked chain built by sortedList; null means the list changed and the
     * chain must be rebuilt.
     */
    public Widget cachedList;
    /**
     * Widgets removed since the last step, linked through child; step moves them to pendingList.
     */
    public Widget sleepingList;
    /**
     * Widgets removed before the last step, linked through child; they are recycled at the end of
     * the next step or by clear.
     */
    public Widget pendingList;
    public final Widget listHead = new Widget(); // sentinel
    public final Widget listTail = new Widget(); // sentinel
    public final SpatialHashGrid grid = new SpatialHashGrid();

    /**
     * Links w right after listTail, so the newest widget is listTail.next; the sentinels must
     * already be linked, as clear leaves them. onShow and onTick run before visible is read, so
     * they decide whether w joins the grid.
     */
    public final void insert(Widget w) {
        Widget next = this.listTail.next;
        w.prev = next.prev;
        w.next = next;
        next.prev = w;
        w.prev.next = w;
        cachedList = null;
        // A sortKey equal to now keeps w out of step's onHide pass until now moves past it.
        w.sortKey = now;
        w.onShow();
        w.onTick();
        SpatialHashGrid grid = this.grid;
        if (!w.visible) {
            w.originY = -1;
        } else {
            int size = grid.size;
            Widget[] items = grid.openList;
            // A full openList doubles, from 4 slots to 8 for example; closedList is only the
            // counting sort's scratch array, so it is reallocated empty at the same capacity.
            if (size == items.length) {
                int capacity = size * 2;
                Widget[] grown = new Widget[capacity];
                MainActivity activity = Platform.activity;
                System.arraycopy(items, 0, grown, 0, size);
                grid.openList = grown;
                grid.closedList = new Widget[capacity];
            }
            grid.openList[size] = w;
            grid.size++;
            w.originY = size;
        }
    }

    /**
     * Empties the space: stops and recycles every widget still linked, resets the list, recycles
     * both removal chains and empties the grid.
     */
    public final void clear() {
        Widget w = sortedList();
        while (w != null) {
            if (w.prev != null) {
                w.stop();
                w.recycle();
                w.prev = null;
                w.next = null;
            }
            w = w.parent;
        }

        cachedList = null;
        // An empty list: listTail.next is listHead and listHead.prev is listTail, which every walk
        // takes as its end.
        listHead.prev = listTail;
        listTail.next = listHead;

        // Widgets on either removal chain are recycled here, since no later step will reach them.
        w = sleepingList;
        while (w != null) {
            w.recycle();
            w = w.child;
        }
        w = pendingList;
        while (w != null) {
            w.recycle();
            w = w.child;
        }

        sleepingList = null;
        pendingList = null;

        grid.size = 0;
        grid.count = 0;
        // queryRect ignores buckets whose stamp is not grid.generation; raising it here, as step()
        // does, leaves every earlier bucket stale.
        grid.generation++;
    }

    /**
     * w must be linked, since its prev and next are dereferenced.
     */
    public final void remove(Widget w) {
        cachedList = null;
        w.prev.next = w.next;
        w.next.prev = w.prev;
        w.prev = null;
        w.next = null;
        // Integer.MAX_VALUE is above any now, so queryRect and the pair loop skip w from here on,
        // including pairs already collected this step.
        w.sortKey = Integer.MAX_VALUE;
        w.stop();
        SpatialHashGrid grid = this.grid;
        int index = w.originY;
        // Swap-remove: the last openList item takes w's slot and gets its index; w.originY is set
        // last so that when w is itself the last item it still ends at -1.
        if (index != -1) {
            Widget[] items = grid.openList;
            int last = grid.size - 1;
            Widget moved = items[index] = items[last];
            grid.size = last;
            moved.originY = index;
            w.originY = -1;
        }
        // The next step's end moves w to pendingList and the step after that recycles it, so w
        // stays intact for at least one whole step after removal.
        w.child = sleepingList;
        sleepingList = w;
    }

    /**
     * Returns the oldest linked widget; parent leads to ever newer ones and is null at the newest.
     * After inserting A, B, C the result is A, A.parent is B and B.parent is C. An empty list
     * returns null and leaves the cache empty.
     */
    public final Widget sortedList() {
        Widget cached = cachedList;
        if (cached != null) {
            return cached;
        }

        Widget head = this.listHead;
        Widget tail = this.listTail;
        Widget w = tail.next;
        Widget parent = null;
        while (w != head) {
            w.parent = parent;
            parent = w;
            w = w.next;
        }
        cachedList = parent;
        return parent;
    }

    /**
     * Passes every linked widget whose layer shares a bit with mask to buffer.a, oldest first, by
     * walking prev from listHead to listTail; bounds, grid and sortKey play no part.
     */
    public final void queryMask(w_2 buffer, int mask) {
        Widget sentinel = this.listTail;
        Widget w = this.listHead.prev;
        while (w != sentinel) {
            if ((w.layer & mask) != 0) {
                buffer.a(w);
            }
            w = w.prev;
        }
    }

    /**
     * Reports widgets stored by the last step whose layer matches mask, whose sortKey is not after
     * now, and whose bounds overlap the rectangle strictly, so a shared edge alone is no hit.
     */
    public final void queryRect(w_2 buffer, int mask, int left, int top, int right, int bottom) {
        SpatialHashGrid grid = this.grid;
        // Each query takes a fresh stamp; a reported widget's originX gets it, so other cells
        // holding the same widget skip it without any per-widget reset.
        int stamp = grid.memoryLimit;
        grid.memoryLimit = stamp + 1;
        // Level 5 uses 32-unit cells and each following level halves the coordinates: a rectangle
        // from (40, 10) to (100, 70) covers x 1..3, y 0..2 at level 5, x 0..1, y 0..1 at level 6,
        // and cell (0, 0) at levels 7 and 8.
        int l = left >> 5;
        int t = top >> 5;
        int r = right >> 5;
        int b = bottom >> 5;

        s[] table = grid.buckets;

        for (int level = 5; level <= 8; level++) {
            for (int y = t; y <= b; y++) {
                int mix = y ^ (level << 24);

                for (int x = l; x <= r; x++) {
                    // Cells hash into 256 buckets by mixing x, y and level; masking the sign bit
                    // keeps negative coordinates in 0..255.
                    int bucketIdx = ((x ^ mix) & 0x7fff_ffff) % 256;
                    s bucket = table[bucketIdx];
                    if (bucket == null || bucket.a != grid.generation) {
                        continue;
                    }

                    int now = CollisionSpace.now;
                    HashNode node = (HashNode) bucket.b;
                    while (node != null) {
                        // Different cells can share a bucket, so each node's x, y and level are
                        // compared before its widget is used.
                        if (node.hash == x && node.keyA == y && node.keyB == level) {
                            Widget w = (Widget) node.value;
                            if (w.sortKey <= now && w.originX != stamp && (mask & w.layer) != 0
                                    && w.left < right
                                    && w.right > left
                                    && w.top < bottom
                                    && w.bottom > top) {
                                w.originX = stamp;
                                buffer.a(w);
                            }
                        }

                        node = (HashNode) node.next;
                    }
                }
            }

            l >>= 1;
            t >>= 1;
            r >>= 1;
            b >>= 1;
        }
    }

    /**
     * Advances one tick: runs onHide on linked widgets older than now, rebuilds the spatial hash
     * from openList, tests the collected pairs, and rotates the removal chains.
     */
    public final void step() {
        int current = now;
        for (Widget w = sortedList(); w != null; w = w.parent) {
            // Widgets whose sortKey equals now, such as ones inserted at the current time, wait
            // until a later step.
            if (w.sortKey < current) {
                w.onHide();
            }
        }

        SpatialHashGrid grid = this.grid;
        // A new generation makes every existing bucket stale at once, so the table is never
        // cleared node by node; resetting count empties the pair list read below.
        grid.generation++;
        grid.count = 0;
        int[] hist = SpatialHashGrid.bucketOffsets;
        hist[0] = 0;
        for (int level = 5; level <= 8; level++) {
            hist[level] = 0;
        }

        int count = grid.size;
        Widget[] input = grid.openList;
        Widget[] output = grid.closedList;

        // Pick a grid level for each item from its size and count the items per level
        int sorted = 0;
        int prev = 0;
        for (int i = 0; i < count; i++) {
            Widget item = input[i];
            int height = item.getWidth();
            int level = 5;
            int length = RuntimeBase.nextPowerOfTwo(height);
            int zeros = Integer.numberOfTrailingZeros(length);
            // The level is the trailing-zero count of nextPowerOfTwo of the width, clamped to
            // 5..8: a result of 128 gives 7, 16 gives 5 and 1024 gives 8.
            level = Math.max(level, Math.min(8, zeros));
            // Zero-width items and items with no layer bits get level 0, which keeps them out of
            // the grid entirely.
            if (height == 0) {
                level = 0;
            }
            if (item.layer == 0) {
                level = 0;
            }

            byte zo = (byte) level;
            item.alignment = zo;

            hist[level]++;
            // Any drop in level marks the array as out of order; with levels already
            // non-decreasing the sort is skipped.
            sorted |= level < prev ? 1 : 0;
            prev = level;
        }

        // Counting sort by level when the levels are out of order
        if (sorted != 0) {
            // Counts become start offsets with level 0 first, then 5 to 8. Levels [6, 0, 5, 6]
            // give starts 0, 1 and 2 for levels 0, 5 and 6, and the output [0, 5, 6, 6] keeps
            // equal levels in their old order.
            int[] slots = SpatialHashGrid.bucketCounts;
            int offset = hist[0];
            slots[0] = 0;
            slots[5] = offset;
            for (int i = 6; i <= 8; i++) {
                offset += hist[i - 1];
                slots[i] = offset;
            }

            for (int i = 0; i < count; i++) {
                Widget w = input[i];
                int level = w.alignment;
                int slot = slots[level];
                slots[level]++;
                // originY follows each widget to its new slot so remove's swap still finds it.
                w.originY = slot;
                output[slot] = w;
            }
            // The arrays swap roles, so the sorted order carries into later steps and the next
            // sort writes into the old array.
            grid.openList = output;
            grid.closedList = input;
        } else {
            output = input;
        }

        Widget[] list = output;
        // Walking back from the end places the coarsest levels first and stops before the level-0
        // items at the front, which are never stored.
        int low = hist[0];
        for (int i = count - 1; i >= low; i--) {
            Widget w = list[i];
            w.originX = -1;

            byte level = w.alignment;
            int l = w.left >> level;
            int t = w.top >> level;
            int r = w.right >> level;
            int b = w.bottom >> level;

            s[] map;
            int y = t;
            while (true) {
                map = grid.buckets;
                if (y > b) {
                    break;
                }
                for (int x = l; x <= r; x++) {
                    s bucket = grid.getOrCreateBucket(map, x, y, level);
                    // Called before w's own node is appended to this bucket; the pairs are read
                    // back from grid.pendingList below.
                    grid.collectPairs(w, bucket, x, y, level);

                    // Reuse a node from the shared free list when there is one
                    s pool = SpatialHashGrid.sharedNode;
                    HashNode node = (HashNode) pool.b;
                    if (node == null) {
                        node = new HashNode();
                    } else {
                        if (node == (HashNode) pool.c) {
                            pool.c = null;
                            pool.b = null;
                        } else {
                            pool.b = (HashNode) node.next;
                        }
                        node.next = null;
                    }

                    node.hash = x;
                    node.keyA = y;
                    node.keyB = level;
                    node.value = w;

                    // Appending keeps each bucket's chain in insertion order, with bucket.c on its
                    // last node for constant-time appends.
                    if ((HashNode) bucket.b == null) {
                        bucket.c = node;
                        bucket.b = node;
                    } else {
                        ((HashNode) bucket.c).next = node;
                        bucket.c = node;
                    }
                }
                y++;
            }

            // Test against the coarser levels without storing the item there
            for (int z = level + 1; z <= 8; z++) {
                // Halving matches the cells where coarser widgets were already stored in this
                // loop, so each pair across levels is collected from the finer widget's side.
                l >>= 1;
                t >>= 1;
                r >>= 1;
                b >>= 1;
                for (int cy = t; cy <= b; cy++) {
                    for (int cx = l; cx <= r; cx++) {
                        grid.collectPairs(w, grid.getOrCreateBucket(map, cx, cy, z), cx, cy, z);
                    }
                }
            }
        }

        // grid.pendingList holds consecutive (a, b) entries, so count / 2 pairs are tested.
        int total = grid.count / 2;
        int now = CollisionSpace.now;
        int idx = 0;

        for (int i = 0; i < total; i++) {
            Widget[] pairsList = grid.pendingList;
            Widget a = pairsList[idx];
            Widget b = pairsList[idx + 1];
            idx += 2;

            // A widget removed earlier in this loop has sortKey Integer.MAX_VALUE and drops out of
            // its remaining pairs.
            if (a.sortKey > now || b.sortKey > now) {
                continue;
            }

            boolean collide;
            test: {
                if (b.left < a.right && b.right > a.left && b.top < a.bottom && b.bottom > a.top) {
                    Polygon pa = a.getTextStyle();
                    Polygon pb = b.getTextStyle();
                    // If either widget has no polygon, overlapping boxes alone count as a
                    // collision; a polygon with no parts never collides.
                    if (pa != null && pb != null) {
                        int countA = pa.count;
                        int countB = pb.count;
                        if (countA == 0 | countB == 0) {
                            collide = false;
                            break test;
                        }
                        int[] offsA = pa.counts;
                        int[] offsB = pb.counts;
                        float[] buffA = pa.vertices;
                        float[] buffB = pb.vertices;

                        for (int ai = 0; ai < countA; ai++) {
                            for (int bi = 0; bi < countB; bi++) {
                                // Each part: point count in the top byte, offset of its bounds and points below
                                int meta = offsA[ai];
                                int count1 = meta >> 24 & 0xFF;
                                int offset1 = meta & 0x00FF_FFFF;
                                meta = offsB[bi];
                                int count2 = meta >> 24 & 0xFF;
                                int offset2 = meta & 0x00FF_FFFF;

                                // Each part begins with its bounds as min x, min y, max x, max y,
                                // followed by its points from offset + 4.
                                float p0x = buffA[offset1];
                                float p0y = buffA[offset1 + 1];
                                float p1x = buffA[offset1 + 2];
                                float p1y = buffA[offset1 + 3];
                                float q0x = buffB[offset2];
                                float q0y = buffB[offset2 + 1];
                                float q1x = buffB[offset2 + 2];
                                float q1y = buffB[offset2 + 3];

                                boolean hit;
                                edges: {
                                    if (q0x > p1x | q1x < p0x | q0y > p1y | q1y < p0y) {
                                        hit = false;
                                    } else {
                                        float px = buffA[offset1 + 4];
                                        float py = buffA[offset1 + 5];
                                        int qi = offset1 + 6;

                                        // count1 points give count1 - 1 edges, each from the
                                        // previous point (px, py) to the next (vx, vy).
                                        for (int ii = 1; ii < count1; ii++) {
                                            float vx = buffA[qi];
                                            float vy = buffA[qi + 1];
                                            qi += 2;

                                            // Does the edge's line pass through the other part's bounds?
                                            boolean crosses;
                                            if (px > q1x & vx > q1x
                                                    | px < q0x & vx < q0x
                                                    | py > q1y & vy > q1y
                                                    | py < q0y & vy < q0y) {
                                                crosses = false;
                                            } else {
                                                // diff * x + other * y + base is zero on the edge's
                                                // line; if all four corners of the other part's
                                                // bounds give the same sign, the line misses the box
                                                // and the edge is not compared further.
                                                float diff = vy - py;
                                                float other = px - vx;
                                                float base = vx * py - px * vy;
                                                float sx0 = diff * q0x;
                                                float sy0 = other * q0y;
                                                float v00 = sx0 + sy0 + base;
                                                float sx1 = diff * q1x;
                                                float v10 = sx1 + sy0 + base;
                                                float sy1 = other * q1y;
                                                float v11 = sx1 + sy1 + base;
                                                float v01 = sx0 + sy1 + base;
                                                crosses = !(v00 < 0.0f & v10 < 0.0f & v11 < 0.0f & v01 < 0.0f
                                                        | v00 >= 0.0f & v10 >= 0.0f & v11 >= 0.0f & v01 >= 0.0f);
                                            }

                                            if (crosses) {
                                                float prevx = buffB[offset2 + 4];
                                                float prevy = buffB[offset2 + 5];
                                                int qx_ = offset2 + 6;

                                                for (int jj = 1; jj < count2; jj++) {
                                                    float qx = buffB[qx_];
                                                    float qy = buffB[qx_ + 1];
                                                    qx_ += 2;

                                                    float ex = vx - px;
                                                    float ey = vy - py;
                                                    float fx = prevx - qx;
                                                    float fy = prevy - qy;
                                                    float gx = px - prevx;
                                                    float gy = py - prevy;
                                                    // num is the cross product of the two edge
                                                    // directions; below 0.001 in magnitude the edges
                                                    // count as parallel and do not cross.
                                                    float num = ey * fx - ex * fy;
                                                    float absNum = Math.abs(num);
                                                    boolean intersects;
                                                    if (absNum < 0.001f) {
                                                        intersects = false;
                                                    } else {
                                                        float ta = fy * gx - fx * gy;
                                                        float tb = ex * gy - ey * gx;
                                                        // ta / num and tb / num are where the lines meet
                                                        // along each edge; the edges cross only when both
                                                        // lie in 0..1, checked by sign and magnitude without
                                                        // dividing.
                                                        intersects = !(ta * num < 0.0f
                                                                | Math.abs(ta) > absNum
                                                                | tb * num < 0.0f
                                                                | Math.abs(tb) > absNum);
                                                    }
                                                    if (intersects) {
                                                        hit = true;
                                                        break edges;
                                                    }
                                                    prevx = qx;
                                                    prevy = qy;
                                                }
                                            }
                                            px = vx;
                                            py = vy;
                                        }

                                        // No edges cross: one part may still lie inside the other
                                        if (p0x >= q0x & p1x <= q1x & p0y >= q0y & p1y <= q1y) {
                                            // With no crossing edges, one point decides
                                            // containment; px, py now hold A's last point.
                                            hit = Polygon.containsPoint(buffB, offset2 + 4, count2, px, py);
                                        } else if (q0x >= p0x & q1x <= p1x & q0y >= p0y & q1y <= p1y) {
                                            // The reverse case tests B's first point against A.
                                            float bx = buffB[offset2 + 4];
                                            hit = Polygon.containsPoint(buffA, offset1 + 4, count1, bx, buffB[offset2 + 5]);
                                        } else {
                                            hit = false;
                                        }
                                    }
                                }

                                if (hit) {
                                    collide = true;
                                    break test;
                                }
                            }
                        }
                        collide = false;
                        break test;
                    }
                    collide = true;
                } else {
                    collide = false;
                }
            }

            if (!collide) {
                continue;
            }

            // a.onAttach(b) runs when b's layer shares a bit with the upper 16 bits of a's:
            // a.layer 0x00020001 and b.layer 0x00000002 call a, while b, whose upper half is zero,
            // is not called.
            int z = b.layer;
            int p = a.layer;
            p >>= 16;
            int m = z & (p & 0xFFFF);
            if (m != 0) {
                a.onAttach(b);
            }
            // Rechecked in case a.onAttach caused a removal, which sets sortKey to
            // Integer.MAX_VALUE; b is then not called.
            if (a.sortKey > now || b.sortKey > now) {
                continue;
            }

            int l = a.layer;
            p = b.layer;
            p >>= 16;
            m = l & (p & 0xFFFF);
            if (m != 0) {
                b.onAttach(a);
            }
        }

        // Widgets removed before the previous step are recycled now; those removed since become
        // the next pending batch.
        Widget next = this.pendingList;
        while (next != null) {
            next.recycle();
            next = next.child;
        }
        this.pendingList = this.sleepingList;
        this.sleepingList = null;
    }
}
