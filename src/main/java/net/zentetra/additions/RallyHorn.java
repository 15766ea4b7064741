/*
 * Turns a marked goat horn into a call that ties village soldiers to a player. A plain right-click
 * records a Rally for each eligible soldier in the player's own villages, keyed by NPC id and
 * carrying an expiry in game ticks; a sneak-use drops every rally the player holds. Each AI tick,
 * follow asks rallyPlayer whether the call still stands, and that check ends stale rallies as it
 * finds them. follow then drives one MoveActivity per soldier, kept in walks, toward the player or
 * toward the nearest point on the village map. The rallied and walks maps are shared by every
 * soldier, and every path that ends a rally clears both. rallyFor lets other code start rallies
 * with its own expiry and filter.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Instruments;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** The Rally Horn: blow it inside your own village and its soldiers
 *  walk to you and follow you until the call runs out. Blow again to
 *  renew; sneak and use it to send them back. */
public final class RallyHorn {

    /**
     * create writes this key into the stack's custom data and isHorn checks for it, so an ordinary
     * goat horn never counts.
     */
    static final String TAG = "zentetra_additions_rally_horn";

    /** Who answers the horn: the village's fighting force. */
    static final Set<Profession> SOLDIERS = EnumSet.of(
            Profession.GUARD, Profession.CAPTAIN, Profession.ARCHER,
            Profession.MAGE, Profession.CLERIC);

    /** Active call: npc -> who, which village, and how long it stands. */
    private record Rally(UUID player, UUID village, long until) {}
    /**
     * Keyed by NPC id, so a new call overwrites whatever rally the soldier held before. Expired or
     * orphaned entries stay here until rallyPlayer next looks them up.
     */
    private static final Map<UUID, Rally> rallied = new HashMap<>();

    /** npc -> its current walk. One at a time per soldier. */
    private static final class Walk {
        /**
         * Null while no walk is open; followInner starts a new one toward the current goal on the
         * next tick.
         */
        MoveActivity move;
        /**
         * The spot the open move aims at; it is compared with the new goal to decide whether to
         * re-aim.
         */
        BlockPos target;
        /**
         * Game time before which a failed walk is not retried; it is set 40 ticks after a failure.
         */
        long retryAt;
        /**
         * Game time the open move began, so a walk is re-aimed at most once every 15 ticks.
         */
        long startedAt;
    }
    private static final Map<UUID, Walk> walks = new HashMap<>();

    // ---- the item -----------------------------------------------

