// Stand-in for the host villages mod: RaidManager, one village's raid: its stage, raiders, planned
// waves, budget and fame (plain: state held in fields; stages move on by time or when called; the
// attack spawns the planned raiders at the camp and sends them at the bell, the fight is judged
// from the raiders still alive, and an attack not won by the next morning is lost; no raid AI rebuilt).
package com.alex.test.village.raid;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;

public class RaidManager {
    /** Where a raid stands: none, announced, camped outside, attacking, running off. */
    public enum Stage { IDLE, WARNING, CAMP, ASSAULT, RETREAT }

    /** How hard the village's raids are. */
    public enum Difficulty {
        EASY, NORMAL, HARD;

        public boolean isHard() {
            return this == HARD;
        }
    }

    /** Budget of a raid before a bad omen's power is added, per level of power, and per wave. */
    public static final int BASE_BUDGET = 12;
    public static final int BUDGET_PER_POWER = 6;
    public static final int WAVE_BUDGET = 8;
    /** Fame a won raid's trophy gives, out of 100. */
    public static final int TROPHY_FAME = 10;

    private final VillageManager village;
    private Stage stage = Stage.IDLE;
    private Difficulty difficulty = Difficulty.NORMAL;
    private RaidFaction faction;
    private UUID raidId;
    private long attackDay;
    private int budget;
    private int fame;
    private BlockPos camp;
    private List<List<RaiderKind>> waves = List.of();
    private final Set<UUID> raiders = new HashSet<>();
    private int spawned;
    private UUID leader;
    private UUID captive;
    private RaidResult lastResult;

    public RaidManager(VillageManager village) {
        this.village = village;
    }

    public Stage stage() { return stage; }

    public Difficulty difficulty() { return difficulty; }

    /** A raid is under way, from its warning to its end. */
    public boolean inProgress() { return stage != Stage.IDLE; }

    /** The raiders are attacking. */
    public boolean isActive() { return stage == Stage.ASSAULT; }

    /** The raid keeps the village's alarm up while the raiders are camped or attacking. */
    public boolean holdsAlarm() { return stage == Stage.CAMP || stage == Stage.ASSAULT; }

    public boolean isRaider(Entity entity) { return entity != null && raiders.contains(entity.getUUID()); }

    /** Whether a raid may start now: none is under way and the village has a bell to rally at. */
    public boolean canRaid(ServerLevel level) {
        return stage == Stage.IDLE && village.getBellPos() != null;
    }

    /** A player with a bad omen entered the village: a raid of that power, by the pillagers' warband, is announced. */
    public boolean onBadOmen(ServerLevel level, ServerPlayer player, int power) {
        if (!canRaid(level)) return false;
        beginWarning(level, level.getGameTime(), power, RaidFaction.WARBAND);
        return true;
    }

    /** A raid is announced for the next day. */
    public void beginWarning(ServerLevel level, long gameTime, int forced, RaidFaction f) {
        raidId = UUID.randomUUID();
        faction = f;
        stage = Stage.WARNING;
        budget = BASE_BUDGET + Math.max(0, forced) * BUDGET_PER_POWER;
        attackDay = Math.floorDiv(level.getDayTime(), 24000L) + 1;
        raiders.clear();
        spawned = 0;
        leader = null;
        waves = planWarband(new Random(raidId.getMostSignificantBits() ^ gameTime));
        tell(level, Component.literal("Raiders have been seen near the village: they will come tomorrow."));
    }

    /** Splits the raid's budget into waves of raiders. */
    public List<List<RaiderKind>> planWarband(RandomGenerator rng) {
        List<List<RaiderKind>> plan = new ArrayList<>();
        RaiderKind[] kinds = { RaiderKind.PILLAGER, RaiderKind.VINDICATOR, RaiderKind.WITCH, RaiderKind.RAVAGER };
        int left = budget;
        while (left > 0) {
            List<RaiderKind> wave = new ArrayList<>();
            int room = Math.min(left, WAVE_BUDGET);
            while (room > 0) {
                RaiderKind k = kinds[rng.nextInt(kinds.length)];
                if (k.cost > room) k = RaiderKind.PILLAGER;
                wave.add(k);
                room -= k.cost;
                left -= k.cost;
            }
            plan.add(wave);
        }
        return plan;
    }

    /** Once a second: the announced raid camps and attacks on its day; the fight is judged; by the next morning the raiders
     *  still standing leave with their plunder and the raid is lost. */
    public void tick(ServerLevel level) {
        if (stage == Stage.IDLE) return;
        long day = Math.floorDiv(level.getDayTime(), 24000L);
        if ((stage == Stage.WARNING || stage == Stage.CAMP) && day >= attackDay) nextStage(level);
        else if (stage == Stage.ASSAULT && day > attackDay) raidersLeave(level);
        else if (stage == Stage.ASSAULT) tickFight(level);
        else if (stage == Stage.RETREAT) nextStage(level);
    }

