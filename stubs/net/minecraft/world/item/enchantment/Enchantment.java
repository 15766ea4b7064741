// Stand-in for Minecraft: Enchantment (plain: name, max level, which items take it, effect amounts per level).
package net.minecraft.world.item.enchantment;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.EnglishName;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;

public final class Enchantment {
    private static final Predicate<Item> ANY_DAMAGEABLE = i -> i.getMaxDamage() > 0;
    /**
     * Axes count as weapons here, so they take knockback and looting, which the game allows on
     * swords but not on axes.
     */
    private static final Predicate<Item> WEAPON = i -> i instanceof SwordItem || i.getIdString().endsWith("_axe");
    /**
     * Every TieredItem counts, swords included, so swords take efficiency, silk touch and fortune,
     * which the game does not allow.
     */
    private static final Predicate<Item> TOOL = i -> i instanceof TieredItem;
    private static final Predicate<Item> ARMOR = i -> i instanceof ArmorItem;
    private static final Predicate<Item> BOW = i -> i == Items.BOW;
    private static final Predicate<Item> CROSSBOW = i -> i == Items.CROSSBOW;

    /**
     * Only these twenty exist; the game loads its enchantments from data and has many more.
     */
    private static final List<Enchantment> ALL = List.of(
            new Enchantment("minecraft:protection", 4, ARMOR, Map.of()),
            new Enchantment("minecraft:sharpness", 5, WEAPON, Map.of()),
            new Enchantment("minecraft:smite", 5, WEAPON, Map.of()),
            new Enchantment("minecraft:knockback", 2, WEAPON, Map.of()),
            new Enchantment("minecraft:fire_aspect", 2, WEAPON, Map.of()),
            new Enchantment("minecraft:looting", 3, WEAPON, Map.of()),
            new Enchantment("minecraft:efficiency", 5, TOOL, Map.of()),
            new Enchantment("minecraft:silk_touch", 1, TOOL, Map.of()),
            new Enchantment("minecraft:fortune", 3, TOOL, Map.of()),
            new Enchantment("minecraft:unbreaking", 3, ANY_DAMAGEABLE, Map.of()),
            new Enchantment("minecraft:power", 5, BOW, Map.of()),
            new Enchantment("minecraft:punch", 2, BOW, Map.of()),
            new Enchantment("minecraft:flame", 1, BOW, Map.of()),
            new Enchantment("minecraft:infinity", 1, BOW, Map.of()),
            new Enchantment("minecraft:quick_charge", 3, CROSSBOW, Map.of(EnchantmentEffectComponents.CROSSBOW_CHARGE_TIME, 0.25f)),
            new Enchantment("minecraft:multishot", 1, CROSSBOW, Map.of(EnchantmentEffectComponents.PROJECTILE_COUNT, 2f)),
            new Enchantment("minecraft:piercing", 4, CROSSBOW, Map.of()),
            new Enchantment("minecraft:mending", 1, ANY_DAMAGEABLE, Map.of(EnchantmentEffectComponents.REPAIR_WITH_XP, 2f)),
            new Enchantment("minecraft:binding_curse", 1, ARMOR, Map.of()),
            new Enchantment("minecraft:vanishing_curse", 1, ANY_DAMAGEABLE, Map.of()));

    private final String id;
    private final int maxLevel;
    private final Predicate<Item> supported;
    private final Map<DataComponentType<Float>, Float> effects;

    public Enchantment(String id, int maxLevel, Predicate<Item> supported, Map<DataComponentType<Float>, Float> effects) {
        this.id = id;
        this.maxLevel = maxLevel;
        this.supported = supported;
        this.effects = Map.copyOf(effects);
    }

    /** The vanilla enchantments this stand-in knows, for the enchantment registry. */
    public static List<Enchantment> all() { return ALL; }

    public Component description() {
        String english = id.endsWith("_curse") ? "Curse of " + EnglishName.of(id.substring(0, id.length() - 6)) : EnglishName.of(id);
        return Component.translatableWithFallback("enchantment." + id.replace(':', '.'), english);
    }
    public int getMaxLevel() { return maxLevel; }
    public boolean canEnchant(ItemStack stack) { return supported.test(stack.getItem()); }
    /** The effect's amount at level 1, or null when the enchantment has no such effect. */
    public Float effect(DataComponentType<Float> type) { return effects.get(type); }

    /** "Sharpness III": the name and, above level 1 or for multi-level enchantments, the level in numerals. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        // No colour is added, whereas the game shows curses in red and other enchantments in grey.
        MutableComponent name = enchantment.value().description().copy();
        if (level != 1 || enchantment.value().getMaxLevel() != 1)
            name.append(" ").append(Component.translatableWithFallback("enchantment.level." + level, roman(level)));
        return name;
    }

    private static String roman(int n) {
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        return n >= 1 && n <= 10 ? r[n] : Integer.toString(n);
    }

    @Override public String toString() { return id; }
}
