/*
 * Holds one pooled unit description, read from a data stream in a fixed order of three localized
 * strings followed by six numbers.
 */
package game.ui;

import mojo.Base;
import mojo.DataReader;
import mojo.PoolableObject;

public final class UnitRecord
  extends PoolableObject
{
  public String name;
  public String description;
  public String iconName;
  public short cost;
  public short speed;
  public short armor;
  public short range;
  public short reloadTime;
  public short maxHealth;

  @Override
  public final void readDatum(DataReader r)
  {
    this.name = Base.NLS(r.readString());
    this.description = Base.NLS(r.readString());
    this.iconName = Base.NLS(r.readString());
    this.cost = (short) r.readShort();
    // `speed` and `armor` are read as single bytes; the other numbers are read as shorts.
    this.speed = (short) r.readByte();
    this.armor = (short) r.readByte();
    this.range = (short) r.readShort();
    this.reloadTime = (short) r.readShort();
    this.maxHealth = (short) r.readShort();
  }
}
