/*
 * Holds one order rule as decoded by OrderController.readDatum and tested by findRule.
 */
package ai.orders;

import mojo.Base;

public final class OrderRule extends mojo.PoolableObject {
    public short minTime;
    public short maxTime;
    public short cooldownTime;
    public boolean repeatable;
    public Selector[] conditions;
    public int weight;
}
