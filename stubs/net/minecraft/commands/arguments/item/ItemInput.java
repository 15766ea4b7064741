// Stand-in for Minecraft: ItemInput (an item named in a command, turned into stacks on demand).
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private final Holder<Item> item;

    public ItemInput(Holder<Item> item) { this.item = item; }

    /** A stack of {@code count}; more than one stack's worth fails unless {@code allowOversize}. */
    public ItemStack createItemStack(int count, boolean allowOversize) throws CommandSyntaxException {
        ItemStack stack = new ItemStack(item.value(), count);
        if (!allowOversize && count > stack.getMaxStackSize())
            throw new CommandSyntaxException("Can't give more than " + stack.getMaxStackSize() + " of " + serialize());
        return stack;
    }

    public String serialize() { return String.valueOf(BuiltInRegistries.ITEM.getKey(item.value())); }
}
