/*
 * Prices items for town markets from a JSON file in the config folder, and creates that file with
 * defaults when it is missing. value is the entry point. It calls refresh, which rereads the file
 * at most every five seconds and only when its modification time has changed. load parses the file
 * into fresh maps and then swaps them into the volatile fields, so value reads them without taking
 * a lock. A price is a base value plus the sum of the item's enchantment prices. The base comes
 * from the item's name, else from the first matching tag, else from ZenteTra's per-stack price
 * divided by the stack size.
 */
package net.zentetra.additions;

import com.alex.test.village.economy.MarketPrices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.fml.loading.FMLPaths;

/**
 * What the items at town markets sell for, as a server file - changes are used
 * within a few seconds of saving, with no reload or restart needed. Values are
 * in emeralds for one item.
 * <p>
 * Anything not listed is looked up in ZenteTra's own price for it (divided by
 * the stack size) unless zentetra_fallback is false. "not_for_sale" is never
 * listed; empty hands are never listed either.
 */
public final class MarketPriceList {
    private MarketPriceList() {}

    private static final Path FILE =
            FMLPaths.CONFIGDIR.get().resolve("zentetra_additions").resolve("market_prices.json");
    /**
     * Pretty printing keeps the generated file readable for hand editing, and with HTML escaping
     * off, characters such as "=" in the _comment text are written as-is rather than as unicode
     * escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * These settings are replaced wholesale by load, never mutated in place, so a reader sees
     * either the old map or the new one.
     */
    private static volatile Map<Item, Double> items = Map.of();
    private static volatile Map<TagKey<Item>, Double> tags = Map.of();
    private static volatile Set<Item> notForSale = Set.of(Items.EMERALD, Items.EMERALD_BLOCK);
    private static volatile boolean zenteTraFallback = true;
    private static volatile Map<ResourceLocation, double[]> enchantments = Map.of();
    private static volatile double perEnchantLevel = 2.0;

    /**
     * Long.MIN_VALUE means nothing has been loaded yet, which makes refresh skip its five-second
     * throttle until a first successful read of the modification time.
     */
    private static long loadedStamp = Long.MIN_VALUE;
    /**
     * Read and written only inside the synchronized refresh.
     */
    private static long lastCheck;

    /**
     * What an item sells for: its base price plus whatever its enchantments add.
     */
    public static double value(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        refresh();
        Item item = stack.getItem();
        // Not-for-sale items are worth zero even when they also have a listed price or a matching
        // tag.
        if (notForSale.contains(item)) return 0;
        double base = baseValue(stack);
        // Enchantments only add to an item that has a base price, so an unlisted enchanted item
        // stays at zero rather than being priced by its enchantments alone.
        if (base <= 0) return 0;
        return base + enchantValue(stack);
    }

