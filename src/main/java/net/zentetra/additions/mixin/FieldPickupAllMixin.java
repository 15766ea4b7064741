/*
 * Claims loose items inside a village for soldier pickup, on top of what the base isFor check
 * already accepts, when the SOLDIER_LOOT_ALL setting is on. The return hook only ever turns a
 * false result into true. It never claims player drops or items already stamped, and it skips
 * rotten flesh once the village stock holds 128. A claim is recorded by writing the village id
 * into the item's persistent data under the same key that is checked for prior claims. The flesh
 * count is cached per village id in a static map shared by every call.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.villagers.archer.behavior.FieldPickup;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.zentetra.additions.Config;
import net.zentetra.additions.PlayerDrops;
import net.zentetra.additions.VillageStock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A field pickup claims an item by stamping it with a village id. This widens
 * the claim to any loose item inside the village. Opt-in: with it off, the
 * base result is left untouched.
 */
@Mixin(value = FieldPickup.class, remap = false)
abstract class FieldPickupAllMixin {

    /**
     * Maps a village id to a two-slot array: slot 0 is the game time of the last recount and slot
     * 1 is the rotten flesh count found then. Entries are never removed.
     */
    @Unique
    private static final Map<UUID, long[]> zentetraAdditions$flesh =
        new HashMap<>();

    /** Cached per village, recounted at most once every 20 ticks. */
    @Unique
    private static int zentetraAdditions$fleshStored(ServerLevel level, VillageManager mgr) {
        // The -100 start forces a recount on the first call; for example, at game time 0 the age
        // is 0 - (-100) = 100, which is at least 20.
        long[] cache = zentetraAdditions$flesh.computeIfAbsent(mgr.getVillageId(), k -> new long[]{-100, 0});
        // Between recounts the cached number is returned, so up to 19 ticks of stock changes are
        // not seen.
        if (level.getGameTime() - cache[0] >= 20) {
            cache[0] = level.getGameTime();
            cache[1] = VillageStock.count(level, mgr, i -> i == Items.ROTTEN_FLESH, true);
        }
        return (int) cache[1];
    }

    /**
     * Runs on every return of isFor, so it sees the base answer before deciding.
     */
    @Inject(method = "isFor", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$everything(
        ItemEntity item,
        UUID village,
        CallbackInfoReturnable<Boolean> cir
    ) {
        try {
            // A base true is kept as it is; this hook only adds claims.
            if (cir.getReturnValueZ()) return;
            // Only with soldier looting on and a village to claim for.
            if (village == null || !Config.on(Config.SOLDIER_LOOT_ALL)) return;
            // Dead or empty items and items outside a server level are never claimed.
            if (!item.isAlive() || item.getItem().isEmpty()
                || !(item.level() instanceof ServerLevel level)) return;
            // Leave the player their own things, even with looting on.
            if (PlayerDrops.isPlayers(item)) return;
            // Already claimed.
            if (item.getPersistentData().hasUUID("dynamicvillages_loot_village")) return;
            // The village id must resolve to a manager, and the item's block position must lie
            // inside that village.
            VillageManager mgr = VillageManagerRegistry.get(level.getServer()).get(village);
            if (mgr == null || !mgr.contains(item.blockPosition())) return;

            // Rotten flesh is left lying once the village already holds 128 of it.
            if (item.getItem().is(Items.ROTTEN_FLESH)
                && zentetraAdditions$fleshStored(level, mgr) >= 128) return;

            // Stamping the item means a later call stops at the already-claimed check instead of
            // claiming it again.
            item.getPersistentData().putUUID("dynamicvillages_loot_village", village);
            cir.setReturnValue(true);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
