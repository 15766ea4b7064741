/*
 * Every 100 ticks, walks every villager of every village and decides whether to force an eat
 * activity. Defenders are first offered a meal from their own food while it is quiet
 * (eatWhileQuiet, throttled by quietMeal). Otherwise villagers at or under the hunger line get
 * help, a run to stored food, or a PreTaskHungerActivity. The sent map throttles repeat sends,
 * using server tick counts. Hunger values fall as villagers get hungrier, and 0 or below counts as
 * starving.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.EatActivity;
import com.alex.test.village.brain.FetchFoodActivity;
import com.alex.test.village.brain.PreTaskHungerActivity;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.raid.RaidManager;
import com.alex.test.village.villagers.core.Profession;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.zentetra.additions.mixin.GuardAlertAccess;

/**
 * Sends hungry villagers to eat before they starve.
 *
 * <ul>
 *   <li>{@link #tick} runs every 100 ticks and checks every villager's hunger. When it drops to
 *       the configured line, the villager is sent to eat.</li>
 *   <li>{@link #sent} remembers, per villager, when he was last sent and how hungry he was then,
 *       so that he is not sent again too soon unless he got hungrier.</li>
 * </ul>
 *
 * <p>
 *   Villagers that are asleep, defenders during an assault, and villagers without food at night or
 *   during a raid are left alone unless they are starving. Defenders may also eat early while it is quiet.
 * </p>
 *
 * <p>Gated on {@link Config#EAT_ON}.</p>
 */
public final class EatBeforeStarving {

  /** Counts server ticks; the check runs every 100 ticks (5 seconds). */
  private static int ticks;

  /** When a villager was last sent to eat, and his hunger then. */
  private record Sent(long at, float hunger) {}

  /**
   * Keyed by npcId. Entries older than 12000 ticks are pruned only once the map holds more than
   * 2000.
   */
  private static final Map<UUID, Sent> sent = new HashMap<>();

  static void tick(MinecraftServer server) {
    if (!Config.on(Config.EAT_ON)) return;
    // The counter only advances while EAT_ON is set, so turning the feature off pauses it.
    if (++ticks < 100) return;
    ticks = 0;

    float line = Config.EAT_AT.get().floatValue();
    float eatTo = Config.EAT_TO.get().floatValue();
    // The server tick count times every wait in sent and quietMeal. StarvingRun is given game time
    // instead.
    long now = server.getTickCount();

    for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
      // Raid stage of this village.
      RaidManager raid = mgr.raids();
      RaidManager.Stage stage = raid == null ? RaidManager.Stage.IDLE : raid.stage();
      boolean assault = stage == RaidManager.Stage.ASSAULT;
      // raidOn covers camp, assault and retreat. A village without a raid manager counts as idle.
      boolean raidOn  = stage == RaidManager.Stage.CAMP
          || stage == RaidManager.Stage.ASSAULT || stage == RaidManager.Stage.RETREAT;

      for (VillagerModel model : mgr.getVillagers()) {
        NpcEntity npc = model.puppet();
        VillagerBrain brain = model.brain();
        // Unloaded, brainless or dead villagers are skipped.
        if (npc == null || brain == null || !npc.isAlive()) continue;

        float hunger = brain.needs().hunger;

        // Defenders may eat early while it is quiet.
        if (eatWhileQuiet(mgr, model, npc, hunger, now)) continue;

        // Not hungry enough yet, or a defender in a fight -> do not tell him to eat.
        if (hunger > line || waitsForFight(npc, hunger)) continue;

        Activity current = brain.currentActivity();
        boolean dying = hunger <= 0.0f;
        boolean carrying = carriesFood(npc);

        // He is already eating / on the way to food.
        if (current instanceof EatActivity) continue;
        // A villager already heading for food is left alone, except when he is starving with empty
        // hands; then the branches below may act.
        if ((current instanceof PreTaskHungerActivity || current instanceof FetchFoodActivity)
            && (!dying || carrying)) continue;

        // Left alone unless starving.
        boolean night = npc.level().isNight();
        if (npc.isSleeping() && !dying) continue;
        if (assault && defender(npc.getProfession()) && !dying) continue;
        // Without food, night or a raid keeps him where he is. Carrying food, he may still eat.
        if (!carrying && (night || raidOn) && !dying) continue;

        // Starving without food: ask for help, again only after 200 ticks and if not hungrier.
        Sent last = sent.get(model.npcId);
        // Help is asked the first time, or again once 200 ticks have passed and hunger has not
        // risen more than 1 since. Example: sent at 1000 with hunger 0; at 1150 it is too soon, at
        // 1200 it is allowed. StarvingHelp.help() is only called when all the other conditions
        // hold.
        if (dying && !carrying && (last == null || hunger <= last.hunger + 1.0f && now - last.at >= 200L)
            && StarvingHelp.help(mgr, npc)) {
          // Help is coming: eat what he gets.
          brain.forceActivity(new EatActivity());
          sent.put(model.npcId, new Sent(now, hunger));
        } else if (dying && !carrying
            && !(current instanceof FetchFoodActivity)
            && HungerAlerts.storedFood(mgr) > 0
            && StarvingRun.start(npc, model.npcId, npc.level().getGameTime())) {
          // Village has food. Make them run to get it.
          sent.put(model.npcId, new Sent(now, hunger));
        } else {
          // Otherwise send him to eat, unless he is already on the way.
          if (current instanceof PreTaskHungerActivity || current instanceof FetchFoodActivity) continue;

          if (last != null) {
            // Wait shorter if he got hungrier since last time, or is starving.
            long wait = hunger < last.hunger - 1.0f ? 600L : dying ? 1200 : 6000;
            if (now - last.at < wait) continue;
          }

          // Eat up to eatTo, and at least 5 above the line.
          brain.forceActivity(new PreTaskHungerActivity(Math.max(eatTo, line + 5.0f)));
          sent.put(model.npcId, new Sent(now, hunger));
        }
      }
    }

