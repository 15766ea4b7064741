// Stand-in for Minecraft: Instruments (the keys of the goat horn instruments).
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Instruments {
    public static final ResourceKey<Instrument> CALL_GOAT_HORN = key("call_goat_horn");

    private static ResourceKey<Instrument> key(String name) {
        return ResourceKey.create(Registries.INSTRUMENT, ResourceLocation.withDefaultNamespace(name));
    }
}
