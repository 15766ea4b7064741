// Stand-in for the host villages mod: MageMana (a mage's mana: spent by spells, back over time; plain arithmetic).
package com.alex.test.village.villagers.mage;

public class MageMana {
    private float spent;
    private long lastAt;

    /** Full mana: 100, plus one per skill level. */
    public static float capacity(int level) { return 100F + Math.max(0, level); }

    /** Mana that comes back per tick: a twentieth of a point, plus a thousandth per level. */
    public static float regenPerTick(int level) { return 0.05F + 0.001F * Math.max(0, level); }

    private void catchUp(long now, int level) {
        if (now > lastAt) spent = Math.max(0F, spent - (now - lastAt) * regenPerTick(level));
        lastAt = now;
    }

    /** Current mana over full mana, 0 to 1. */
    public float fraction(long now, int level) {
        catchUp(now, level);
        return 1F - spent / capacity(level);
    }

    /** Spends the amount if there is that much; false otherwise. */
    public boolean spend(float amount, long now, int level) {
        catchUp(now, level);
        if (capacity(level) - spent < amount) return false;
        spent += amount;
        return true;
    }
}
