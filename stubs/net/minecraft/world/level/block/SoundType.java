// Stand-in for Minecraft: SoundType (plain: a block's volume, pitch and place sound).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = of("stone");
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRASS = of("grass");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType SAND = of("sand");
    public static final SoundType WOOL = of("wool");
    public static final SoundType METAL = of("metal");

    private final float volume;
    private final float pitch;
    /**
     * Only the place sound is kept; Minecraft's sound type also holds break, step, hit and fall
     * sounds.
     */
    private final SoundEvent placeSound;

    public SoundType(float volume, float pitch, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
    }
    private static SoundType of(String material) {
        return new SoundType(1.0f, 1.0f,
                SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + material + ".place")));
    }

    public float getPitch() { return pitch; }
    public SoundEvent getPlaceSound() { return placeSound; }
}
