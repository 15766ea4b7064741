// Stand-in for Minecraft: DifficultyInstance (plain: the local difficulty from the base difficulty and time).
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = calculate(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    /** The game's formula: base plus up to 1.5 from world age, chunk age and moon (halved on easy, none on peaceful). */
    private static float calculate(Difficulty d, long levelTime, long inhabited, float moon) {
        if (d == Difficulty.PEACEFUL) return 0f;
        boolean hard = d == Difficulty.HARD;
        float f = 0.75f;
        float age = Math.max(0f, Math.min(1f, ((float) levelTime - 72000f) / 1440000f)) * 0.25f;
        f += age;
        float chunk = Math.max(0f, Math.min(1f, inhabited / 3600000f)) * (hard ? 1f : 0.75f);
        chunk += Math.max(0f, Math.min(moon * 0.25f, age));
        if (d == Difficulty.EASY) chunk *= 0.5f;
        f += chunk;
        return d.ordinal() * f;
    }
}
