/*
 * Builds maps from lists of ValuePair entries and picks the smallest fitting Map for the size.
 */
package util.pairs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.runtime.RuntimeBase;
import tuples.ValuePair;

public abstract class PairMaps extends RuntimeBase {
    /**
     * Sizes a hash map so that i entries fit under the default 0.75 load factor without a resize;
     * for example, 12 gives 17. Negative values pass through unchanged.
     */
    public static int initialCapacity(int i) {
        if (i < 0) {
            return i;
        }
        if (i < 3) {
            return i + 1;
        }
        if (i < 1073741824) {
            return (int) ((i / 0.75f) + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    public static Map toMap(ArrayList arrayList) {
        int size = arrayList.size();
        // Empty input gives the shared empty map, and a single pair gives an immutable singleton
        // map.
        if (size == 0) {
            return EmptyMapHolder.empty;
        }
        if (size != 1) {
            Map linkedHashMap = new LinkedHashMap(initialCapacity(arrayList.size()));
            Iterator iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                ValuePair pair = (ValuePair) iterator.next();
                // Insertion order is kept; a repeated key takes the later value but keeps its
                // first position.
                linkedHashMap.put(pair.first, pair.second);
            }
            return linkedHashMap;
        }
        ValuePair pair = (ValuePair) arrayList.get(0);
        Map singletonMap = Collections.singletonMap(pair.first, pair.second);
        return singletonMap;
    }
}