    /**
     * The item's own price, from the list, a matching tag, or ZenteTra's
     * own prices. Zero means not listed at all.
     */
    private static double baseValue(ItemStack stack) {
        Item item = stack.getItem();
        Double v = items.get(item);
        // A listed name wins over every tag, and a negative entry counts as zero, meaning not
        // listed.
        if (v != null) return Math.max(0, v);
        // Tags are kept in file order by a LinkedHashMap, so when several tags match, the first
        // one written in the file decides.
        for (Map.Entry<TagKey<Item>, Double> e : tags.entrySet()) {
            if (stack.is(e.getKey())) return Math.max(0, e.getValue());
        }
        if (!zenteTraFallback) return 0;
        try {
            int perStack = MarketPrices.basePrice(item);
            // The ZenteTra price is for a whole stack. For example, 32 for an item that stacks to
            // 64 gives 0.5 per item, and the max(1, ...) guards against a stack size of zero.
            return perStack <= 0 ? 0 : perStack / (double) Math.max(1, stack.getMaxStackSize());
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /**
     * What one enchantment level adds to an item's price. "minecraft:sharpness:
     * [2, 4, 8, 20, 40]" costs 2 at I, 4 at II and so on; a single number means
     * "that much per level", and anything not listed takes per_level.
     * Levels beyond the list grow at the same rate per level, so a
     * sharpness VII isn't worth only as much as a V.
     */
    static double enchantPrice(ResourceLocation id, int level) {
        double[] p = id == null ? null : enchantments.get(id);
        // No id, for an enchantment not in a registry, or no list falls back to per_level times
        // the level, so at the default of 2, Unbreaking III adds 6.
        if (p == null || p.length == 0) return perEnchantLevel * level;
        if (level <= p.length) return p[Math.max(1, level) - 1];
        // Past the list, the last price is spread evenly per level. With [2, 4, 8, 20, 40],
        // Sharpness VII gives 40 × 7 / 5 = 56.
        return p[p.length - 1] * level / p.length;
    }

    static double enchantValue(ItemStack stack) {
        double v = 0;
        // Stored enchantments are summed as well, so an enchanted book is priced by the
        // enchantments it carries on top of its own base price.
        for (var type : List.of(DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS)) {
            ItemEnchantments ench = stack.get(type);
            if (ench == null) continue;
            for (Object2IntMap.Entry<Holder<Enchantment>> e : ench.entrySet()) {
                ResourceLocation id = e.getKey().unwrapKey().map(k -> k.location()).orElse(null);
                v += enchantPrice(id, e.getIntValue());
            }
        }
        return v;
    }

    static synchronized void refresh() {
        long now = System.currentTimeMillis();
        // Once something has loaded, the file is checked at most once every five seconds, and
        // calls in between return at once.
        if (now - lastCheck < 5000 && loadedStamp != Long.MIN_VALUE) return;
        lastCheck = now;
        try {
            // A missing file is recreated with defaults, so deleting it resets the prices.
            if (!Files.exists(FILE)) writeDefaults();
            long stamp = Files.getLastModifiedTime(FILE).toMillis();
            if (stamp == loadedStamp) return;
            // The stamp is taken before parsing, so a file that fails to parse is not read again
            // until it is saved with a new modification time.
            loadedStamp = stamp;
            load(JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject());
            Log.info("Village market prices read: " + items.size() + " items, " + tags.size() + " tags");
        } catch (IOException | RuntimeException e) {
            Log.error("Village market prices: couldn't read " + FILE + " (the last good prices are kept)", e);
        }
    }

    private static void load(JsonObject o) {
        Map<Item, Double> i = new HashMap<>();
        // Everything is built in locals first, so an exception partway through the file changes
        // none of the live settings.
        Map<TagKey<Item>, Double> t = new LinkedHashMap<>();
        Set<Item> nfs = new HashSet<>();
        if (o.has("items")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("items").entrySet()) {
                ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                // Unknown item names are skipped without a warning, which lets the file list items
                // from mods that aren't installed.
                if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                    i.put(BuiltInRegistries.ITEM.get(id), e.getValue().getAsDouble());
                }
            }
        }
        if (o.has("tags")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("tags").entrySet()) {
                ResourceLocation id = ResourceLocation.tryParse(
                        e.getKey().startsWith("#") ? e.getKey().substring(1) : e.getKey());
                if (id != null) t.put(TagKey.create(Registries.ITEM, id), e.getValue().getAsDouble());
            }
        }
        if (o.has("not_for_sale")) {
            for (JsonElement e : o.getAsJsonArray("not_for_sale")) {
                ResourceLocation id = ResourceLocation.tryParse(e.getAsString());
                if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                    nfs.add(BuiltInRegistries.ITEM.get(id));
                }
            }
        }
        nfs.add(Items.EMERALD); // emeralds are never for sale, whatever the file says
        Map<ResourceLocation, double[]> en = new HashMap<>();
        double per = 2.0;
        if (o.has("enchantments")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("enchantments").entrySet()) {
                // per_level sits among the enchantment ids as a reserved key rather than as a
                // separate setting.
                if (e.getKey().equals("per_level")) {
                    per = e.getValue().getAsDouble();
                    continue;
                }
                ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                if (id == null) continue;
                if (e.getValue().isJsonArray()) {
                    JsonArray arr = e.getValue().getAsJsonArray();
                    // An empty list is stored as is, and enchantPrice treats it like an unlisted
                    // enchantment, using per_level.
                    double[] p = new double[arr.size()];
                    for (int k = 0; k < p.length; k++) p[k] = arr.get(k).getAsDouble();
                    en.put(id, p);
                } else {
                    // One number means "that much for each level", spelled out
                    // for levels I to V.
                    double each = e.getValue().getAsDouble();
                    int top = 5;
                    double[] p = new double[top];
                    // A single number such as 3 becomes [3, 6, 9, 12, 15]. Level VI then
                    // extrapolates to 15 × 6 / 5 = 18, so the price stays linear beyond V.
                    for (int k = 0; k < top; k++) p[k] = each * (k + 1);
                    en.put(id, p);
                }
            }
        }
        enchantments = en;
        perEnchantLevel = per;
        items = i;
        tags = t;
        notForSale = nfs;
        // A missing zentetra_fallback key means true, while a present key must hold a boolean.
        zenteTraFallback = !o.has("zentetra_fallback") || o.get("zentetra_fallback").getAsBoolean();
    }

    private static JsonArray levels(double... p) {
        JsonArray a = new JsonArray();
        for (double d : p) a.add(d);
        return a;
    }

    /**
     * The defaults are built as JSON and written out. Nothing is assigned to the live settings
     * here, and the next step of refresh reads the file back through load.
     */
    private static void writeDefaults() throws IOException {
        JsonObject o = new JsonObject();
        JsonArray c = new JsonArray();
        c.add("Village market prices: the market value of ONE item, in emeralds. Decimals are fine (0.25 = a quarter of an emerald).");
        c.add("A lot's price may be from price_below_percent under to price_above_percent over its value (server config [village_market]).");
        c.add("items: by name (any mod's items, e.g. \"create:brass_ingot\"). tags: by item tag, e.g. \"c:ingots/silver\". Names beat tags.");
        c.add("Anything not listed uses ZenteTra's own price (what its Merchant pays for a stack, divided by the stack) unless zentetra_fallback is false.");
        c.add("not_for_sale: never listed (emeralds always). Saved changes are used within a few seconds; no restart or command needed.");
        c.add("enchantments: what an enchantment adds to an item. One number = that much per level (Unbreaking III = 3 x it). A list = the price at each level, I first ([2, 4, 8, 20, 40] makes Sharpness IV 20 and V 40). per_level for any not listed. Enchanted books add theirs to the book.");
        o.add("_comment", c);
        o.addProperty("zentetra_fallback", true);
        JsonObject it = new JsonObject();
        Object[][] d = {
                {"minecraft:diamond", 4}, {"minecraft:diamond_block", 36},
                {"minecraft:netherite_scrap", 10}, {"minecraft:ancient_debris", 10},
                {"minecraft:netherite_ingot", 45},
                {"minecraft:gold_ingot", 1}, {"minecraft:gold_block", 9}, {"minecraft:gold_nugget", 0.1},
                {"minecraft:raw_gold", 0.8}, {"minecraft:iron_ingot", 0.5},
                {"minecraft:iron_block", 4.5}, {"minecraft:raw_iron", 0.4},
                {"minecraft:copper_ingot", 0.15}, {"minecraft:copper_block", 1.35},
                {"minecraft:lapis_lazuli", 0.1}, {"minecraft:redstone", 0.1},
                {"minecraft:quartz", 0.15}, {"minecraft:amethyst_shard", 0.15},
                {"minecraft:coal", 0.08}, {"minecraft:obsidian", 0.3},
                {"minecraft:crying_obsidian", 0.6},
                {"minecraft:golden_apple", 3}, {"minecraft:enchanted_golden_apple", 64},
                {"minecraft:golden_carrot", 0.4}, {"minecraft:ender_pearl", 1},
                {"minecraft:blaze_rod", 1}, {"minecraft:ghast_tear", 2},
                {"minecraft:shulker_shell", 8}, {"minecraft:experience_bottle", 1},
                {"minecraft:name_tag", 4}, {"minecraft:saddle", 4},
                {"minecraft:totem_of_undying", 32}, {"minecraft:elytra", 96},
                {"minecraft:nether_star", 64}, {"minecraft:trident", 32},
                {"minecraft:heart_of_the_sea", 24}, {"minecraft:nautilus_shell", 3},
                {"minecraft:wither_skeleton_skull", 12}, {"minecraft:dragon_breath", 4},
                {"minecraft:echo_shard", 6}, {"minecraft:prismarine_crystals", 0.3},
                {"minecraft:enchanted_book", 1}, {"minecraft:book", 0.5},
                {"minecraft:bookshelf", 1.5}, {"minecraft:leather", 0.2},
                {"minecraft:white_wool", 0.1}, {"minecraft:bread", 0.08},
                {"minecraft:cooked_beef", 0.1}, {"minecraft:wheat", 0.05}};
        // Ints and decimals in the table both become JSON numbers through Number.doubleValue.
        for (Object[] e : d) it.addProperty((String) e[0], ((Number) e[1]).doubleValue());
        o.add("items", it);
        JsonObject tg = new JsonObject();
        tg.addProperty("c:ingots/silver", 0.8);
        tg.addProperty("c:ingots/tin", 0.15);
        tg.addProperty("c:gems/ruby", 3);
        tg.addProperty("c:gems/sapphire", 3);
        o.add("tags", tg);
        JsonObject en = new JsonObject();
        en.addProperty("per_level", 2);
        en.add("minecraft:mending", levels(64));
        en.addProperty("minecraft:silk_touch", 8);
        en.add("minecraft:fortune", levels(4, 10, 40));
        en.add("minecraft:looting", levels(4, 10, 40));
        en.add("minecraft:sharpness", levels(2, 4, 8, 20, 40));
        en.add("minecraft:efficiency", levels(2, 4, 8, 20, 40));
        en.addProperty("minecraft:infinity", 8);
        en.addProperty("minecraft:frost_walker", 3);
        en.addProperty("minecraft:swift_sneak", 6);
        en.addProperty("minecraft:binding_curse", 0);
        en.addProperty("minecraft:vanishing_curse", 0);
        o.add("enchantments", en);
        JsonArray nfs = new JsonArray();
        nfs.add("minecraft:emerald");
        nfs.add("minecraft:emerald_block");
        nfs.add("minecraft:bedrock");
        nfs.add("minecraft:command_block");
        o.add("not_for_sale", nfs);
        // The parent folder is created first, because writing into a missing folder throws.
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, GSON.toJson(o), StandardCharsets.UTF_8);
    }
}
