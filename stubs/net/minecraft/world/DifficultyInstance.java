// Stand-in for Minecraft: DifficultyInstance (plain: the local difficulty, kept as the base difficulty; nothing here reads more).
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
    }
}
