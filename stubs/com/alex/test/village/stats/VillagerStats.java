// Stand-in for the host villages mod: VillagerStats, a villager's needs (plain fields; hunger falls at one fixed rate).
package com.alex.test.village.stats;

public class VillagerStats {
    /** Hunger lost each tick: 75 points a game day, so a villager without food is hungry within a day and starving after. */
    public static final float HUNGER_PER_TICK = 75f / 24000f;

    public float hunger = 100f;
    public float wellbeing = 100f;
    private HungerSystem hungerRules = new HungerSystem();

    public void addWellbeing(int points) { wellbeing = Math.max(0f, Math.min(100f, wellbeing + points)); }

    public HungerSystem hungerRules() { return hungerRules; }

    /** A tick of the villager's life: hunger falls. */
    public void tick() { hunger = Math.max(0f, hunger - HUNGER_PER_TICK); }
}
