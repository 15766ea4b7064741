// Stand-in for Minecraft: BlockState (plain: a block with its property values; setValue gives a new state).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) {
        for (Holder<Block> h : BuiltInRegistries.BLOCK.getTagOrEmpty(tag)) if (h.value() == block) return true;
        return false;
    }

    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + this);
        return p.getValueClass().cast(v);
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + this);
        if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + block);
        if (values.get(p).equals(value)) return this;
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, value);
        return new BlockState(block, m);
    }

    public boolean isAir() { return block.form() == Block.Form.AIR; }
    public boolean liquid() { return block.form() == Block.Form.FLUID; }
    public boolean canBeReplaced() {
        Block.Form f = block.form();
        return f == Block.Form.AIR || f == Block.Form.REPLACEABLE || f == Block.Form.FLUID;
    }
    public boolean hasBlockEntity() { return block.hasBlockEntity(); }
    public SoundType getSoundType() { return block.getSoundType(); }

    /** Water for water blocks and waterlogged states, lava for lava, otherwise empty. */
    public FluidState getFluidState() {
        // Only the id and waterlogged flag are checked, so a water or lava block at any level
        // gives one fixed state; in Minecraft, a liquid block with a level above 0 gives a flowing
        // fluid state.
        String id = block.getIdString();
        if (id.equals("minecraft:lava")) return FluidState.LAVA;
        if (id.equals("minecraft:water") || values.get(BlockStateProperties.WATERLOGGED) == Boolean.TRUE) return FluidState.WATER;
        return FluidState.EMPTY;
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        // Every FULL or PARTIAL block collides as a whole cube, so fences collide only one block
        // high and an open gate or door still blocks; in Minecraft, each block has its own
        // collision shape, and an open fence gate has none.
        return switch (block.form()) {
            case FULL, PARTIAL -> VoxelShape.BLOCK;
            default -> VoxelShape.EMPTY;
        };
    }
    /** Full cubes are sturdy on every face; nothing else is. */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) { return block.form() == Block.Form.FULL; }
    /** Full cubes suffocate whoever has its eyes in them; nothing else does. */
    public boolean isSuffocating(Level level, BlockPos pos) { return block.form() == Block.Form.FULL; }
    /** Anything may stand where it is placed except on nothing: it needs a sturdy block below. */
    public boolean canSurvive(Level level, BlockPos pos) {
        // In Minecraft, a block may stand anywhere by default and only some blocks check what is
        // below, while this stub asks every block for a sturdy top face below it.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItemOn(this, level, hit.getBlockPos(), player, hit);
    }

    /** Turns horizontal facings and the 16-step sign rotation. */
    public BlockState rotate(Rotation rot) {
        BlockState s = this;
        for (Property<?> p : values.keySet()) {
            Comparable<?> v = values.get(p);
            if (v instanceof Direction d && d.getAxis().isHorizontal()) {
                @SuppressWarnings("unchecked") Property<Direction> dp = (Property<Direction>) p;
                s = s.setValue(dp, rot.rotate(d));
            } else if (p == BlockStateProperties.ROTATION_16) {
                s = s.setValue(BlockStateProperties.ROTATION_16, rot.rotate((Integer) v, 16));
            }
        }
        return s;
    }

    @Override public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }
    @Override public String toString() {
        if (values.isEmpty()) return "Block{" + block.getIdString() + "}";
        StringBuilder b = new StringBuilder("Block{" + block.getIdString() + "}[");
        boolean first = true;
        for (var e : values.entrySet()) {
            if (!first) b.append(',');
            first = false;
            b.append(e.getKey().getName()).append('=').append(nameOf(e.getKey(), e.getValue()));
        }
        return b.append(']').toString();
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> p, Comparable<?> v) { return p.getName((T) v); }
}
