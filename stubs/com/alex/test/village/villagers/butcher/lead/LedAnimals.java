// Stand-in for the host villages mod: LedAnimals (which animals villagers are leading, held in a map; forgotten when the
// server stops, as its villagers and animals go).
package com.alex.test.village.villagers.butcher.lead;

import com.alex.test.entity.NpcEntity;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class LedAnimals {
    /** Animal id -> id of the villager leading it. */
    private static final Map<UUID, UUID> LED = new ConcurrentHashMap<>();
    /** Animal id -> why it was last released. */
    private static final Map<UUID, String> RELEASED = new ConcurrentHashMap<>();

    private LedAnimals() {}

    /** A villager starts leading the animal; false when someone else already leads it. */
    public static boolean start(Animal animal, NpcEntity npc) {
        UUID leader = LED.putIfAbsent(animal.getUUID(), npc.getNpcId());
        return leader == null || leader.equals(npc.getNpcId());
    }

    public static boolean isLed(Animal animal) { return LED.containsKey(animal.getUUID()); }

    /** Each led animal loaded in this level, with the id of its villager. */
    public static void forEachLed(ServerLevel level, BiConsumer<Animal, UUID> action) {
        for (Map.Entry<UUID, UUID> e : new ArrayList<>(LED.entrySet()))
            if (level.getEntity(e.getKey()) instanceof Animal a) action.accept(a, e.getValue());
    }

    public static void release(Animal animal, String why) {
        if (LED.remove(animal.getUUID()) != null) RELEASED.put(animal.getUUID(), why);
    }

    /** The host's handler of the server's stop (on the game bus): nobody leads an animal any more. */
    public static void forgetAll(ServerStoppingEvent e) {
        LED.clear();
        RELEASED.clear();
    }
}
