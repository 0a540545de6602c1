/*
 * Gives a list entry's name by casting the pool object at typeId3 to ShooterUnit and returning its
 * name field.
 */
package game.ui;

import mojo.PoolableObject;

public final class NameRecord extends ListItem {
    public short typeId3;
    public int offset, limit, seed;

    @Override
    public final String getName(){
        short idx = typeId3;
        PoolableObject c = PoolableObject.pool[idx];
        String s;
        ShooterUnit u = (ShooterUnit)c;
        s = u.name;
        return s;
    }
}
