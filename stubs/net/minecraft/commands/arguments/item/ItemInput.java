// Stand-in for Minecraft: ItemInput (an item named in a command, with its enchantments, turned into stacks on demand).
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public class ItemInput {
    private final Holder<Item> item;
    private final Map<Holder<Enchantment>, Integer> enchantments;

    public ItemInput(Holder<Item> item) { this(item, Map.of()); }

    public ItemInput(Holder<Item> item, Map<Holder<Enchantment>, Integer> enchantments) {
        this.item = item;
        this.enchantments = Map.copyOf(enchantments);
    }

    /** A stack of {@code count}; more than one stack's worth fails unless {@code allowOversize}. */
    public ItemStack createItemStack(int count, boolean allowOversize) throws CommandSyntaxException {
        ItemStack stack = new ItemStack(item.value(), count);
        enchantments.forEach(stack::enchant);
        if (!allowOversize && count > stack.getMaxStackSize())
            throw new CommandSyntaxException("Can't give more than " + stack.getMaxStackSize() + " of " + serialize());
        return stack;
    }

    public String serialize() { return String.valueOf(BuiltInRegistries.ITEM.getKey(item.value())); }
}
