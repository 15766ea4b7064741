// Stand-in for the host villages mod: DynamicVillages, the mod's main class with its registered entity types.
package com.alex.test;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.entity.visitor.NomadEntity;
import com.alex.test.entity.visitor.VisitorEntity;
import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class DynamicVillages {
    public static final String MODID = "zentetra";

    public static final Supplier<EntityType<NpcEntity>> NPC =
            registered(new EntityType<>(MODID + ":npc", NpcEntity::new, 0.6f, 1.95f));
    public static final Supplier<EntityType<MayorEntity>> MAYOR =
            registered(new EntityType<>(MODID + ":mayor", MayorEntity::new, 0.6f, 1.95f));
    public static final Supplier<EntityType<NomadEntity>> NOMAD =
            registered(new EntityType<>(MODID + ":nomad", NomadEntity::new, 0.6f, 1.95f));
    /** The visiting merchant (the start spawns one when a village's merchant visit is set up). */
    public static final Supplier<EntityType<VisitorEntity>> VISITOR =
            registered(new EntityType<>(MODID + ":visitor", VisitorEntity::new, 0.6f, 1.95f));
    /** The host's guide book item (zentetra:guide_book), in the item registry. */
    public static final Item GUIDE_BOOK = Item.register(MODID + ":guide_book", new Item(new Item.Properties().stacksTo(1)));

    private static <T> Supplier<T> registered(T value) {
        return () -> value;
    }
}
