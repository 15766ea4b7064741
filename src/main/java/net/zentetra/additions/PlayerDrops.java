/*
 * Marks item entities that players are responsible for, writing a persistent-data boolean under
 * TAG when the item appears: a throw, a player's death drops, or a block a player broke.
 * isPlayers() reads that flag and also counts items whose owner is a player, so other code can ask
 * about any item entity without a lookup of its own.
 */
package net.zentetra.additions;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/**
 * Remembers which item entities came from players. Drops are flagged as they are born, with a
 * persistent-data tag on the item entity, so no per-tick lookup is needed: a player's death drops
 * come from {@link LivingDropsEvent}, a block broken by a player from {@link BlockDropsEvent}, a
 * throw from {@link ItemTossEvent}.
 */
public final class PlayerDrops {
    private PlayerDrops() {}

    /**
     * Persistent-data key for the flag; NeoForge saves persistent data with the entity, so the
     * flag survives unloading and reloading.
     */
    static final String TAG = "zentetra_additions_player_drop";

    /** An item a player throws. */
    static void onToss(ItemTossEvent e) {
        // The tossed item entity is checked for null before the flag is written.
        if (e.getEntity() != null) e.getEntity().getPersistentData().putBoolean(TAG, true);
    }

    /** A dying player's drops stay theirs; who killed them doesn't change whose they are. */
    static void onDeathDrops(LivingDropsEvent e) {
        // Only a player's death drops are flagged; drops from mobs stay unmarked, whoever killed
        // them.
        if (!(e.getEntity() instanceof Player)) return;
        for (ItemEntity ie : e.getDrops()) ie.getPersistentData().putBoolean(TAG, true);
    }

    /** A player breaking a block owns what falls out of it. */
    static void onBlockDrops(BlockDropsEvent e) {
        // Drops from blocks broken without a player (no breaker, or a mob or explosion) stay
        // unmarked.
        if (!(e.getBreaker() instanceof Player)) return;
        for (ItemEntity ie : e.getDrops()) ie.getPersistentData().putBoolean(TAG, true);
    }

    /** Flagged as a player's drop, or owned by a player. */
    public static boolean isPlayers(ItemEntity e) {
        // A missing key reads as false, so items that were never flagged depend only on the owner
        // check.
        return e.getPersistentData().getBoolean(TAG) || e.getOwner() instanceof Player;
    }
}
