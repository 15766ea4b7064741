// Stand-in for the host villages mod: DynamicVillages, the mod's main class with its registered entity types and items.
package com.alex.test;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.entity.visitor.NomadEntity;
import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.village.tokens.VillageTokenItem;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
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

    /* The host's tokens, in the item registry: a profession token for each job, and the building tokens that mark a room
       when they hang in its item frame. */
    static {
        for (String job : new String[] {"archer", "bard", "blacksmith", "builder", "butcher", "captain", "cleric", "cook", "druid",
                "enchanter", "farmer", "guard", "lumberjack", "mage", "miner", "rancher", "teacher", "tradesman"})
            Item.register(MODID + ":" + job + "_token", new Item(new Item.Properties().stacksTo(1)));
        for (String room : new String[] {"2_bed_house", "4_bed_house", "6_bed_house", "archery_range", "barracks", "butchery",
                "forge", "guard_post", "kitchen", "library", "mage_tower", "mine", "ranch", "school", "stall", "storage_room",
                "tavern", "town_hall", "watchtower"})
            Item.register(MODID + ":" + room, new VillageTokenItem(new Item.Properties().stacksTo(1)));
    }
    /** The town hall token, which hangs in the frame of a village's town hall. */
    public static final Item TOWN_HALL = BuiltInRegistries.ITEM.get(ResourceLocation.parse(MODID + ":town_hall"));

    private static <T> Supplier<T> registered(T value) {
        return () -> value;
    }
}
