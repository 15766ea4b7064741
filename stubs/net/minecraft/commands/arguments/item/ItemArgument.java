// Stand-in for Minecraft: ItemArgument (a command argument naming an item by id, e.g. "bread" or "minecraft:bread").
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemArgument implements ArgumentType<ItemInput> {
    private final HolderLookup.RegistryLookup<Item> items;

    public ItemArgument(CommandBuildContext context) { this.items = context.lookupOrThrow(Registries.ITEM); }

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
        return new ItemInput(holder.get());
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
