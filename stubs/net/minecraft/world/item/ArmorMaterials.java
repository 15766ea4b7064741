// Stand-in for Minecraft: ArmorMaterials (the vanilla armour materials, as keyed holders).
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ArmorMaterials {
    private static final ResourceKey<Registry<ArmorMaterial>> REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("armor_material"));

    /**
     * Minecraft also has diamond, netherite and turtle materials; only these four exist here.
     */
    public static final Holder<ArmorMaterial> LEATHER = of("leather", 1, 2, 3, 1, 0f);
    public static final Holder<ArmorMaterial> CHAIN = of("chainmail", 1, 4, 5, 2, 0f);
    public static final Holder<ArmorMaterial> IRON = of("iron", 2, 5, 6, 2, 0f);
    public static final Holder<ArmorMaterial> GOLD = of("gold", 1, 3, 5, 2, 0f);

    private static Holder<ArmorMaterial> of(String name, int boots, int legs, int chest, int helmet, float toughness) {
        ArmorMaterial m = new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, legs,
                ArmorItem.Type.CHESTPLATE, chest, ArmorItem.Type.HELMET, helmet), toughness);
        return new Holder.Reference<>(null, ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(name)), m);
    }
}
