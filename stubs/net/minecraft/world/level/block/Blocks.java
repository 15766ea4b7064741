// Stand-in for Minecraft: Blocks (the blocks that the project and the start name, each with its "minecraft:" id).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class Blocks {
    public static final Block AIR = new Block("minecraft:air", Block.Form.AIR);
    public static final Block BONE_BLOCK = new Block("minecraft:bone_block", Block.Form.FULL, false, SoundType.STONE);
    public static final Block CALCITE = new Block("minecraft:calcite", Block.Form.FULL, false, SoundType.STONE);
    public static final Block CHISELED_STONE_BRICKS = new Block("minecraft:chiseled_stone_bricks", Block.Form.FULL, false, SoundType.STONE);
    public static final Block COAL_ORE = new Block("minecraft:coal_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block COBBLESTONE = new Block("minecraft:cobblestone", Block.Form.FULL, false, SoundType.STONE);
    public static final Block COPPER_ORE = new Block("minecraft:copper_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block CRACKED_STONE_BRICKS = new Block("minecraft:cracked_stone_bricks", Block.Form.FULL, false, SoundType.STONE);
    public static final Block DEEPSLATE = new Block("minecraft:deepslate", Block.Form.FULL, false, SoundType.STONE);
    public static final Block DEEPSLATE_COAL_ORE = new Block("minecraft:deepslate_coal_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block DEEPSLATE_COPPER_ORE = new Block("minecraft:deepslate_copper_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block DEEPSLATE_DIAMOND_ORE = new Block("minecraft:deepslate_diamond_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block DEEPSLATE_GOLD_ORE = new Block("minecraft:deepslate_gold_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block DEEPSLATE_IRON_ORE = new Block("minecraft:deepslate_iron_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block DEEPSLATE_LAPIS_ORE = new Block("minecraft:deepslate_lapis_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block DEEPSLATE_REDSTONE_ORE = new Block("minecraft:deepslate_redstone_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block DIAMOND_ORE = new Block("minecraft:diamond_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block EMERALD_ORE = new Block("minecraft:emerald_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block GOLD_ORE = new Block("minecraft:gold_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block IRON_ORE = new Block("minecraft:iron_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block LAPIS_ORE = new Block("minecraft:lapis_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block MOSSY_COBBLESTONE = new Block("minecraft:mossy_cobblestone", Block.Form.FULL, false, SoundType.STONE);
    public static final Block MOSSY_STONE_BRICKS = new Block("minecraft:mossy_stone_bricks", Block.Form.FULL, false, SoundType.STONE);
    public static final Block REDSTONE_ORE = new Block("minecraft:redstone_ore", Block.Form.FULL, false, SoundType.STONE);
    public static final Block RED_SANDSTONE = new Block("minecraft:red_sandstone", Block.Form.FULL, false, SoundType.STONE);
    public static final Block SANDSTONE = new Block("minecraft:sandstone", Block.Form.FULL, false, SoundType.STONE);
    public static final Block STONE = new Block("minecraft:stone", Block.Form.FULL, false, SoundType.STONE);
    public static final Block STONE_BRICKS = new Block("minecraft:stone_bricks", Block.Form.FULL, false, SoundType.STONE);
    /**
     * Ice and packed ice use the stone sound here, and the snow block does too; in the game, ice
     * and packed ice use the glass sound and the snow block uses the snow sound.
     */
    public static final Block ICE = new Block("minecraft:ice", Block.Form.FULL, false, SoundType.STONE);
    public static final Block PACKED_ICE = new Block("minecraft:packed_ice", Block.Form.FULL, false, SoundType.STONE);
    public static final Block SNOW_BLOCK = new Block("minecraft:snow_block", Block.Form.FULL, false, SoundType.STONE);
    public static final Block CLAY = new Block("minecraft:clay", Block.Form.FULL, false, SoundType.GRAVEL);
    public static final Block COARSE_DIRT = new Block("minecraft:coarse_dirt", Block.Form.FULL, false, SoundType.GRAVEL);
    public static final Block DIRT = new Block("minecraft:dirt", Block.Form.FULL, false, SoundType.GRAVEL);
    /**
     * The grass block uses the gravel sound here, while the game gives it the grass sound.
     */
    public static final Block GRASS_BLOCK = new Block("minecraft:grass_block", Block.Form.FULL, false, SoundType.GRAVEL);
    public static final Block MYCELIUM = new Block("minecraft:mycelium", Block.Form.FULL, false, SoundType.GRAVEL);
    public static final Block PODZOL = new Block("minecraft:podzol", Block.Form.FULL, false, SoundType.GRAVEL);
    public static final Block ROOTED_DIRT = new Block("minecraft:rooted_dirt", Block.Form.FULL, false, SoundType.GRAVEL);
    public static final Block MUD = new Block("minecraft:mud", Block.Form.FULL, false, SoundType.GRAVEL);
    public static final Block MOSS_BLOCK = new Block("minecraft:moss_block", Block.Form.FULL, false, SoundType.GRAVEL);
    public static final Block SOUL_SOIL = new Block("minecraft:soul_soil", Block.Form.FULL, false, SoundType.GRAVEL);
    public static final Block GRAVEL = new Block("minecraft:gravel", Block.Form.FULL, false, SoundType.SAND);
    public static final Block RED_SAND = new Block("minecraft:red_sand", Block.Form.FULL, false, SoundType.SAND);
    public static final Block SAND = new Block("minecraft:sand", Block.Form.FULL, false, SoundType.SAND);
    public static final Block BOOKSHELF = new Block("minecraft:bookshelf", Block.Form.FULL, false, SoundType.WOOD);
    public static final Block BROWN_MUSHROOM_BLOCK = new Block("minecraft:brown_mushroom_block", Block.Form.FULL, false, SoundType.WOOD);
    public static final Block RED_MUSHROOM_BLOCK = new Block("minecraft:red_mushroom_block", Block.Form.FULL, false, SoundType.WOOD);
    public static final Block MUSHROOM_STEM = new Block("minecraft:mushroom_stem", Block.Form.FULL, false, SoundType.WOOD);
    public static final Block DARK_OAK_LOG = new Block("minecraft:dark_oak_log", Block.Form.FULL, false, SoundType.WOOD);
    public static final Block OAK_LOG = new Block("minecraft:oak_log", Block.Form.FULL, false, SoundType.WOOD);
    public static final Block OAK_PLANKS = new Block("minecraft:oak_planks", Block.Form.FULL, false, SoundType.WOOD);
    public static final Block CRAFTING_TABLE = new Block("minecraft:crafting_table", Block.Form.FULL, false, SoundType.WOOD);
    public static final Block SMITHING_TABLE = new Block("minecraft:smithing_table", Block.Form.FULL, false, SoundType.WOOD);
    /**
     * The anvil has no state properties here, while the game's anvil has a facing property and its
     * own anvil sound.
     */
    public static final Block ANVIL = new Block("minecraft:anvil", Block.Form.PARTIAL, false, SoundType.STONE);
    public static final Block MELON = new Block("minecraft:melon", Block.Form.FULL, false, SoundType.WOOD);
    public static final Block HAY_BLOCK = new Block("minecraft:hay_block", Block.Form.FULL, false, SoundType.WOOD);
    public static final Block TNT = new Block("minecraft:tnt", Block.Form.FULL, false, SoundType.WOOD);
    public static final Block BROWN_WOOL = new Block("minecraft:brown_wool", Block.Form.FULL, false, SoundType.WOOL);
    public static final Block WHITE_WOOL = new Block("minecraft:white_wool", Block.Form.FULL, false, SoundType.WOOL);
    public static final Block DIRT_PATH = new Block("minecraft:dirt_path", Block.Form.PARTIAL, false, SoundType.GRASS);
    public static final Block FARMLAND = new FarmBlock("minecraft:farmland");
    public static final Block MANGROVE_ROOTS = new Block("minecraft:mangrove_roots", Block.Form.PARTIAL, false, SoundType.WOOD);
    public static final Block MUDDY_MANGROVE_ROOTS = new Block("minecraft:muddy_mangrove_roots", Block.Form.FULL, false, SoundType.GRAVEL);
    /**
     * This slab has no state properties, while the game's slabs have a type (top, bottom or
     * double) and a waterlogged property.
     */
    public static final Block DARK_OAK_SLAB = new Block("minecraft:dark_oak_slab", Block.Form.PARTIAL, false, SoundType.WOOD);
    /** A barrel: a right-click opens its slots, as a chest's. */
    public static final Block BARREL = new ContainerBlock("minecraft:barrel", Block.Form.FULL, "Barrel");
    /** A chest: a right-click opens its slots, rows of 9, above the player's inventory. */
    public static final Block CHEST = new ContainerBlock("minecraft:chest", Block.Form.PARTIAL, "Chest");
    public static final Block CHISELED_BOOKSHELF = new ChiseledBookShelfBlock("minecraft:chiseled_bookshelf");
    /**
     * This campfire has only facing and lit, while the game's campfire also has signal_fire and
     * waterlogged.
     */
    public static final Block CAMPFIRE = new Block("minecraft:campfire", Block.Form.PARTIAL, true, SoundType.WOOD, HorizontalDirectionalBlock.FACING, Direction.NORTH, BlockStateProperties.LIT, true);
    public static final Block FURNACE = new FurnaceBlock("minecraft:furnace");
    public static final Block BELL = new BellBlock("minecraft:bell");
    public static final Block WHITE_BED = new BedBlock("minecraft:white_bed");
    public static final Block RED_BED = new BedBlock("minecraft:red_bed");
    public static final Block OAK_DOOR = new DoorBlock("minecraft:oak_door", SoundType.WOOD);
    public static final Block OAK_FENCE = new FenceBlock("minecraft:oak_fence", SoundType.WOOD);
    public static final Block DARK_OAK_FENCE = new FenceBlock("minecraft:dark_oak_fence", SoundType.WOOD);
    public static final Block OAK_FENCE_GATE = new FenceGateBlock("minecraft:oak_fence_gate");
    public static final Block COBBLESTONE_WALL = new WallBlock("minecraft:cobblestone_wall", SoundType.STONE);
    public static final Block MOSSY_COBBLESTONE_WALL = new WallBlock("minecraft:mossy_cobblestone_wall", SoundType.STONE);
    public static final Block MOSSY_STONE_BRICK_WALL = new WallBlock("minecraft:mossy_stone_brick_wall", SoundType.STONE);
    public static final Block STONE_BRICK_WALL = new WallBlock("minecraft:stone_brick_wall", SoundType.STONE);
    public static final Block SCAFFOLDING = new Block("minecraft:scaffolding", Block.Form.PARTIAL, false, SoundType.WOOD);
    public static final Block SOUL_LANTERN = new Block("minecraft:soul_lantern", Block.Form.PARTIAL, false, SoundType.METAL);
    public static final Block AZALEA_LEAVES = new LeavesBlock("minecraft:azalea_leaves");
    public static final Block FLOWERING_AZALEA_LEAVES = new LeavesBlock("minecraft:flowering_azalea_leaves");
    public static final Block JUNGLE_LEAVES = new LeavesBlock("minecraft:jungle_leaves");
    public static final Block MANGROVE_LEAVES = new LeavesBlock("minecraft:mangrove_leaves");
    public static final Block OAK_LEAVES = new LeavesBlock("minecraft:oak_leaves");
    public static final Block WHEAT = new CropBlock("minecraft:wheat");
    public static final Block CARROTS = new CropBlock("minecraft:carrots");
    public static final Block BEETROOTS = new CropBlock("minecraft:beetroots", BlockStateProperties.AGE_3);
    public static final Block COCOA = new Block("minecraft:cocoa", Block.Form.PARTIAL, false, SoundType.WOOD, HorizontalDirectionalBlock.FACING, Direction.NORTH, BlockStateProperties.AGE_2, 0);
    public static final Block TORCH = new Block("minecraft:torch", Block.Form.PASSABLE, false, SoundType.WOOD);
    public static final Block STONE_BUTTON = new Block("minecraft:stone_button", Block.Form.PASSABLE, false, SoundType.STONE);
    public static final Block OAK_SAPLING = new Block("minecraft:oak_sapling", Block.Form.PASSABLE, false, SoundType.GRASS);
    public static final Block MANGROVE_PROPAGULE = new Block("minecraft:mangrove_propagule", Block.Form.PASSABLE, false, SoundType.WOOD);
    public static final Block COBWEB = new Block("minecraft:cobweb", Block.Form.PASSABLE, false, SoundType.STONE);
    public static final Block GLOW_LICHEN = new Block("minecraft:glow_lichen", Block.Form.REPLACEABLE, false, SoundType.GRASS);
    public static final Block HANGING_ROOTS = new Block("minecraft:hanging_roots", Block.Form.REPLACEABLE, false, SoundType.GRASS);
    public static final Block VINE = new Block("minecraft:vine", Block.Form.REPLACEABLE, false, SoundType.GRASS);
    public static final Block MOSS_CARPET = new Block("minecraft:moss_carpet", Block.Form.REPLACEABLE, false, SoundType.GRASS);
    public static final Block OAK_SIGN = new StandingSignBlock("minecraft:oak_sign");
    public static final Block LIGHT = new LightBlock("minecraft:light");
    public static final Block SOUL_FIRE = new BaseFireBlock("minecraft:soul_fire");
    /**
     * Water and lava have no level property here, unlike the game's liquid blocks, and they use
     * the stone sound.
     */
    public static final Block WATER = new Block("minecraft:water", Block.Form.FLUID);
    public static final Block LAVA = new Block("minecraft:lava", Block.Form.FLUID);

    /** A block whose right-click opens its slots (its block entity's), rows of 9, above the player's inventory. */
    private static final class ContainerBlock extends Block {
        private final String title;

        ContainerBlock(String id, Block.Form form, String title) {
            super(id, form, true, SoundType.WOOD);
            this.title = title;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // No check for a solid block or a sitting cat above a chest is made here; in the game,
            // either of these keeps a chest from opening.
            if (!(level.getBlockEntity(pos) instanceof Container slots)) return InteractionResult.PASS;
            // The menu type is always GENERIC_9x3, whatever the row count from getContainerSize()
            // / 9 is. The game picks the chest menu by the chest's size, and a barrel there also
            // sets its open property and plays its open sound, which this stub does not do.
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new ChestMenu(MenuType.GENERIC_9x3, id, inventory, slots,
                    slots.getContainerSize() / 9), Component.literal(title)));
            return InteractionResult.SUCCESS;
        }
    }
}
