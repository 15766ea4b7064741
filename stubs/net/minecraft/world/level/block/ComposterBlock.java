// Stand-in for Minecraft: ComposterBlock (plain: fill level and the chance that an item adds a layer).
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class ComposterBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_COMPOSTER;
    /**
     * Only sixteen items are listed here, while Minecraft's composter table has many more, such as
     * apple or cactus, so those give 0 in this stub.
     */
    private static final Map<String, Float> CHANCES = Map.ofEntries(
            Map.entry("minecraft:wheat_seeds", 0.3f), Map.entry("minecraft:beetroot_seeds", 0.3f),
            Map.entry("minecraft:melon_seeds", 0.3f), Map.entry("minecraft:pumpkin_seeds", 0.3f),
            Map.entry("minecraft:torchflower_seeds", 0.3f), Map.entry("minecraft:pitcher_pod", 0.3f),
            Map.entry("minecraft:oak_sapling", 0.3f), Map.entry("minecraft:oak_leaves", 0.3f),
            Map.entry("minecraft:wheat", 0.65f), Map.entry("minecraft:carrot", 0.65f),
            Map.entry("minecraft:potato", 0.65f), Map.entry("minecraft:beetroot", 0.65f),
            Map.entry("minecraft:bread", 0.85f), Map.entry("minecraft:baked_potato", 0.85f),
            Map.entry("minecraft:hay_block", 0.85f), Map.entry("minecraft:pumpkin_pie", 1.0f));

    public ComposterBlock(String id) { super(id, Form.PARTIAL, false, SoundType.WOOD, LEVEL, 0); }

    /** The chance (0 when not compostable) that the stack raises the fill level. */
    public static float getValue(ItemStack stack) {
        Float f = CHANCES.get(stack.getItem().getIdString());
        return f == null ? 0f : f;
    }
}
