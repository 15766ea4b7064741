/*
 * Runs elite bounty hunts for villages. roll() may post an ELITE bounty on a board. start() then
 * finds ground past the border, fells trees if it must, and builds a drawn plan or a random
 * layout, recording every replaced block in a Site kept in the static sites map. tick() drives
 * each site once per server tick: waves sized by wavesFor, then a leader, while keepMobs,
 * sendTroops and troopsFight pair site monsters with rallied soldiers. The leader's fall goes
 * through leaderDown to pay; every other end goes through takeDown, which discards the mobs,
 * restore()s the blocks, sends soldiers home and may re-post the bounty.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.raid.warlord.RaidWarlord;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.behavior.GuardPostRegistry;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.zentetra.additions.api.PlayerStatEvent;

/**
 * Elite bounty hunts: taking one builds a themed site past the village's
 * border, where waves of monsters and then a leader come out. Clearing the
 * leader pays the bounty; the village's soldiers can march out to help.
 *
 * Every block the site replaces is recorded and put back when the site is
 * taken down. Sites don't survive a restart: on load they are taken down and
 * their bounties go back on the board.
 */
public final class EliteBounties {
    /**
     * Holds only static members and static state; the private constructor keeps it from being
     * instantiated.
     */
    private EliteBounties() {
    }

    /**
     * Key under which every site mob's persistent data stores its Site.id. isSiteMob tests only
     * that the key exists, while onDeath, onJoin and takeDown read the UUID back to find the
     * owning site in sites.
     */
    static final String TAG = "zentetra_additions_elite";

    /** the Born in Chaos mod id */
    private static final String BIC = "born_in_chaos_v1";

    /** The kinds of elite hunt, with their board name, story and icon. */
    enum Variant {
        /**
         * GRAVEYARD is also what Variant.of returns for any id it doesn't know, so a bounty or
         * saved site carrying an unknown id still builds and fights as a graveyard.
         */
        GRAVEYARD("graveyard", "the unearthed graveyard",
                "Digging past the border turned up an old graveyard, and the dead are climbing out. Put them back in the ground.",
                "minecraft:zombie_head"),
        CAMP("camp", "the pillager camp",
                "Pillagers have pitched camp just past the border. Drive them off before they come for the village.",
                "minecraft:crossbow"),
        CRYPT("crypt", "the skeleton crypt",
                "A crypt has opened up past the border, and skeletons are pouring out of it.",
                "minecraft:skeleton_skull"),
        LAIR("lair", "the spider lair",
                "Spiders have made a lair past the border, and there are more every night.",
                "minecraft:spider_eye"),
        RESTLESS("restless", "the restless dead",
                "Something has stirred the dead past the border: zombies, skeletons, all of them.",
                "minecraft:wither_skeleton_skull"),
        ELITE("elite", "the elite monster and its pack",
                "Something big has been prowling just past the border with a pack at its heels.",
                "minecraft:diamond_sword");

        /**
         * The id is the key shared by the config variant list, the bounty's what field and the
         * saved site; of() matches it exactly, while roll() matches config entries ignoring case
         * and surrounding spaces.
         */
        final String id;
        /**
         * The name is used as the bounty label, in log lines and, with "the " stripped, in the
         * away warning sent by tickSite.
         */
        final String name;
        final String why;
        final String icon;

        Variant(String id, String name, String why, String icon) {
            this.id = id;
            this.name = name;
            this.why = why;
            this.icon = icon;
        }

        /**
         * A linear scan of values(); with a null or unmatched id, equals never succeeds and the
         * loop falls through to GRAVEYARD, so callers never get null.
         */
        static Variant of(String id) {
            for (Variant v : values()) {
                if (v.id.equals(id)) {
                    return v;
                }
            }
            return GRAVEYARD;
        }
    }

    /**
     * Both switches must be on: turning bounty hunts off disables elite hunts too, whatever
     * ELITE_ON says.
     */
    static boolean on() {
        return Config.on(Config.ELITE_ON) && Config.on(Config.BOUNTY_HUNT);
    }

    static boolean bic() {
        // The config switch alone isn't enough; the mod must also be loaded, so leaderType never
        // offers types from a mod that isn't there.
        return Config.on(Config.ELITE_BIC) && ModList.get().isLoaded(BIC);
    }

    /** A short label for a variant. */
    static String describe(String what) {
        // describe, why and icon all go through Variant.of, so an unknown id yields the
        // graveyard's texts rather than failing.
        return "Clear " + Variant.of(what).name;
    }

    /** The story behind a variant. */
    static String why(String what) {
        return Variant.of(what).why;
    }

    /** The item id shown as the variant's icon. */
    static String icon(String what) {
        return Variant.of(what).icon;
    }

    /**
     * Roll for a new elite bounty on this board: only with enough villagers,
     * one elite hunt at a time, at most one per day, and by chance.
     */
    static Bounties.Bounty roll(ServerLevel level, VillageManager mgr, Bounties.Board board, int villagers) {
        // The gates run cheapest first: config and village size, then the board scans, then the
        // daily check, and only then the random roll.
        if (!on() || villagers < Config.ELITE_MIN_VILLAGERS.get()) {
            return null;
        }
        // A board holding any ELITE bounty, taken or not, blocks a new one; kind is compared by
        // identity since Kind is an enum.
        for (Bounties.Bounty o : board.list) {
            if (o.kind == Bounties.Kind.ELITE) {
                return null; // one elite hunt at a time per village
            }
        }
        // posted holds string keys; an elite one starts with "ELITE|", so the prefix check finds
        // it without parsing the rest.
        for (String k : board.posted) {
            if (k.startsWith(Bounties.Kind.ELITE.name() + "|")) {
                return null; // one already posted
            }
        }
        // one mark per village per day
        if (board.eliteDay == board.day) {
            return null;
        }
        // Seeded from the village's high bits mixed with the day, so repeated rolls for the same
        // village on the same day give the same answer. With ELITE_CHANCE 25, nextInt(100) passes
        // only on 0 to 24: a quarter of days. A chance of 0 never passes and 100 always does.
        Random r = new Random(mgr.getVillageId().getMostSignificantBits() ^ (board.day * 0x9E3779B97F4A7C15L));
        if (r.nextInt(100) >= (int) Config.ELITE_CHANCE.get()) {
            return null;
        }
        // Builds the allowed variants in config order without duplicates; config entries naming no
        // variant are ignored, and an empty result means no elite bounty at all.
        List<Variant> can = new ArrayList<>();
        for (String s : (List<String>) Config.ELITE_VARIANTS.get()) {
            for (Variant v : Variant.values()) {
                if (v.id.equalsIgnoreCase(s.trim()) && !can.contains(v)) {
                    can.add(v);
                }
            }
        }
        if (can.isEmpty()) {
            return null;
        }
        // A second seed, from the low bits, the board's next id and the day, picks the variant;
        // the same board state on the same day always picks the same one.
        Variant v = can.get(new Random(mgr.getVillageId().getLeastSignificantBits()
                ^ ((long) board.next * 0x9E3779B97F4A7C15L) ^ board.day).nextInt(can.size()));
        Bounties.Bounty b = new Bounties.Bounty(Bounties.Kind.ELITE, v.id);
        b.label = v.name;
        // need counts every horde mob plus one for the leader. With waves 6, 8 and 10 and a
        // village at half strength, hordeFor gives 12 and need is 13.
        b.need = hordeFor(mgr) + 1; // the horde by village strength, plus the leader
        return b;
    }

    /** the configured wave sizes; a missing or bad list takes the defaults */
    static int[] waves() {
        // Non-numbers and values of zero or below are dropped and each wave is capped at 40, so a
        // list of [0, 50, 7] becomes [40, 7].
        List<Integer> out = new ArrayList<>();
        for (Object o : (List<? extends Number>) Config.ELITE_WAVES.get()) {
            if (o instanceof Number n && n.intValue() > 0) {
                out.add(Math.min(40, n.intValue()));
            }
        }
        // An empty result, from a missing list or one with nothing usable, falls back to three
        // waves of 6, 8 and 10.
        if (out.isEmpty()) {
            out = List.of(6, 8, 10);
        }
        int[] w = new int[out.size()];
        for (int i = 0; i < w.length; i++) {
            w[i] = out.get(i);
        }
        return w;
    }

    /** total mobs across all configured waves */
    static int total() {
        // Sums waves() fresh each call, so it always reflects the current config; with the
        // defaults it returns 24.
        int t = 0;
        for (int w : waves()) {
            t += w;
        }
        return t;
    }

