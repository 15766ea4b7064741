// Stand-in for Minecraft: Item (plain: an id, max stack size, max damage, rarity and default data such as food; used on a
// block it does nothing unless a kind of item says otherwise).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.EnglishName;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemComponentMap;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private static final Map<String, Item> BY_ID = new LinkedHashMap<>();

    private String id = "minecraft:air";
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final ItemComponentMap components;

    public Item(Properties properties) {
        this.maxDamage = properties.maxDamage;
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.rarity = properties.rarity;
        this.components = new ItemComponentMap();
        if (properties.food != null) components.set(DataComponents.FOOD, properties.food);
    }

    /** Names the item with its registry id ("minecraft:bread") and keeps it for the item registry. */
    public static <T extends Item> T register(String id, T item) {
        ((Item) item).id = id;
        synchronized (BY_ID) { BY_ID.putIfAbsent(id, item); }
        return item;
    }
    /** The item registered under the id, or null; for the item registry and Block.asItem. */
    public static Item byId(String id) {
        Items.AIR.getIdString();
        synchronized (BY_ID) { return BY_ID.get(id); }
    }
    /** Every registered item, in order of registration (all of Items first); for the item registry. */
    public static List<Item> all() {
        Items.AIR.getIdString();
        synchronized (BY_ID) { return new ArrayList<>(BY_ID.values()); }
    }

    public String getIdString() { return id; }
    @Override public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }
    public Rarity getRarity() { return rarity; }
    /** The data every stack of this item starts with. */
    public ItemComponentMap components() { return components; }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.getHolder(ResourceLocation.parse(id)).orElseThrow();
    }

    public String getDescriptionId() {
        ResourceLocation rl = ResourceLocation.parse(id);
        return "item." + rl.getNamespace() + "." + rl.getPath();
    }
    /** The item's name: the translation key, with the English name from the id as fallback. */
    public Component getDescription() {
        return Component.translatableWithFallback(getDescriptionId(), EnglishName.of(id));
    }
    public Component getName(ItemStack stack) { return getDescription(); }

    /** What using the item on a block does (after the block's own use); a plain item does nothing. */
    public InteractionResult useOn(UseOnContext ctx) { return InteractionResult.PASS; }

    @Override public String toString() { return id; }

    /** What an item is made with: stack size, durability, rarity, food. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        FoodProperties food;

        public Properties stacksTo(int n) { maxStackSize = n; return this; }
        public Properties durability(int n) { maxDamage = n; return this; }
        public Properties rarity(Rarity r) { rarity = r; return this; }
        public Properties food(FoodProperties f) { food = f; return this; }
    }
}
