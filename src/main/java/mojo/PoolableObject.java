package mojo;

/**
 * Base of every data and pooled object. The object table (pool) holds the records of asset 4099
 * by index. Copies are taken from a prototype's free list (obtain) and given back with recycle.
 */
public class PoolableObject extends Listenable {
    /** The object table, built by type code in GameApp step 6. */
    public static PoolableObject[] pool;

    private PoolableObject poolSource;
    private PoolableObject poolNext;

    /** A copy of template, taken from proto's free list. */
    public static PoolableObject obtainWith(PoolableObject proto, PoolableObject template) {
        PoolableObject o = proto.obtain();
        o.setup(template);
        return o;
    }

    /** A free object of this one's pool, or a new one from createNew. */
    public final PoolableObject obtain() {
        PoolableObject o = poolNext;
        if (o != null) {
            poolNext = o.poolNext;
            o.poolNext = null;
        } else {
            o = createNew();
            o.poolSource = this;
        }
        return o;
    }

    /** Gives this object back to the pool it was obtained from. */
    public void recycle() {
        PoolableObject p = poolSource;
        if (p != null) {
            poolNext = p.poolNext;
            p.poolNext = this;
        }
    }

    public PoolableObject copyObject() {
        return obtainWith(this, this);
    }

    public PoolableObject createNew() {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public void setup(PoolableObject source) {
    }

    public void readDatum(DataReader reader) {
    }
}