    /**
     * How big the horde is for THIS village: scaled by its living soldiers,
     * from a quarter of the full horde up to all of it.
     */
    static int hordeFor(VillageManager mgr) {
        // Counts only soldiers whose puppet is present and alive; a soldier without a loaded
        // puppet doesn't count toward strength.
        int soldiers = 0;
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n != null && n.isAlive() && RallyHorn.SOLDIERS.contains(n.getProfession())) {
                soldiers++;
            }
        }
        // The fraction is soldiers over ELITE_FULL_AT, clamped to between a quarter and one; a
        // setting of zero or below counts as one. With ELITE_FULL_AT 8 and 3 soldiers, f is 0.375,
        // so a total of 24 gives round(9.0) = 9. The max with waves().length keeps at least one
        // mob per wave, and with no soldiers the horde is still a quarter, 6.
        double f = Math.max(0.25, Math.min(1.0, soldiers / (double) Math.max(1, (int) Config.ELITE_FULL_AT.get())));
        return Math.max(waves().length, (int) Math.round(total() * f));
    }

    /** Split a smaller horde over the waves in the configured proportions, at least one per wave. */
    static int[] wavesFor(int horde) {
        // A horde at or above the full total gets the configured sizes unchanged, so the horde
        // never grows past them.
        int[] base = waves();
        int full = total();
        if (horde >= full) {
            return base;
        }
        // Each wave but the last takes its share of the horde, rounded, but no more than leaves
        // one mob for each later wave and never fewer than one. With base 6, 8, 10 (24) and horde
        // 9: wave 0 gets round(2.25) = 2 (left 7), wave 1 gets round(3.0) = 3 (left 4), and the
        // last wave takes the 4 left, summing to 9.
        int[] w = new int[base.length];
        int left = horde;
        for (int i = 0; i < base.length; i++) {
            int rest = base.length - i - 1;
            // the last wave takes what's left; the others leave room for one per later wave
            w[i] = i == base.length - 1 ? left
                    : Math.max(1, Math.min(left - rest, (int) Math.round((double) base[i] * horde / full)));
            left -= w[i];
        }
        return w;
    }

    // ------------------------------------------------------------ the site

    /** a live site: one per running hunt; saved for reloads */
    static final class Site {
        /**
         * Random per site; it is the key in sites and the value written under TAG on each mob, so
         * mobs can be traced back to this site.
         */
        UUID id = UUID.randomUUID();
        UUID village;
        UUID taker;
        /**
         * The bounty's id on the village board at the time the site was raised; tickSite looks the
         * bounty up by it each tick.
         */
        int bounty;
        ResourceKey<Level> dim;
        /**
         * The ground block the site stands on, not the air above it; plans place pieces at offsets
         * from it, with dy 0 on this level.
         */
        BlockPos center;
        Variant variant;
        /** everything we replaced: pos -> the state it had */
        final LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        /** what we put there: pos -> the state we set */
        final HashMap<BlockPos, BlockState> placed = new HashMap<>();
        /**
         * Index of the wave in progress; once it reaches the length of waves, every wave is done
         * and tickSite turns to the leader.
         */
        int wave;
        int spawnedThisWave;
        /**
         * Non-leader deaths only, capped by onDeath at the total of the site's waves; it feeds the
         * bounty's got count.
         */
        int killed;
        /**
         * UUIDs of every living site mob, including a leader's skeleton rider; emptied by deaths
         * in onDeath and by disappearance in keepMobs.
         */
        final Set<UUID> alive = new HashSet<>();
        UUID leader;
        /**
         * True from the leader's spawn until it falls; keepMobs sets it back to false when a
         * healthy leader vanishes, so a new one comes out.
         */
        boolean leaderUp;
        boolean done; // finished: the leader fell or the site was taken down
        /**
         * The leader's health as a fraction of its maximum, sampled each second by keepMobs and
         * read when the leader vanishes.
         */
        float leaderHp = 1f;
        Vec3 leaderPos;
        /** -1 until the taker wanders off; then the tick they were first seen away */
        long awaySince = -1;
        /**
         * Game time before which tickSite spawns nothing; each spawn step pushes it 10 or 20 ticks
         * ahead.
         */
        long nextSpawn;
        /** the soldiers who stay home to guard the village */
        final Set<UUID> home = new HashSet<>();
        /**
         * Only leaders that aren't the warlord get a bar; updateBar sets its progress and who sees
         * it once a second.
         */
        ServerBossEvent bar;
        /** the leader mob's type, kept across waves */
        String leaderType = "";
        /** wave sizes: the full list, or a smaller one when the village lacks soldiers */
        int[] waves;
        /** the structure drawn for this site (null = the random layout fallback) */
        String plan;
        /** how the plan was turned to face the village */
        Rotation rot = Rotation.NONE;
        /** horizontal radius of the site */
        int radius = 6;
    }

    /**
     * Shared by every level on the server; keyed by Site.id in insertion order, so the siteOf
     * lookups return the oldest matching site. Data.save writes exactly these entries.
     */
    private static final Map<UUID, Site> sites = new LinkedHashMap<>();

    /** the site running a mark, by village + bounty id */
    static Site siteFor(UUID village, int bounty) {
        // Matches village and bounty id without checking done, so a site still present in the map
        // is found even while finishing.
        for (Site s : sites.values()) {
            if (s.village.equals(village) && s.bounty == bounty) {
                return s;
            }
        }
        return null;
    }

    /** the running site this player took at this village */
    static Site siteOf(VillageManager mgr, UUID player) {
        // Skips finished sites; the first running site in insertion order that this player took at
        // this village wins.
        for (Site s : sites.values()) {
            if (s.village.equals(mgr.getVillageId()) && player.equals(s.taker) && !s.done) {
                return s;
            }
        }
        return null;
    }

    /** the site a player is on, by any village */
    static Site siteOf(UUID player) {
        // Same search across every village; a player normally has at most one running site, since
        // siteOf is how other code asks for it.
        for (Site s : sites.values()) {
            if (player.equals(s.taker) && !s.done) {
                return s;
            }
        }
        return null;
    }

    /** does this entity belong to a site? */
    public static boolean isSiteMob(Entity e) {
        // Only tests that the TAG key exists; it doesn't check that the tagged site still exists,
        // which onJoin does separately.
        return e != null && e.getPersistentData().hasUUID(TAG);
    }

    /**
     * For a soldier rallied by a player running a site: the nearest of that
     * site's monsters (within 40 blocks of the soldier) among those within 24
     * blocks of the player.
     */
    public static LivingEntity siteFoe(NpcEntity npc) {
        // The cheap checks first: with no sites, there can be no site foe, and the rest needs a
        // server level.
        if (sites.isEmpty() || npc == null || !(npc.level() instanceof ServerLevel level)) {
            return null;
        }
        // Only soldiers rallied by a player count; the player's running site, found by UUID,
        // supplies the candidate monsters.
        ServerPlayer p = RallyHorn.rallyPlayer(npc);
        if (p == null) {
            return null;
        }
        Site s = siteOf(p.getUUID());
        if (s == null || s.alive.isEmpty()) {
            return null;
        }
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (UUID id : s.alive) {
            // 576 is 24 squared: monsters more than 24 blocks from the taker are skipped, so
            // soldiers stay by the player rather than chasing stragglers.
            if (level.getEntity(id) instanceof LivingEntity m && m.isAlive()
                    && !(m.distanceToSqr(p) > 576) // near the taker
                    ) {
                double d = m.distanceToSqr(npc);
                // 1600 is 40 squared: among the candidates, the nearest one within 40 blocks of
                // the soldier wins; if none is that close, the result is null.
                if (d < bd && d <= 1600) {
                    bd = d;
                    best = m;
                }
            }
        }
        return best;
    }

    /** Should a rallied soldier hold on to this target? Yes while it's a living site monster. */
    public static boolean keeps(NpcEntity npc, Entity target) {
        // Requires a living target, a site tag and a rallied soldier; a dead or untagged target
        // returns false.
        return target != null && target.isAlive() && isSiteMob(target) && RallyHorn.isRallied(npc);
    }

    /** Raise the mark: build the site past the border and let wave 1 come. */
    static String start(ServerPlayer p, VillageManager mgr, Bounties.Bounty b) {
        // Any non-null return is an error message for the player; null means the site was raised.
        if (!(mgr.getLevel() instanceof ServerLevel level)) {
            return "The village isn't loaded.";
        }
        // The spot search tries two passes: open ground only, then ground where trees may be
        // felled. Within a pass, the kind's plans are tried in order of preference with a height
        // tolerance of 3, and only if none fits, the small random layout (radius 6, 7 clear above,
        // tolerance 2). So the random layout on open ground is preferred over a drawn plan that
        // needs trees felled.
        Variant kind = Variant.of(b.what);
        // find ground past the border: the kind's drawn plans first, then the
        // small random layout; first on open ground, then with trees felled
        BlockPos at = null;
        Plan used = null;
        boolean felling = false;
        for (boolean trees : new boolean[]{false, true}) {
            for (String file : plansFor(kind)) {
                // An unreadable plan returns null and is skipped here; the cached failure in
                // plan() keeps it from being read again.
                Plan plan = plan(file);
                if (plan == null) {
                    continue;
                }
                at = findSpot(level, mgr, -plan.radius, plan.radius, -plan.radius, plan.radius,
                        plan.up, 3, trees);
                if (at != null) {
                    used = plan;
                    break;
                }
            }
            if (at == null) {
                // The random layout's footprint of -6 to 6 matches the fallback radius 6 that
                // fellTrees and Site.radius use when no plan was chosen.
                at = findSpot(level, mgr, -6, 6, -6, 6, 7, 2, trees);
            }
            if (at != null) {
                felling = trees;
                break;
            }
        }
        if (at == null) {
            return "There's nowhere open enough past " + VillageAudience.inName(mgr)
                    + "'s border for that right now. Try again later.";
        }
        // The site is filled in before it goes into sites; nearOtherSite only sees it afterwards.
        Site s = new Site();
        s.village = mgr.getVillageId();
        s.taker = p.getUUID();
        s.bounty = b.id;
        s.dim = level.dimension();
        s.center = at;
        s.variant = Variant.of(b.what);
        // waves sized for the horde; the leader follows them
        s.waves = wavesFor(Math.max(1, b.need - 1));
        if (used != null) {
            s.plan = used.file;
            s.radius = used.radius;
            // turn the plan so it faces the village
            BlockPos bell = mgr.getBellPos();
            // Picks the horizontal direction nearest to the line from the site to the bell,
            // ignoring height; the ternary falls back to SOUTH whenever the nearest direction
            // isn't horizontal.
            Direction toVillage = Direction.getNearest(bell.getX() - at.getX(), 0f, bell.getZ() - at.getZ());
            s.rot = turn(used.front, toVillage.getAxis().isHorizontal() ? toVillage : Direction.SOUTH);
        }
        // Soldiers kept home are fixed when the site is raised; march, mayFollowOut and
        // marchResting all leave them behind.
        s.home.addAll(homeGuard(level, mgr));
        // Trees are felled before building so the plan lands on bare ground; the felled blocks are
        // recorded in saved like any other change, so restore() regrows the same trees.
        if (felling) {
            fellTrees(level, s, used != null ? used.radius : 6, used != null ? used.up : 7);
        }
        build(level, s);
        sites.put(s.id, s);
        // The first wave waits 40 ticks after the build goes up.
        s.nextSpawn = level.getGameTime() + 40; // first wave two seconds in
        // The coordinates are kept on the bounty for display; takeDown clears reason when the
        // bounty is re-posted.
        b.reason = at.getX() + ", " + at.getY() + ", " + at.getZ();
        // The new site has to reach the saved data, so a crash or stop still finds its blocks to
        // put back.
        Data.get(level.getServer()).setDirty();
        level.playSound(null, at, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.6f, 0.7f);
        p.sendSystemMessage(Component.literal("It's at " + b.reason + ", "
                        + direction(mgr.getBellPos(), at)
                        + " of the village. Stay near it: if you log off or go far from the village and the"
                        + " site, it's called off and goes back on the board.")
                .withStyle(ChatFormatting.GOLD));
        // The march button is offered only to players RaidPresence.belongs accepts, and only when
        // both troop switches are on, matching the checks march() runs itself.
        if (RaidPresence.belongs(mgr, p) && Config.on(Config.ELITE_TROOPS) && Config.on(Config.RALLY_ON)) {
            p.sendSystemMessage(Component.literal(
                            "Your soldiers can help: blow the Rally Horn in the village and they'll follow you"
                                    + " out, or ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("[March on it]").withStyle(
                            st -> st.withColor(ChatFormatting.AQUA).withClickEvent(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND, "/village bounties march " + b.id)))));
        }
        Log.info("Elite bounty: " + p.getGameProfile().getName() + " raised " + s.variant.name
                + " at " + b.reason + " for " + VillageAudience.inName(mgr));
        return null;
    }

    /** a compass word for where the site lies from the bell */
    private static String direction(BlockPos from, BlockPos to) {
        // With no bell the direction can't be worked out, so the word "outside" stands in.
        if (from == null) {
            return "outside";
        }
        // atan2 takes z before x; with z growing south, 0° is east and 90° is south. A site 10
        // blocks to +z gives 90°, 90 / 45 = 2, "south"; -90° gives -2, which floorMod turns into
        // 6, "north".
        double a = Math.toDegrees(Math.atan2(to.getZ() - from.getZ(), to.getX() - from.getX()));
        String[] names = {"east", "south-east", "south", "south-west",
                "west", "north-west", "north", "north-east"};
        return names[Math.floorMod(Math.round(a / 45), 8)];
    }

    /**
     * A spot for the build past the village's border, given how far the
     * layout spreads from its center (min/max in block deltas). Tries random
     * directions at growing distances from the border; the chunks around the
     * spot must be loaded and the ground must fit.
     */
    private static BlockPos findSpot(ServerLevel level, VillageManager mgr, int fx0, int fx1, int fz0, int fz1, int up, int tolerance, boolean trees) {
        // Without a bell there's no border to measure from, and no spot is offered.
        BlockPos bell = mgr.getBellPos();
        if (bell == null) {
            return null;
        }
        // Center and half extents of the village box, used to find how far its border lies in any
        // direction.
        AABB box = Bounties.villageBox(mgr, bell);
        double cx = (box.minX + box.maxX) / 2.0, cz = (box.minZ + box.maxZ) / 2.0;
        double hx = (box.maxX - box.minX) / 2.0, hz = (box.maxZ - box.minZ) / 2.0;
        Random r = new Random();
        // tally where the spots died, for the log when there's nowhere to put one
        int unloaded = 0, village = 0, ground = 0;
        // 160 random tries at most; the first 80 land 8 to 24 blocks past the footprint, the rest
        // up to 48.
        for (int i = 0; i < 160; i++) {
            // a random direction; the first half of the tries stay close to the
            // border, the rest reach farther
            double a = r.nextDouble() * Math.PI * 2;
            double dx = Math.cos(a), dz = Math.sin(a);
            // to the village's border along this direction (the box edge)
            double edge = Math.min(Math.abs(dx) < 1e-3 ? 1e9 : hx / Math.abs(dx),
                    Math.abs(dz) < 1e-3 ? 1e9 : hz / Math.abs(dz));
            // Past the edge by the footprint's reach, plus 8, plus the random spread. With edge 30
            // and reach 6, an early try lands 44 to 60 blocks out.
            double d = edge + Math.max(fx1, fz1) + 8 + r.nextInt(i < 80 ? 17 : 41);
            int x = (int) Math.floor(cx + dx * d), z = (int) Math.floor(cz + dz * d);
            // The probe's Y is only a placeholder, since isLoaded looks at the chunk; the real
            // ground height is found later by groundY.
            BlockPos probe = new BlockPos(x, bell.getY(), z);
            // the chunks around the spot must be loaded
            if (!level.isLoaded(probe.offset(fx0 - 1, 0, fz0 - 1))
                    || !level.isLoaded(probe.offset(fx1 + 1, 0, fz1 + 1))) {
                unloaded++;
                continue;
            }
            // With trees allowed, groundY drops through the canopy, so the spot is the forest
            // floor rather than the treetops.
            BlockPos g = new BlockPos(x, groundY(level, x, z, trees), z);
            // not inside or near any village, nor near another site
            if (nearAnyVillage(level, g) || nearOtherSite(g)) {
                village++;
                continue;
            }
            if (fits(level, g, fx0, fx1, fz0, fz1, up, tolerance, trees)) {
                return g;
            }
            ground++;
        }
        // Each failed try was counted by reason, so the log tells whether loading, neighbours or
        // terrain stopped placement.
        Log.info("Elite bounty: no spot past " + VillageAudience.name(mgr) + "'s border ("
                + (trees ? "trees allowed" : "open ground") + ", " + (fx1 - fx0 + 1) + " wide): "
                + unloaded + " not loaded, " + village + " too near a village or site, "
                + ground + " ground not right (border " + (int) (hx * 2) + " x " + (int) (hz * 2) + ")");
        return null;
    }

    /** Is this spot inside a village, or within 16 blocks (64 up and down) of its box? */
    private static boolean nearAnyVillage(ServerLevel level, BlockPos pos) {
        // Only villages in this level with a bell count; the box is widened 16 blocks sideways and
        // 64 up and down.
        for (VillageManager v : VillageManagerRegistry.get(level.getServer()).all()) {
            if (v.getLevel() != level || v.getBellPos() == null) {
                continue;
            }
            if (v.contains(pos)) {
                return true;
            }
            AABB b = Bounties.villageBox(v, v.getBellPos()).inflate(16, 64, 16);
            if (b.contains(Vec3.atCenterOf(pos))) {
                return true;
            }
        }
        return false;
    }

    /** within 48 blocks of another site's center */
    private static boolean nearOtherSite(BlockPos pos) {
        // distSqr is three-dimensional, so the 48-block limit is measured in 3D between the two
        // center blocks.
        for (Site s : sites.values()) {
            if (s.center.distSqr(pos) < 48 * 48) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every column of the footprint: dry natural ground within tolerance of
     * the center's height, without a block entity, and {@code clear} open
     * blocks above it (tree parts count as open when trees are allowed).
     */
    private static boolean fits(ServerLevel level, BlockPos ground, int fx0, int fx1, int fz0, int fz1, int clear, int tolerance, boolean trees) {
        // Every column of the footprint must pass; the first failure ends the check, so a large
        // footprint fails fast on uneven ground.
        for (int dx = fx0; dx <= fx1; dx++) {
            for (int dz = fz0; dz <= fz1; dz++) {
                int x = ground.getX() + dx, z = ground.getZ() + dz;
                // trees: the real floor is under the crown, not the treetop
                int y = groundY(level, x, z, trees);
                // Each column's ground may differ from the center's height by at most tolerance;
                // with tolerance 3 and a center at 64, ground from 61 to 67 passes.
                if (Math.abs(y - ground.getY()) > tolerance) {
                    return false;
                }
                BlockState g = level.getBlockState(new BlockPos(x, y, z));
                if (!naturalGround(g)) {
                    return false; // someone's build, or something odd
                }
                if (!level.getFluidState(new BlockPos(x, y, z)).isEmpty()) {
                    return false; // no fights in the water
                }
                // With trees allowed, tree parts without a block entity are treated like air,
                // since fellTrees will cut them.
                for (int up = 1; up <= clear; up++) {
                    BlockPos q = new BlockPos(x, y + up, z);
                    BlockState s = level.getBlockState(q);
                    if (s.isAir() || trees && treePart(s) && level.getBlockEntity(q) == null) {
                        continue;
                    }
                    // Anything else in the clearance fails unless it is replaceable like grass:
                    // fluid, leaves or logs (when trees aren't allowed) and any block entity all
                    // reject the column.
                    if (!level.getFluidState(q).isEmpty() || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)
                            || level.getBlockEntity(q) != null || !s.canBeReplaced()) {
                        return false;
                    }
                }
                // A block entity in the ground block itself also rejects the column; set() would
                // refuse to touch it anyway.
                if (level.getBlockEntity(new BlockPos(x, y, z)) != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The top block of a column under the leaves. With trees allowed, drop
     * through trunks, leaves and undergrowth (up to 40 blocks) to the ground.
     */
    private static int groundY(ServerLevel level, int x, int z, boolean trees) {
        // MOTION_BLOCKING_NO_LEAVES gives the first free Y above; minus one is the top such block,
        // which may still be a log.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        if (!trees) {
            return y;
        }
        // The drop goes at most 40 blocks and never to the world's bottom.
        int stop = y - 40;
        while (y > stop && y > level.getMinBuildHeight()) {
            BlockState s = level.getBlockState(new BlockPos(x, y, z));
            // Air and tree parts are skipped over, so a trunk standing on grass ends on the grass.
            if (s.isAir() || treePart(s)) {
                y--;
                continue;
            }
            // solid ground or water ends the drop
            if (!s.canBeReplaced() || !s.getFluidState().isEmpty()) {
                break;
            }
            // Replaceable plants are also passed over, so the result is the block under grass or
            // ferns.
            y--; // undergrowth: still above the floor
        }
        return y;
    }

    /** is this part of a tree (trunk, branches, canopy, vines) or a huge mushroom? */
    private static boolean treePart(BlockState s) {
        // Mushroom blocks, roots, moss carpet and vines count too, so huge mushrooms and jungle
        // growth are felled the same way.
        return s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES) || s.is(Blocks.VINE)
                || s.is(Blocks.COCOA) || s.is(Blocks.MANGROVE_ROOTS) || s.is(Blocks.MUDDY_MANGROVE_ROOTS)
                || s.is(Blocks.MANGROVE_PROPAGULE) || s.is(Blocks.GLOW_LICHEN) || s.is(Blocks.HANGING_ROOTS)
                || s.is(Blocks.MOSS_CARPET) || s.is(Blocks.BROWN_MUSHROOM_BLOCK)
                || s.is(Blocks.RED_MUSHROOM_BLOCK) || s.is(Blocks.MUSHROOM_STEM);
    }

    /**
     * Fell the trees standing in a site's footprint: every tree part in the
     * footprint, and everything joined to it up to 10 blocks beyond (at most
     * 6000 blocks), is cut. Leaves left touching the cut are made persistent
     * so they don't decay. The cut blocks are recorded like any other change.
     */
    private static void fellTrees(ServerLevel level, Site s, int radius, int up) {
        // The search reaches 10 blocks beyond the footprint sideways, from 3 below the center up
        // to 34 above the build's height.
        int reach = radius + 10;
        int cx = s.center.getX(), cz = s.center.getZ();
        int y0 = s.center.getY() - 3, y1 = s.center.getY() + up + 34;
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        Set<BlockPos> cut = new HashSet<>();
        // seed: every tree part inside the footprint plus a margin
        for (int dx = -radius - 1; dx <= radius + 1; dx++) {
            for (int dz = -radius - 1; dz <= radius + 1; dz++) {
                for (int y = y0; y <= y1; y++) {
                    BlockPos q = new BlockPos(cx + dx, y, cz + dz);
                    if (treePart(level.getBlockState(q)) && cut.add(q)) {
                        todo.add(q);
                    }
                }
            }
        }
        // A breadth-first flood through the six neighbours of each cut block gathers whole trees,
        // including those only partly inside the footprint; the size check stops the spread near
        // 6000 blocks.
        while (!todo.isEmpty() && cut.size() < 6000) {
            BlockPos q = todo.poll();
            for (Direction d : Direction.values()) {
                BlockPos n = q.relative(d);
                // Positions outside the reach box, already cut, or holding a block entity are not
                // followed, so bee nests and the like stop the flood.
                if (cut.contains(n) || Math.abs(n.getX() - cx) > reach
                        || Math.abs(n.getZ() - cz) > reach || n.getY() < y0 || n.getY() > y1
                        || level.getBlockEntity(n) != null) {
                    continue;
                }
                if (treePart(level.getBlockState(n))) {
                    cut.add(n);
                    todo.add(n);
                }
            }
        }
        // cut top-down so nothing drops in from above
        List<BlockPos> order = new ArrayList<>(cut);
        // Sorted highest first, so upper blocks are removed before the blocks under them.
        order.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
        for (BlockPos q : order) {
            // set() also skips block entities; the check here keeps them out of the cut in either
            // case.
            if (level.getBlockEntity(q) == null) {
                set(level, s, q, Blocks.AIR.defaultBlockState());
            }
        }
        // leaves beside the cut would decay without their log: make them persistent
        for (BlockPos q : order) {
            for (Direction d : Direction.values()) {
                BlockPos n = q.relative(d);
                if (cut.contains(n) || s.saved.containsKey(n)) {
                    continue;
                }
                BlockState l = level.getBlockState(n);
                if (l.getBlock() instanceof LeavesBlock && l.hasProperty(LeavesBlock.PERSISTENT)
                        && !l.getValue(LeavesBlock.PERSISTENT)) {
                    set(level, s, n, l.setValue(LeavesBlock.PERSISTENT, true));
                }
            }
        }
        // The count is of cut positions found, including any later skipped for a block entity.
        Log.info("Elite bounty: cleared " + cut.size() + " blocks of trees for a site at "
                + s.center.toShortString());
    }

    /** dirt, sand, stone, gravel, snow, clay, terracotta, ice or mud */
    private static boolean naturalGround(BlockState s) {
        // The tags and blocks here decide what fits() accepts as ground; planks, cobblestone and
        // other placed blocks fail.
        return s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(Blocks.GRAVEL) || s.is(BlockTags.SNOW) || s.is(Blocks.SNOW_BLOCK)
                || s.is(Blocks.CLAY) || s.is(BlockTags.TERRACOTTA) || s.is(Blocks.RED_SAND)
                || s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE)
                || s.is(Blocks.PACKED_ICE) || s.is(Blocks.ICE) || s.is(Blocks.MUD);
    }

    /**
     * Place a block in the site, recording the state it replaced (once per
     * position: the first state is the original), so cleanup can put the world
     * back the way it was. Never touches block entities.
     */
    private static void set(ServerLevel level, Site s, BlockPos pos, BlockState state) {
        // Block entities are never replaced or recorded, so a plan drawn over a chest leaves the
        // chest standing.
        if (level.getBlockEntity(pos) != null) {
            return;
        }
        BlockState before = level.getBlockState(pos);
        // Only the first recording of a position is kept in saved, so repeated sets at one spot
        // still restore what was there before the site.
        if (!s.saved.containsKey(pos)) {
            s.saved.put(pos.immutable(), before);
        }
        // what we put there: restore can tell our block from a player's later one
        s.placed.put(pos.immutable(), state);
        // Flag 2 sends the change to clients without neighbour updates; buildPlan joins shapes
        // afterwards for that reason.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }

    /** the top block of a column under the leaves */
    private static BlockPos top(ServerLevel level, int x, int z) {
        // Unlike groundY this never drops through trees; build() uses it for the random layouts.
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
    }

    /**
     * Build the site: its drawn plan when there is one, else a small random
     * layout for the variant, laid on the ground around the center.
     */
    private static void build(ServerLevel level, Site s) {
        // the drawn plan, turned to face the village
        if (s.plan != null) {
            // A plan that has since become unreadable falls through to the random layout for the
            // variant.
            Plan plan = plan(s.plan);
            if (plan != null) {
                buildPlan(level, s, plan, s.rot);
                return;
            }
        }
        // Seeded from the site's id, so the same site always draws the same layout.
        Random r = new Random(s.id.getLeastSignificantBits());
        int cx = s.center.getX(), cz = s.center.getZ();
        switch (s.variant) {
            // A rough circle: offsets with dx² + dz² up to 20 are used, so (4, 2) is in and (4, 3)
            // at 25 is out, and one in five is skipped for a patchy look.
            case GRAVEYARD, RESTLESS -> {
                // disturbed ground in a rough circle
                for (int dx = -4; dx <= 4; dx++) {
                    for (int dz = -4; dz <= 4; dz++) {
                        if (dx * dx + dz * dz > 20 || r.nextInt(5) == 0) {
                            continue;
                        }
                        BlockPos g = top(level, cx + dx, cz + dz);
                        // For the restless dead, one column in three becomes soul soil; the rest
                        // are split between coarse dirt, podzol and rooted dirt.
                        BlockState ground = s.variant == Variant.RESTLESS && r.nextInt(3) == 0
                                ? Blocks.SOUL_SOIL.defaultBlockState()
                                : (r.nextBoolean() ? Blocks.COARSE_DIRT.defaultBlockState()
                                : (r.nextBoolean() ? Blocks.PODZOL.defaultBlockState() : Blocks.ROOTED_DIRT.defaultBlockState()));
                        set(level, s, g, ground);
                        clearAbove(level, s, g);
                    }
                }
                // gravestones
                int[][] stones = {{-3, -2}, {-1, -3}, {2, -3}, {3, 0}, {-3, 2}, {0, 3}, {2, 2}};
                for (int[] o : stones) {
                    BlockPos g = top(level, cx + o[0], cz + o[1]).above();
                    set(level, s, g, r.nextBoolean() ? Blocks.MOSSY_COBBLESTONE_WALL.defaultBlockState()
                            : Blocks.COBBLESTONE_WALL.defaultBlockState());
                    if (r.nextInt(3) == 0) {
                        set(level, s, g.above(), Blocks.STONE_BUTTON.defaultBlockState());
                    }
                }
                // a few cobwebs, and a lantern post at the center
                for (int i = 0; i < 4; i++) {
                    // Cobwebs go only into air, so they never overwrite a gravestone or the post.
                    BlockPos g = top(level, cx + r.nextInt(9) - 4, cz + r.nextInt(9) - 4).above();
                    if (level.getBlockState(g).isAir()) {
                        set(level, s, g, Blocks.COBWEB.defaultBlockState());
                    }
                }
                BlockPos post = top(level, cx, cz).above();
                set(level, s, post, Blocks.DARK_OAK_FENCE.defaultBlockState());
                set(level, s, post.above(), Blocks.SOUL_LANTERN.defaultBlockState());
                // Soul fire needs soul soil beneath it, so the block under it is set first.
                if (s.variant == Variant.RESTLESS) {
                    BlockPos f = top(level, cx + 1, cz - 1);
                    set(level, s, f, Blocks.SOUL_SOIL.defaultBlockState());
                    set(level, s, f.above(), Blocks.SOUL_FIRE.defaultBlockState());
                }
            }
            case CAMP -> {
                // patchy dirt floor, a campfire, two tents, a watch post
                for (int dx = -4; dx <= 4; dx++) {
                    for (int dz = -4; dz <= 4; dz++) {
                        // Camp floor: offsets within 18 squared distance, one in three turned to
                        // coarse dirt.
                        if (dx * dx + dz * dz <= 18 && r.nextInt(3) == 0) {
                            BlockPos g = top(level, cx + dx, cz + dz);
                            set(level, s, g, Blocks.COARSE_DIRT.defaultBlockState());
                            clearAbove(level, s, g);
                        }
                    }
                }
                // The campfire's ground is cleared of plants before the fire goes on top of it.
                BlockPos fire = top(level, cx, cz).above();
                clearAbove(level, s, fire.below());
                set(level, s, fire, Blocks.CAMPFIRE.defaultBlockState());
                // Two tents west and east of the fire; tent() measures its own ground.
                tent(level, s, cx - 4, cz - 1, Blocks.BROWN_WOOL.defaultBlockState());
                tent(level, s, cx + 3, cz - 1, Blocks.WHITE_WOOL.defaultBlockState());
                // watch post: a log pole with a slab platform and a fence rail
                BlockPos foot = top(level, cx, cz + 4);
                for (int up = 1; up <= 4; up++) {
                    set(level, s, foot.above(up), Blocks.DARK_OAK_LOG.defaultBlockState());
                }
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos q = foot.offset(dx, 5, dz);
                        set(level, s, q, Blocks.DARK_OAK_SLAB.defaultBlockState());
                        if (dx == 0 && dz == 0) {
                            continue;
                        }
                        set(level, s, q.above(), Blocks.DARK_OAK_FENCE.defaultBlockState());
                    }
                }
            }
            case CRYPT -> {
                // a stone brick floor with broken walls around the edge, and an altar
                for (int dx = -4; dx <= 4; dx++) {
                    // The whole 9x9 becomes stone brick of three kinds, each column's top replaced
                    // and cleared of plants.
                    for (int dz = -4; dz <= 4; dz++) {
                        boolean wall = Math.abs(dx) == 4 || Math.abs(dz) == 4;
                        BlockPos g = top(level, cx + dx, cz + dz);
                        set(level, s, g, r.nextInt(3) == 0 ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                                : (r.nextBoolean() ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                                : Blocks.STONE_BRICKS.defaultBlockState()));
                        clearAbove(level, s, g);
                        // Walls rise on the outer ring with a three-in-four chance, except at the
                        // middle of each side where dx or dz is 0, which leaves four gaps.
                        if (wall && (dz != 0) && (dx != 0) && r.nextInt(4) != 0) {
                            set(level, s, g.above(), (r.nextBoolean() ? Blocks.MOSSY_STONE_BRICK_WALL : Blocks.STONE_BRICK_WALL).defaultBlockState());
                            if (r.nextBoolean()) {
                                set(level, s, g.above(2), Blocks.STONE_BRICK_WALL.defaultBlockState());
                            }
                        }
                    }
                }
                // altar at the center: a bone block under a soul lantern
                BlockPos mid = top(level, cx, cz);
                set(level, s, mid, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
                set(level, s, mid.above(), Blocks.BONE_BLOCK.defaultBlockState());
                set(level, s, mid.above(2), Blocks.SOUL_LANTERN.defaultBlockState());
            }
            case LAIR -> {
                // patches of cobblestone and webbing in a rough circle
                for (int dx = -4; dx <= 4; dx++) {
                    for (int dz = -4; dz <= 4; dz++) {
                        // Same circle as the graveyard: dx² + dz² up to 20.
                        if (dx * dx + dz * dz > 20) {
                            continue;
                        }
                        BlockPos g = top(level, cx + dx, cz + dz);
                        // Plants are cleared on every column, while only one in three gets stone
                        // and one in four a cobweb.
                        if (r.nextInt(3) == 0) {
                            set(level, s, g, r.nextBoolean() ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.MOSSY_COBBLESTONE.defaultBlockState());
                        }
                        clearAbove(level, s, g);
                        if (r.nextInt(4) == 0) {
                            set(level, s, g.above(), Blocks.COBWEB.defaultBlockState());
                        }
                    }
                }
                BlockPos mid = top(level, cx, cz);
                set(level, s, mid.above(), Blocks.BONE_BLOCK.defaultBlockState());
                set(level, s, mid.above(2), Blocks.COBWEB.defaultBlockState());
            }
            case ELITE -> {
                // patchy coarse dirt, a bone block and a cobweb
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        // Half the columns of a 7x7 square are skipped at random, so the patch is
                        // spotty.
                        if (r.nextInt(2) == 0) {
                            continue;
                        }
                        BlockPos g = top(level, cx + dx, cz + dz);
                        set(level, s, g, Blocks.COARSE_DIRT.defaultBlockState());
                        clearAbove(level, s, g);
                    }
                }
                set(level, s, top(level, cx + 2, cz - 1).above(), Blocks.BONE_BLOCK.defaultBlockState());
                set(level, s, top(level, cx - 2, cz + 2).above(), Blocks.COBWEB.defaultBlockState());
            }
        }
    }

    /** One block of a drawn plan: its offset from the center, its state and optional block data. */
    private record Piece(int dx, int dy, int dz, BlockState state, CompoundTag tag) {
    }

    /**
     * A parsed structure: pieces relative to the center, the side the plan was drawn facing, and
     * its reach.
     */
    static final class Plan {
        final String file;
        final List<Piece> pieces;
        final Direction front;
        final int radius;
        /** one above the highest piece */
        final int up;

        /**
         * radius is the largest horizontal offset, measured per axis; up is one above the highest
         * piece. Pieces with dy up to 5 give up 6.
         */
        Plan(String file, List<Piece> pieces, Direction front) {
            this.file = file;
            this.pieces = pieces;
            this.front = front;
            int r = 0, u = 0;
            for (Piece p : pieces) {
                r = Math.max(r, Math.max(Math.abs(p.dx()), Math.abs(p.dz())));
                u = Math.max(u, p.dy());
            }
            this.radius = r;
            this.up = u + 1;
        }
    }

    /**
     * Plans parsed so far, by file name; shared by all sites and showcase.
     */
    private static final Map<String, Plan> plans = new HashMap<>();
    /**
     * Files that failed once; plan() returns null for them without trying again.
     */
    private static final Set<String> unreadable = new HashSet<>();

    /** the kind's drawn plans in order of preference */
    private static List<String> plansFor(Variant v) {
        // CAMP prefers the outpost and falls back to the camp when the outpost won't fit.
        return switch (v) {
            case GRAVEYARD -> List.of("graveyard");
            case CAMP -> List.of("pillager_outpost", "pillager_camp");
            case CRYPT -> List.of("crypt");
            case LAIR -> List.of("spider_lair");
            case RESTLESS -> List.of("restless");
            case ELITE -> List.of("elite_den");
        };
    }

    /** A drawn plan by name. Parsed once; unreadable ones are remembered. */
    static Plan plan(String file) {
        // A cached plan or a remembered failure returns at once; only a new name reads the
        // resource.
        Plan p = plans.get(file);
        if (p != null || unreadable.contains(file)) {
            return p;
        }
        List<Piece> list = new ArrayList<>();
        Direction front = Direction.SOUTH;
        // Plans are read from the mod jar under /zentetra_additions/structures/, one text file
        // per name.
        try (InputStream in = EliteBounties.class
                .getResourceAsStream("/zentetra_additions/structures/" + file + ".txt")) {
            if (in == null) {
                // A missing resource is treated like a parse error: logged and remembered as
                // unreadable.
                throw new IllegalStateException("missing from the jar");
            }
            HolderLookup.RegistryLookup<Block> lookup = BuiltInRegistries.BLOCK.asLookup();
            // Split on newlines; the trim below also removes carriage returns.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\n")) {
                line = line.trim();
                // A "#front=" header sets the side the plan faces; an unknown direction keeps
                // SOUTH, and other lines starting with # are ignored.
                if (line.startsWith("#front=")) {
                    Direction d = Direction.byName(line.substring("#front=".length()).trim());
                    if (d != null) {
                        front = d;
                    }
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // "dx dy dz block[state]", optionally followed by " | {block data}"
                    String tag = null;
                    // Block data follows " | ", cut off before the rest is split.
                    int bar = line.indexOf(" | ");
                    if (bar > 0) {
                        tag = line.substring(bar + 3);
                        line = line.substring(0, bar);
                    }
                    // The split limit of 4 keeps the block string whole, so a state like "2 0 -1
                    // minecraft:oak_stairs[facing=east]" gives offsets 2, 0, -1 and the stairs'
                    // state. A bad number or unknown block makes the whole file unreadable.
                    String[] q = line.split(" ", 4);
                    BlockState st = BlockStateParser.parseForBlock(lookup, q[3], false).blockState();
                    list.add(new Piece(Integer.parseInt(q[0]), Integer.parseInt(q[1]), Integer.parseInt(q[2]),
                            st, tag == null ? null : TagParser.parseTag(tag)));
                }
            }
        } catch (Exception e) {
            Log.info("Elite bounty: the building " + file + " couldn't be read (" + e + ")");
            unreadable.add(file);
            return null;
        }
        // A file with no pieces counts as unreadable too, so start() moves on to the next plan.
        if (list.isEmpty()) {
            unreadable.add(file);
            return null;
        }
        p = new Plan(file, list, front);
        plans.put(file, p);
        return p;
    }

    /** the rotation that turns a plan facing {@code front} to face {@code dir} */
    static Rotation turn(Direction front, Direction dir) {
        // 2D data values run SOUTH 0, WEST 1, NORTH 2, EAST 3, and the Rotation values run NONE,
        // CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90. A plan facing SOUTH turned to face
        // WEST gives k = 1, CLOCKWISE_90; floorMod keeps k in 0 to 3 when dir's value is lower.
        int k = Math.floorMod(dir.get2DDataValue() - front.get2DDataValue(), 4);
        return Rotation.values()[k];
    }

    /**
     * Place a drawn plan, turned, at the site's center: clear the air over
     * the footprint, place the pieces, fill under the bottom layer down to
     * solid ground, connect shapes to their neighbours, then apply block data
     * (and the Illager banner pattern to banners without data).
     */
    private static void buildPlan(ServerLevel level, Site s, Plan plan, Rotation rot) {
        // filled holds each rotated offset as a long for the clearing pass; the bounds start at 0,
        // so the box always includes the center column.
        BlockPos o = s.center;
        Set<Long> filled = new HashSet<>();
        int x0 = 0, x1 = 0, z0 = 0, z1 = 0;
        for (Piece p : plan.pieces) {
            BlockPos off = new BlockPos(p.dx(), p.dy(), p.dz()).rotate(rot);
            filled.add(off.asLong());
            x0 = Math.min(x0, off.getX());
            x1 = Math.max(x1, off.getX());
            z0 = Math.min(z0, off.getZ());
            z1 = Math.max(z1, off.getZ());
        }
        // clear everything over the footprint that the plan doesn't fill
        for (int dx = x0; dx <= x1; dx++) {
            for (int dz = z0; dz <= z1; dz++) {
                for (int dy = 1; dy <= plan.up; dy++) {
                    if (!filled.contains(BlockPos.asLong(dx, dy, dz))) {
                        BlockPos q = o.offset(dx, dy, dz);
                        if (!level.getBlockState(q).isAir()) {
                            set(level, s, q, Blocks.AIR.defaultBlockState());
                        }
                    }
                }
            }
        }
        List<BlockPos> placed = new ArrayList<>();
        Map<BlockPos, CompoundTag> data = new HashMap<>();
        // Both the offset and the block state are rotated, so stairs and doors face the right way
        // after the turn.
        for (Piece p : plan.pieces) {
            BlockPos q = o.offset(new BlockPos(p.dx(), p.dy(), p.dz()).rotate(rot));
            BlockState st = p.state().rotate(rot);
            set(level, s, q, st);
            placed.add(q);
            if (p.tag() != null) {
                data.put(q, p.tag());
            }
            // fill under the bottom layer (up to 4 deep) so the build doesn't float
            if (p.dy() == 0) {
                BlockState footing = st.is(BlockTags.DIRT) || st.is(Blocks.GRAVEL) || st.is(Blocks.DIRT_PATH) || st.is(Blocks.SOUL_SOIL)
                        ? Blocks.DIRT.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState();
                for (int d = 1; d <= 4; d++) {
                    BlockPos f = q.below(d);
                    // stop at the first solid, dry block
                    BlockState there = level.getBlockState(f);
                    if (there.canBeReplaced() || !level.getFluidState(f).isEmpty()) {
                        set(level, s, f, footing);
                    } else {
                        break;
                    }
                }
            }
        }
        // connect fences, walls and the like to their neighbours
        for (BlockPos q : placed) {
            BlockState st = level.getBlockState(q);
            BlockState joined = Block.updateFromNeighbourShapes(st, level, q);
            if (joined != st) {
                level.setBlock(q, joined, Block.UPDATE_CLIENTS);
            }
        }
        // the Illager banner, for banners without drawn data
        ItemStack banner = null;
        try {
            banner = Raid.getLeaderBannerInstance(level.registryAccess()
                    .lookupOrThrow(Registries.BANNER_PATTERN));
        } catch (RuntimeException | LinkageError e) {
            Log.info("Elite bounty: the Illager banner: " + e);
        }
        // block data last, once the blocks and their neighbours stand
        for (BlockPos q : placed) {
            BlockEntity be = level.getBlockEntity(q);
            if (be == null) {
                continue;
            }
            try {
                CompoundTag tag = data.get(q);
                if (tag != null) {
                    be.loadWithComponents(tag, level.registryAccess());
                } else if (banner != null && be instanceof BannerBlockEntity bb) {
                    bb.applyComponentsFromItemStack(banner);
                } else {
                    // Block entities with neither data nor a banner to apply are left untouched
                    // and get no update.
                    continue;
                }
                be.setChanged();
                level.sendBlockUpdated(q, be.getBlockState(), be.getBlockState(), Block.UPDATE_ALL);
            } catch (RuntimeException e) {
                Log.info("Elite bounty: " + plan.file + " block data at " + q.toShortString()
                        + ": " + e);
            }
        }
    }

    /**
     * The bounty showcase: place every drawn building in a row eastward from
     * {@code x} at {@code z}, each facing north with a sign naming it. The
     * buildings are not recorded for restoring.
     */
    static int showcase(CommandSourceStack src, int x, int z) {
        // Builds in the caller's level at ground height; returns the count of plans placed,
        // skipping unreadable ones.
        ServerLevel level = src.getLevel();
        // the plan and the lines of its sign
        record Show(String file, String... sign) {
        }
        List<Show> shows = List.of(
                new Show("graveyard", "Elite hunt", "Unearthed", "graveyard"),
                new Show("pillager_outpost", "Elite hunt", "Pillager camp", "(the outpost)"),
                new Show("pillager_camp", "Elite hunt", "Pillager camp", "(no room for", "the outpost)"),
                new Show("crypt", "Elite hunt", "Skeleton crypt"),
                new Show("spider_lair", "Elite hunt", "Spider lair"),
                new Show("restless", "Elite hunt", "Restless dead"),
                new Show("elite_den", "Elite hunt", "Elite monster", "and its pack"));
        int placedCount = 0;
        int cursor = x;
        for (Show show : shows) {
            Plan plan = plan(show.file());
            if (plan == null) {
                src.sendFailure(Component.literal("Couldn't read " + show.file() + "."));
                continue;
            }
            // The building's center sits one radius past the cursor, so its west edge starts at
            // the cursor.
            int cx = cursor + plan.radius;
            // load the chunks the building and its sign cover
            for (int qx = (cx - plan.radius - 2) >> 4; qx <= (cx + plan.radius + 2) >> 4; qx++) {
                for (int qz = (z - plan.radius - 6) >> 4; qz <= (z + plan.radius + 2) >> 4; qz++) {
                    level.getChunk(qx, qz);
                }
            }
            // A throwaway site only collects what set() records; it never joins sites, so nothing
            // here is restored or saved.
            Site s = new Site();
            s.variant = Variant.CAMP; // any variant: only the plan is built
            s.dim = level.dimension();
            s.center = top(level, cx, z);
            // The plan is turned to face north, toward the sign placed north of it.
            buildPlan(level, s, plan, turn(plan.front, Direction.NORTH));
            // a sign north of the building with its name
            BlockPos at = top(level, cx, z - plan.radius - 3).above();
            level.setBlock(at, Blocks.OAK_SIGN.defaultBlockState()
                    .setValue(StandingSignBlock.ROTATION, 8), Block.UPDATE_ALL);
            if (level.getBlockEntity(at) instanceof SignBlockEntity sign) {
                SignText text = new SignText();
                // A sign has four lines; any further lines of a show are dropped.
                for (int i = 0; i < Math.min(4, show.sign().length); i++) {
                    text = text.setMessage(i, Component.literal(show.sign()[i]));
                }
                sign.setText(text, true);
                sign.setChanged();
                level.sendBlockUpdated(at, sign.getBlockState(), sign.getBlockState(), Block.UPDATE_ALL);
            }
            // Each building takes twice its radius plus 14 blocks along x. With radius 6, a cursor
            // at 0 places the center at 6, covers 0 to 12, and the next starts at 26.
            cursor += plan.radius * 2 + 14;
            placedCount++;
        }
        // Copies into effectively final locals, as the message lambda below needs.
        int n = placedCount;
        int end = cursor;
        src.sendSuccess(() -> Component.literal("Placed " + n + " elite bounty buildings in a row,"
                + " from x " + x + " to " + end + "."), true);
        Log.info("Elite bounty showcase: " + n + " buildings from x " + x + " to " + end
                + " at z " + z);
        return n;
    }

    /** clear replaceable blocks (grass, flowers) from the 2 blocks above a ground block */
    private static void clearAbove(ServerLevel level, Site s, BlockPos g) {
        // Only replaceable non-air blocks are removed, so a solid block two above the ground
        // stays.
        for (int up = 1; up <= 2; up++) {
            BlockPos q = g.above(up);
            BlockState st = level.getBlockState(q);
            if (!st.isAir() && st.canBeReplaced()) {
                set(level, s, q, Blocks.AIR.defaultBlockState());
            }
        }
    }

    /** a small wool tent, two wide and three long along z from (x0, z0) */
    private static void tent(ServerLevel level, Site s, int x0, int z0, BlockState wool) {
        // For each of three rows along z, the tent's base sits above the higher of its two
        // columns. The last set wins: the x0 column gets wool at both levels, while the x0 + 1
        // column gets wool on top and, at the lower level, air in the middle row and wool at the
        // ends.
        for (int dz = 0; dz < 3; dz++) {
            BlockPos a = top(level, x0, z0 + dz);
            BlockPos b = top(level, x0 + 1, z0 + dz);
            int y = Math.max(a.getY(), b.getY());
            set(level, s, new BlockPos(x0, y + 1, z0 + dz), wool);
            set(level, s, new BlockPos(x0 + 1, y + 1, z0 + dz), Blocks.AIR.defaultBlockState());
            set(level, s, new BlockPos(x0, y + 2, z0 + dz), wool);
            set(level, s, new BlockPos(x0 + 1, y + 2, z0 + dz), wool);
            set(level, s, new BlockPos(x0 + 1, y + 1, z0 + dz), dz == 1 ? Blocks.AIR.defaultBlockState() : wool);
        }
    }

    /**
     * Null when the dimension isn't loaded; takeDown then skips the in-world cleanup.
     */
    private static ServerLevel levelOf(MinecraftServer server, Site s) {
        return server.getLevel(s.dim);
    }

    /** Per-tick upkeep of every site and of the soldiers walking home. */
    static void tick(MinecraftServer server) {
        // With nothing running and nobody walking home, the tick costs nothing.
        if (sites.isEmpty() && homeward.isEmpty()) {
            return;
        }
        // ticks is static and counts every call, so the once-a-second work runs for all sites on
        // the same tick.
        boolean second = ++ticks % 20 == 0;
        // copy: taking a site down removes it from the map
        for (Site s : new ArrayList<>(sites.values())) {
            try {
                tickSite(server, s, second);
            } catch (RuntimeException | LinkageError e) {
                Log.info("Elite bounty: " + e);
                takeDown(server, s, "something went wrong", true);
            }
        }
        // every half second, steer the soldiers walking home
        if (ticks % 10 == 0) {
            try {
                walkHome();
            } catch (RuntimeException | LinkageError e) {
                Log.info("Elite bounty walk home: " + e);
            }
        }
    }

    /** ticks counted by tick(), for the once-a-second checks */
    private static int ticks;

    /**
     * While the village is dormant or reconciling, walk the taker's rallied
     * soldiers (not those kept home) out toward the taker, unless they're
     * already close to the taker or fighting at the site.
     */
    private static void marchResting(ServerLevel level, VillageManager mgr, Site s, ServerPlayer p) {
        // Does nothing unless the manager reports dormant or reconciling.
        if (!mgr.isDormantOrReconciling()) {
            return;
        }
        for (VillagerModel vm : mgr.getVillagers()) {
            NpcEntity n = vm.puppet();
            // Soldiers kept home, dead, in another level, or tied to another player are skipped;
            // the rally player is compared by identity.
            if (n == null || !n.isAlive() || n.level() != level || s.home.contains(n.getNpcId())) {
                continue;
            }
            // Only soldiers in entity-ticking chunks are steered; elsewhere a path would do
            // nothing.
            if (RallyHorn.rallyPlayer(n) != p || !level.isPositionEntityTicking(n.blockPosition())) {
                continue;
            }
            // 100 is 10 squared: within 10 blocks of the taker, no steering is needed.
            if (n.distanceToSqr(p) <= 100) {
                continue; // already close to their taker
            }
            // at the site with a monster to fight: let them fight
            if (n.position().distanceToSqr(Vec3.atCenterOf(s.center)) <= 48 * 48 && siteFoe(n) != null) {
                continue;
            }
            // Stamping outThere first lets mayBeOffMap allow the walk past the village edge.
            outThere.put(n.getNpcId(), level.getGameTime());
            walkOffMap(n, p.position());
        }
    }

    // ------------------------------------------------------------ homeward

    /** the soldiers walking back to the village after a site is taken down */
    private static final Map<UUID, Homeward> homeward = new HashMap<>();

    /** give up the walk after this long (3 minutes of loaded walking) */
    private static final int HOMEWARD_MAX = 3600;

    /**
     * One soldier's walk home; walked counts ticks of loaded walking.
     */
    private static final class Homeward {
        final NpcEntity npc;
        /**
         * Raised by 10 on each walkHome pass that finds the soldier in a ticking chunk.
         */
        int walked;

        Homeward(NpcEntity npc) {
            this.npc = npc;
        }
    }

    /** strikes the soldiers landed since the last fight report */
    private static int strikes;

    /** Start every soldier who is outside the village walking home. */
    private static void sendHome(ServerLevel level, VillageManager mgr) {
        // Called from takeDown with a level that may be null when the dimension is gone; nothing
        // is sent then.
        if (level == null || mgr == null) {
            return;
        }
        for (VillagerModel vm : mgr.getVillagers()) {
            NpcEntity n = vm.puppet();
            if (n == null || !n.isAlive() || n.level() != level
                    || !RallyHorn.SOLDIERS.contains(n.getProfession())) {
                continue;
            }
            // already inside the village: nothing to walk
            if (StrayDefenders.onMap(mgr, n.blockPosition())) {
                continue;
            }
            // The outThere stamp starts the two-minute walk-back window, and a Homeward entry
            // replaces any earlier one for the same soldier.
            outThere.put(n.getNpcId(), level.getGameTime());
            homeward.put(n.getNpcId(), new Homeward(n));
        }
    }

    /** every half second: point the soldiers heading home at the village's edge */
    private static void walkHome() {
        // An explicit iterator lets entries be removed during the loop.
        Iterator<Map.Entry<UUID, Homeward>> it = homeward.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Homeward> e = it.next();
            NpcEntity n = e.getValue().npc;
            // Dead or removed soldiers, or ones not in a server level, drop out of the walk.
            if (n == null || !n.isAlive() || n.isRemoved() || !(n.level() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            VillageManager mgr = SkillTrees.villageOf(n);
            // arrived, or rallied again: stop walking home
            if (mgr == null || StrayDefenders.onMap(mgr, n.blockPosition()) || RallyHorn.isRallied(n)) {
                it.remove();
                continue;
            }
            long now = level.getGameTime();
            // still out: keep counting them as away from the village
            outThere.put(e.getKey(), now);
            // A soldier in a non-ticking chunk is skipped without spending walk time, so the limit
            // counts only loaded walking.
            if (!level.isPositionEntityTicking(n.blockPosition())) {
                // not ticking: nothing moves, and the walk time doesn't run
                continue;
            }
            // 10 ticks per pass against 3600 means up to 360 passes, three minutes of loaded
            // walking, before the walk is given up.
            if ((e.getValue().walked += 10) > HOMEWARD_MAX) {
                it.remove();
                continue;
            }
            // A missing edge point means there's nowhere to walk toward, and the entry goes.
            BlockPos edge = RallyHorn.edgeToward(mgr, n.blockPosition());
            if (edge == null) {
                it.remove();
                continue;
            }
            walkOffMap(n, Vec3.atBottomCenterOf(edge));
        }
    }

    // ------------------------------------------------- keeping the mobs on it

    /** A site monster about to lose a rallied soldier as its target keeps it. */
    static void keepTarget(LivingChangeTargetEvent e) {
        // Only acts when a target is about to be cleared: a replacement target is left alone.
        if (sites.isEmpty()) {
            return;
        }
        if (e.getNewAboutToBeSetTarget() != null) {
            return;
        }
        // If the target being dropped is a rallied soldier and the mob is a site mob, the soldier
        // is set back as the target, so the fight isn't broken off.
        if (e.getEntity() instanceof Mob m && m.getTarget() instanceof NpcEntity n && n.isAlive()
                && (isSiteMob(m) && RallyHorn.isRallied(n))) {
            e.setNewAboutToBeSetTarget(n);
        }
    }

    /**
     * One site's tick: take it down when its bounty, village, ground or taker
     * is gone, keep the fight going, and spawn the waves and then the leader.
     */
    private static void tickSite(MinecraftServer server, Site s, boolean second) {
        // Looks up everything the site depends on each tick; any of it missing ends the site.
        ServerLevel level = levelOf(server, s);
        VillageManager mgr = VillageManagerRegistry.get(server).get(s.village);
        Bounties.Data d = Bounties.Data.get(server);
        Bounties.Bounty b = d.board(s.village).find(s.bounty);
        // A bounty that's gone or passed to someone else is taken down silently and not re-posted.
        if (b == null || !s.taker.equals(b.taker)) {
            takeDown(server, s, null, false); // the bounty is gone or no longer theirs
            return;
        }
        ServerPlayer p = server.getPlayerList().getPlayer(s.taker);
        // The village must be loaded in the same level with its bell chunk loaded; otherwise the
        // site is called off and the bounty re-posted.
        if (level == null || mgr == null || mgr.getLevel() != level || mgr.getBellPos() == null
                || !level.isLoaded(mgr.getBellPos())) {
            takeDown(server, s, "the village unloaded", true);
            return;
        }
        // An unloaded site chunk calls the hunt off too, since its mobs can't be tracked.
        if (!level.isLoaded(s.center)) {
            takeDown(server, s, "the site unloaded", true);
            return;
        }
        // The taker logging off is checked after the level checks, so an unloaded village is
        // reported first.
        if (p == null) {
            takeDown(server, s, "you logged off", true);
            return;
        }
        long now = level.getGameTime();
        // Soldiers fight on every tick, while the bookkeeping below runs once a second.
        troopsFight(level, s);
        // marchResting runs on every tenth game tick.
        if (now % 10 == 0) {
            marchResting(level, mgr, s, p);
        }
        if (second) {
            // the taker must stay in the hunt area
            if (p.level() == level && inArea(mgr, s, p.position())) {
                s.awaySince = -1;
            } else if (s.awaySince < 0) {
                s.awaySince = now;
                p.sendSystemMessage(Component.literal("You're leaving the "
                        + Variant.of(b.what).name.replace("the ", "") + " behind. Go back within "
                        + Config.ELITE_LEAVE_SECONDS.get()
                        + " seconds or it's called off.").withStyle(ChatFormatting.RED));
            } else if (now - s.awaySince > (int) Config.ELITE_LEAVE_SECONDS.get() * 20L) {
                takeDown(server, s, "you went too far from it", true);
                return;
            }
            keepMobs(level, mgr, s);
            sendTroops(level, s);
            // Game time in the first 20 ticks of each 200, so the once-a-second pass reports about
            // every ten seconds.
            if (now % 200 < 20) {
                fightReport(level, s);
            }
            updateBar(level, s);
        }
        // Spawning waits for the site chunk to tick entities and for nextSpawn to pass.
        if (!level.isPositionEntityTicking(s.center) || now < s.nextSpawn) {
            return;
        }
        // A site without its own wave sizes falls back to the configured full list.
        int[] w = s.waves != null ? s.waves : waves();
        // Up to two spawns every 10 ticks; a failed spawn (no free spot) doesn't count, so the
        // same slot is tried again next time.
        if (!s.leaderUp && s.wave < w.length) {
            if (s.spawnedThisWave < w[s.wave]) {
                // up to two a half second until the wave is out
                for (int i = 0; i < 2 && s.spawnedThisWave < w[s.wave]; i++) {
                    if (spawnOne(level, s, s.wave, false) != null) {
                        s.spawnedThisWave++;
                    }
                }
                s.nextSpawn = now + 10;
            } else if (s.alive.size() <= 2) {
                // the wave is nearly down: the next one
                s.wave++;
                s.spawnedThisWave = 0;
                s.nextSpawn = now + 20;
                // Only real waves are announced; stepping past the last one is silent.
                if (s.wave < w.length) {
                    say(level, s, "Wave " + (s.wave + 1) + " of " + w.length + "!");
                }
            }
        } else if (!s.leaderUp && s.alive.isEmpty()) {
            // every wave is down: the leader comes out
            Mob leader = spawnOne(level, s, w.length, true);
            // A leader that can't spawn leaves leaderUp false, so the next attempt comes 20 ticks
            // later.
            if (leader != null) {
                s.leaderUp = true;
                s.leader = leader.getUUID();
                level.playSound(null, s.center, SoundEvents.RAID_HORN.value(),
                        SoundSource.HOSTILE, 2f, 1f);
                say(level, s, leader.getName().getString() + " has come out!");
                // the warlord roars; any other leader gets a boss bar
                if (leader instanceof RaidWarlord warlord) {
                    try {
                        warlord.roar();
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                } else {
                    s.bar = new ServerBossEvent(leader.getName().copy(), BossEvent.BossBarColor.RED,
                            BossEvent.BossBarOverlay.NOTCHED_10);
                }
            }
            s.nextSpawn = now + 20;
        }
    }

    /**
     * Soldier id to the game time it was last stamped as out on a hunt.
     */
    private static final Map<UUID, Long> outThere = new HashMap<>();
    /**
     * 2400 ticks, how long after its last stamp a soldier may still be off the map while walking
     * back.
     */
    private static final long WALK_BACK_TICKS = 2400; // two minutes

    /**
     * May this soldier be off the village map? Yes while the player who
     * rallied it runs a site, and for two minutes after it was last out.
     */
    public static boolean mayBeOffMap(NpcEntity npc) {
        // With neither sites nor stamps, no soldier may be off the map; the && binds tighter than
        // ||.
        if (npc == null || sites.isEmpty() && outThere.isEmpty()) {
            return false;
        }
        long now = npc.level().getGameTime();
        // the site has them: stamp, and let it through
        if (!sites.isEmpty() && RallyHorn.SOLDIERS.contains(npc.getProfession())) {
            ServerPlayer p = RallyHorn.rallyPlayer(npc);
            if (p != null && siteOf(p.getUUID()) != null) {
                outThere.put(npc.getNpcId(), now);
                // The map is bounded by clearing it entirely once it passes 2000 entries.
                if (outThere.size() > 2000) {
                    outThere.clear();
                }
                return true;
            }
        }
        // recently out on a hunt: still allowed while walking back
        Long last = outThere.get(npc.getNpcId());
        // Allowed for 2400 ticks after the last stamp: stamped at 1000, still allowed at 3399 and
        // not at 3400.
        return last != null && now - last < WALK_BACK_TICKS;
    }

    /** Walk a soldier who was out on a hunt back toward the village; true while it walks. */
    static boolean walkBack(VillageManager mgr, NpcEntity npc) {
        // A soldier with no stamp isn't walked and the caller gets false.
        if (outThere.isEmpty()) {
            return false;
        }
        Long last = outThere.get(npc.getNpcId());
        if (last == null) {
            return false;
        }
        long now = npc.level().getGameTime();
        // back in the village
        if (StrayDefenders.onMap(mgr, npc.blockPosition())) {
            outThere.remove(npc.getNpcId());
            return false;
        }
        // out too long: no more walking back
        if (now - last >= WALK_BACK_TICKS) {
            outThere.remove(npc.getNpcId());
            return false;
        }
        // Walking is toward the nearest edge point of the village, not the bell.
        BlockPos edge = RallyHorn.edgeToward(mgr, npc.blockPosition());
        if (edge == null) {
            outThere.remove(npc.getNpcId());
            return false;
        }
        walkOffMap(npc, Vec3.atBottomCenterOf(edge));
        return true;
    }

    /** Is this soldier one of those kept home by the player's site here? */
    static boolean staysHome(VillageManager mgr, ServerPlayer p, NpcEntity npc) {
        // False when the player runs no site at this village.
        Site s = siteOf(mgr, p.getUUID());
        return s != null && s.home.contains(npc.getNpcId());
    }

    /**
     * Soldier id to the game time its path was last planned, shared by every walkOffMap caller.
     */
    private static final Map<UUID, Long> navAt = new HashMap<>();

    /**
     * Walk a soldier toward a point, in hops of 16 blocks when it is more than
     * 20 away; the path is re-planned at most once a second while it walks.
     */
    static void walkOffMap(NpcEntity npc, Vec3 to) {
        // Re-planning is skipped within 20 ticks of the last plan while a path is still running,
        // so repeated calls don't reset the route.
        long now = npc.level().getGameTime();
        Long last = navAt.get(npc.getNpcId());
        if (last != null && now - last < 20 && npc.getNavigation().isInProgress()) {
            return;
        }
        navAt.put(npc.getNpcId(), now);
        // Bounded by clearing once it passes 2000 entries.
        if (navAt.size() > 2000) {
            navAt.clear();
        }
        Vec3 here = npc.position();
        double dx = to.x - here.x, dz = to.z - here.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        Vec3 goal = to;
        // A target more than 20 blocks away is reached in hops of 16 blocks along the straight
        // line, each hop's height taken from the ground there. A target 50 blocks east gives a
        // goal 16 blocks east at ground level.
        if (d > 20) {
            double x = here.x + dx / d * 16, z = here.z + dz / d * 16;
            int y = npc.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            goal = new Vec3(x, y, z);
        }
        // Speed factor 0.9 for the walk.
        npc.getNavigation().moveTo(goal.x, goal.y, goal.z, 0.9);
    }

    /** Send the village's spare soldiers out to the player's elite site. */
    static String march(ServerPlayer p, VillageManager mgr, int bountyId) {
        // The same switches that hide the march button turn the command down.
        if (!Config.on(Config.ELITE_TROOPS) || !Config.on(Config.RALLY_ON)) {
            return "Soldiers can't be sent out on this server.";
        }
        // The bounty id alone picks the site; a re-posted bounty has a new id, so an old button
        // finds nothing.
        Site s = siteFor(mgr.getVillageId(), bountyId);
        if (s == null || !p.getUUID().equals(s.taker)) {
            return "That isn't your elite bounty.";
        }
        // Only players RaidPresence.belongs accepts may send soldiers, even if they took the
        // bounty.
        if (!RaidPresence.belongs(mgr, p)) {
            return "Only " + VillageAudience.inName(mgr)
                    + "'s owner, officers and friends can send its soldiers.";
        }
        // Rallies for this player every soldier not in the site's home set; the count returned is
        // how many answered.
        int n = RallyHorn.rallyFor(p, mgr, 2305843009213693951L, npc -> !s.home.contains(npc.getNpcId()));
        if (n == 0) {
            return "No soldiers can go: the village has none to spare (those at guard posts, and a third of the rest, stay home).";
        }
        return n + (n == 1 ? " soldier is" : " soldiers are")
                + " marching out to you. They stay until it's cleared or called off.";
    }

    /** May this player march the village's soldiers to this bounty's site? */
    static boolean mayMarch(VillageManager mgr, ServerPlayer p, int bountyId) {
        // The same checks as march(), without rallying anyone, so a menu can show the option only
        // when it would work.
        if (!Config.on(Config.ELITE_TROOPS) || !Config.on(Config.RALLY_ON) || !RaidPresence.belongs(mgr, p)) {
            return false;
        }
        Site s = siteFor(mgr.getVillageId(), bountyId);
        return s != null && p.getUUID().equals(s.taker);
    }

    /**
     * The soldiers kept home: those standing at a guard post, topped up (in
     * id order) to a third of the soldiers when there are at least three.
     */
    private static Set<UUID> homeGuard(ServerLevel level, VillageManager mgr) {
        // Only living soldiers with a puppet are counted and can be kept home.
        List<NpcEntity> soldiers = new ArrayList<>();
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity n = m.puppet();
            if (n != null && n.isAlive() && RallyHorn.SOLDIERS.contains(n.getProfession())) {
                soldiers.add(n);
            }
        }
        Set<UUID> home = new HashSet<>();
        // a soldier within 6 blocks of a guard post stays at it
        try {
            // A soldier within 6 blocks of a valid guard post (distSqr up to 36) stays; with no
            // post registry, nobody is posted.
            List<BlockPos> posts = GuardPostRegistry.get(level).validPostPositions(level, mgr);
            for (NpcEntity n : soldiers) {
                for (BlockPos p : posts) {
                    if (n.blockPosition().distSqr(p) <= 36) {
                        home.add(n.getNpcId());
                        break;
                    }
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // guard posts unavailable: nobody counts as posted
        }
        // The home guard is a third of the soldiers rounded up, and only when there are at least
        // three: 7 soldiers keep 3 home, 2 soldiers keep none.
        int min = soldiers.size() >= 3 ? (soldiers.size() + 2) / 3 : 0;
        // Sorting by npc id makes the top-up pick the same soldiers each time for the same
        // village.
        soldiers.sort(Comparator.comparing(NpcEntity::getNpcId));
        // Posted soldiers count toward the third; more posted than that all stay, and none are
        // then added.
        for (NpcEntity n : soldiers) {
            if (home.size() >= min) {
                break;
            }
            home.add(n.getNpcId());
        }
        return home;
    }

    /**
     * May this soldier follow the player out? Only while the player runs a
     * site at this village, the soldier isn't kept home, and the player is in
     * the hunt area or on the way to it.
     */
    static boolean mayFollowOut(VillageManager mgr, NpcEntity npc, ServerPlayer p) {
        // False whenever troops are off in config or no site runs anywhere.
        if (!Config.on(Config.ELITE_TROOPS) || sites.isEmpty()) {
            return false;
        }
        Site s = siteOf(mgr, p.getUUID());
        return s != null && !s.home.contains(npc.getNpcId())
                && (inArea(mgr, s, p.position()) || onTheWay(mgr, s, p.position()));
    }

    /**
     * On the way: no farther from the bell than the site is, plus the hunt
     * area.
     */
    private static boolean onTheWay(VillageManager mgr, Site s, Vec3 at) {
        // Without a bell there's no way to measure the way out, so nobody is on it.
        BlockPos bell = mgr.getBellPos();
        if (bell == null) {
            return false;
        }
        Vec3 b = Vec3.atCenterOf(bell);
        // The reach is the bell-to-site distance plus the hunt area: a site 60 blocks from the
        // bell with area 32 allows the player up to 92 blocks from the bell.
        double reach = Math.sqrt(horizontal(b, Vec3.atCenterOf(s.center))) + (int) Config.ELITE_AREA.get();
        return horizontal(at, b) <= reach * reach;
    }

    /** when each soldier last struck */
    private static final Map<UUID, Long> hitAt = new HashMap<>();

    /** when each soldier last set out after its foe */
    private static final Map<UUID, Long> chaseAt = new HashMap<>();

    /**
     * A rallied soldier fights the nearest site monster: closes in, then
     * strikes by its trade. True while it has one to fight.
     */
    static boolean fight(NpcEntity npc) {
        // The foe comes from siteFoe, so only monsters near the soldier's rally player are fought.
        if (!(siteFoe(npc) instanceof LivingEntity foe) || !(npc.level() instanceof ServerLevel level)) {
            return false;
        }
        // clerics don't fight; archers and mages fight at range, the rest in melee
        Profession job = npc.getProfession();
        // Clerics return false and don't fight.
        if (job == Profession.CLERIC) {
            return false;
        }
        boolean archer = job == Profession.ARCHER, mage = job == Profession.MAGE;
        long now = level.getGameTime();
        double d = npc.distanceTo(foe);
        // how close to get before stopping
        double keep = archer ? 12.0 : mage ? 10.0 : 1.8;
        npc.getLookControl().setLookAt(foe, 30, 30);
        if (d > keep) {
            // re-plan the path at most every half second
            Long last = EliteBounties.chaseAt.get(npc.getUUID());
            // The path is re-planned when none runs or at least 10 ticks have passed since the
            // last plan.
            if (last == null || now - last >= 10 || !npc.getNavigation().isInProgress()) {
                EliteBounties.chaseAt.put(npc.getUUID(), now);
                npc.getNavigation().moveTo(foe, 1.0);
            }
            // no path: steer straight at the foe
            if (!npc.getNavigation().isInProgress()) {
                npc.getMoveControl().setWantedPosition(foe.getX(), foe.getY(), foe.getZ(), 1.0);
            }
        } else {
            // Within the stand-off distance the soldier stops and attacks from there.
            npc.getNavigation().stop();
        }
        double reach = archer ? 16.0 : mage ? 14.0 : 3.2;
        // Strike range is 16, 14 or 3.2 blocks; ranged soldiers also need a clear line of sight.
        if (d > reach || (archer || mage) && !npc.hasLineOfSight(foe)) {
            return true; // closing in: still theirs
        }
        Long last = hitAt.get(npc.getUUID());
        // A cooldown per soldier: 30 ticks for archers, 40 for mages, 20 for melee.
        if (last != null && now - last < (archer ? 30 : mage ? 40 : 20)) {
            return true;
        }
        hitAt.put(npc.getUUID(), now);
        // Both timing maps are bounded by clearing them past 2000 entries.
        if (hitAt.size() > 2000) {
            hitAt.clear();
        }
        if (EliteBounties.chaseAt.size() > 2000) {
            EliteBounties.chaseAt.clear();
        }
        // Counted for fightReport, which logs and resets it.
        EliteBounties.strikes++;
        npc.swing(InteractionHand.MAIN_HAND, true);
        if (archer) {
            AbstractArrow arrow = new Arrow(level, npc,
                    new ItemStack(Items.ARROW), npc.getMainHandItem().isEmpty() ? null : npc.getMainHandItem());
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            double dx = foe.getX() - npc.getX(), dy = foe.getY(0.33) - arrow.getY(),
                    dz = foe.getZ() - npc.getZ();
            // Aimed at a third of the foe's height, lifted by a fifth of the horizontal distance
            // for the arc: a foe 10 blocks away on level ground is aimed 2 blocks higher. Speed
            // 1.6, spread 4.
            arrow.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6f, 4);
            level.addFreshEntity(arrow);
            level.playSound(null, npc.blockPosition(), SoundEvents.ARROW_SHOOT,
                    SoundSource.NEUTRAL, 1f, 1f);
        } else if (mage) {
            // a magic hit and a witch-particle trail
            foe.hurt(npc.damageSources().indirectMagic(npc, npc), 6f);
            Vec3 a = npc.getEyePosition();
            Vec3 b = foe.position().add(0, foe.getBbHeight() / 2f, 0);
            for (int i = 1; i <= 8; i++) {
                Vec3 p = a.lerp(b, i / 8.0);
                level.sendParticles(ParticleTypes.WITCH, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
            level.playSound(null, npc.blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                    SoundSource.NEUTRAL, 0.8f, 1.3f);
        } else {
            // melee: the soldier's own attack strength (their weapon matters)
            AttributeInstance att = npc.getAttribute(Attributes.ATTACK_DAMAGE);
            // Melee damage is the attack attribute, at least 4, or 6 without the attribute.
            float dmg = att == null ? 6f : (float) Math.max(4.0, att.getValue());
            foe.hurt(npc.damageSources().mobAttack(npc), dmg);
            level.playSound(null, npc.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                    SoundSource.NEUTRAL, 0.8f, 1f);
        }
        return true;
    }

    /** inside the hunt's area: the village, the circle around the site, or the road between */
    static boolean inArea(VillageManager mgr, Site s, Vec3 at) {
        // Three zones, tried in order: the village itself, a circle of ELITE_AREA blocks around
        // the site, and a corridor from bell to site.
        if (mgr.contains(BlockPos.containing(at))) {
            return true; // inside the village itself
        }
        double area = (int) Config.ELITE_AREA.get();
        Vec3 c = Vec3.atCenterOf(s.center);
        // the circle around the site
        if (horizontal(at, c) <= area * area) {
            return true;
        }
        // within 24 blocks of the line between the village's bell and the site
        BlockPos bell = mgr.getBellPos();
        if (bell == null) {
            return false;
        }
        Vec3 a = Vec3.atCenterOf(bell);
        double vx = c.x - a.x, vz = c.z - a.z;
        double len = vx * vx + vz * vz;
        // With bell and site less than a block apart there's no corridor to measure.
        if (len < 1.0) {
            return false;
        }
        // Projects the point onto the bell-to-site segment, clamped to its ends. Bell at (0, 0),
        // site at (100, 0), player at (50, 30): t is 0.5, the nearest point is (50, 0), and 30² =
        // 900 is over 576, so the player is outside the corridor.
        double t = Math.max(0.0, Math.min(1.0, ((at.x - a.x) * vx + (at.z - a.z) * vz) / len));
        double px = a.x + vx * t - at.x, pz = a.z + vz * t - at.z;
        return px * px + pz * pz <= 24.0 * 24.0;
    }

    /**
     * Squared horizontal distance; every caller compares it to a squared limit.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /** big red words over the hotbar for everyone within 64 blocks of the site */
    private static void say(ServerLevel level, Site s, String text) {
        // Shown on the action bar of every player in this level within 64 blocks of the site.
        for (ServerPlayer p : level.players()) {
            if (horizontal(p.position(), Vec3.atCenterOf(s.center)) <= 64 * 64) {
                p.displayClientMessage(Component.literal(text)
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
            }
        }
    }

    /** the boss bar: the leader's health, for anyone within 64 blocks of the site */
    private static void updateBar(ServerLevel level, Site s) {
        // No bar (the warlord) or no leader: nothing to show.
        if (s.bar == null || s.leader == null) {
            return;
        }
        Entity e = level.getEntity(s.leader);
        // Progress is health over max health, clamped to 0 to 1; if the leader isn't found, the
        // last value stays.
        if (e instanceof LivingEntity l) {
            s.bar.setProgress(Math.max(0f, Math.min(1f, l.getHealth() / l.getMaxHealth())));
        }
        Vec3 c = Vec3.atCenterOf(s.center);
        // Players are added on entering 64 blocks and removed on leaving, checked once a second.
        for (ServerPlayer p : level.players()) {
            boolean near = horizontal(p.position(), c) <= 64 * 64;
            if (near && !s.bar.getPlayers().contains(p)) {
                s.bar.addPlayer(p);
            } else if (!near && s.bar.getPlayers().contains(p)) {
                s.bar.removePlayer(p);
            }
        }
    }

    /**
     * Keep the site's monsters in hand: drop the dead and the vanished, hand
     * the leader's role on, send monsters that reach the village or stray too
     * far back to the site, and point idle ones at the nearest rallied soldier
     * or player.
     */
    private static void keepMobs(ServerLevel level, VillageManager mgr, Site s) {
        Vec3 c = Vec3.atCenterOf(s.center);
        // Loops over a copy, since dead and vanished mobs are removed from alive during the loop.
        for (UUID id : new ArrayList<>(s.alive)) {
            Entity e = level.getEntity(id);
            if (!(e instanceof Mob m) || !m.isAlive()) {
                s.alive.remove(id);
                // a wave mob that vanished (not killed) frees its slot for another
                if (e == null && !s.leaderUp && s.spawnedThisWave > 0) {
                    s.spawnedThisWave--;
                }
                // A leader that vanishes without dying is replaced, counted as killed, or
                // re-spawned, in that order.
                if (e == null && s.leaderUp && id.equals(s.leader)) {
                    // the leader vanished: a monster that just appeared where
                    // it was takes its place
                    Mob next = replacement(level, s);
                    if (next != null) {
                        s.leader = next.getUUID();
                        s.alive.add(next.getUUID());
                        next.getPersistentData().putUUID(TAG, s.id);
                        if (s.bar != null) {
                            s.bar.setName(next.getName().copy());
                        }
                    } else if (s.leaderHp <= 0.35f) {
                        // gone at 35% health or less: it counts as killed
                        leaderDown(level, s);
                        return;
                    } else {
                        // otherwise a new leader comes out
                        s.leaderUp = false;
                        if (s.bar != null) {
                            s.bar.removeAllPlayers();
                            s.bar = null;
                        }
                    }
                }
                continue;
            }
            // The leader's health and place are sampled each second for the checks above.
            if (s.leaderUp && id.equals(s.leader)) {
                s.leaderHp = m.getHealth() / Math.max(1f, m.getMaxHealth());
                s.leaderPos = m.position();
            }
            // a monster in the village or far from the site goes back to it
            boolean inVillage = mgr.contains(m.blockPosition());
            if (inVillage || horizontal(m.position(), c) > (s.radius + 22) * (double) (s.radius + 22)) {
                BlockPos back = spawnSpot(level, s, new Random());
                if (back != null) {
                    m.getNavigation().stop();
                    m.teleportTo(back.getX() + 0.5, back.getY(), back.getZ() + 0.5);
                }
            }
            // keep a living target within 24 blocks (not a creative or
            // spectating player); else take the nearest rallied soldier or
            // player within 24 blocks
            LivingEntity had = m.getTarget();
            // A target is kept if alive, within 24 blocks, and not a creative or spectating
            // player.
            boolean keep = had != null && had.isAlive()
                    && had.distanceToSqr(m) <= 24 * 24
                    && !(had instanceof ServerPlayer hp && (hp.isCreative() || hp.isSpectator()));
            if (!keep) {
                // Otherwise the nearest player within 24 blocks (not creative or spectating) and
                // the nearest rallied soldier are compared, and the closer one becomes the target;
                // with neither, the old target stays.
                LivingEntity t = null; LivingEntity h = level.getNearestPlayer(m, 24);
                if (h instanceof ServerPlayer sp && (sp.isCreative() || sp.isSpectator())) {
                    h = null;
                }
                NpcEntity soldier = null; double sd = 24 * 24;
                for (NpcEntity n : level.getEntitiesOfClass(NpcEntity.class,
                        m.getBoundingBox().inflate(24), troop -> troop.isAlive() && RallyHorn.isRallied(troop))) {
                    double d = n.distanceToSqr(m);
                    if (d < sd) { sd = d; soldier = n; }
                }
                if (soldier != null && (h == null || sd < h.distanceToSqr(m))) {
                    t = soldier;
                } else if (h != null) {
                    t = h;
                }
                if (t != null) {
                    m.setTarget(t);
                }
            }
        }
    }

    /**
     * Every ten seconds while rallied soldiers are near the site: log what the
     * monsters and the soldiers are targeting, and the strikes landed since.
     */
    private static void fightReport(ServerLevel level, Site s) {
        // Only logs while rallied soldiers are within 40 blocks sideways and 16 up or down.
        List<NpcEntity> troops = level.getEntitiesOfClass(NpcEntity.class,
                new AABB(s.center).inflate(40, 16, 40), troop -> troop.isAlive() && RallyHorn.isRallied(troop));
        if (troops.isEmpty()) {
            return;
        }
        int mobs = 0, onSoldier = 0, onPlayer = 0, troopsOn = 0;
        StringBuilder odd = new StringBuilder();
        for (UUID id : s.alive) {
            if (level.getEntity(id) instanceof Mob m && m.isAlive()) {
                mobs++;
                if (m.getTarget() instanceof NpcEntity) {
                    onSoldier++;
                } else if (m.getTarget() instanceof ServerPlayer) {
                    onPlayer++;
                } else if (odd.length() < 120) {
                    odd.append(' ').append(m.getType().toShortString()).append("->")
                            .append(m.getTarget() == null ? "none" : m.getTarget().getType().toShortString());
                }
            }
        }
        for (NpcEntity n : troops) {
            if (n.getTarget() != null && isSiteMob(n.getTarget())) {
                troopsOn++;
            }
        }
        Log.info("Elite bounty fight at " + s.center.toShortString() + ": " + mobs + " monsters ("
                + onSoldier + " on soldiers, " + onPlayer + " on players;" + odd + "), "
                + troops.size() + " soldiers out (" + troopsOn + " on a site monster), "
                + strikes + " strikes in 10 s");
        // strikes is shared by every site, so each report covers all strikes since the previous
        // report from any site.
        strikes = 0;
    }

    /** Let every rallied soldier near the site fight, while monsters are left. */
    private static void troopsFight(ServerLevel level, Site s) {
        // With no monsters left, soldiers near the site don't fight.
        if (s.alive.isEmpty()) {
            return;
        }
        // Every rallied soldier within 48 blocks sideways and 16 up or down gets a fight step each
        // tick; a failure is ignored for that soldier.
        for (NpcEntity n : level.getEntitiesOfClass(NpcEntity.class,
                new AABB(s.center).inflate(48, 16, 48), troop -> troop.isAlive() && RallyHorn.isRallied(troop))) {
            try {
                fight(n);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * Pair monsters and soldiers up: a monster without a proper target goes
     * for the nearest rallied soldier within 16 blocks, and an idle soldier
     * near the site goes for the nearest monster within 20 blocks.
     */
    private static void sendTroops(ServerLevel level, Site s) {
        // Runs in two passes: idle monsters pick soldiers, then idle soldiers pick monsters.
        if (s.alive.isEmpty()) {
            return;
        }
        for (UUID id : s.alive) {
            if (!(level.getEntity(id) instanceof Mob m) || !m.isAlive()) {
                continue;
            }
            // A living target that isn't a creative or spectating player means the monster is
            // engaged and left alone.
            if (m.getTarget() != null && m.getTarget().isAlive()
                    && !(m.getTarget() instanceof ServerPlayer sp
                    && (sp.isCreative() || sp.isSpectator()))) {
                continue; // already engaged
            }
            NpcEntity near = null;
            double nd = 16 * 16;
            // The nearest rallied soldier within 16 blocks, searched in a box only 6 blocks high.
            for (NpcEntity n : level.getEntitiesOfClass(NpcEntity.class,
                    m.getBoundingBox().inflate(16, 6, 16), troop -> troop.isAlive() && RallyHorn.isRallied(troop))) {
                double dd = n.distanceToSqr(m);
                if (dd < nd) {
                    nd = dd;
                    near = n;
                }
            }
            if (near != null) {
                m.setTarget(near);
            }
        }
        Vec3 c = Vec3.atCenterOf(s.center);
        // Soldiers up to 32 blocks from the site with no living target get the nearest site
        // monster within 20 blocks.
        for (NpcEntity n : level.getEntitiesOfClass(NpcEntity.class,
                new AABB(s.center).inflate(32, 16, 32), troop -> troop.isAlive() && RallyHorn.isRallied(troop))) {
            if (n.getTarget() != null && n.getTarget().isAlive()) {
                continue;
            }
            Mob best = null;
            double bd = 20 * 20;
            for (UUID id : s.alive) {
                if (level.getEntity(id) instanceof Mob m && m.isAlive()) {
                    double dd = m.distanceToSqr(n);
                    if (dd < bd) {
                        bd = dd;
                        best = m;
                    }
                }
            }
            // only soldiers within 40 blocks of the site
            if (best != null && horizontal(n.position(), c) <= 40 * 40) {
                n.setTarget(best);
            }
        }
    }

    /** A free spot on a ring just outside the site, near the center's height. */
    private static BlockPos spawnSpot(ServerLevel level, Site s, Random r) {
        // Up to 30 tries on a ring from radius + 2 to radius + 7 blocks out: 8 to 13 blocks for
        // radius 6.
        for (int i = 0; i < 30; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double d = s.radius + 2 + r.nextDouble() * 5;
            int x = s.center.getX() + (int) Math.round(Math.cos(a) * d);
            int z = s.center.getZ() + (int) Math.round(Math.sin(a) * d);
            BlockPos g = top(level, x, z);
            // Ground that is a site block, or more than 4 blocks off the center's height, is
            // rejected.
            if (!s.saved.containsKey(g) && Math.abs(g.getY() - s.center.getY()) <= 4) {
                BlockPos at = g.above();
                // The returned spot is the air above the ground, with a second air block above it
                // and no fluid at the ground.
                if (level.getBlockState(at).isAir() && level.getBlockState(at.above()).isAir()
                        && level.getFluidState(g).isEmpty()) {
                    return at;
                }
            }
        }
        return null;
    }

    /** the horde mob type for a wave, by variant and biome */
    private static String hordeType(ServerLevel level, Site s, int wave, Random r) {
        // deserts raise husks instead of zombies
        boolean desert = level.getBiome(s.center).is(BiomeTags.HAS_DESERT_PYRAMID);
        // cold biomes raise strays instead of skeletons
        boolean snowy = level.getBiome(s.center).value().coldEnoughToSnow(s.center);
        // Wave numbers start at 0: a graveyard's third wave (wave 2) may bring zombie villagers,
        // one in four.
        return switch (s.variant) {
            case GRAVEYARD -> desert
                    ? "minecraft:husk"
                    : (wave == 2 && r.nextInt(4) == 0
                            ? "minecraft:zombie_villager" : "minecraft:zombie");
            // Camps start with pillagers, mix in vindicators from the second wave, and from the
            // third bring a witch one time in five.
            case CAMP -> wave == 0
                    ? "minecraft:pillager"
                    : (wave == 1
                            ? (r.nextBoolean() ? "minecraft:pillager" : "minecraft:vindicator")
                            : (r.nextInt(5) == 0 ? "minecraft:witch"
                                    : (r.nextBoolean() ? "minecraft:vindicator" : "minecraft:pillager")));
            case CRYPT -> snowy ? "minecraft:stray" : "minecraft:skeleton";
            case LAIR -> r.nextInt(3) == 0 ? "minecraft:cave_spider" : "minecraft:spider";
            // The restless dead mix evenly: half zombies, half skeletons, with only the first of
            // each pair swapped by biome.
            case RESTLESS -> switch (r.nextInt(4)) {
                case 0 -> desert ? "minecraft:husk" : "minecraft:zombie";
                case 1 -> snowy ? "minecraft:stray" : "minecraft:skeleton";
                case 2 -> "minecraft:zombie";
                default -> "minecraft:skeleton";
            };
            case ELITE -> eliteHorde(s);
        };
    }

    /** The ELITE variant's horde mob, matched to its leader. */
    private static String eliteHorde(Site s) {
        // Matched to leaderType, which spawnOne sets before asking; an empty or unlisted type
        // gives zombies.
        return switch (s.leaderType) {
            case "born_in_chaos_v1:skeleton_thrasher", "born_in_chaos_v1:supreme_bonescaller" -> "minecraft:skeleton";
            case "born_in_chaos_v1:dire_hound_leader" -> "born_in_chaos_v1:dread_hound";
            case "born_in_chaos_v1:mother_spider" -> "minecraft:spider";
            case "minecraft:evoker" -> "minecraft:vindicator";
            default -> "minecraft:zombie";
        };
    }

    /**
     * The leader for a variant: a random allowed Born in Chaos mob (or, for a
     * camp, the raid warlord) when available, else a vanilla mob.
     */
    private static String leaderType(Site s, Random r) {
        // A type chosen before and still allowed is kept, so re-spawned leaders and ELITE hordes
        // stay consistent.
        if (!s.leaderType.isEmpty() && allowed(s.leaderType)) {
            return s.leaderType; // keep the type across waves
        }
        List<String> bicPick = switch (s.variant) {
            case GRAVEYARD -> List.of("born_in_chaos_v1:zombie_bruiser");
            // CAMP has no entries from the mod; only the warlord, below, can stand in for the
            // evoker.
            case CAMP -> List.of();
            case CRYPT -> List.of("born_in_chaos_v1:skeleton_thrasher", "born_in_chaos_v1:supreme_bonescaller");
            case LAIR -> List.of("born_in_chaos_v1:mother_spider");
            case RESTLESS -> List.of("born_in_chaos_v1:fallen_chaos_knight", "born_in_chaos_v1:door_knight");
            case ELITE -> List.of("born_in_chaos_v1:dire_hound_leader", "born_in_chaos_v1:zombie_bruiser",
                    "born_in_chaos_v1:skeleton_thrasher", "born_in_chaos_v1:door_knight",
                    "born_in_chaos_v1:fallen_chaos_knight", "born_in_chaos_v1:supreme_bonescaller",
                    "born_in_chaos_v1:mother_spider");
        };
        List<String> ok = new ArrayList<>();
        // Mod leaders are offered only when bic() holds, and each must pass allowed().
        if (bic()) {
            for (String t : bicPick) {
                if (allowed(t)) {
                    ok.add(t);
                }
            }
        }
        // a camp may be led by the Dynamic Villages raid warlord
        if (s.variant == Variant.CAMP && allowed(WARLORD)) {
            ok.add(WARLORD);
        }
        // A random pick among the allowed candidates; with none, a fixed vanilla type for the
        // variant. The pick is stored in leaderType for later calls.
        String pick = !ok.isEmpty() ? ok.get(r.nextInt(ok.size()))
                : switch (s.variant) {
            case GRAVEYARD -> "minecraft:zombie";
            case CAMP -> "minecraft:evoker";
            case CRYPT -> "minecraft:skeleton";
            case LAIR -> "minecraft:spider";
            case RESTLESS -> "minecraft:wither_skeleton";
            case ELITE -> "minecraft:evoker";
        };
        s.leaderType = pick;
        return pick;
    }

    /** a mob type that isn't on the never list and is registered */
    private static boolean allowed(String type) {
        // The never list is compared trimmed and ignoring case, so a listed type is never spawned.
        for (String b : (List<String>) Config.ELITE_NEVER.get()) {
            if (b.trim().equalsIgnoreCase(type)) {
                return false;
            }
        }
        // modded ones only when the game has them
        ResourceLocation id = ResourceLocation.tryParse(type);
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    /** the Dynamic Villages raid warlord's entity id */
    static final String WARLORD = "dynamicvillages:raid_warlord";

    /** Spawn one mob of a wave or the leader, geared by wave; the leader gets more health and a title. */
    private static Mob spawnOne(ServerLevel level, Site s, int wave, boolean leader) {
        // Unseeded: spawn spots and gear differ on each call.
        Random r = new Random();
        // pick the leader type first, so the ELITE horde can match it
        if (leader || s.variant == Variant.ELITE) {
            leaderType(s, r);
        }
        // For the leader this second call returns the type just stored.
        String type = leader ? leaderType(s, r) : hordeType(level, s, wave, r);
        if (!allowed(type)) {
            // Anything not allowed is swapped for a zombie.
            type = "minecraft:zombie"; // not allowed: a zombie instead
        }
        BlockPos at = spawnSpot(level, s, r);
        // No free spot returns null without counting, and tickSite tries again.
        if (at == null) {
            return null;
        }
        EntityType<?> et = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(type));
        Entity e = et.create(level);
        // Types that aren't mobs are discarded and return null.
        if (!(e instanceof Mob m)) {
            if (e != null) {
                e.discard();
            }
            return null;
        }
        m.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, r.nextFloat() * 360f, 0f);
        try {
            // finalizeSpawn gives the mob its usual spawn gear; a failure there is ignored and the
            // mob still spawns.
            m.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
        } catch (RuntimeException ignored) {
        }
        // Persistence keeps site mobs from despawning, which keepMobs would otherwise see as a
        // vanish.
        m.setPersistenceRequired(); // site mobs never despawn
        m.getPersistentData().putUUID(TAG, s.id);
        m.getPersistentData().putBoolean("ttint_chaos_ok", true);
        // drop any passengers finalizeSpawn added
        for (Entity passenger : new ArrayList<>(m.getPassengers())) {
            passenger.discard();
        }
        // Baby zombies are made adults.
        if (m.isBaby() && m instanceof Zombie z) {
            z.setBaby(false); // no baby zombies
        }
        // the warlord comes fully equipped: nothing of ours on top
        boolean warlord = leader && type.equals(WARLORD);
        if (!warlord) {
            gear(level, m, wave, leader, r);
        }
        if (leader && !warlord) {
            AttributeInstance hp = m.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) {
                // Mod types get 1.5 times their base health and vanilla ones 3 times: a zombie's
                // 20 becomes 60. Health is then filled to the new maximum.
                hp.setBaseValue(hp.getBaseValue() * (type.startsWith("born_in_chaos_v1") ? 1.5 : 3.0));
            }
            m.setHealth(m.getMaxHealth());
            // vanilla leaders get a title; Born in Chaos mobs keep their own names
            if (!type.startsWith("born_in_chaos_v1")) {
                String title = switch (s.variant) {
                    case GRAVEYARD -> "The Gravewarden";
                    case CAMP -> "The Warlord";
                    case CRYPT -> "The Bone Marshal";
                    case LAIR -> "The Brood Mother";
                    case RESTLESS -> "The Restless Knight";
                    case ELITE -> "The Warlock";
                };
                m.setCustomName(Component.literal(title).withStyle(ChatFormatting.RED));
                m.setCustomNameVisible(true);
            }
            // a spider leader gets a skeleton rider
            if (type.equals("minecraft:spider")) {
                Skeleton rider = EntityType.SKELETON.create(level);
                if (rider != null) {
                    rider.moveTo(m.getX(), m.getY(), m.getZ(), m.getYRot(), 0f);
                    rider.getPersistentData().putUUID(TAG, s.id);
                    rider.setPersistenceRequired();
                    gear(level, rider, wave, false, r);
                    level.addFreshEntity(rider);
                    rider.startRiding(m, true);
                    s.alive.add(rider.getUUID());
                }
            }
        }
        // If the world refuses the mob, null is returned and it isn't tracked.
        if (!level.addFreshEntity(m)) {
            return null;
        }
        s.alive.add(m.getUUID());
        // a soul-flash so the arrival reads at a distance, then a low thump
        level.sendParticles(ParticleTypes.SOUL, m.getX(), m.getY() + 0.5, m.getZ(),
                8, 0.3, 0.4, 0.3, 0.02);
        level.playSound(null, at, SoundEvents.ROOTED_DIRT_BREAK,
                SoundSource.HOSTILE, 1f, 0.7f);
        return m;
    }

    /** gear by wave, better for the leader; nothing drops (chances zeroed) */
    private static void gear(ServerLevel level, Mob m, int wave, boolean leader, Random r) {
        // Undead mobs always get a helmet; other humanoids only from the second wave on.
        boolean undead = m.getType().is(EntityTypeTags.UNDEAD);
        boolean humanoid = m instanceof AbstractSkeleton || m instanceof Zombie
                || m instanceof AbstractIllager;
        if (undead || humanoid && wave >= 1) {
            // Helmet tier: iron for the leader or wave 2 on, chainmail for wave 1, leather
            // otherwise.
            ItemStack helmet = new ItemStack(leader || wave >= 2 ? Items.IRON_HELMET
                    : (wave == 1 ? Items.CHAINMAIL_HELMET : Items.LEATHER_HELMET));
            // Undead mobs have their helmet replaced; others keep any helmet they already wear.
            if (m.getItemBySlot(EquipmentSlot.HEAD).isEmpty() || undead) {
                m.setItemSlot(EquipmentSlot.HEAD, helmet);
            }
        }
        // Humanoids get a chestplate from wave 1, legs and boots from wave 2, and the leader gets
        // all of them in iron.
        if (humanoid && (wave >= 1 || leader)) {
            m.setItemSlot(EquipmentSlot.CHEST,
                    new ItemStack(leader || wave >= 2 ? Items.IRON_CHESTPLATE : Items.CHAINMAIL_CHESTPLATE));
        }
        if (humanoid && (wave >= 2 || leader)) {
            m.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
            m.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
        }
        if ((wave >= 2 || leader) && humanoid) {
            ItemStack hand = m.getMainHandItem();
            // Zombies with empty hands get a sword: iron, or diamond for the leader. Other
            // empty-handed mobs get nothing.
            if (hand.isEmpty() && m instanceof Zombie) {
                hand = new ItemStack(leader ? Items.DIAMOND_SWORD : Items.IRON_SWORD);
            }
            if (!hand.isEmpty()) {
                // The weapon is copied before enchanting, so the stack the mob held isn't changed.
                hand = hand.copy();
                try {
                    Registry<Enchantment> reg = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
                    // Bows get Power, crossbows Quick Charge, anything else Sharpness; level 3 for
                    // the leader, 1 otherwise. If the enchantment can't be found, the weapon stays
                    // plain.
                    ResourceKey<Enchantment> ench = hand.is(Items.BOW) ? Enchantments.POWER
                            : hand.is(Items.CROSSBOW) ? Enchantments.QUICK_CHARGE : Enchantments.SHARPNESS;
                    Optional<Holder.Reference<Enchantment>> h = reg.getHolder(ench);
                    if (h.isPresent()) {
                        hand.enchant(h.get(), leader ? 3 : 1);
                    }
                } catch (RuntimeException ignored) {
                }
                m.setItemSlot(EquipmentSlot.MAINHAND, hand);
            }
        }
        // Every slot's drop chance is zero, so gear never drops.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            m.setDropChance(slot, 0f); // no gear drops
        }
    }

    /** A site monster died: count the kill, or finish the hunt if it was the leader. */
    static void onDeath(LivingDeathEvent e) {
        LivingEntity dead = e.getEntity();
        if (!isSiteMob(dead) || !(dead.level() instanceof ServerLevel level)) {
            return;
        }
        // The mob's tag gives the site; if the site is gone or done, the death is ignored.
        Site s = sites.get(dead.getPersistentData().getUUID(TAG));
        if (s == null || s.done) {
            return;
        }
        // A mob not in alive was already counted or is a tagged mob this site doesn't track, so it
        // adds nothing.
        if (!s.alive.remove(dead.getUUID())) {
            return; // counted already
        }
        boolean leader = dead.getUUID().equals(s.leader);
        if (!leader) {
            int all = 0;
            for (int x : s.waves != null ? s.waves : waves()) {
                all += x;
            }
            s.killed = Math.min(all, s.killed + 1);
        }
        Bounties.Bounty b = Bounties.Data.get(level.getServer()).board(s.village).find(s.bounty);
        if (b == null) {
            return;
        }
        // got is kills plus one for the leader, capped at need: with need 13 and 12 kills, the
        // leader's death makes 13.
        b.got = Math.min(b.need, s.killed + (leader ? 1 : 0));
        Bounties.Data.get(level.getServer()).setDirty();
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(s.taker);
        if (leader) {
            leaderDown(level, s);
        } else if (p != null) {
            p.displayClientMessage(Component.literal(Bounties.describe(b) + ": " + b.got + " / " + b.need)
                    .withStyle(ChatFormatting.YELLOW), true);
        }
    }

    /** The leader fell: the hunt is won, the site taken down and the taker paid. */
    private static void leaderDown(ServerLevel level, Site s) {
        // Only the first call finishes the hunt.
        if (s.done) {
            return;
        }
        Bounties.Board board = Bounties.Data.get(level.getServer()).board(s.village);
        Bounties.Bounty b = board.find(s.bounty);
        // done is set before any other work, so the leader's death and a low-health vanish can't
        // both pay.
        s.done = true; // set first, so it is never finished twice
        VillageManager mgr = VillageManagerRegistry.get(level.getServer()).get(s.village);
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(s.taker);
        // count the hunt in the taker's stats
        PlayerStatEvent.post(level.getServer(), s.taker, "elite.hunts", 1L);
        if (b != null) {
            b.got = b.need;
            // The bounty leaves the list before takeDown runs, so takeDown's re-post branch can't
            // find it.
            board.list.remove(b); // paid below
        }
        Bounties.Data.get(level.getServer()).setDirty();
        // clear the mobs and restore the ground (silently), then pay
        takeDown(level.getServer(), s, null, false);
        if (b != null && p != null && mgr != null) {
            // Payment needs the bounty, the online taker and the village; if any is missing, the
            // bounty is gone unpaid.
            Bounties.pay(mgr, level, p, b, board);
        }
        Log.info("Elite bounty: " + s.variant.name + " cleared for "
                + (mgr == null ? "?" : VillageAudience.name(mgr)));
    }

    /**
     * A monster that appeared in the last two seconds within 8 blocks of
     * where the leader was last seen, to take the leader's place.
     */
    private static Mob replacement(ServerLevel level, Site s) {
        if (s.leaderPos == null) {
            return null;
        }
        Mob best = null;
        double bd = 8 * 8;
        // Candidates are hostile mobs without a site tag that are under 40 ticks old, so only a
        // mob that just appeared can take over; the nearest within 8 blocks wins.
        for (Mob m : level.getEntitiesOfClass(Mob.class,
                new AABB(BlockPos.containing(s.leaderPos)).inflate(8),
                x -> x.isAlive() && x.tickCount < 40
                        && x instanceof Enemy
                        && !isSiteMob(x))) {
            double d = m.position().distanceToSqr(s.leaderPos);
            if (d < bd) {
                bd = d;
                best = m;
            }
        }
        return best;
    }

    /**
     * Take the site down and restore the world. A non-null {@code why} is told
     * to the taker; when {@code again}, the bounty goes back on the board for
     * someone else.
     */
    static void takeDown(MinecraftServer server, Site s, String why, boolean again) {
        // Removed and marked done first, so events during the cleanup find no running site.
        sites.remove(s.id);
        s.done = true;
        ServerLevel level = levelOf(server, s);
        if (s.bar != null) {
            s.bar.removeAllPlayers();
            s.bar = null;
        }
        if (level != null) {
            // Site mobs that are loaded are discarded, not killed, so onDeath doesn't count them.
            for (UUID id : s.alive) {
                Entity e = level.getEntity(id);
                if (e != null) {
                    e.discard();
                }
            }
            // any other entities tagged for this site nearby
            for (Entity e : level.getEntitiesOfClass(Entity.class,
                    new AABB(s.center).inflate(48, 32, 48), EliteBounties::isSiteMob)) {
                if (s.id.equals(e.getPersistentData().getUUID(TAG))) {
                    e.discard();
                }
            }
            // World cleanup needs the level; without it the recorded blocks stay unrestored.
            restore(level, s);
        }
        // the rallied soldiers are released and walk home
        RallyHorn.release(s.taker);
        try {
            sendHome(level, VillageManagerRegistry.get(server).get(s.village));
        } catch (RuntimeException | LinkageError ignored) {
        }
        Bounties.Data d = Bounties.Data.get(server);
        Bounties.Board board = d.board(s.village);
        Bounties.Bounty b = board.find(s.bounty);
        // A re-post happens only when asked for and while the bounty is still the taker's:
        // progress and coordinates are cleared, and it gets a new id from board.next.
        if (again && b != null && s.taker.equals(b.taker)) {
            // back on the board under a new id
            b.taker = null;
            b.takerName = null;
            b.got = 0;
            b.reason = null;
            b.id = ++board.next;
        }
        d.setDirty();
        // Both the board data and the site data are saved, so the site's removal reaches disk.
        Data.get(server).setDirty();
        // A null reason means a silent takedown, with no message and no log line.
        if (why != null) {
            ServerPlayer p = server.getPlayerList().getPlayer(s.taker);
            if (p != null) {
                p.sendSystemMessage(Component.literal("The elite bounty is called off (" + why
                                + "). It's back on the board for someone else (no harm done).")
                        .withStyle(ChatFormatting.GRAY));
            }
            Log.info("Elite bounty: " + s.variant.name + " taken down: " + why);
        }
    }

    /**
     * Put the world back: every recorded position gets its original state,
     * unless a different block has since been placed where ours stood, or a
     * block entity has appeared where we didn't replace one. Our containers
     * are emptied first so nothing drops.
     */
    private static void restore(ServerLevel level, Site s) {
        // in reverse order of placing
        List<Map.Entry<BlockPos, BlockState>> back = new ArrayList<>(s.saved.entrySet());
        Collections.reverse(back);
        for (var e : back) {
            BlockPos pos = e.getKey();
            BlockState now = level.getBlockState(pos);
            BlockState put = s.placed.get(pos);
            // Where something was placed, a different non-air block means someone built there
            // since, and it stays; air or our own block is put back.
            if (put != null) {
                // someone else's block there now: leave it
                if (!now.is(put.getBlock()) && !now.isAir()) {
                    continue;
                }
                // Our containers are emptied before being replaced, so their contents don't drop.
                if (level.getBlockEntity(pos) instanceof Container box) {
                    box.clearContent();
                }
            } else if (level.getBlockEntity(pos) != null && !e.getValue().hasBlockEntity()) {
                continue;
            }
            // Flag 2 again: clients see the change, and no neighbour updates are sent.
            level.setBlock(pos, e.getValue(), Block.UPDATE_CLIENTS);
        }
        // Cleared, so a second restore of the same site does nothing.
        s.saved.clear();
        s.placed.clear();
    }

    /** Site blocks break without dropping anything; a different block placed there since breaks normally. */
    static void onBreak(BlockEvent.BreakEvent e) {
        // Only acts for positions that a site in this dimension has recorded.
        if (sites.isEmpty() || !(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        for (Site s : sites.values()) {
            if (s.dim.equals(level.dimension()) && s.saved.containsKey(e.getPos())) {
                BlockState put = s.placed.get(e.getPos());
                // A different block in place of ours is a player's, and breaks as usual.
                if (put != null && !e.getState().is(put.getBlock())) {
                    return;
                }
                // Canceling the event and setting air directly (flag 3) removes the block without
                // drops; it stays recorded, so restore() still puts back what was there.
                e.setCanceled(true);
                level.setBlock(e.getPos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                return;
            }
        }
    }

    /** Explosions leave site blocks alone. */
    static void onExplosion(ExplosionEvent.Detonate e) {
        // Recorded positions of every site in this dimension are dropped from the explosion's
        // list, so site blocks survive it.
        if (sites.isEmpty() || !(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        for (Site s : sites.values()) {
            if (s.dim.equals(level.dimension())) {
                e.getAffectedBlocks().removeIf(s.saved::containsKey);
            }
        }
    }

    /** A site monster may only join the world while its site is running. */
    static void onJoin(EntityJoinLevelEvent e) {
        // Only site-tagged entities are checked.
        if (!isSiteMob(e.getEntity())) {
            return;
        }
        UUID id = e.getEntity().getPersistentData().getUUID(TAG);
        Site s = sites.get(id);
        // A tag whose site is missing or done means the hunt is over, and the join is canceled,
        // whether from a reloaded chunk or after a restart.
        if (s == null || s.done) {
            e.setCanceled(true); // a finished hunt's mob can't rise again
        }
    }

    /**
     * On world load: every saved site is restored (once) and called off; the
     * bounties go back on their boards so nothing is lost. We don't carry an
     * unfinished hunt across a restart: the clean answer is a clean reset.
     */
    static void onStarted(MinecraftServer server) {
        // Each loaded site goes into sites first so takeDown finds and removes it like a live one,
        // then is taken down with its bounty re-posted.
        Data d = Data.get(server);
        for (Site s : new ArrayList<>(d.loaded)) {
            sites.put(s.id, s);
            takeDown(server, s, null, true); // restore the world, bounty re-posted
        }
        // Emptied once and saved, so the same sites aren't restored again on the next start.
        d.loaded.clear();
        d.setDirty();
    }

    /**
     * Every site is taken down and its bounty re-posted before the server stops, so the saved
     * world holds the ground as it was.
     */
    static void onStopping(MinecraftServer server) {
        for (Site s : new ArrayList<>(sites.values())) {
            takeDown(server, s, null, true);
        }
    }

    /**
     * The saved sites: enough to find each one and put the world back.
     * {@code loaded} is filled on load and consumed once by {@link #onStarted};
     * saving writes the live {@link #sites}.
     */
    static final class Data extends SavedData {
        /**
         * Filled only by load and emptied by onStarted.
         */
        final List<Site> loaded = new ArrayList<>();

        /**
         * Stored in the overworld's data storage under one name for the whole server, whichever
         * dimension the sites are in.
         */
        static Data get(MinecraftServer s) {
            return s.overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null),
                            "zentetra_additions_elite_sites");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            ListTag list = new ListTag();
            for (Site s : sites.values()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("id", s.id);
                t.putUUID("village", s.village);
                t.putUUID("taker", s.taker);
                t.putInt("bounty", s.bounty);
                t.putString("dim", s.dim.location().toString());
                t.putLong("center", s.center.asLong());
                t.putString("variant", s.variant.id);
                ListTag blocks = new ListTag();
                for (var e : s.saved.entrySet()) {
                    CompoundTag x = new CompoundTag();
                    x.putLong("p", e.getKey().asLong());
                    x.put("s", NbtUtils.writeBlockState(e.getValue()));
                    BlockState put = s.placed.get(e.getKey());
                    if (put != null) {
                        x.put("n", NbtUtils.writeBlockState(put));
                    }
                    blocks.add(x);
                }
                t.put("blocks", blocks);
                list.add(t);
            }
            tag.put("sites", list);
            return tag;
        }

        /**
         * Each site is read in its own try block, so one bad entry is skipped without losing the
         * rest.
         */
        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            Data d = new Data();
            HolderLookup.RegistryLookup<Block> blocks = reg.lookupOrThrow(Registries.BLOCK);
            for (Tag y : tag.getList("sites", Tag.TAG_COMPOUND)) {
                try {
                    CompoundTag t = (CompoundTag) y;
                    Site s = new Site();
                    s.id = t.getUUID("id");
                    s.village = t.getUUID("village");
                    s.taker = t.getUUID("taker");
                    s.bounty = t.getInt("bounty");
                    s.dim = ResourceKey.create(Registries.DIMENSION,
                            ResourceLocation.parse(t.getString("dim")));
                    s.center = BlockPos.of(t.getLong("center"));
                    s.variant = Variant.of(t.getString("variant"));
                    // Every recorded position gets its earlier state; positions with an "n" entry
                    // also get our placed state back, which restore() needs to tell our blocks
                    // from later ones.
                    for (Tag z : t.getList("blocks", Tag.TAG_COMPOUND)) {
                        CompoundTag x = (CompoundTag) z;
                        s.saved.put(BlockPos.of(x.getLong("p")),
                                NbtUtils.readBlockState(blocks, x.getCompound("s")));
                        if (x.contains("n")) {
                            s.placed.put(BlockPos.of(x.getLong("p")),
                                    NbtUtils.readBlockState(blocks, x.getCompound("n")));
                        }
                    }
                    // Loaded sites wait in loaded until onStarted takes them down.
                    d.loaded.add(s);
                } catch (RuntimeException ignored) {
                }
            }
            return d;
        }
    }
}
