package ai.orders;

/**
 * A Deployer rule: when all selectors hold, at least minCount (and 2) of the commanded towers must
 * be idle, or the Deployer flags a blocker and keeps the others on hold.
 */
public final class Criteria {
   public Selector[] selectors;
   public int minCount;
}
