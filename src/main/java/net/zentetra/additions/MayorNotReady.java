/*
 * Holds back player interactions with a mayor whose town hall link is set but whose village can't
 * be resolved yet, and tells the player to try again. The first blocked interaction records the
 * time against the mayor's UUID. Interactions within a minute of that time are cancelled, and
 * after it they pass unchanged. The entry is dropped once the mayor resolves a manager or a paused
 * village, or loses its link.
 */
package net.zentetra.additions;

import com.alex.test.entity.mayor.MayorEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * A mayor linked to a town hall whose village has neither a manager nor a
 * paused village resolved yet: interactions with it are cancelled and the
 * player is told the village hasn't loaded. After a minute of waiting on the
 * same mayor, interactions go through unchanged.
 */
final class MayorNotReady {
    private MayorNotReady() {}

    private static final long GIVE_UP_MS = 60_000;
    /**
     * Keyed by mayor, not by player, so the one-minute wait is shared by everyone who tries that
     * mayor.
     */
    private static final Map<UUID, Long> WAITING = new HashMap<>();

    static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer) || !(e.getTarget() instanceof MayorEntity mayor)) return;
        UUID id = mayor.getUUID();
        if (mayor.getTownHallLink() == null || mayor.resolveManager() != null
                || mayor.resolvePausedVillage() != null) {
            // Loaded, or not linked to a village at all: nothing is being waited for.
            WAITING.remove(id);
            return;
        }
        long now = System.currentTimeMillis();
        // Only the first blocked interaction sets the time, so repeated clicks do not extend the
        // wait.
        long since = WAITING.computeIfAbsent(id, k -> now);
        if (now - since > GIVE_UP_MS) return; // waited long enough: let the interaction through
        // Swept lazily: nothing here runs on a schedule to clear the waiting list.
        if (WAITING.size() > 256) WAITING.values().removeIf(t -> now - t > GIVE_UP_MS);
        e.getEntity().sendSystemMessage(
                Component.literal("The village hasn't loaded, try again in a few moments...")
                        .withStyle(ChatFormatting.YELLOW));
        // The cancelled event reports SUCCESS as its result.
        e.setCancellationResult(InteractionResult.SUCCESS);
        e.setCanceled(true);
    }
}
