// Stand-in for Minecraft: ItemStack (plain: an item, a count and data components over the item's defaults).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.ItemStackNbt;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private final Item item;
    private int count;
    /** Changes against the item's default data: a value, or Optional.empty() for a removed default. */
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }
    private ItemStack(Void empty) { this.item = null; this.count = 0; }

    // --- item and count ---

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { if (this != EMPTY) count = n; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return !isEmpty() && getItemHolder().is(tag); }

    /** Takes up to n items off this stack into a new stack. */
    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }
    public ItemStack copy() { return copyWithCount(getCount()); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, n);
        c.patch.putAll(patch);
        return c;
    }

    /**
     * Minecraft reads the stack's own max stack size component, so one stack can override it; this
     * stub always uses the item's default.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    /**
     * Minecraft raises an enchanted common or uncommon item to rare and a rare one to epic; this
     * stub raises each by one step and leaves rare as rare.
     */
    public Rarity getRarity() { return isEnchanted() && getItem().getRarity().ordinal() < Rarity.RARE.ordinal() ? Rarity.values()[getItem().getRarity().ordinal() + 1] : getItem().getRarity(); }

    // --- damage ---

    public int getMaxDamage() { return getItem().getMaxDamage(); }
    /**
     * Minecraft also treats an item with the unbreakable component as not damageable; this stub
     * checks only the maximum damage.
     */
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    public int getDamageValue() { Integer d = get(DataComponents.DAMAGE); return d == null ? 0 : d; }
    public void setDamageValue(int d) { set(DataComponents.DAMAGE, Math.max(0, Math.min(d, getMaxDamage()))); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    // --- data components ---

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<?> v = patch.get(type);
        if (v != null) return (T) v.orElse(null);
        return getItem().components().get(type);
    }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }
    /** Sets the value (null removes it) and returns the previous one. */
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked") T old = (T) get(type);
        Object base = getItem().components().get((DataComponentType<?>) type);
        if (Objects.equals(value, base)) patch.remove(type);
        else patch.put(type, Optional.ofNullable(value));
        return old;
    }
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        set(type, null);
        return old;
    }
    /** The changes against the item's defaults. */
    public Map<DataComponentType<?>, Optional<?>> getComponentsPatch() { return java.util.Collections.unmodifiableMap(patch); }

    // --- names and enchantments ---

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }
    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantments());
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    // --- comparison ---

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    // --- NBT ---

    /** {id, count, components}; fails for an empty stack, like the game. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return ItemStackNbt.write(this, patch);
    }
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return Optional.ofNullable(ItemStackNbt.read(registries, tag));
    }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty()) return EMPTY;
        ItemStack s = ItemStackNbt.read(registries, tag);
        return s == null ? EMPTY : s;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
