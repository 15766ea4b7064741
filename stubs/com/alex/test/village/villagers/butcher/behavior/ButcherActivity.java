// Stand-in for the host villages mod: ButcherActivity (the butcher's work, by plain steps: takes a lead from Storage when
// it has none (a sword comes on the work's tool trip), sharpens the sword at the Butchery once a day, then culls an animal waiting in the Butchery,
// else leads a spare adult of the ranch into the Butchery and culls it there, blow by blow, the meat into its pack; no AI
// rebuilt).
package com.alex.test.village.villagers.butcher.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageDays;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.SpotWalk;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.ButcheryBuilding;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.away.jobs.ButcherAway;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.butcher.ButcherBalance;
import com.alex.test.village.villagers.butcher.ButcherSword;
import com.alex.test.village.villagers.butcher.lead.BringBackStrayActivity;
import com.alex.test.village.villagers.butcher.lead.LeadSupply;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.core.ProfessionSkill;
import com.alex.test.village.villagers.rancher.RanchAnimals;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import com.alex.test.village.villagers.settings.SettingsSchema;
import com.alex.test.village.villagers.guard.GuardSwordUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ButcherActivity extends WorkActivity {
    public static final SettingsSchema SCHEMA = new SettingsSchema("butcher").bool("work_enabled", true)
            .integer("keep_adults", 2);
    /** Brain-data key: the day the butcher last sharpened its sword. */
    public static final String SHARPENED_DAY = "ButcherSharpenedDay";
    /** Ticks between two blows. */
    public static final int BLOW_TICKS = 20;

    private RanchBuilding ranch;
    private UUID strandedInside;
    private RanchBuilding strandedRanch;
    private ButcheryBuilding butchery;
    private Animal victim;
    private final SpotWalk walk = new SpotWalk();
    private boolean toolsSought;
    private BringBackStrayActivity lead;
    private int cooldown;

    public ButcherActivity() { super(Profession.BUTCHER); }

    @Override
    public String name() { return "butchering"; }

    /** The work begins: the village's ranch and Butchery, and the sword in hand. */
    @Override
    protected void start(Activity.Context ctx) {
        for (Building b : ctx.mgr().getBuildings()) {
            if (!b.isValid()) continue;
            if (b instanceof RanchBuilding r && ranch == null) ranch = r;
            if (b instanceof ButcheryBuilding k && butchery == null) butchery = k;
        }
        holdSword(ctx);
    }

    /** A lead from Storage when it carries none; sharpening once a day; then one blow a second at the animal
     *  to cull: one waiting in the Butchery first, else a spare adult of the ranch, led into the Butchery (with a lead).
     *  While the village's owner is away the herds are left to the away shift. */
    protected Activity.Status doTick(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        if (ButcherAway.leftToShift(ctx.mgr())) return Activity.Status.DONE;
        if (!toolsSought && !LeadSupply.hasLead(npc)) {
            StorageBuilding storage = storage(ctx);
            Activity.Status w = storage == null ? Activity.Status.FAILED : walk.tick(ctx, storage.getDoorPos());
            if (w == Activity.Status.RUNNING) return w;
            if (w == Activity.Status.DONE) take(ctx, storage, s -> s.is(Items.LEAD));
            toolsSought = true;
            holdSword(ctx);
        }
        if (ButcherSword.slot(npc) >= 0 && butchery != null
                && !sharpenedOn(npc.getBrainData(), VillageDays.dayIndex(ctx.level().getDayTime()))) {
            Activity.Status w = walk.tick(ctx, butcherySpot());
            if (w != Activity.Status.DONE) return w;
            int back = sharpenSword(npc, ctx.level().random);
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " BUTCHER sharpened the "
                    + npc.getInventory().getSlot(ButcherSword.slot(npc)).getHoverName().getString() + " at the "
                    + butchery.getDisplayName() + ": " + back + " durability back");
        }
        Animal target = strandedAnimal(ctx);
        if (target == null && lead != null) {
            Activity.Status s = lead.tickOuter(ctx);
            if (s == Activity.Status.RUNNING) return s;
            lead.stop(ctx);
            lead = null;
            if (s == Activity.Status.FAILED) victim = null;
        }
        if (target == null && victim != null && victim.isAlive() && butchery.isInRoom(victim.blockPosition())) target = victim;
        if (target == null) {
            if (ranch == null || butchery == null || !LeadSupply.hasLead(npc)) return Activity.Status.DONE;
            victim = findCull(ctx, ranch, settings(ctx));
            if (victim == null || !stillCullable(ctx, victim)) return Activity.Status.DONE;
            lead = new BringBackStrayActivity(victim, butcherySpot());
            return Activity.Status.RUNNING;
        }
        Activity.Status w = walk.tick(ctx, target.blockPosition());
        if (w != Activity.Status.DONE) return w;
        if (cooldown > 0) {
            cooldown--;
            return Activity.Status.RUNNING;
        }
        cooldown = BLOW_TICKS;
        if (strike(ctx, target) == Activity.Status.DONE) culled(ctx, target);
        return Activity.Status.RUNNING;
    }

    /** Where the butcher works in the Butchery: the floor under its frame. */
    private BlockPos butcherySpot() { return butchery.getItemFramePos().below(); }

    protected void doStop(Activity.Context ctx) {
        walk.stop(ctx);
        if (lead != null) lead.stop(ctx);
        lead = null;
        victim = null;
        strandedInside = null;
        strandedRanch = null;
    }

    private static StorageBuilding storage(Activity.Context ctx) {
        for (Building b : ctx.mgr().getBuildings()) if (b instanceof StorageBuilding s && s.isValid()) return s;
        return null;
    }

    /** Takes one of the items from the Storage's chests into the pack. */
    private static void take(Activity.Context ctx, StorageBuilding storage, Predicate<ItemStack> what) {
        ItemStack got = storage.withdrawMatchingNear(ctx.level(), storage.getDoorPos(), 32 * 32, what);
        if (got.isEmpty() || !ctx.npc().getInventory().addItem(got)) return;
        ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " BUTCHER took the " + got.getHoverName().getString() + " from Storage");
    }

    /** Holds its best sword, when it is one of the tools the butcher may use; else works bare-handed. */
    private static void holdSword(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        int slot = ButcherSword.slot(npc);
        ItemStack sword = slot < 0 ? ItemStack.EMPTY : npc.getInventory().getSlot(slot);
        boolean may = !sword.isEmpty() && ButcherSword.REQUIREMENT.allowedTools(ctx).contains(sword.getItem());
        npc.setItemSlot(EquipmentSlot.MAINHAND, may ? sword : ItemStack.EMPTY);
    }

    /** The animal is dead: its meat goes into the pack. */
    private void culled(Activity.Context ctx, Animal animal) {
        if (animal.getUUID().equals(strandedInside)) strandedInside = null;
        victim = null;
        Item meat = RanchAnimals.meatFor(animal.getType());
        String got = "";
        if (meat != null) {
            ItemStack stack = VillageItemOwnership.produce(new ItemStack(meat), ctx.mgr());
            got = ": " + stack.getCount() + " " + stack.getHoverName().getString();
            ctx.npc().getInventory().addItem(stack);
        }
        ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " BUTCHER culled a " + animal.getName().getString() + got);
    }

    private static ProfessionSettings settings(Activity.Context ctx) { return ProfessionSettings.of(ctx.npc(), SCHEMA); }

    /** Adults of each kind the butcher leaves alive. */
    public static int keepAdults(ProfessionSettings settings) { return settings.getInt("keep_adults"); }

    public static boolean isCullable(ProfessionSettings settings, EntityType<?> type) { return RanchAnimals.meatFor(type) != null; }

    /** Named animals belong to players. */
    public static boolean isPlayersAnimal(Animal animal) { return animal.hasCustomName(); }

    public static boolean sharpenedOn(CompoundTag brainData, long day) {
        return brainData.contains(SHARPENED_DAY) && brainData.getLong(SHARPENED_DAY) == day;
    }

    /** The ranch's adult animals by kind. */
    static Map<EntityType<?>, List<Animal>> herds(Activity.Context ctx, RanchBuilding ranch, ProfessionSettings settings) {
        Map<EntityType<?>, List<Animal>> out = new HashMap<>();
        for (Animal a : ranch.animalsInside(ctx.level()))
            if (!a.isBaby()) out.computeIfAbsent(a.getType(), k -> new ArrayList<>()).add(a);
        return out;
    }

    /** An animal of a kind with more adults than the butcher keeps. */
    static Animal findCull(Activity.Context ctx, RanchBuilding ranch, ProfessionSettings settings) {
        for (Map.Entry<EntityType<?>, List<Animal>> e : herds(ctx, ranch, settings).entrySet()) {
            if (!isCullable(settings, e.getKey()) || e.getValue().size() <= keepAdults(settings)) continue;
            for (Animal a : e.getValue()) if (!isPlayersAnimal(a)) return a;
        }
        return null;
    }

    boolean stillCullable(Activity.Context ctx, Animal animal) {
        ProfessionSettings s = settings(ctx);
        if (!animal.isAlive() || !isCullable(s, animal.getType())) return false;
        return ranch == null || herds(ctx, ranch, s).getOrDefault(animal.getType(), List.of()).size() > keepAdults(s);
    }

    /** One blow with the butcher's sword, which wears it a point. */
    Activity.Status strike(Activity.Context ctx, LivingEntity target) {
        NpcEntity npc = ctx.npc();
        int slot = ButcherSword.slot(npc);
        ItemStack sword = slot < 0 ? ItemStack.EMPTY : npc.getInventory().getSlot(slot);
        float damage = ButcherBalance.blowDamage(skillLevel(npc), GuardSwordUtils.attackDamage(sword));
        target.hurt(ctx.level().damageSources().mobAttack(npc), damage);
        if (sword.isDamageableItem()) sword.setDamageValue(sword.getDamageValue() + 1);
        return target.isAlive() ? Activity.Status.RUNNING : Activity.Status.DONE;
    }

    /** Blows a butcher of this skill needs with this sword to kill an animal of this health. */
    public static int blowsToKill(float health, ItemStack sword, int skill) {
        float damage = ButcherBalance.blowDamage(skill, GuardSwordUtils.attackDamage(sword));
        return Math.max(1, (int) Math.ceil(health / damage));
    }

    public static int skillLevel(NpcEntity npc) {
        for (ProfessionSkill s : npc.getProfessionSkills()) if (s.profession() == Profession.BUTCHER) return s.level();
        return 0;
    }

    /** Sharpens the sword: repairs up to 10 points; returns the points repaired, -1 with no sword. */
    public static int sharpenSword(NpcEntity npc, RandomSource random) {
        int slot = ButcherSword.slot(npc);
        if (slot < 0) return -1;
        ItemStack sword = npc.getInventory().getSlot(slot);
        int before = sword.getDamageValue();
        sword.setDamageValue(Math.max(0, before - 5 - random.nextInt(6)));
        npc.getBrainData().putLong(SHARPENED_DAY, npc.level().getDayTime() / VillageDays.DAY_TICKS);
        return before - sword.getDamageValue();
    }

    /** An animal stranded outside its pen that the butcher should deal with, or null. */
    Animal strandedAnimal(Activity.Context ctx) {
        if (strandedInside == null) return null;
        if (ctx.level().getEntity(strandedInside) instanceof Animal a && a.isAlive()) return a;
        strandedInside = null;
        strandedRanch = null;
        return null;
    }
}
