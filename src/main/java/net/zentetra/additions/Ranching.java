/*
 * Holds the rancher checks that RancherPack and other code share: building an Activity.Context,
 * reading rancher settings, deciding whether a rancher breeds a species and can feed it, and
 * counting lead users and leads. villageBreeds stores its answer per village and species in a
 * static map and recomputes it once 100 game ticks have passed. The lead checks turn exceptions
 * into fixed answers instead of passing them on.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.butcher.lead.LeadSupply;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.rancher.RancherBalance;
import com.alex.test.village.villagers.rancher.behavior.RancherActivity;
import com.alex.test.village.villagers.rancher.settings.RancherSettingsSchema;
import com.alex.test.village.villagers.settings.ProfessionSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;

/**
 * Shared rancher breeding and lead checks.
 */
final class Ranching {

    /** Species covered by the breeding checks. */
    static final List<EntityType<?>> KINDS =
            List.of(EntityType.COW, EntityType.SHEEP, EntityType.PIG, EntityType.CHICKEN);

    private Ranching() {}

    /**
     * Returns null for a missing or dead puppet, a missing brain, or a level that is not a
     * ServerLevel; callers skip null.
     */
    static Activity.Context context(VillageManager mgr, VillagerModel model) {
        NpcEntity npc = model.puppet();
        if (npc == null || !npc.isAlive() || model.brain() == null) return null;
        if (!(npc.level() instanceof ServerLevel level)) return null;
        return new Activity.Context(model.brain(), model, mgr, level, npc);
    }

    // rancher settings for this villager
    static ProfessionSettings settings(NpcEntity npc) {
        return ProfessionSettings.of(npc, RancherSettingsSchema.SCHEMA);
    }

    /** A rancher with work and breeding enabled and this species allowed. */
    static boolean breeder(NpcEntity npc, EntityType<?> kind) {
        // A non-rancher returns false before any settings are read.
        if (npc.getProfession() != Profession.RANCHER) return false;
        var s = settings(npc);
        return s.getBool("work_enabled")
                && s.getBool("breeding_enabled")
                && RancherActivity.isAllowedSpecies(s, kind);
    }

    /** Feed needed per pair at this rancher's skill level. */
    static int perPair(Activity.Context ctx) {
        // The amount depends only on the brain's rancher skill level.
        return RancherBalance.foodPerPair(ctx.brain().rancherSkillLevel());
    }

    /** Carries enough feed for one {@code kind} pair, or has feed to fetch for it. */
    static boolean canFeed(Activity.Context ctx, EntityType<?> kind) {
        // True when the carried feed already covers a pair, or when feedToFetch finds something to
        // fetch.
        return RancherActivity.carriedFeedCount(ctx, kind) >= perPair(ctx)
                || RancherActivity.feedToFetch(ctx, kind) != null;
    }

    /**
     * at is the game time when breeds was computed.
     */
    private record Cached(long at, boolean breeds) {}

    /**
     * Entries are only overwritten here, never removed, so there is one per village and species
     * ever queried.
     */
    private static final Map<String, Cached> cache = new HashMap<>();

    /** True if some rancher in the village can breed this species; cached for 100 game ticks. */
    static boolean villageBreeds(VillageManager mgr, ServerLevel level, EntityType<?> kind) {
        // The key joins the village id and the species registry key, so each species is cached
        // separately per village.
        String key = mgr.getVillageId() + "|" + EntityType.getKey(kind);
        long now = level.getGameTime();
        Cached c = cache.get(key);
        // Example: an entry made at tick 1000 answers calls through tick 1099, and tick 1100
        // recomputes.
        if (c != null && now - c.at < 100) return c.breeds;
        boolean breeds = false;
        try {
            for (VillagerModel model : mgr.getVillagers()) {
                NpcEntity npc = model.puppet();
                // breeder checks the profession and settings, and context then rejects dead or
                // brainless villagers.
                if (npc == null || !breeder(npc, kind)) continue;
                Activity.Context ctx = context(mgr, model);
                if (ctx == null) continue;
                if (canFeed(ctx, kind)) { breeds = true; break; }
            }
        } catch (RuntimeException | LinkageError e) {
            // a failed check counts as no breeding
            breeds = false;
            Log.info("Ranching: couldn't check breeding (" + e + "), keeping the extra adults");
        }
        cache.put(key, new Cached(now, breeds));
        return breeds;
    }

    /** Whether this villager's profession uses leads; a failed check reads as false. */
    static boolean usesLead(NpcEntity npc) {
        try {
            // A failure reads as not using leads, so the villager drops out of withoutLead and
            // hasLeadUser.
            return LeadSupply.usesLead(npc.getProfession());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Whether the villager carries a lead; a failed check reads as true. */
    static boolean carriesLead(NpcEntity npc) {
        try {
            // A failure reads as carrying a lead, so withoutLead does not count that villager.
            return LeadSupply.hasLead(npc);
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    /** Leads in village storage. */
    static int leadsInStorage(ServerLevel level, VillageManager mgr) {
        // Counts items whose registry holder is in the villager lead tag.
        return VillageStock.count(level, mgr,
                i -> i.builtInRegistryHolder().is(LeadSupply.VILLAGER_LEADS),
                true);
    }

    /** Live lead-using villagers not carrying a lead. */
    static int withoutLead(VillageManager mgr) {
        int n = 0;
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity npc = m.puppet();
            if (npc == null || !npc.isAlive() || !usesLead(npc)) continue;
            // Only living lead users are counted, each one at most once.
            if (!carriesLead(npc)) n++;
        }
        return n;
    }

    /** Whether the village has any live lead-using villager. */
    static boolean hasLeadUser(VillageManager mgr) {
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity npc = m.puppet();
            // Returns on the first living lead user found.
            if (npc != null && npc.isAlive() && usesLead(npc)) return true;
        }
        return false;
    }
}
