// Stand-in for the host villages mod: VillagerStats, a villager's needs (plain fields).
package com.alex.test.village.stats;

public class VillagerStats {
    public float hunger = 100f;
    public float wellbeing = 100f;
    private HungerSystem hungerRules = new HungerSystem();

    public void addWellbeing(int points) { wellbeing = Math.max(0f, Math.min(100f, wellbeing + points)); }

    public HungerSystem hungerRules() { return hungerRules; }
}
