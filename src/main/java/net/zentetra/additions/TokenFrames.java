/*
 * Protects item frames holding village tokens from damage and explosions. isToken recognises
 * tokens by item id and the token registry, villageOf finds a frame's village by a building's
 * recorded frame UUID or else by position, and mayTake checks a player's rights there. blocks
 * combines these for damage, and onExplosion takes token frames and their wall blocks out of a
 * blast. Refused players get a red action-bar note, at most one per player every 3000 ms via TOLD.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.building.Building;
import com.alex.test.village.claims.ClaimLock;
import com.alex.test.village.tokens.ItemFrameTokenRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Item frames holding village tokens are protected. Non-player damage never breaks them;
 * players may only break one in a village when they are ops or allowed to build in the
 * village's claim. Explosions leave village token frames, and the block each hangs on, alone.
 */
public final class TokenFrames {

    /**
     * A zentetra item whose id ends in {@code _token} or that the token registry knows, or a
     * {@code _token} item from zentetra_professions.
     */
    static boolean isToken(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        ResourceLocation id =
                BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id.getNamespace().equals("zentetra")) {
            // The suffix test runs first, so the registry is only asked about zentetra items
            // without it.
            return id.getPath().endsWith("_token") || safeIsToken(stack);
        }
        // Any *_token item from the professions add-on counts too.
        return id.getNamespace().equals("zentetra_professions") && id.getPath().endsWith("_token");
    }

    private TokenFrames() {}

    /**
     * Any runtime or linkage error from the registry counts as not a token.
     */
    private static boolean safeIsToken(ItemStack stack) {
        try {
            return ItemFrameTokenRegistry.isToken(stack);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** The village a token frame belongs to, or null if it is free-standing or holds no token. */
    static VillageManager villageOf(ItemFrame frame) {
        if (!(frame.level() instanceof ServerLevel level)) return null;
        if (!isToken(frame.getItem())) return null;
        VillageManagerRegistry reg = VillageManagerRegistry.get(level.getServer());
        // Exact: the frame is the one a building owns.
        for (VillageManager mgr : reg.all()) {
            if (mgr.getLevel() != level) continue;
            for (Building b : mgr.getBuildings()) {
                // Only villages on the frame's own level are searched, comparing the frame
                // entity's UUID with each building's recorded frame id.
                if (frame.getUUID().equals(b.getItemFrameId())) return mgr;
            }
        }
        // Fallback: whatever village its position lies in.
        return reg.findVillageAt(level, frame.getPos());
    }

    /** May this player take tokens down in this village? */
    static boolean mayTake(ServerPlayer p, VillageManager mgr) {
        // Permission level 2 or higher passes without looking at the claim.
        if (p.hasPermissions(2)) return true; // ops, always
        if (mgr.claim() != null && mgr.claim().hasOwner()) {
            // With an owned claim the answer is the claim's BUILD permission.
            return ClaimLock.mayIn(p, mgr, ClaimLock.Act.BUILD);
        }
        return false; // frame in a village nobody owns: leave it alone
    }

    // At most one message per player every three seconds.
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    /** True if this damage must not break the frame. */
    public static boolean blocks(ItemFrame frame, DamageSource source) {
        try {
            if (!isToken(frame.getItem())) return false;
            // Non-player damage never takes a token frame down.
            if (!(source.getEntity() instanceof ServerPlayer)) return true;
            VillageManager mgr = villageOf(frame);
            if (mgr == null) return false; // wilderness decorations pop off like always
            if (source.getEntity() instanceof ServerPlayer p) {
                if (!mayTake(p, mgr)) {
                    long now = System.currentTimeMillis();
                    Long last = TOLD.get(p.getUUID());
                    // Wall-clock milliseconds: a second refusal within 3000 ms is still blocked
                    // but shows no message.
                    if (last == null || now - last > 3000L) {
                        // Passing true sends it to the action bar rather than chat.
                        p.displayClientMessage(Component.literal(
                                "Only people " + VillageAudience.inName(mgr) + " lets build can take its tokens down.")
                                .withStyle(ChatFormatting.RED), true);
                        TOLD.put(p.getUUID(), now);
                    }
                    return true;
                }
                // Allowed to build here: let it through.
                return false;
            }
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false; // on any error, do not block
        }
    }

    /**
     * Village token frames are taken out of the blast, and the block each one hangs on is
     * spared.
     */
    static void onExplosion(ExplosionEvent.Detonate ev) {
        if (!(ev.getLevel() instanceof ServerLevel)) return;
        // The anchor block for every token frame the blast would touch, so its support
        // never goes
        for (Entity ent : ev.getAffectedEntities()) {
            if (ent instanceof ItemFrame frame && villageOf(frame) != null) {
                // The block the frame hangs on lies opposite the way it faces, e.g. a frame facing
                // north hangs on the block to its south.
                BlockPos wall = frame.getPos()
                        .relative(frame.getDirection().getOpposite());
                // Taken out of the blast's block list so the frame keeps its support.
                ev.getAffectedBlocks().remove(wall);
            }
        }
        // Done after the loop so the entity list is not changed while being iterated.
        ev.getAffectedEntities().removeIf(en -> en instanceof ItemFrame frame
                && villageOf(frame) != null);
    }
}
