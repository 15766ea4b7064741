// Stand-in for the host villages mod: RancherFeedReserve (the feed a rancher keeps for its herds).
package com.alex.test.village.villagers.rancher;

import com.alex.test.entity.NpcEntity;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class RancherFeedReserve {
    private RancherFeedReserve() {}

    /** The breeding foods of every ranch kind. */
    public static Set<Item> feeds(NpcEntity npc) {
        Set<Item> out = new LinkedHashSet<>();
        for (EntityType<?> t : new EntityType<?>[] { EntityType.COW, EntityType.SHEEP, EntityType.PIG, EntityType.CHICKEN })
            out.addAll(RanchAnimals.breedFoodsFor(t));
        return out;
    }
}
