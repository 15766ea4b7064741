// Stand-in for the host villages mod: VillagerBrain, a villager's needs, skills, diary and current
// activity (plain: state held in fields; an idle brain picks its next activity by a plain rule of need, time and job;
// a tick of reading in the Library adds intelligence; in a raid those who don't fight (clerics apart) shelter; idle
// villagers near each other chat).
package com.alex.test.village.brain;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;
import com.alex.test.village.stats.DietMemory;
import com.alex.test.village.stats.HungerSystem;
import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.stats.VillagerStats;
import com.alex.test.village.villagers.blacksmith.behavior.BlacksmithActivity;
import com.alex.test.village.villagers.cleric.behavior.ClericActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.registry.VillagerRegistry;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public class VillagerBrain {
    /** The rancher's chores that earn experience. */
    public enum RancherJob { FEED }

    /** Intelligence a villager gains per tick of reading in the library. */
    public static final float LIBRARY_INTELLIGENCE_PER_TICK = 0.002F;
    /** Ticks an idle brain waits after an activity ended before it picks the next one. */
    public static final int REST_TICKS = 20;
    /** Ticks before a villager tries again to eat or fetch food after a try failed. */
    public static final int FOOD_RETRY_TICKS = 600;
    /** How near two idle villagers must be to chat (blocks), and how long a chat lasts (ticks). */
    public static final double CHAT_RANGE = 8.0;
    public static final int CHAT_TICKS = 100;

    private final VillagerModel model;
    private final VillagerStats needs;
    private final VillagerSkills skills;
    private final VillagerDiary diary;
    private final DietMemory diet = new DietMemory();
    private final int personality;
    private Activity current;
    private Activity forced;
    private Profession profession;
    private long bedTopUpTriedAt = Long.MIN_VALUE;
    private int fetchFailCooldown;
    private int conversationCooldown;
    private int rest;
    private final Map<BlockPos, Long> unreachableChests = new HashMap<>();

    public VillagerBrain(VillagerModel model) {
        this.model = model;
        this.needs = new VillagerStats();
        this.skills = new VillagerSkills();
        this.diary = new VillagerDiary(model.npcId);
        // The traits are rolled once per villager; the id keeps them stable across loads.
        this.personality = model.npcId.hashCode() & ((1 << PersonalityTraits.Trait.values().length) - 1);
    }

    public VillagerStats needs() { return needs; }

    public VillagerSkills skills() { return skills; }

    /** Keeps what the brain saves with the villager's data (its skills) in the entity's brain data. */
    public void saveTo(CompoundTag brainData) { brainData.put("VillagerSkills", skills.save(new CompoundTag())); }

    /** Reads back what saveTo kept, when the villager's data holds it. */
    public void loadFrom(CompoundTag brainData) {
        if (brainData.contains("VillagerSkills")) skills.load(brainData.getCompound("VillagerSkills"));
    }

    public VillagerDiary diary() { return diary; }

    /** What the villager ate lately, which its taste in meals follows. */
    public DietMemory diet() { return diet; }

    public int personality() { return personality; }

    public Activity currentActivity() { return current; }

    /** The villager's job: its entity's while loaded, else the last one seen. */
    public Profession profession() {
        NpcEntity npc = model.puppet();
        if (npc != null && npc.getProfession() != null) profession = npc.getProfession();
        return profession;
    }

    /** Replaces the running activity on the next tick. */
    public void forceActivity(Activity activity) { forced = activity; }

    public int conversationCooldownLeft() { return conversationCooldown; }

    public void setConversationCooldown(int ticks) { conversationCooldown = Math.max(0, ticks); }

    public boolean isOpenToConversation() { return conversationCooldown <= 0; }

    public boolean canAcceptMayorConversation() { return conversationCooldown <= 0; }

    /** Whether a chest was marked unreachable and the mark has not run out by {@code now}. */
    public boolean isChestUnreachable(BlockPos pos, long now) {
        Long until = unreachableChests.get(pos);
        return until != null && now < until;
    }

    public void markChestUnreachable(BlockPos pos, long until) { unreachableChests.put(pos.immutable(), until); }

    public int cookSkillLevel() { return skills.level(Profession.COOK); }

    public int farmerSkillLevel() { return skills.level(Profession.FARMER); }

    public int minerSkillLevel() { return skills.level(Profession.MINER); }

    public int lumberjackSkillLevel() { return skills.level(Profession.LUMBERJACK); }

    public int rancherSkillLevel() { return skills.level(Profession.RANCHER); }

    public int bardSkillLevel() { return skills.level(Profession.BARD); }

    public static boolean isNight(Activity.Context ctx) { return isNight(ctx.level()); }

    public static boolean isNight(ServerLevel level) { return level.isNight(); }

    /**
     * One brain tick, run by the village: a forced activity or an override (critical hunger) takes over; an idle brain,
     * one at work when it should eat or stop working, or one in bed when it should eat, picks its next activity; then
     * the current one runs.
     */
    public void tick(VillageManager mgr, ServerLevel level) {
        NpcEntity npc = model.puppet();
        if (npc == null) return;
        Activity.Context ctx = new Activity.Context(this, model, mgr, level, npc);
        if (conversationCooldown > 0) conversationCooldown--;
        if (fetchFailCooldown > 0) fetchFailCooldown--;
        if (rest > 0) rest--;
        if (forced == null && fetchFailCooldown == 0 && !(current instanceof EatActivity)) forced = checkOverrides(ctx);
        if (forced == null && rest == 0 && (current == null || current instanceof WorkActivity && offWork(ctx)
                || current instanceof GoHomeActivity && wantsFood(ctx))) {
            forced = pick(ctx);
        }
        // a cleric in bed is called out once in a while when somebody needs it
        if (forced == null && current instanceof GoHomeActivity && profession() == Profession.CLERIC && level.getGameTime() % 100 == 0)
            forced = ClericActivity.nightCallFor(ctx);
        if (forced != null) {
            if (current != null) current.stop(ctx);
            current = forced;
            forced = null;
        }
        if (current == null) return;
        Activity.Status status = current.tickOuter(ctx);
        if (status != Activity.Status.RUNNING) {
            if (status == Activity.Status.FAILED && (current instanceof EatActivity || current instanceof FetchFoodActivity)) {
                fetchFailCooldown = FOOD_RETRY_TICKS;
            }
            current.stop(ctx);
            current = null;
            rest = REST_TICKS;
        }
    }

    /** Whether a working villager should eat, or its working hours are over. */
    private boolean offWork(Activity.Context ctx) {
        return wantsFood(ctx) || !VillagerRegistry.shouldWorkNow(profession(), ctx);
    }

    private boolean wantsFood(Activity.Context ctx) {
        return fetchFailCooldown == 0 && needs.hungerRules().isLow(needs);
    }

    /**
     * The plain rule: hungry, it eats what it carries or fetches food from Storage; in its working hours it works (a
     * Blacksmith when it has work); at night a cleric goes out on a night call when one is due, anyone else (the cleric
     * too, else) tops up its food before bed and goes to bed; by day it idles, chatting with an idle villager nearby, or,
     * grown and with no job, reads in the Library (else null).
     */
    private Activity pick(Activity.Context ctx) {
        if (wantsFood(ctx)) return carriedFoodCount(ctx) > 0 ? new EatActivity() : new FetchFoodActivity();
        Profession job = profession();
        if (VillagerRegistry.shouldWorkNow(job, ctx) && (job != Profession.BLACKSMITH || BlacksmithActivity.hasWork(ctx)))
            return VillagerRegistry.workFor(job);
        if (!isNight(ctx)) {
            Activity chat = chat(ctx);
            return chat != null || job != Profession.NONE ? chat : ReadActivity.in(ctx);
        }
        Activity call = job == Profession.CLERIC ? ClericActivity.nightCallFor(ctx) : null;
        if (call != null) return call;
        Activity meal = bedFoodTopUp(ctx, "bedtime");
        return meal != null ? meal : new GoHomeActivity(true);
    }

    /**
     * Once a second, an idle villager open to a chat starts one with an idle villager of the village within CHAT_RANGE
     * blocks that is open to it too (to a talk with the Mayor, when one of them is the Mayor); null when there is none.
     */
    private Activity chat(Activity.Context ctx) {
        if (ctx.level().getGameTime() % 20 != 0 || !isOpenToConversation()) return null;
        for (VillagerModel m : ctx.mgr().getVillagers()) {
            VillagerBrain other = m.brain();
            NpcEntity n = m.puppet();
            if (other == null || other == this || n == null || !n.isAlive() || other.current != null || other.forced != null
                    || n.distanceToSqr(ctx.npc()) > CHAT_RANGE * CHAT_RANGE) continue;
            boolean mayor = n instanceof MayorEntity || ctx.npc() instanceof MayorEntity;
            if (!(mayor ? other.canAcceptMayorConversation() : other.isOpenToConversation())) continue;
            other.forced = new ConverseActivity(ctx.npc(), false, CHAT_TICKS, mayor);
            return new ConverseActivity(n, true, CHAT_TICKS, mayor);
        }
        return null;
    }

    /**
     * An activity that must take over from the current one: a food run when hunger is critical and it carries no food;
     * shelter while a raid keeps the alarm up, for a villager who doesn't fight (a cleric stays out to tend the hurt).
     */
    public Activity checkOverrides(Activity.Context ctx) {
        HungerSystem rules = needs.hungerRules();
        if (rules.isCritical(needs) && !(current instanceof FetchFoodActivity) && carriedFoodCount(ctx) == 0) {
            return new FetchFoodActivity();
        }
        Profession job = profession();
        if (ctx.mgr().raids().holdsAlarm() && job != null && !job.isDefender() && job != Profession.CLERIC
                && !(current instanceof ShelterActivity) && !(current instanceof FetchFoodActivity)) {
            return new ShelterActivity();
        }
        return null;
    }

    /** Before bed: a food top-up when the villager carries no food, unless a fetch just failed. */
    public Activity bedFoodTopUp(Activity.Context ctx, String reason) {
        if (fetchFailCooldown > 0 || carriedFoodCount(ctx) > 0) return null;
        return FetchFoodActivity.topUp();
    }

    /** Number of food items the villager carries and may eat. */
    public static int carriedFoodCount(Activity.Context ctx) {
        InventoryManager inv = ctx.npc().getInventory();
        int n = 0;
        for (ItemStack s : inv.getSlots()) {
            if (s == null || s.isEmpty() || !inv.mayUse(s)) continue;
            if (s.get(DataComponents.FOOD) != null) n += s.getCount();
        }
        return n;
    }

    /** A tick of reading in the library: intelligence grows. */
    public void onLibraryReadingTick() {
        skills.addIntelligence(LIBRARY_INTELLIGENCE_PER_TICK);
    }

    /** A rancher finished a chore: work experience for ranching. */
    public void onRancherJob(Activity.Context ctx, RancherJob job, float xp) {
        skills.addWorkExperience(Profession.RANCHER, xp);
    }

    /** Where the villager shelters: the building of its assigned bed. */
    public Building shelterHome(Activity.Context ctx) {
        return ctx.mgr().getAssignedBedBuilding(model.npcId);
    }
}
