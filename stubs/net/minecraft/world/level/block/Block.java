// Stand-in for Minecraft: Block (plain: an id, a form that decides air/collision/sturdiness, properties with defaults).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class Block implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    /**
     * How the block occupies its space: AIR (nothing), FULL (a solid cube), PARTIAL (collides but
     * no sturdy faces, e.g. fences, beds, slabs), PASSABLE (no collision, e.g. torches, crops,
     * signs), REPLACEABLE (no collision and may be built over, e.g. grass, vines), FLUID.
     */
    public enum Form { AIR, FULL, PARTIAL, PASSABLE, REPLACEABLE, FLUID }

    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();

    private final String id;
    private final Form form;
    private final boolean blockEntity;
    private final SoundType soundType;
    private final BlockState defaultState;

    public Block(String id, Form form) { this(id, form, false, SoundType.STONE); }

    /** propertyDefaults alternates each Property and its default value. */
    public Block(String id, Form form, boolean blockEntity, SoundType soundType, Object... propertyDefaults) {
        this.id = id;
        this.form = form;
        this.blockEntity = blockEntity;
        this.soundType = soundType;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (int i = 0; i + 1 < propertyDefaults.length; i += 2)
            values.put((Property<?>) propertyDefaults[i], (Comparable<?>) propertyDefaults[i + 1]);
        this.defaultState = new BlockState(this, values);
        synchronized (BY_ID) { BY_ID.putIfAbsent(id, this); }
    }

    /** Every block made so far, in order of creation (all of Blocks first); for the block registry. */
    public static List<Block> all() {
        Blocks.AIR.getIdString();
        synchronized (BY_ID) { return List.copyOf(BY_ID.values()); }
    }

    /** The registry id, e.g. "minecraft:stone". */
    public String getIdString() { return id; }
    public Form form() { return form; }
    public boolean hasBlockEntity() { return blockEntity; }
    public SoundType getSoundType() { return soundType; }
    public BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return new StateDefinition<>(this, defaultState.getProperties()); }
    /** Seconds-ish hardness: -1 for unbreakable blocks, 0 for air and things that break at a touch. */
    public float defaultDestroyTime() {
        return switch (id) {
            case "minecraft:bedrock", "minecraft:barrier", "minecraft:light", "minecraft:command_block",
                 "minecraft:structure_block", "minecraft:end_portal_frame" -> -1f;
            default -> switch (form) {
                case AIR, PASSABLE, REPLACEABLE -> 0f;
                case FLUID -> 100f;
                default -> 1.5f;
            };
        };
    }

    /** The item of the same id, or air when the block has no item. */
    @Override public Item asItem() {
        Item item = Item.byId(id);
        return item == null ? Items.AIR : item;
    }

    /** What right-clicking the block with an empty hand does; plain blocks do nothing. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Called by BlockState.useWithoutItem. */
    public final InteractionResult useWithoutItemOn(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return useWithoutItem(state, level, pos, player, hit);
    }

    /** The block entity for a newly placed block that has one: a container for chests and barrels, a furnace, sign or banner, else plain data. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        if (!blockEntity) return null;
        if (this instanceof FurnaceBlock || this instanceof BlastFurnaceBlock) return new FurnaceBlockEntity(pos, state);
        if (this instanceof StandingSignBlock) return new SignBlockEntity(pos, state);
        return switch (id) {
            case "minecraft:chest", "minecraft:trapped_chest" -> new ChestBlockEntity(pos, state);
            case "minecraft:barrel" -> new BarrelBlockEntity(pos, state);
            default -> id.endsWith("_banner") ? new BannerBlockEntity(pos, state) : new BlockEntity(pos, state);
        };
    }

    /** A number for the state, stable for the run (used for block-break effects). */
    public static int getId(BlockState state) {
        synchronized (STATE_IDS) {
            int i = STATE_IDS.indexOf(state);
            if (i >= 0) return i;
            STATE_IDS.add(state);
            return STATE_IDS.size() - 1;
        }
    }

    /** Shapes do not join here: the state is kept as it is. */
    public static BlockState updateFromNeighbourShapes(BlockState state, Level level, BlockPos pos) { return state; }

    /** Drops the stack as an item entity at the centre of the block. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    @Override public String toString() { return "Block{" + id + "}"; }
}
