/*
 * Each test passes raw ArrayLists of ValuePair to PairMaps and checks what comes back: that the
 * empty map is the shared instance, then size and lookup, then key order and overwrites, and
 * finally the capacity numbers.
 */
package util.pairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import tuples.ValuePair;

/** PairMaps.toMap for 0, 1 and many pairs, and the capacity it sizes with. */
public class PairMapsTest {
    @Test
    public void noPairsGiveTheSharedEmptyMap() {
        // assertSame rather than assertEquals: an empty list must give back the single
        // EmptyMapHolder.empty instance, not some new empty map.
        assertSame(EmptyMapHolder.empty, PairMaps.toMap(new ArrayList()));
    }

    @Test
    public void onePairGivesASingletonMap() {
        Map map = PairMaps.toMap(new ArrayList(Arrays.asList(new ValuePair("k", 1))));
        assertEquals(1, map.size());
        assertEquals(1, map.get("k"));
    }

    @Test
    public void manyPairsKeepListOrderAndTheLastValueOfAKey() {
        ArrayList pairs = new ArrayList(Arrays.asList(new ValuePair("b", 1), new ValuePair("a", 2), new ValuePair("b", 3), new ValuePair("c", 4)));
        Map map = PairMaps.toMap(pairs);
        // Key "b" appears twice but keeps its first position; its value is the later 3.
        assertEquals(Arrays.asList("b", "a", "c"), new ArrayList(map.keySet()));
        assertEquals(3, map.get("b"));
        assertEquals(4, map.get("c"));
    }

    @Test
    public void capacityFitsUnderTheLoadFactor() {
        assertEquals(-1, PairMaps.initialCapacity(-1));
        assertEquals(3, PairMaps.initialCapacity(2));
        // 17 slots keep 12 entries under HashMap's default 0.75 load factor, since 12/17 is about
        // 0.71.
        assertEquals(17, PairMaps.initialCapacity(12));
        assertEquals(Integer.MAX_VALUE, PairMaps.initialCapacity(1 << 30));
    }
}
