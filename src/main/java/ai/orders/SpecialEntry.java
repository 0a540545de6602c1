package ai.orders;

/**
 * A SpecialAbility choice: when its conditions hold, requiredCount crew with at least radius
 * health are sent to the caster.
 */
public final class SpecialEntry {
   public Selector[] conditions;
   public short requiredCount;
   public short radius;
}
