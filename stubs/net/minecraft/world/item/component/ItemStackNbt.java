// Stand-in helper: writes and reads an ItemStack as NBT ({id, count, components}); texts are kept as plain text.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.Unit;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStackNbt {
    private static final List<DataComponentType<?>> KNOWN = List.of(DataComponents.CUSTOM_DATA, DataComponents.DAMAGE,
            DataComponents.CUSTOM_NAME, DataComponents.ITEM_NAME, DataComponents.LORE, DataComponents.ENCHANTMENTS,
            DataComponents.STORED_ENCHANTMENTS, DataComponents.REPAIR_COST, DataComponents.HIDE_ADDITIONAL_TOOLTIP,
            DataComponents.ENCHANTMENT_GLINT_OVERRIDE, DataComponents.WRITTEN_BOOK_CONTENT);

    private ItemStackNbt() {}

    public static CompoundTag write(ItemStack stack, Map<DataComponentType<?>, Optional<?>> patch) {
        CompoundTag t = new CompoundTag();
        t.putString("id", stack.getItem().getIdString());
        t.putInt("count", stack.getCount());
        CompoundTag comps = new CompoundTag();
        for (var e : patch.entrySet()) {
            String name = e.getKey().name();
            if (e.getValue().isEmpty()) { comps.put("!" + name, new CompoundTag()); continue; }
            Tag v = encode(e.getValue().get());
            // Values of a type that encode does not handle are left out with no error, whereas the
            // game's codec writes every component in the patch.
            if (v != null) comps.put(name, v);
        }
        if (!comps.isEmpty()) t.put("components", comps);
        return t;
    }

    /** The stack, or null when the tag names no known item. */
    public static ItemStack read(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag t)) return null;
        ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null) return null;
        ItemStack s = new ItemStack(item, t.contains("count") ? t.getInt("count") : 1);
        CompoundTag comps = t.getCompound("components");
        // Only the components listed in KNOWN are read back, and anything else in the tag is
        // ignored; the game's codec restores every component it finds.
        for (DataComponentType<?> type : KNOWN) {
            if (comps.contains("!" + type.name())) s.remove(type);
            else if (comps.contains(type.name())) decode(registries, s, type, comps.get(type.name()));
        }
        return s;
    }

    private static Tag encode(Object v) {
        if (v instanceof CustomData d) return d.copyTag();
        if (v instanceof Integer i) return IntTag.valueOf(i);
        if (v instanceof Boolean b) return ByteTag.valueOf(b);
        if (v instanceof Unit) return new CompoundTag();
        // Texts are saved as their plain string, so styles and translation keys do not survive a
        // round trip; the game saves full text components.
        if (v instanceof Component c) return StringTag.valueOf(c.getString());
        if (v instanceof ItemLore l) return texts(l.lines());
        if (v instanceof ItemEnchantments e) {
            CompoundTag c = new CompoundTag();
            for (var x : e.entrySet()) c.putInt(x.getKey().getRegisteredName(), x.getIntValue());
            return c;
        }
        if (v instanceof WrittenBookContent b) {
            CompoundTag c = new CompoundTag();
            c.putString("title", b.title().raw());
            c.putString("author", b.author());
            c.putInt("generation", b.generation());
            List<Component> pages = new ArrayList<>();
            for (Filterable<Component> p : b.pages()) pages.add(p.raw());
            c.put("pages", texts(pages));
            return c;
        }
        return null;
    }

    private static ListTag texts(List<Component> lines) {
        ListTag l = new ListTag();
        for (Component c : lines) l.add(StringTag.valueOf(c.getString()));
        return l;
    }
    private static List<Component> texts(Tag t) {
        List<Component> out = new ArrayList<>();
        if (t instanceof ListTag l) for (Tag x : l) out.add(Component.literal(x.getAsString()));
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void decode(HolderLookup.Provider registries, ItemStack s, DataComponentType<?> type, Tag v) {
        DataComponentType raw = type;
        if (type == DataComponents.CUSTOM_DATA && v instanceof CompoundTag c) s.set(raw, CustomData.of(c));
        else if (type == DataComponents.DAMAGE || type == DataComponents.REPAIR_COST) s.set(raw, number(v));
        else if (type == DataComponents.ENCHANTMENT_GLINT_OVERRIDE) s.set(raw, number(v) != 0);
        else if (type == DataComponents.HIDE_ADDITIONAL_TOOLTIP) s.set(raw, Unit.INSTANCE);
        else if (type == DataComponents.CUSTOM_NAME || type == DataComponents.ITEM_NAME) s.set(raw, Component.literal(v.getAsString()));
        else if (type == DataComponents.LORE) s.set(raw, new ItemLore(texts(v)));
        else if ((type == DataComponents.ENCHANTMENTS || type == DataComponents.STORED_ENCHANTMENTS) && v instanceof CompoundTag c) {
            ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            for (String key : c.getAllKeys()) {
                Holder<Enchantment> h = enchantment(registries, key);
                if (h != null) m.set(h, c.getInt(key));
            }
            s.set(raw, m.toImmutable());
        } else if (type == DataComponents.WRITTEN_BOOK_CONTENT && v instanceof CompoundTag c) {
            List<Filterable<Component>> pages = new ArrayList<>();
            for (Component p : texts(c.get("pages"))) pages.add(Filterable.passThrough(p));
            s.set(raw, new WrittenBookContent(Filterable.passThrough(c.getString("title")), c.getString("author"),
                    c.getInt("generation"), pages, true));
        }
    }

    private static int number(Tag v) { return v instanceof NumericTag n ? n.getAsInt() : 0; }

    /** The enchantment registered under the id, or null. */
    private static Holder<Enchantment> enchantment(HolderLookup.Provider registries, String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // With no registries given, every enchantment is dropped on read instead of being looked
        // up.
        if (rl == null || registries == null) return null;
        return registries.lookupOrThrow(Registries.ENCHANTMENT)
                .get(ResourceKey.create(Registries.ENCHANTMENT, rl)).orElse(null);
    }
}
