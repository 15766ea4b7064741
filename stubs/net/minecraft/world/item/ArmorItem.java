// Stand-in for Minecraft: ArmorItem (plain: a piece of armour of a material, for one body slot).
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11), CHESTPLATE(EquipmentSlot.CHEST, 16), LEGGINGS(EquipmentSlot.LEGS, 15), BOOTS(EquipmentSlot.FEET, 13);

        private final EquipmentSlot slot;
        /**
         * Minecraft's Type also has getDurability, which is this base times a material factor; the
         * stub keeps the base but lacks that method.
         */
        private final int durabilityBase;

        Type(EquipmentSlot slot, int durabilityBase) { this.slot = slot; this.durabilityBase = durabilityBase; }

        public EquipmentSlot getSlot() { return slot; }
    }

    private final Holder<ArmorMaterial> material;
    private final Type type;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Holder<ArmorMaterial> getMaterial() { return material; }
    public Type getType() { return type; }
    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }
    public int getDefense() { return material.value().getDefense(type); }
    public float getToughness() { return material.value().toughness(); }
}
