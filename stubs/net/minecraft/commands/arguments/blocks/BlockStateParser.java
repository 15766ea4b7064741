// Stand-in for Minecraft: BlockStateParser (reads "ns:block[prop=value,...]{nbt}" into a block state).
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {}

    private BlockStateParser() {}

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        return parseForBlock(blocks, new StringReader(text), allowNbt);
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && "[{ ".indexOf(reader.peek()) < 0) reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(name);
        Block block = id == null ? null : blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(h -> h.value()).orElse(null);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + name + "'", reader.getString(), start);
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> set = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                int at = reader.getCursor();
                String key = readWord(reader);
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                String value = readWord(reader);
                Property<?> prop = null;
                for (Property<?> p : state.getProperties()) if (p.getName().equals(key)) prop = p;
                if (prop == null) throw new CommandSyntaxException("Block " + id + " does not have property '" + key + "'", reader.getString(), at);
                state = withValue(state, prop, value, set, reader, at);
                reader.skipWhitespace();
                // Without a comma the loop just reads the next property, so "[a=1 b=2]" is
                // accepted. A repeated property is also allowed, and its later value wins.
                // Minecraft refuses both.
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        CompoundTag nbt = null;
        if (allowNbt && reader.canRead() && reader.peek() == '{') {
            // The whole rest of the input goes to the tag parser and the cursor moves to the end.
            // Minecraft reads just the compound and leaves the cursor right after it.
            nbt = TagParser.parseTag(reader.getRemaining());
            reader.setCursor(reader.getTotalLength());
        }
        return new BlockResult(state, set, nbt);
    }

    private static String readWord(StringReader reader) {
        int s = reader.getCursor();
        while (reader.canRead() && ",]= ".indexOf(reader.peek()) < 0) reader.skip();
        return reader.getString().substring(s, reader.getCursor());
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String text,
            Map<Property<?>, Comparable<?>> set, StringReader reader, int at) throws CommandSyntaxException {
        T v = p.getValue(text).orElse(null);
        if (v == null) throw new CommandSyntaxException("Block property '" + p.getName() + "' can't take value '" + text + "'", reader.getString(), at);
        set.put(p, v);
        return state.setValue(p, v);
    }
}