    private void raidersLeave(ServerLevel level) {
        for (UUID id : raiders) {
            Entity e = level.getEntity(id);
            if (e != null) e.discard();
        }
        callOffOrLose(level, attackDay, Component.literal("The raiders leave with their plunder: the raid is lost."));
    }

    /** Moves the raid on by one stage; answers what happened. */
    public String nextStage(ServerLevel level) {
        Stage before = stage;
        switch (stage) {
            case WARNING -> {
                stage = Stage.CAMP;
                BlockPos bell = village.getBellPos();
                camp = bell == null ? null : bell.offset(48, 0, 0);
            }
            case CAMP -> {
                stage = Stage.ASSAULT;
                spawnWaves(level);
            }
            case ASSAULT -> stage = Stage.RETREAT;
            case RETREAT -> endRaid(level.getGameTime());
            case IDLE -> { }
        }
        return before + " -> " + stage;
    }

    /** The attack: every planned raider (plain: a pillager marked with its kind) comes out of the camp for the bell; the
     *  Warlord, if any, leads. */
    private void spawnWaves(ServerLevel level) {
        BlockPos bell = village.getBellPos();
        if (camp == null || bell == null) return;
        for (List<RaiderKind> wave : waves) {
            for (RaiderKind kind : wave) {
                Pillager raider = EntityType.PILLAGER.create(level);
                if (raider == null) continue;
                raider.moveTo(camp.getX() + 0.5, camp.getY(), camp.getZ() + 0.5 + spawned % 5, 0f, 0f);
                RaidSpawner.tag(raider, village.getVillageId(), raidId, kind);
                if (!level.addFreshEntity(raider)) continue;
                raider.getNavigation().moveTo(bell.getX() + 0.5, bell.getY(), bell.getZ() + 0.5, 1.0);
                raiders.add(raider.getUUID());
                spawned++;
                if (kind == RaiderKind.WARLORD && leader == null) leader = raider.getUUID();
            }
        }
    }

    /**
     * The raiders break when 60% of them are down, or 40% once their leader fell: the village wins
     * and the fighters are paid.
     */
    public void tickFight(ServerLevel level) {
        if (spawned == 0) return;
        int alive = 0;
        for (UUID id : raiders) {
            Entity e = level.getEntity(id);
            if (e != null && e.isAlive()) alive++;
        }
        double down = (spawned - alive) / (double) spawned;
        Entity lead = leader == null ? null : level.getEntity(leader);
        boolean leaderDown = leader != null && (lead == null || !lead.isAlive());
        if (down >= 0.6 || (leaderDown && down >= 0.4)) {
            payFighters(RaidResult.WIN, waves.size());
            awardTrophy(level, faction);
            tell(level, Component.literal("The raiders break and run: the village is safe."));
            stage = Stage.RETREAT;
        }
    }

    /** Ends the raid with a message: called off before the attack, lost once it started. */
    public void callOffOrLose(ServerLevel level, long attackDay, Component message) {
        if (stage == Stage.ASSAULT) payFighters(RaidResult.LOSS, waves.size());
        else lastResult = RaidResult.CALLED_OFF;
        tell(level, message);
        endRaid(level.getGameTime());
    }

    /** The raid's outcome is settled with the village's fighters. */
    public void payFighters(RaidResult outcome, int waveTarget) {
        lastResult = outcome;
    }

    /** A player frees the captive villager. */
    public boolean tryRescue(ServerLevel level, ServerPlayer player, NpcEntity npc) {
        if (captive == null || npc == null || !captive.equals(npc.getUUID())) return false;
        freeCaptive(level, true, Component.literal(player.getName().getString() + " freed "
                + npc.getName().getString() + " from the raiders."));
        return true;
    }

    public void freeCaptive(ServerLevel level, boolean byPlayer, Component message) {
        captive = null;
        tell(level, message);
    }

    /** A won raid leaves the village a trophy and fame. */
    public void awardTrophy(ServerLevel level, RaidFaction f) {
        fame = Math.min(100, fame + TROPHY_FAME);
    }

    public void endRaid(long gameTime) {
        stage = Stage.IDLE;
        raiders.clear();
        spawned = 0;
        leader = null;
        camp = null;
        waves = List.of();
    }

    private void tell(ServerLevel level, Component message) {
        for (ServerPlayer p : level.players()) {
            if (village.contains(p.blockPosition())) p.sendSystemMessage(message);
        }
    }
}
