// Stand-in for Minecraft: BuiltInRegistries (the static registries; each fills itself from its holder class's
// public static fields on first use, and takes further entries through Registry.register).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM =
            new Registry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"), Item.class, Items.class);
    public static final Registry<Block> BLOCK =
            new Registry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"), Block.class, Blocks.class);
    public static final Registry<EntityType<?>> ENTITY_TYPE =
            new Registry<>(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("pig"), EntityType.class, EntityType.class);

    private BuiltInRegistries() {}
}
