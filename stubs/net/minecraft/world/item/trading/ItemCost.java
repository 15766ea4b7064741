// Stand-in for Minecraft: ItemCost (plain: an item, a count and the components the payment must carry).
package net.minecraft.world.item.trading;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPredicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Holder<Item> item, int count, DataComponentPredicate components) {
    public ItemCost(ItemLike item, int count) {
        this(item.asItem().builtInRegistryHolder(), count, DataComponentPredicate.EMPTY);
    }

    /** A stack of the cost: the item and count. */
    public ItemStack itemStack() { return new ItemStack(item.value(), count); }
    /** True when the stack is the item and carries the required components (the count is not checked). */
    public boolean test(ItemStack stack) { return stack.is(item.value()) && components.test(stack); }
}