    // Prevent bloat.
    if (sent.size() > 2000) {
      // Pruning runs only past 2000 entries and drops sends older than 12000 ticks.
      sent.entrySet().removeIf(e -> now - e.getValue().at > 12000L);
    }
  }

  // --- DEFENDERS EATING WHILE IT IS QUIET ---

  /** When each defender was last sent to eat while it was quiet. */
  private static final Map<UUID, Long> quietMeal = new HashMap<>();

  /**
   * <p>Sends a hungry defender at work to eat from his own food while no danger is near.</p>
   * @return true if he was sent to eat.
   */
  private static boolean eatWhileQuiet(VillageManager mgr, VillagerModel model, NpcEntity npc, float hunger, long now) {
    try {
      // Only defenders at or below the configured hunger.
      if (hunger > Config.DEFENDERS_EAT_AT.get() || npc.getProfession() == null
          || !npc.getProfession().isDefender()) return false;
      if (npc.isSleeping() || npc.isEating()) return false;
      // Only interrupt work.
      if (!(model.brain().currentActivity() instanceof WorkActivity)) return false;
      // Not while on a book trip.
      if (DefenderBooks.onBookTrip(model.brain().currentActivity())) return false;

      // At most once every 600 ticks.
      Long last = quietMeal.get(model.npcId);
      // A timestamp ahead of now, after the count went back, does not block the meal.
      if (last != null && now - last < 600L && now >= last) return false;

      // Busy with a target, a rally or a squad.
      if (npc.getTarget() != null || RallyHorn.isRallied(npc) || DefenderSquads.busy(npc)) return false;
      // Not too hungry yet and on a guard assignment.
      if (hunger > 35.0f && GuardAlertAccess.zentetraAdditions$assignments().containsKey(model.npcId)) return false;
      // Not with monsters nearby.
      if (monsters(npc, 24.0, false)) return false;

      // Food rules.
      if (!carriesFood(npc) || !RawFoodLast.snackAllowed(FoodRules.context(mgr, npc))) return false;

      // The time is recorded only when he is actually sent.
      quietMeal.put(model.npcId, now);
      // Prevent bloat.
      if (quietMeal.size() > 500) quietMeal.values().removeIf(t -> now - t > 1200L);
      model.brain().forceActivity(new EatActivity());
      model.brain().diary().log(VillagerDiary.ts((ServerLevel) npc.level())
          + String.format(Locale.ROOT, " DEFENDER eating while it's quiet (hunger=%.1f)", hunger));
      return true;
    } catch (RuntimeException | LinkageError ignored) {
      // Any failure means he is not sent, and the normal path in tick() continues.
      return false;
    }
  }

  // =========================================================================

  /**
   * Does a defender put off eating because he is in a fight?
   *
   * <p>
   *   True while hunger is above 8, he is awake, and a hostile mob within 10 blocks is
   *   targeting a villager or a player.
   * </p>
   */
  public static boolean waitsForFight(NpcEntity npc, float hunger) {
    try {
      // At hunger 8 or below, a fight no longer delays eating.
      if (!Config.on(Config.EAT_ON) || hunger <= 8.0f) return false;
      if (npc.getProfession() == null || !npc.getProfession().isDefender()) return false;

      return !npc.isSleeping() && monsters(npc, 10.0, true);

    } catch (RuntimeException | LinkageError ignored) {
      return false;
    }
  }

  /**
   * Is a living hostile mob (neutral ones only when angry) within {@code reach}?
   * With {@code fighting}, only mobs targeting a villager or a player count.
   */
  private static boolean monsters(NpcEntity npc, double reach, boolean fighting) {
    // inflate() grows the box by reach on every side, so the search area is a box, not a sphere.
    return !npc.level().getEntitiesOfClass(Mob.class,
        npc.getBoundingBox().inflate(reach),
        m -> m.isAlive() && m instanceof Enemy
            && (!(m instanceof NeutralMob n) || n.isAngry())
            && (!fighting || (m.getTarget() instanceof NpcEntity) || m.getTarget() instanceof Player))
        .isEmpty();
  }

  /**
   * <p>Does the villager carry something edible by his village's food rules?</p>
   */
  public static boolean carriesFood(NpcEntity npc) {
    VillageManager mgr = null;
    try {
      VillagerVillageLink link = npc.getVillageLink();
      // A failed village lookup leaves mgr null, and FoodRules still decides with it.
      if (link != null) mgr = VillageManagerRegistry.get(npc.getServer()).get(link.villageId());
    } catch (RuntimeException | LinkageError ignored) {}
    return FoodRules.hasEdible(mgr, npc);
  }

  private static boolean defender(Profession p) {
    // A fixed list used only for the assault check in tick(). The other checks use
    // Profession.isDefender().
    return p == Profession.GUARD || p == Profession.ARCHER || p == Profession.CAPTAIN;
  }

  private EatBeforeStarving() {}
}
