// Stand-in for Minecraft: ItemCooldowns (plain: the game time each item's cooldown ends at).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> endsAt = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        Integer end = endsAt.get(item);
        return end != null && end > tickCount;
    }

    public void tick() { tickCount++; }
}
