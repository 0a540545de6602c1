package ai.orders;

/**
 * A weapon-choice rule of the Deployer. codes pack a type filter (low byte, negative excludes), a
 * slot mask (second byte) and a level filter (high half); mode 1 only holds fire, mode 2 keeps the
 * weapon, other modes pick a target on the other board scored by the six weights.
 */
public final class Tuning {
   public Selector[] conditions;
   public Selector[] effects;
   public int cooldown;
   public boolean singleTarget;
   public int slotIndex;
   public short mode;
   public short limit;
   public short threshold;
   public short minHitChance;
   public int priority;
   public int distanceWeight;
   public int healthWeight;
   public int lowHealthWeight;
   public int slotWeight;
   public int lowSlotWeight;
   public int auraWeight;
   public int[] codes;

   /**
    * Puts a 0..127 value into the 7-bit field of its weight, so OR-ed fields rank by weight: weight
    * 1 is bits 0-6, weight 4 bits 21-27; weight 0 drops the value.
    */
   public static int scaleBits(int value, int weight) {
      return weight <= 0 ? 0 : Math.max(0, Math.min(value, 127)) << (weight - 1) * 7;
   }
}
