/*
 * Turns damage and death events on village NPCs into urgent messages for the NPC's village through
 * VillageAudience.urgentAway. onDamage passes a blow through several filters: the config switch,
 * server side only, real damage to a living NPC, profession, attacker type and village membership.
 * It then throttles through attackedAt, so each village gets at most one attack alert per
 * configured number of minutes. onDeath sends a kill notice for every death, with no throttle. who
 * builds the victim label that both messages share.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.villagers.core.Profession;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** News for a village when one of its villagers is attacked or killed. Defenders and clerics raise no attack
 *  alert, and attack alerts are paced per village. */
final class VillagerHarmNews {

    /** Last hurt-ping per village, by world game-tick. */
    private static final Map<UUID, Long> attackedAt = new HashMap<>();

    private VillagerHarmNews() {}

    /** A harmful blow landed on a villager. */
    static void onDamage(LivingDamageEvent.Post event) {
        if (!Config.on(Config.NEWS_ATTACKED)) return;
        if (!(event.getEntity() instanceof NpcEntity npc) || !(npc.level() instanceof ServerLevel level)) return;
        if (event.getNewDamage() <= 0 || !npc.isAlive()) return;

        // Defenders and clerics fight by design: no alert for them.
        Profession job = npc.getProfession();
        if (job != null && (job.isDefender() || job == Profession.CLERIC)) return;

        // Only a monster or a player counts as an attacker.
        Entity by = event.getSource().getEntity();
        // A blow with no source entity fails both checks and is ignored.
        if (!(by instanceof Enemy) && !(by instanceof Player)) return;

        VillageManager mgr = SkillTrees.villageOf(npc);
        if (mgr == null) return;     // not in a village: nobody to tell

        // A member of the villager's own village hitting them raises no alert.
        if (by instanceof ServerPlayer p && VillageAudience.members(level.getServer(), mgr).contains(p)) return;

        long now = level.getGameTime();
        Long last = attackedAt.get(mgr.getVillageId());
        // Minutes become game ticks at 1200 per minute, so a setting of 5 waits 6000 ticks.
        // Math.max keeps the gap at least one minute even when the setting is 0 or negative. The
        // time is stored only when an alert goes out, so blows during the quiet window do not
        // extend it.
        if (last != null && now - last < Math.max(1, Config.NEWS_VILLAGE_MINUTES.get()) * 1200L) return;
        attackedAt.put(mgr.getVillageId(), now);

        String text = who(npc) + " is being attacked by " + by.getName().getString() + "!";
        VillageAudience.urgentAway(level.getServer(), mgr, text);
    }

    /** A villager died. */
    static void onDeath(LivingDeathEvent event) {
        if (!Config.on(Config.NEWS_KILLED)) return;
        if (!(event.getEntity() instanceof NpcEntity npc) || !(npc.level() instanceof ServerLevel level)) return;
        VillageManager mgr = SkillTrees.villageOf(npc);
        if (mgr == null) return;

        Entity by = event.getSource().getEntity();
        // With no source entity the text ends plainly, as in "Name (Job) was killed."
        String text = who(npc) + " was killed" + (by == null ? "" : " by " + by.getName().getString()) + ".";
        VillageAudience.urgentAway(level.getServer(), mgr, text);
    }

    /** "Name (Job)"; a job-less villager just gets the name. */
    private static String who(NpcEntity npc) {
        Profession job = npc.getProfession();
        // A null profession and Profession.NONE both leave off the bracketed job.
        return npc.getName().getString()
                + (job == null || job == Profession.NONE ? "" : " (" + job.shownName() + ")");
    }
}
