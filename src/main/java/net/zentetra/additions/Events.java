/*
 * Routes NeoForge events to the mod's feature classes, mostly by wrapping each feature call in
 * safe so that one feature's exception does not stop the others on the same event. Listener
 * priorities set the order between handlers of one event. A HIGHEST or HIGH handler can cancel an
 * event before later handlers see it, and only listeners with receiveCanceled still get it after
 * that. Server start loads state, every server tick drives each feature in a fixed order, and
 * server stopping lets features persist or shut down. All failures share one static map that
 * limits how often they are logged.
 */
package net.zentetra.additions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class Events {

    @SubscribeEvent
    static void onCommands(RegisterCommandsEvent e) {
        OpBypass.register(e.getDispatcher());
        VillageCommands.register(e.getDispatcher());
        VillagerPanels.register(e.getDispatcher());
        RallyHorn.register(e.getDispatcher());
        DiaryWatch.register(e.getDispatcher());
        SupplyTrade.register(e.getDispatcher());
        MerchantRep.register(e.getDispatcher());
        Standing.register(e.getDispatcher());
        Bounties.register(e.getDispatcher());
        Founding.register(e.getDispatcher());
        BlackMarket.register(e.getDispatcher());
        VillageNearest.register(e.getDispatcher());
        VillageDelete.register(e.getDispatcher());
        // These two also get the build context, which registry-backed arguments such as item
        // arguments need when the command tree is built.
        VillageGive.register(e.getDispatcher(), e.getBuildContext());
        VillagerGiveItem.register(e.getDispatcher(), e.getBuildContext());
        VillageMarket.register(e.getDispatcher());
        NameStyles.register(e.getDispatcher());
        VillageLookup.register(e.getDispatcher());
    }

    // Runs after all other command registrations on this event.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onCommandsLast(RegisterCommandsEvent e) {
        // Because it runs at LOWEST priority, this sees the dispatcher after the normal-priority
        // registrations in onCommands have already been added.
        safe(() -> VillagerCommandAccess.open(e.getDispatcher()));
    }

    // Caravans get the click first; supply trade only if the caravan didn't cancel it.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onTraderInteract(PlayerInteractEvent.EntityInteract e) {
        // If MarketCaravan cancels the click, onInteract and onAussieClick below are not called
        // for it either, since neither sets receiveCanceled.
        safe(() -> MarketCaravan.onInteract(e));
        if (!e.isCanceled()) safe(() -> SupplyTrade.onInteract(e));
    }

    @SubscribeEvent
    static void onContainerClose(PlayerContainerEvent.Close e) {
        safe(() -> MarketCaravan.onClose(e));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onBedClick(PlayerInteractEvent.RightClickBlock e) {
        // HIGH priority lets SleeperTalk act on a bed click before normal listeners. onBoardClick
        // still receives the click even if SleeperTalk cancels it.
        safe(() -> SleeperTalk.onRightClickBlock(e));
    }

    @SubscribeEvent
    static void onEntityTick(EntityTickEvent.Post e) {
        // Called once per entity per tick, so any work WaterRescue does is repeated for every
        // ticking entity.
        safe(() -> WaterRescue.onTick(e));
    }

    @SubscribeEvent
    static void onVillagerHurt(LivingDamageEvent.Post e) {
        // Post damage has already been applied. The three features run in this order, and none of
        // them can undo the hit.
        safe(() -> StuckRescue.onDamage(e));
        safe(() -> VillagerHarmNews.onDamage(e));
        safe(() -> Standing.onDamage(e));
    }

    @SubscribeEvent
    static void onIncomingDamage(LivingIncomingDamageEvent e) {
        // This fires before the damage is applied, so toughHide can still change or cancel the
        // incoming amount.
        safe(() -> SkillAbilities.toughHide(e));
    }

    @SubscribeEvent
    static void onFinalizeSpawn(
            FinalizeSpawnEvent e) {
        // FrozenVillageSafety runs before DefenderTokens. If the first one throws, safe catches it
        // and the second still runs.
        safe(() -> FrozenVillageSafety.onSpawn(e));
        safe(() -> DefenderTokens.onSpawn(e));
    }

    @SubscribeEvent
    static void onMobSplit(MobSplitEvent e) {
        safe(() -> DefenderTokens.onSplit(e));
    }

    @SubscribeEvent
    static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        safe(() -> RallyHorn.onUse(e));
    }

    @SubscribeEvent
    static void onEntityJoin(EntityJoinLevelEvent e) {
        // VillageDelete sees the join first through the HIGHEST handler below. If it cancels the
        // join, none of these three are called.
        safe(() -> BlackMarket.onJoin(e));
        safe(() -> MarketCaravan.onJoin(e));
        safe(() -> EliteBounties.onJoin(e));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onEntityJoinFirst(EntityJoinLevelEvent e) {
        safe(() -> VillageDelete.onJoin(e));
    }

    @SubscribeEvent
    static void onCommand(
            CommandEvent e) {
        // CommandEvent fires before the parsed command runs, so CommandAliases can still change or
        // cancel it.
        safe(() -> CommandAliases.onCommand(e));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onEliteTarget(
            LivingChangeTargetEvent e) {
        // LOWEST priority gives EliteBounties the last word on a target change, after onVexTarget
        // and other normal-priority listeners.
        safe(() -> EliteBounties.keepTarget(e));
    }

    @SubscribeEvent
    static void onVexTarget(
            LivingChangeTargetEvent e) {
        safe(() -> VexTargets.onTarget(e));
    }

    @SubscribeEvent
    static void onScaffoldBreak(BlockEvent.BreakEvent e) {
        // Scaffold handling and onEliteBreak are separate listeners on the same break event, and
        // nothing here fixes their order relative to each other.
        safe(() -> BuilderScaffolds.onBreak(e));
    }

    @SubscribeEvent
    static void onStarted(ServerStartedEvent e) {
        // Scaffold data loads first so that later start-up steps and the first ticks see it.
        safe(() -> BuilderScaffolds.load(e.getServer()));
        safe(SupplyTrade::upgradeLots);
        safe(() -> { if (MenuExpanderBridge.present()) {
            // The LinkageError is handled here rather than in safe, so an incompatible Menu
            // Expander gives one info line instead of a logged error with a stack.
            try { BountyBoardSource.register(); }
            catch (LinkageError old) { Log.info("Bounties: Menu Expander is older than 0.7.0, so no Bounty Board"); }
        }});
        safe(VillageTips::load);
        safe(() -> NameStyles.onStarted(e.getServer()));
        safe(() -> EliteBounties.onStarted(e.getServer()));
        // Copies the saved oresEverywhere flag into AutoMines' static field once, at server start.
        safe(() -> AutoMines.oresEverywhere = MineRegen.Data.get(e.getServer()).oresEverywhere);
        safe(() -> FoodHooks.ok(FoodHooks.Group.RULEBOOK));
    }

    @SubscribeEvent
    static void onStopping(ServerStoppingEvent e) {
        // EliteBounties and MarketCaravan get the server for their shutdown. IdleBuilder and
        // DoorCalm come after them.
        safe(() -> EliteBounties.onStopping(e.getServer()));

        safe(() -> MarketCaravan.onStopping(e.getServer()));
        safe(IdleBuilder::stopAll);
        safe(() -> DoorCalm.flush(e.getServer()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onDropsLast(LivingDropsEvent e) {
        // LOWEST priority lets ButcherYield see the drop list after KillLoot and PlayerDrops in
        // onDrops have changed it.
        safe(() -> ButcherYield.onDrops(e));
    }

    @SubscribeEvent
    static void onDrops(LivingDropsEvent e) {
        safe(() -> KillLoot.onDrops(e));
        safe(() -> PlayerDrops.onDeathDrops(e));
    }

    @SubscribeEvent
    static void onToss(ItemTossEvent e) {
        safe(() -> PlayerDrops.onToss(e));
    }

    @SubscribeEvent
    static void onBlockDrops(BlockDropsEvent e) {
        safe(() -> PlayerDrops.onBlockDrops(e));
    }

    @SubscribeEvent
    static void onDeath(LivingDeathEvent e) {
        // Resurrect runs first, but there is no isCanceled check, so every later death listener
        // here still runs even if Resurrect cancels the death.
        safe(() -> Resurrect.onDeath(e));
        safe(() -> JobMending.onDeath(e));
        safe(() -> Census.onDeath(e));
        safe(() -> DefenderTokens.onDeath(e));
        safe(() -> VillagerHarmNews.onDeath(e));
        safe(() -> Bounties.onDeath(e));
        safe(() -> EliteBounties.onDeath(e));
        safe(() -> Standing.onDeath(e));
        safe(() -> VillageGolems.onDeath(e));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onExplosion(ExplosionEvent.Detonate e) {
        // LOWEST priority means these see the affected block and entity lists after other
        // listeners have trimmed them.
        safe(() -> BuilderScaffolds.onExplosion(e));
        safe(() -> EliteBounties.onExplosion(e));
        safe(() -> TokenFrames.onExplosion(e));
        safe(() -> RepairLog.onExplosion(e));
    }

    @SubscribeEvent
    static void onEliteBreak(BlockEvent.BreakEvent e) {
        safe(() -> EliteBounties.onBreak(e));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onMobBreak(
            LivingDestroyBlockEvent e) {
        // LOWEST priority, so RepairLog records only block breaks that no earlier listener
        // cancelled.
        safe(() -> RepairLog.onMobBreak(e));
    }

    @SubscribeEvent
    static void onPlace(BlockEvent.EntityPlaceEvent e) {
        safe(() -> Standing.onPlace(e));
    }

    @SubscribeEvent
    static void onConverted(
            LivingConversionEvent.Post e) {
        safe(() -> CuredVillagers.onConverted(e));
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // The pattern match limits these to server-side players and gives the features a
        // ServerPlayer.
        if (e.getEntity() instanceof ServerPlayer p) {
            safe(() -> DefenderTokens.onLogin(p));
            safe(() -> DiaryWatch.onLogin(p));
            safe(() -> MerchantRep.onLogin(p));
            safe(() -> VillageMarket.onLogin(p));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onInteract(PlayerInteractEvent.EntityInteract e) {
        // Runs after the HIGHEST caravan and supply handler. If MayorNotReady cancels,
        // VillagerPanels is skipped.
        safe(() -> MayorNotReady.onInteract(e));
        if (!e.isCanceled()) safe(() -> VillagerPanels.onInteract(e));
    }

    // Also receives clicks another listener has already cancelled.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    static void onBoardClick(PlayerInteractEvent.RightClickBlock e) {
        // With LOWEST and receiveCanceled, Bounties sees every block right-click last, including
        // those SleeperTalk or others cancelled.
        safe(() -> Bounties.onBoardClick(e));
    }

    @SubscribeEvent
    static void onAussieClick(PlayerInteractEvent.EntityInteract e) {
        // Both calls run even if Aussies cancels the event, because nothing checks isCanceled
        // between them.
        safe(() -> Aussies.onInteract(e));
        safe(() -> Bounties.onInteract(e));
    }

    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Per-player state is dropped on logout. VillageAudience and Perks are keyed by the
            // player's UUID.
            safe(() -> VillagerRequests.onLogout(p));
            safe(() -> Aussies.onLogout(p));
            safe(() -> VillageAudience.forget(p.getUUID()));
            safe(() -> Perks.forget(p.getUUID()));
        }
    }

    @SubscribeEvent
    static void onTick(ServerTickEvent.Post e) {
        // Fetched once and shared by every tick call below. A feature that throws only loses its
        // own tick, not the ones after it.
        MinecraftServer s = e.getServer();
        safe(() -> VillageDelete.tick(s));
        safe(() -> VillageMarket.tick(s));
        safe(() -> MarketCaravan.tick(s));
        safe(() -> MineRegen.tick(s));
        safe(() -> AutoMines.tick(s));
        safe(() -> StuckRescue.tick(s));
        safe(() -> PetSafety.tick(s));
        safe(() -> VillageTips.tick(s));
        safe(() -> HungerAlerts.tick(s));
        safe(() -> VillageAudience.tick(s));
        safe(() -> ClericArmor.tick(s));
        safe(() -> RaidWarning.tick(s));
        safe(() -> Census.tick(s));
        safe(() -> ToolAlerts.tick(s));
        safe(() -> FrozenFoes.tick(s));
        safe(() -> Unstick.tick(s));
        safe(() -> BedFinder.tick(s));
        safe(() -> PathHeat.tick(s));
        safe(() -> HayUnpacking.tick(s));
        safe(() -> VillageGolems.tick(s));
        safe(() -> VillageCats.tick(s));
        safe(() -> VillagerRequests.tick(s));
        safe(() -> RanchEggs.tick(s));
        safe(() -> BellAlarm.tick(s));
        safe(() -> StuckAlarms.tick(s));
        safe(() -> Aussies.tick(s));
        safe(() -> EatBeforeStarving.tick(s));
        safe(() -> DefenderBooks.tick(s));
        safe(() -> ButcheryStrays.tick(s));
        safe(() -> VillageStrays.tick(s));
        safe(() -> RancherPack.tick(s));
        safe(() -> LowStock.tick(s));
        safe(() -> SupplyTrade.tick(s));

        safe(() -> MerchantRep.tick(s));
        safe(() -> Standing.tick(s));
        safe(() -> Bounties.tick(s));
        safe(() -> EliteBounties.tick(s));
        safe(() -> RepairLog.tickMarkers(s));
        safe(() -> DoorCalm.tick(s));
        safe(() -> Founding.tick(s));
        safe(() -> SpareSeeds.tick(s));
        safe(() -> Perks.tick(s));
        safe(() -> Births.tick(s));
        safe(() -> BlackMarket.tick(s));
        safe(() -> VillageStamps.tick(s));
        safe(() -> DefenderSquads.tick(s));
        safe(() -> RangedKit.tick(s));
        safe(() -> NetheriteSmithing.tick(s));
        safe(() -> StrayDefenders.tick(s));
        safe(() -> BuilderScaffolds.tick(s));
        safe(() -> DiaryWatch.tick(s));
        safe(() -> VanillaNomads.tick(s));
        safe(() -> BedsideStudy.tick(s));
        safe(() -> Roads.tick(s));
    }

    /** When each failure (keyed by its toString) was last logged; cleared once it grows past 200. */
    private static final Map<String, Long> lastLogged = new HashMap<>();

    /** Isolates one listener: a RuntimeException or LinkageError thrown inside is caught so the
        other features keep running. The first occurrence of each failure is logged with its stack;
        repeats are logged as one line at most once a minute. */
    static void safe(Runnable r) {
        try { r.run(); }
        catch (RuntimeException | LinkageError ex) {
            // toString includes the exception class and message, so the same class with a
            // different message counts as a separate failure.
            String key = String.valueOf(ex);
            long now = System.currentTimeMillis();
            Long last = lastLogged.get(key);
            // Example: a failure first logged at 0 s is silent at 30 s, then logged as one line at
            // 70 s, and that time becomes the new window start.
            if (last != null && now - last < 60_000) return;
            // Clearing the whole map means every failure counts as new again, so its next
            // occurrence logs a full stack.
            if (lastLogged.size() > 200) lastLogged.clear();
            lastLogged.put(key, now);
            // last is null only for a failure that is not in the map yet, either the first time it
            // occurs or after a clear.
            if (last == null) Log.error("A feature failed (shown once a minute at most): " + ex, ex);
            else Log.info("A feature failed again: " + ex);
        }
    }

    private Events() {}
}