    static ItemStack create(ServerLevel level) {
        ItemStack s = new ItemStack(Items.GOAT_HORN);
        try { // the sound is cosmetic; missing registry data must not
            // stop the horn from existing
            level.registryAccess().registryOrThrow(Registries.INSTRUMENT)
                 .getHolder(Instruments.CALL_GOAT_HORN)
                 .ifPresent(h -> s.set(DataComponents.INSTRUMENT, h));
        } catch (RuntimeException ignored) {}
        s.set(DataComponents.CUSTOM_NAME, Component.literal("Rally Horn")
                .withStyle(st -> st.withItalic(false).withColor(ChatFormatting.GOLD).withBold(true)));
        s.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("Blow it inside your village:")
                        .withStyle(st -> st.withItalic(false).withColor(ChatFormatting.GRAY)),
                Component.literal("every Guard, Captain, Archer, Mage")
                        .withStyle(st -> st.withItalic(false).withColor(ChatFormatting.GRAY)),
                Component.literal("and Cleric comes to your side.")
                        .withStyle(st -> st.withItalic(false).withColor(ChatFormatting.GRAY)),
                Component.literal("Sneak + use: send them back.")
                        .withStyle(st -> st.withItalic(false).withColor(ChatFormatting.DARK_GRAY)))));
        // Forces the enchantment shimmer so the horn stands out from plain goat horns.
        s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        // The marker flag that isHorn looks for.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(TAG, true);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return s;
    }

    static boolean isHorn(ItemStack s) {
        // The item type is checked first, so the flag copied onto any other item is ignored.
        if (!s.is(Items.GOAT_HORN)) return false;
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        return d != null && d.contains(TAG);
    }

    // ---- blowing the horn ---------------------------------------

    static void onUse(PlayerInteractEvent.RightClickItem e) {
        // When the feature is off the event is left untouched and the goat horn acts as normal.
        if (!Config.on(Config.RALLY_ON)) return;
        if (!(e.getEntity() instanceof ServerPlayer p) || !isHorn(e.getItemStack())) return;

        // Sneak-use sends every one of yours back.
        if (p.isShiftKeyDown()) {
            // Cancelling the event stops the goat horn's own use, so a sneak-use releases soldiers
            // without sounding the horn.
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
            int released = 0;
            // An explicit iterator lets entries be removed during the loop. The matching walk is
            // dropped too, so no move keeps steering a released soldier.
            Iterator<Map.Entry<UUID, Rally>> it = rallied.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Rally> r = it.next();
                if (!r.getValue().player().equals(p.getUUID())) continue;
                walks.remove(r.getKey());
                it.remove();
                released++;
            }
            if (released == 0) {
                tell(p, "No soldiers are following your Rally Horn.", ChatFormatting.YELLOW);
            } else {
                p.displayClientMessage(Component.literal("Stand down! " + released
                        + (released == 1 ? " soldier goes" : " soldiers go")
                        + " back to duty.").withStyle(ChatFormatting.GOLD), true);
                p.level().playSound(null, p.blockPosition(),
                        SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 1f, 0.6f);
            }
            return;
        }

        // Nothing happens while the horn is on cooldown.
        if (p.getCooldowns().isOnCooldown(Items.GOAT_HORN)) return;
        ServerLevel level = p.serverLevel();
        // Areas can overlap, so the player may stand in several villages at once.
        List<VillageManager> here = villagesAt(level, p.blockPosition());
        if (here.isEmpty()) {
            tell(p, "Blow the Rally Horn inside your village to call its soldiers.", ChatFormatting.YELLOW);
            return;
        }
        // Only the player's own villages answer.
        here.removeIf(m -> !RaidPresence.belongs(m, p));
        if (here.isEmpty()) {
            tell(p, "These soldiers don't answer to you: this isn't your village.", ChatFormatting.RED);
            return;
        }

        long now = level.getGameTime();
        // The config value is the starting maximum. villageInt is given the current minimum as its
        // fallback, so a village without its own setting can never raise it. For example, config
        // 10 with villages set to 5 and 8 gives 5.
        int minutes = Config.RALLY_MINUTES.get();
        for (VillageManager mgr : here) { // several villages: the shortest answer rules
            minutes = Math.min(minutes,
                    MenuExpanderBridge.villageInt(mgr, "additions.rally_minutes", minutes));
        }
        // Minutes become ticks at 20 per second, so 5 minutes adds 6000. The 20L keeps the
        // multiplication in long.
        long until = now + minutes * 20L * 60L;
        // During an elite hunt the soldiers stay until it is cleared.
        boolean elite = EliteBounties.siteOf(p.getUUID()) != null
                && Config.on(Config.ELITE_TROOPS);
        // This value lies far beyond any game time the server will reach, so the expiry test in
        // rallyPlayer never fires. The call then ends only by release, a sneak-use, or
        // rallyPlayer's other end conditions.
        if (elite) until = Long.MAX_VALUE / 4;
        int count = 0;
        Set<UUID> answered = new HashSet<>();
        for (VillageManager mgr : here) for (VillagerModel model : mgr.getVillagers()) {
            NpcEntity npc = model.puppet();
            if (npc == null || !npc.isAlive() || !SOLDIERS.contains(npc.getProfession())) continue;
            if (!MenuExpanderBridge.rowBool(npc, "additions.answer_horn", true)) continue;
            if (elite && EliteBounties.staysHome(mgr, p, npc)) continue;
            // This skips a soldier that already answered in this call,
            // for example one listed by two overlapping villages, so it is not counted twice.
            if (!answered.add(npc.getNpcId())) continue;
            // Overwrites any earlier rally, which renews its expiry and may hand the soldier to a
            // new player.
            rallied.put(npc.getNpcId(), new Rally(p.getUUID(), mgr.getVillageId(), until));
            // Only defender professions are kept on alert, starting from the current tick.
            if (npc.getProfession().isDefender()) GuardAlertSystem.keepAlert(npc, now);
            try { // the soldier's diary
                model.brain().diary().log(VillagerDiary.ts(level)
                        + " RALLY called by " + p.getGameProfile().getName());
            } catch (RuntimeException ignored) {}
            count++;
        }
        // Zero also results when every soldier opted out or was filtered out, even if the village
        // has soldiers.
        if (count == 0) {
            tell(p, "No soldiers answer: the village has no Guards, Captains, Archers, Mages or Clerics nearby.",
                    ChatFormatting.YELLOW);
        } else {
            p.displayClientMessage(Component.literal("Rally! " + count
                    + (count == 1 ? " soldier is" : " soldiers are") + " coming to your side.")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
            // An elite hunt gives no time limit, so this message leaves out the minutes.
            if (elite) {
                tell(p, "Rally! " + count + (count == 1 ? " soldier is" : " soldiers are")
                        + " coming to your side, out to your elite hunt too. They stay until "
                        + "it's cleared; sneak and use the horn to send them back.",
                        ChatFormatting.GOLD);
            } else {
                tell(p, "Rally! " + count + (count == 1 ? " soldier is" : " soldiers are")
                        + " coming to your side for " + minutes + " minutes. Blow the horn again"
                        + " to keep them with you; sneak and use it to send them back.",
                        ChatFormatting.GOLD);
            }
            FixLog.once("Rally Horn blown");
        }
    }

    /** Every village in this level whose area contains the point. */
    private static List<VillageManager> villagesAt(ServerLevel level, BlockPos pos) {
        List<VillageManager> out = new ArrayList<>();
        for (VillageManager mgr : VillageManagerRegistry.get(level.getServer()).all()) {
            // Villages in other dimensions are skipped by comparing the level itself.
            if (mgr.getLevel() == level && mgr.contains(pos)) out.add(mgr);
        }
        return out;
    }

    /**
     * Searches every registered village regardless of level. A null result means the village is
     * gone, and rallyPlayer then ends the rally.
     */
    private static VillageManager village(ServerLevel level, UUID id) {
        for (VillageManager mgr : VillageManagerRegistry.get(level.getServer()).all()) {
            if (id.equals(mgr.getVillageId())) return mgr;
        }
        return null;
    }

    private static void tell(ServerPlayer p, String text, ChatFormatting colour) {
        p.sendSystemMessage(Component.literal(text).withStyle(colour));
    }

    // ---- senses -------------------------------------------------

    /** The player this soldier answers to, if the call stands. */
    public static ServerPlayer rallyPlayer(NpcEntity npc) {
        // Fast path for the common case where nobody is rallied.
        if (rallied.isEmpty()) return null;
        Rally r = rallied.get(npc.getNpcId());
        if (r == null) return null;
        // Expiry is checked here on demand rather than by a timer, so the entry is removed the
        // first time it is read after expiring.
        if (!(npc.level() instanceof ServerLevel level) || level.getGameTime() > r.until()) {
            end(npc.getNpcId());
            return null;
        }
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(r.player());
        // A player who is offline, in another level or dead ends the call outright.
        if (p == null || p.level() != level || !p.isAlive()) {
            end(npc.getNpcId());
            return null;
        }
        // Outside the village the soldier only follows when an elite
        // hunt lets it; otherwise the call holds but is not followed.
        VillageManager mgr = village(level, r.village());
        // The rally ends here if its village no longer exists.
        if (mgr == null) { end(npc.getNpcId()); return null; }
        // This returns null without ending the rally, so the soldier resumes following once the
        // player steps back inside the village.
        if (!mgr.contains(p.blockPosition())
                && !EliteBounties.mayFollowOut(mgr, npc, p)) return null;
        return p;
    }

    public static boolean isRallied(NpcEntity npc) {
        // Through rallyPlayer, this check can also end a stale rally.
        return rallyPlayer(npc) != null;
    }

    /**
     * Both maps are cleared together so a walk never outlives its rally.
     */
    private static void end(UUID id) {
        rallied.remove(id);
        walks.remove(id);
    }

    // ---- the walk -----------------------------------------------

    /** Moves a rallied soldier to its player. Without a rally the
     *  elite walk home or the squad escort takes over; false on any
     *  failure, so the normal duties run. */
    public static boolean follow(Activity.Context ctx) {
        try {
            return followInner(ctx);
        } catch (RuntimeException | LinkageError e) {
            // Failures here must never break the villager's AI tick:
            // treat it as "not rallied".
            return false;
        }
    }

    private static boolean followInner(Activity.Context ctx) {
        ServerPlayer p = rallyPlayer(ctx.npc());
        if (p == null) {
            // Any leftover rally move is stopped first so it can't keep steering the soldier. Then
            // an elite walk home is tried, and otherwise the squad escort's answer decides.
            stopRallyWalk(ctx);
            if (EliteBounties.walkBack(ctx.mgr(), ctx.npc())) return true;
            return DefenderSquads.escort(ctx);
        }
        NpcEntity npc = ctx.npc();
        // The alert is refreshed every tick while the rally stands.
        if (npc.getProfession().isDefender()) GuardAlertSystem.keepAlert(npc, ctx.level().getGameTime());
        // Fighting at an elite hunt: drop the walk and let the fight run.
        if (EliteBounties.fight(npc)) {
            Walk fw = walks.get(npc.getNpcId());
            if (fw != null && fw.move != null) { fw.move.stop(ctx); fw.move = null; }
            return true;
        }

        // One Walk per soldier, created the first time it needs one.
        Walk w = walks.computeIfAbsent(npc.getNpcId(), k -> new Walk());
        // 9.0 is a squared distance, meaning within 3 blocks.
        if (npc.distanceToSqr(p) <= 9.0) {
            // Close enough: stop and face the player.
            if (w.move != null) { w.move.stop(ctx); w.move = null; }
            npc.getLookControl().setLookAt(p, 30f, 30f);
            return true;
        }
        // Far behind: a short speed boost to catch up.
        long now = ctx.level().getGameTime();
        if (Config.on(Config.RALLY_SWIFT) && npc.distanceToSqr(p) > 64.0
                && !npc.hasEffect(MobEffects.MOVEMENT_SPEED)) {
            npc.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, false, true));
        }
        // Wait out the pause after a failed walk.
        if (now < w.retryAt) return true;
        // Off the village map: an elite hunt walks out to the player;
        // otherwise the soldier waits at the map's edge toward the
        // player and tells them so.
        BlockPos at = p.blockPosition();
        // The player stands off the map, and an elite hunt lets this soldier leave, so it walks
        // straight out instead of using the edge logic below.
        if (!StrayDefenders.onMap(ctx.mgr(), at)
                && EliteBounties.mayFollowOut(ctx.mgr(), npc, p)) {
            if (w.move != null) { w.move.stop(ctx); w.move = null; }
            EliteBounties.walkOffMap(npc, p.position());
            return true;
        }
        if (!StrayDefenders.onMap(ctx.mgr(), at)) {
            BlockPos edge = edgeToward(ctx.mgr(), at);
            // Without a bell there is no edge to aim at. The soldier stays put, but returning true
            // still holds back its normal duties.
            if (edge == null) return true;
            // Within 3 blocks of the edge point counts as arrived, and the soldier waits there
            // facing the player.
            if (npc.blockPosition().distSqr(edge) <= 9.0) {
                if (w.move != null) { w.move.stop(ctx); w.move = null; }
                npc.getLookControl().setLookAt(p, 30f, 30f);
                tellEdge(p, now);
                return true;
            }
            // From here on the walk aims at the edge point instead of the player.
            at = edge;
        }
        // Re-aiming needs both conditions: the goal has moved more than 3 blocks, and the current
        // walk has run at least 15 ticks. This stops a moving player from restarting pathfinding
        // every tick.
        if (w.move != null && w.target != null && w.target.distSqr(at) > 9.0
                && now - w.startedAt >= 15) {
            w.move = null; // re-aim at the new spot
        }
        // Each new walk records its target and start time, which the re-aim test above reads.
        if (w.move == null) { w.move = new MoveActivity(at, 0.72f); w.target = at; w.startedAt = now; }
        Activity.Status s = w.move.tickOuter(ctx);
        if (s != Activity.Status.RUNNING) {
            // Finished or failed: stop the walk; a failed one is
            // retried after a pause.
            w.move.stop(ctx);
            w.move = null;
            // Only a failure waits 40 ticks (2 seconds). A finished walk simply starts again next
            // tick if the player has moved on.
            if (s == Activity.Status.FAILED) w.retryAt = now + 40;
        }
        return true;
    }

    /** The first point on the line from pos toward the bell that lies
     *  on the village map, searching at most 96 blocks; the bell if
     *  none is found, null without a bell. */
    static BlockPos edgeToward(VillageManager mgr, BlockPos pos) {
        BlockPos bell = mgr.getBellPos();
        if (bell == null) return null;
        // Only the horizontal direction is used; every probe keeps pos's Y.
        double dx = bell.getX() - pos.getX(), dz = bell.getZ() - pos.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A point within a block of the bell has no usable direction, so the bell itself is
        // returned.
        if (len < 1.0) return bell;
        // The search steps one block at a time toward the bell. For a point 200 blocks away only
        // the first 96 steps are tried before falling back to the bell; for one 50 blocks away,
        // all 50 are tried.
        for (int i = 1; i <= Math.min(96, (int) len); i++) {
            BlockPos q = BlockPos.containing(pos.getX() + dx * i / len,
                    pos.getY(), pos.getZ() + dz * i / len);
            if (StrayDefenders.onMap(mgr, q)) return q;
        }
        return bell;
    }

    /**
     * Stores the last edge message time per player. Entries are never removed.
     */
    private static final Map<UUID, Long> edgeTold = new HashMap<>();

    private static void tellEdge(ServerPlayer p, long now) {
        Long last = edgeTold.get(p.getUUID());
        // 1200 ticks is 60 seconds at 20 ticks per second.
        if (last != null && now - last < 1200) return; // once a minute, not every tick
        edgeTold.put(p.getUUID(), now);
        p.displayClientMessage(Component.literal("Your soldiers can't walk past the edge of"
                + " the village: they're waiting at the nearest spot inside.")
                .withStyle(ChatFormatting.YELLOW), true);
    }

    /** Drops the open walk so the next follow() paths afresh; the
     *  rally itself is untouched. */
    public static void walkAgain(Activity.Context ctx) {
        Walk w = walks.get(ctx.npc().getNpcId());
        // Only the move is dropped; the rally, retryAt and target stay. The next followInner
        // builds a fresh move aimed at the current goal.
        if (w != null) w.move = null;
        DefenderSquads.walkAgain(ctx.npc().getNpcId());
    }

    /** Cancels the squad walk and this soldier's rally walk. */
    public static void cancel(Activity.Context ctx) {
        // Clears the squad walk first, then removes this soldier's rally walk entry.
        DefenderSquads.cancel(ctx);
        stopRallyWalk(ctx);
    }

    /** Stops and forgets this soldier's rally walk. */
    private static void stopRallyWalk(Activity.Context ctx) {
        // Removing the whole entry also clears any pending retry pause.
        Walk w = walks.remove(ctx.npc().getNpcId());
        if (w != null && w.move != null) {
            // A failing stop is ignored so the entry is still gone afterwards.
            try { w.move.stop(ctx); } catch (RuntimeException ignored) {}
        }
    }

    /** Drops every rally held by this player. */
    static void release(UUID player) {
        // Removing through the entry set changes rallied directly. Each released soldier's walk is
        // dropped inside the same predicate.
        rallied.entrySet().removeIf(r -> {
            if (!r.getValue().player().equals(player)) return false;
            walks.remove(r.getKey());
            return true;
        });
    }

    /** Rallies every eligible soldier of a village to a player until
     *  the given time; [may] filters who answers. Returns how many. */
    static int rallyFor(ServerPlayer p, VillageManager mgr, long until,
                        java.util.function.Predicate<NpcEntity> may) {
        // Returns 0 when the village's level is not a server level.
        if (!(mgr.getLevel() instanceof ServerLevel level)) return 0;
        long now = level.getGameTime();
        int count = 0;
        for (VillagerModel model : mgr.getVillagers()) {
            NpcEntity npc = model.puppet();
            // Unlike onUse, this neither skips soldiers already holding the same expiry nor
            // consults staysHome; the caller's predicate is the only extra filter.
            if (npc == null || !npc.isAlive() || !SOLDIERS.contains(npc.getProfession())) continue;
            if (!may.test(npc)) continue;
            if (!MenuExpanderBridge.rowBool(npc, "additions.answer_horn", true)) continue;
            // Overwrites any rally the soldier already held, taking over its expiry and player.
            rallied.put(npc.getNpcId(), new Rally(p.getUUID(), mgr.getVillageId(), until));
            if (npc.getProfession().isDefender()) GuardAlertSystem.keepAlert(npc, now);
            try {
                model.brain().diary().log(VillagerDiary.ts(level)
                        + " MARCH to an elite bounty with " + p.getGameProfile().getName());
            } catch (RuntimeException ignored) {}
            count++;
        }
        return count;
    }

    // ---- admin command ------------------------------------------

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Adds /village rallyhorn [player] for permission level 2. Without the argument the source
        // itself must be a player, or getPlayerOrException throws.
        d.register(Commands.literal("village").then(Commands.literal("rallyhorn")
                .requires(src -> src.hasPermission(2))
                .executes(c -> give(c.getSource(), c.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> give(c.getSource(),
                                EntityArgument.getPlayer(c, "player"))))));
    }

    private static int give(CommandSourceStack src, ServerPlayer to) {
        ItemStack horn = create(to.serverLevel());
        // A full inventory drops the horn in the world at the player instead of losing it.
        if (!to.getInventory().add(horn)) to.drop(horn, false);
        src.sendSuccess(() -> Component.literal(
                "Gave a Rally Horn to " + to.getGameProfile().getName() + "."), true);
        // One success is reported to the command system for each horn given.
        return 1;
    }

    private RallyHorn() {}
}
