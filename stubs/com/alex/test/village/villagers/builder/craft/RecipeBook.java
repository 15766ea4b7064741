// Stand-in for the host villages mod: RecipeBook (the builder's recipes; a small fixed table of vanilla recipes).
package com.alex.test.village.villagers.builder.craft;

import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class RecipeBook {
    private static MaterialPlanner.Book crafting() {
        return new MaterialPlanner.Book()
                .add(new MaterialPlanner.Recipe("minecraft:oak_planks", 4, Map.of("minecraft:oak_log", 1), MaterialPlanner.Kind.CRAFT))
                .add(new MaterialPlanner.Recipe("minecraft:stick", 4, Map.of("minecraft:oak_planks", 2), MaterialPlanner.Kind.CRAFT))
                .add(new MaterialPlanner.Recipe("minecraft:stone_bricks", 4, Map.of("minecraft:stone", 4), MaterialPlanner.Kind.CRAFT));
    }

    /** Every recipe, smelting included. */
    public static MaterialPlanner.Book get(MinecraftServer server) {
        return crafting()
                .add(new MaterialPlanner.Recipe("minecraft:stone", 1, Map.of("minecraft:cobblestone", 1), MaterialPlanner.Kind.SMELT))
                .add(new MaterialPlanner.Recipe("minecraft:glass", 1, Map.of("minecraft:sand", 1), MaterialPlanner.Kind.SMELT));
    }

    /** The crafting recipes only. */
    public static MaterialPlanner.Book withoutSmelting(MinecraftServer server) { return crafting(); }

    /** The item with this id ("minecraft:" may be left out), or null when unknown. */
    public static Item item(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null) return null;
        Item item = BuiltInRegistries.ITEM.get(key);
        return item == null || item == Items.AIR ? null : item;
    }
}
