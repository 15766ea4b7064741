// Stand-in for Minecraft's tag data: which ids each tag holds. Members come from a plain table of the vanilla tags
// the project tests, plus every data/<namespace>/tags/<registry>/<path>.json found on the class path
// ({"replace": bool, "values": ["id", "#other_tag", {"id": ..., "required": false}]}).
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public final class TagTable {
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};
    private static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    private static final String[] TIERS = {"wooden", "stone", "golden", "iron", "diamond", "netherite"};

    /** registry path ("item", "block", ...) -> tag id -> raw entries ("ns:id" or "#ns:tag"). */
    private static final Map<String, Map<ResourceLocation, List<String>>> TABLE = new HashMap<>();
    private static final Map<String, Set<ResourceLocation>> RESOLVED = new HashMap<>();
    private static final Map<String, List<String>> FILES = new HashMap<>();

    static {
        for (String r : new String[] {"block", "item"}) {
            for (String w : WOODS) put(r, w + "_logs", w + "_log", w + "_wood", "stripped_" + w + "_log", "stripped_" + w + "_wood");
            put(r, "crimson_stems", "crimson_stem", "crimson_hyphae", "stripped_crimson_stem", "stripped_crimson_hyphae");
            put(r, "warped_stems", "warped_stem", "warped_hyphae", "stripped_warped_stem", "stripped_warped_hyphae");
            put(r, "logs_that_burn", each("#", WOODS, "_logs"));
            put(r, "logs", "#logs_that_burn", "#crimson_stems", "#warped_stems");
            put(r, "planks", join(each("", WOODS, "_planks"), "crimson_planks", "warped_planks", "bamboo_planks"));
            put(r, "saplings", join(each("", new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "cherry"}, "_sapling"),
                    "azalea", "flowering_azalea", "mangrove_propagule"));
            put(r, "leaves", join(each("", WOODS, "_leaves"), "azalea_leaves", "flowering_azalea_leaves"));
            put(r, "wooden_slabs", join(each("", WOODS, "_slab"), "crimson_slab", "warped_slab", "bamboo_slab"));
            put(r, "slabs", "#wooden_slabs", "stone_slab", "smooth_stone_slab", "cobblestone_slab", "mossy_cobblestone_slab",
                    "stone_brick_slab", "mossy_stone_brick_slab", "sandstone_slab", "red_sandstone_slab", "brick_slab",
                    "granite_slab", "diorite_slab", "andesite_slab", "cobbled_deepslate_slab", "deepslate_brick_slab",
                    "blackstone_slab", "nether_brick_slab", "quartz_slab", "bamboo_mosaic_slab");
            put(r, "wooden_stairs", join(each("", WOODS, "_stairs"), "crimson_stairs", "warped_stairs", "bamboo_stairs"));
            put(r, "stairs", "#wooden_stairs", "stone_stairs", "cobblestone_stairs", "mossy_cobblestone_stairs",
                    "stone_brick_stairs", "mossy_stone_brick_stairs", "sandstone_stairs", "red_sandstone_stairs", "brick_stairs",
                    "granite_stairs", "diorite_stairs", "andesite_stairs", "cobbled_deepslate_stairs", "deepslate_brick_stairs",
                    "blackstone_stairs", "nether_brick_stairs", "quartz_stairs", "bamboo_mosaic_stairs");
            put(r, "wooden_fences", join(each("", WOODS, "_fence"), "crimson_fence", "warped_fence", "bamboo_fence"));
            put(r, "fences", "#wooden_fences", "nether_brick_fence");
            put(r, "fence_gates", join(each("", WOODS, "_fence_gate"), "crimson_fence_gate", "warped_fence_gate", "bamboo_fence_gate"));
            put(r, "walls", "cobblestone_wall", "mossy_cobblestone_wall", "stone_brick_wall", "mossy_stone_brick_wall", "brick_wall",
                    "granite_wall", "diorite_wall", "andesite_wall", "sandstone_wall", "red_sandstone_wall", "cobbled_deepslate_wall",
                    "deepslate_brick_wall", "blackstone_wall", "nether_brick_wall", "mud_brick_wall", "end_stone_brick_wall");
            put(r, "wool", each("", COLOURS, "_wool"));
            put(r, "beds", each("", COLOURS, "_bed"));
            put(r, "terracotta", join(each("", COLOURS, "_terracotta"), "terracotta"));
            put(r, "dirt", "dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots");
            put(r, "sand", "sand", "red_sand", "suspicious_sand");
            put(r, "stone_crafting_materials", "cobblestone", "blackstone", "cobbled_deepslate");
            put(r, "stone_tool_materials", "cobblestone", "blackstone", "cobbled_deepslate");
        }
        put("block", "base_stone_overworld", "stone", "granite", "diorite", "andesite", "tuff", "deepslate");
        put("block", "snow", "snow", "snow_block", "powder_snow");
        put("block", "anvil", "anvil", "chipped_anvil", "damaged_anvil");
        put("block", "impermeable", join(each("", COLOURS, "_stained_glass"), "glass", "tinted_glass"));
        put("block", "crops", "beetroots", "carrots", "potatoes", "wheat", "melon_stem", "pumpkin_stem", "torchflower_crop", "pitcher_crop");
        put("item", "coals", "coal", "charcoal");
        put("item", "villager_plantable_seeds", "wheat_seeds", "potato", "carrot", "beetroot_seeds", "torchflower_seeds", "pitcher_pod");
        for (String tool : new String[] {"sword", "axe", "pickaxe", "shovel", "hoe"}) put("item", tool + "s", each("", TIERS, "_" + tool));
        TABLE.get("item").put(ResourceLocation.parse("c:crops"), List.of("minecraft:wheat", "minecraft:carrot", "minecraft:potato",
                "minecraft:beetroot", "minecraft:nether_wart", "minecraft:melon_slice", "minecraft:pumpkin", "minecraft:cocoa_beans",
                "minecraft:sugar_cane", "minecraft:cactus"));
        TABLE.get("item").put(ResourceLocation.parse("c:tools/ranged_weapon"), List.of("minecraft:bow", "minecraft:crossbow"));
        TABLE.get("item").put(ResourceLocation.parse("c:tools/shear"), List.of("minecraft:shears"));
        for (String ore : new String[] {"coal", "copper", "iron", "gold", "redstone", "lapis", "diamond", "emerald"})
            TABLE.get("block").put(ResourceLocation.parse("c:ores/" + ore), List.of("minecraft:" + ore + "_ore", "minecraft:deepslate_" + ore + "_ore"));
        TABLE.get("block").put(ResourceLocation.parse("c:ores"), List.of("#c:ores/coal", "#c:ores/copper", "#c:ores/iron", "#c:ores/gold",
                "#c:ores/redstone", "#c:ores/lapis", "#c:ores/diamond", "#c:ores/emerald"));
        for (String metal : new String[] {"copper", "iron", "gold"})
            TABLE.get("item").put(ResourceLocation.parse("c:raw_materials/" + metal), List.of("minecraft:raw_" + metal));
        put("entity_type", "undead", "zombie", "zombie_villager", "husk", "drowned", "skeleton", "stray", "wither_skeleton", "bogged",
                "phantom", "zombified_piglin", "zoglin", "skeleton_horse", "zombie_horse", "wither");
        put("fluid", "water", "water", "flowing_water");
        put("fluid", "lava", "lava", "flowing_lava");
        put("enchantment", "curse", "binding_curse", "vanishing_curse");
        put("worldgen/biome", "has_structure/desert_pyramid", "desert");
    }

    private TagTable() {}

    private static void put(String registry, String tag, String... entries) {
        List<String> list = new ArrayList<>();
        for (String e : entries) list.add(entry(e));
        TABLE.computeIfAbsent(registry, k -> new HashMap<>()).put(ResourceLocation.withDefaultNamespace(tag), list);
    }

    /** An entry with its namespace spelt out: "#logs" reads "#minecraft:logs". */
    private static String entry(String e) {
        return e.startsWith("#") ? "#" + ResourceLocation.parse(e.substring(1)) : ResourceLocation.parse(e).toString();
    }

    private static String[] each(String prefix, String[] names, String suffix) {
        String[] out = new String[names.length];
        for (int i = 0; i < names.length; i++) out[i] = prefix + names[i] + suffix;
        return out;
    }

    private static String[] join(String[] a, String... b) {
        String[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Raw entries of a tag: the table's, then each class-path file's (a file with "replace": true drops earlier ones);
     *  null when neither knows the tag. */
    private static synchronized List<String> raw(ResourceLocation registry, ResourceLocation tag) {
        String key = registry.getPath() + "|" + tag;
        // Each tag is read once and kept for the life of the class, so tag files added to the
        // class path later are never seen, while the game reads its tags again on each data-pack
        // reload.
        if (FILES.containsKey(key)) return FILES.get(key);
        List<String> out = new ArrayList<>(TABLE.getOrDefault(registry.getPath(), Map.of()).getOrDefault(tag, List.of()));
        boolean found = TABLE.getOrDefault(registry.getPath(), Map.of()).containsKey(tag);
        String file = "data/" + tag.getNamespace() + "/tags/" + registry.getPath() + "/" + tag.getPath() + ".json";
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = TagTable.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources(file);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                    for (JsonElement v : json.getAsJsonArray("values")) {
                        // Every id is taken as written: "required" is ignored and ids unknown to
                        // any registry are kept, while the game drops an optional id it lacks and
                        // reports a missing required one as an error.
                        String id = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                        out.add(entry(id));
                    }
                    found = true;
                }
            }
        } catch (Exception e) {
            // an unreadable tag file adds nothing
        }
        List<String> result = found ? Collections.unmodifiableList(out) : null;
        FILES.put(key, result);
        return result;
    }

    public static boolean exists(ResourceLocation registry, ResourceLocation tag) { return raw(registry, tag) != null; }

    /** Every id the tag holds, nested tags resolved. */
    public static synchronized Set<ResourceLocation> members(ResourceLocation registry, ResourceLocation tag) {
        String key = registry.getPath() + "|" + tag;
        Set<ResourceLocation> done = RESOLVED.get(key);
        if (done != null) return done;
        Set<ResourceLocation> out = new LinkedHashSet<>();
        collect(registry, tag, out, new HashSet<>());
        Set<ResourceLocation> result = Collections.unmodifiableSet(out);
        RESOLVED.put(key, result);
        return result;
    }

    private static void collect(ResourceLocation registry, ResourceLocation tag, Set<ResourceLocation> out, Set<ResourceLocation> seen) {
        List<String> entries = raw(registry, tag);
        // A nested tag that neither the table nor the class path knows, or one met again through a
        // loop, adds nothing and raises nothing here, while the game reports such a reference as
        // an error instead of quietly resolving the tag.
        if (!seen.add(tag) || entries == null) return;
        for (String e : entries) {
            if (e.startsWith("#")) collect(registry, ResourceLocation.parse(e.substring(1)), out, seen);
            else out.add(ResourceLocation.parse(e));
        }
    }

    /** The tags of the table that hold this id (class-path-only tags are found when asked for by name). */
    public static synchronized List<ResourceLocation> tagsContaining(ResourceLocation registry, ResourceLocation id) {
        List<ResourceLocation> out = new ArrayList<>();
        for (ResourceLocation tag : TABLE.getOrDefault(registry.getPath(), Map.of()).keySet())
            if (members(registry, tag).contains(id)) out.add(tag);
        return out;
    }
}
