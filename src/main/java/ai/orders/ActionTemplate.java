/*
 * Holds one action rule as decoded by SquadController.readDatum and copied into an ActionInstance
 * by init.
 */
package ai.orders;

public final class ActionTemplate {
    public int[] unitTypes;
    public short kind;
    public short maxCount;
    public short priority = 1;
    public int cooldown;
    public short minValue;
    public Selector[] preconditions;
    public Selector[] effects;
}
