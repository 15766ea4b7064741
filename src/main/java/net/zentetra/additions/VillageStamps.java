/*
 * Keeps village binding marks off stacks where they do not belong and reduces stacks to comparable
 * forms. tick runs every 20 server ticks and, for each player not in creative or spectator,
 * replaces bound stacks with plain copies unless the binding names the village the player stands
 * in and the player's current dimension. plain strips the two mods' custom data keys and resets
 * the name; marketKind builds on plain and also drops the forge recycle keys, so stacks differing
 * only in binding or recycle stamp compare equal. The recycle helpers read and write that stamp.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.tokens.VillageTokenBinding;
import com.alex.test.village.villagers.blacksmith.ForgeRecycling;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Village marks on item stacks: stripping foreign bindings, reducing stacks to
 * their plain or market kind, and the forge's recycle stamp.
 */
final class VillageStamps {
    private VillageStamps() {}

    /** Ticks since the last strip pass; a pass runs every 20 ticks. */
    private static int ticks;

    /**
     * Strip bindings from players' carried stacks unless they belong to the village
     * the player stands in, in the same dimension. Creative and spectator players
     * are exempt.
     */
    static void tick(MinecraftServer server) {
        // The counter is shared static state, so the cadence is global across all players and
        // levels; while stripping is off the counter does not advance.
        if (!Config.STAMPS_STRIP.get() || ++ticks < 20) return;
        ticks = 0;
        VillageManagerRegistry registry;
        try {
            registry = VillageManagerRegistry.get(server);
        } catch (RuntimeException | LinkageError ignored) {
            // Without the registry no village can be matched, so the whole pass is skipped instead
            // of stripping everything.
            return;
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isCreative() || p.isSpectator()) continue;
            // Stays null outside any village or when the lookup fails; equals(null) is then false,
            // so every bound non-zentetra stack the player carries is stripped.
            UUID here = null;
            try {
                VillageManager mgr = registry.findVillageAt(p.serverLevel(), p.blockPosition());
                if (mgr != null) here = mgr.getVillageId();
            } catch (RuntimeException ignored) {}
            // Compared against the binding's dimension as the full dimension id string.
            String dim = p.level().dimension().location().toString();
            Inventory inv = p.getInventory();
            boolean changed = false;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                if (s.isEmpty() || !VillageTokenBinding.isBound(s)) continue;
                // Zentetra's own items keep their binding.
                if ("zentetra".equals(BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace())) continue;
                VillageTokenBinding b = VillageTokenBinding.read(s);
                // foreign village, or home village in the wrong dimension —
                // strip the mark, keep the thing
                if (b == null || !b.townHallId().equals(here) || !b.dimension().equals(dim)) {
                    // The slot receives a new stack; the original stack is not edited in place.
                    inv.setItem(i, plain(s));
                    changed = true;
                }
            }
            // The inventory is marked changed once per player, and only when a slot was replaced.
            if (changed) inv.setChanged();
        }
    }

    /**
     * A copy of the stack with no origin: every {@code dynamicvillages:} and
     * {@code villagermod:} custom data key removed, and the item name reset to the
     * item's default.
     */
    static ItemStack plain(ItemStack s) {
        // Works on a copy so the caller's stack keeps its data.
        ItemStack out = s.copy();
        CustomData data = out.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            CompoundTag tag = data.copyTag();
            // prefix, not list: any key of these mods goes
            for (String k : tag.getAllKeys().toArray(String[]::new))
                if (k.startsWith("dynamicvillages:") || k.startsWith("villagermod:")) tag.remove(k);
            // An empty tag removes the component outright, so a stack that carried only these keys
            // compares equal to a fresh stack of the item.
            if (tag.isEmpty()) out.remove(DataComponents.CUSTOM_DATA);
            else out.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        // The item name component is set back to the item's own default, or removed when the item
        // has none, so any per-stack item name is replaced.
        Component normal = out.getItem().components().get(DataComponents.ITEM_NAME);
        if (normal != null) out.set(DataComponents.ITEM_NAME, normal);
        else out.remove(DataComponents.ITEM_NAME);
        return out;
    }

    /**
     * The stack reduced to its <em>market kind</em>: {@link #plain} without the forge
     * ledger's recycle stamps. Used on both sides of a comparison so stacks of the same
     * kind match.
     */
    static ItemStack marketKind(ItemStack s) {
        ItemStack out = plain(s);
        CustomData data = out.get(DataComponents.CUSTOM_DATA);
        if (data == null) return out;
        CompoundTag tag = data.copyTag();
        // Only these two keys go; any other custom data that plain kept still takes part in
        // comparisons.
        tag.remove("dv_recycle_since");
        tag.remove("dv_recycle_damage");
        if (tag.isEmpty()) out.remove(DataComponents.CUSTOM_DATA);
        else out.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return out;
    }

    /** Does this stack have the forge ledger's recycle stamp? — see {@link ForgeRecycling}. */
    static boolean recycleStamped(ItemStack s) {
        CustomData data = s.get(DataComponents.CUSTOM_DATA);
        // Only the since key is checked, so a stack carrying just the damage key reads as
        // unstamped.
        return data != null && data.copyTag().contains("dv_recycle_since");
    }
    /** Stamp a returning stack with its ledger; failures from the forge module are ignored. */
    static void recycleStamp(ItemStack s, long gameTime) {
        try {
            ForgeRecycling.stampReturned(s, gameTime);
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
