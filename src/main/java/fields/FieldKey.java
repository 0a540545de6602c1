/*
 * Base key that holds a field name and returns it from toString. The first constructor rejects a
 * null name through Checks, and the collection constructor stores the name without that check.
 */
package fields;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import checks.Checks;

public abstract class FieldKey {
    public final String fieldName;

    public FieldKey(String fieldName) {
        Checks.checkNotNull(fieldName, "fieldName");
        this.fieldName = fieldName;
        Collections.singleton(fieldName);
        Collections.emptySet();
    }

    public FieldKey(String fieldName, Collection collection, Collection collection2) {
        this.fieldName = fieldName;
        Collections.unmodifiableSet(new HashSet(collection));
        Collections.unmodifiableSet(new HashSet(collection2));
    }

    @Override
    public final String toString() {
        return this.fieldName;
    }
}
