// Stand-in for the host villages mod: MadeToday, what each village's villagers brought to Storage
// today, which the visiting merchant's goods follow (plain: counts per village for the current day).
package com.alex.test.village.visitors;

import com.alex.test.entity.NpcEntity;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;

public final class MadeToday {
    private record Day(long day, Map<Item, Integer> counts) {}

    private static final Map<UUID, Day> BY_VILLAGE = new HashMap<>();

    private MadeToday() {}

    /** A villager stored {@code amount} items it made. */
    public static void record(NpcEntity npc, Item item, int amount, ServerLevel level) {
        if (npc.getVillageLink() == null || amount <= 0) return;
        UUID village = npc.getVillageLink().villageId();
        if (village == null) return;
        long day = Math.floorDiv(level.getDayTime(), 24000L);
        Day d = BY_VILLAGE.get(village);
        if (d == null || d.day() != day) BY_VILLAGE.put(village, d = new Day(day, new HashMap<>()));
        d.counts().merge(item, amount, Integer::sum);
    }
}
