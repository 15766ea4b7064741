// Stand-in for Minecraft: ItemArgument (a command argument naming an item by id, e.g. "bread" or "minecraft:bread", with
// its enchantments in brackets as the game writes them: "crossbow[enchantments={levels:{"minecraft:multishot":1}}]").
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

public class ItemArgument implements ArgumentType<ItemInput> {
    private static final Pattern LEVEL = Pattern.compile("\"?([a-z0-9_:./-]+)\"?\\s*:\\s*(\\d+)");
    private final HolderLookup.RegistryLookup<Item> items;
    private final HolderLookup.RegistryLookup<Enchantment> enchantments;

    public ItemArgument(CommandBuildContext context) {
        this.items = context.lookupOrThrow(Registries.ITEM);
        this.enchantments = context.lookupOrThrow(Registries.ENCHANTMENT);
    }

    public static ItemArgument item(CommandBuildContext context) { return new ItemArgument(context); }

    public static ItemInput getItem(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && idChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(text);
        if (id == null || text.isEmpty()) throw new CommandSyntaxException("Invalid item id '" + text + "'", reader.getString(), start);
        var holder = items.get(ResourceKey.create(Registries.ITEM, id));
        if (holder.isEmpty()) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown item '" + id + "'", reader.getString(), start);
        }
        Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
        // Only a lone enchantments component holding a levels map in exactly this shape is
        // understood. Any other component, several components, or spaces around "=" are refused,
        // while Minecraft parses every item component in full SNBT.
        if (reader.canRead() && reader.peek() == '[') {
            int open = reader.getCursor(), close = reader.getString().indexOf(']', open);
            if (close < 0) throw new CommandSyntaxException("Expected ']'", reader.getString(), open);
            String components = reader.getString().substring(open + 1, close);
            int at = components.indexOf("levels:{");
            if (!components.matches("(minecraft:)?enchantments=\\{levels:\\{[^}]*}}") || at < 0)
                throw new CommandSyntaxException("Unknown item components '" + components + "'", reader.getString(), open);
            for (Matcher m = LEVEL.matcher(components.substring(at + 8)); m.find(); ) {
                var e = enchantments.get(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(m.group(1))));
                if (e.isEmpty()) throw new CommandSyntaxException("Unknown enchantment '" + m.group(1) + "'", reader.getString(), open);
                levels.put(e.get(), Integer.parseInt(m.group(2)));
            }
            reader.setCursor(close + 1);
        }
        return new ItemInput(holder.get(), levels);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(items.listElementIds().map(k -> k.location().toString()), builder);
    }

    /** Whether an id may hold the character. */
    private static boolean idChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
