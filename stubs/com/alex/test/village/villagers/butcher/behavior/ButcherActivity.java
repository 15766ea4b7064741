// Stand-in for the host villages mod: ButcherActivity (the butcher's work; rules and hook points, no AI rebuilt).
package com.alex.test.village.villagers.butcher.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.building.ButcheryBuilding;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.villagers.butcher.ButcherBalance;
import com.alex.test.village.villagers.butcher.ButcherSword;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public class ButcherActivity extends WorkActivity {
    public static final SettingsSchema SCHEMA = new SettingsSchema("butcher").bool("work_enabled", true)
            .integer("keep_adults", 2);
    /** Brain-data key: the day the butcher last sharpened its sword. */
    public static final String SHARPENED_DAY = "ButcherSharpenedDay";

    private RanchBuilding ranch;
    private UUID strandedInside;
    private RanchBuilding strandedRanch;
    private ButcheryBuilding butchery;
    private Animal victim;

    public ButcherActivity() { super(Profession.BUTCHER); }

    @Override
    public String name() { return "butchering"; }

    protected Activity.Status doTick(Activity.Context ctx) {
        if (strandedAnimal(ctx) != null) return Activity.Status.RUNNING;
        if (ranch == null) return Activity.Status.DONE;
        victim = findCull(ctx, ranch, settings(ctx));
        if (victim == null) return Activity.Status.DONE;
        return stillCullable(ctx, victim) ? strike(ctx, victim) : Activity.Status.RUNNING;
    }

    protected void doStop(Activity.Context ctx) {
        victim = null;
        strandedInside = null;
        strandedRanch = null;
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
        AABB box = new AABB(ranch.getDoorPos()).inflate(16, 4, 16);
        for (Animal a : ctx.level().getEntitiesOfClass(Animal.class, box, a -> a.isAlive() && !a.isBaby()))
            out.computeIfAbsent(a.getType(), k -> new ArrayList<>()).add(a);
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

    /** One blow with the butcher's sword. */
    Activity.Status strike(Activity.Context ctx, LivingEntity target) {
        NpcEntity npc = ctx.npc();
        int slot = ButcherSword.slot(npc);
        ItemStack sword = slot < 0 ? ItemStack.EMPTY : npc.getInventory().getSlot(slot);
        float damage = ButcherBalance.blowDamage(skillLevel(npc), GuardSwordUtils.attackDamage(sword));
        target.hurt(ctx.level().damageSources().mobAttack(npc), damage);
        return target.isAlive() ? Activity.Status.RUNNING : Activity.Status.DONE;
    }

    /** Blows a butcher of this skill needs with this sword to kill an animal of this health. */
    public static int blowsToKill(float health, ItemStack sword, int skill) {
        float damage = ButcherBalance.blowDamage(skill, GuardSwordUtils.attackDamage(sword));
        return Math.max(1, (int) Math.ceil(health / damage));
    }

    private static int skillLevel(NpcEntity npc) {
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
        npc.getBrainData().putLong(SHARPENED_DAY, npc.level().getDayTime() / 24000L);
        return before - sword.getDamageValue();
    }

    /** An animal stranded outside its pen that the butcher should deal with, or null. */
    Animal strandedAnimal(Activity.Context ctx) {
        if (strandedInside == null) return null;
        return ctx.level().getEntity(strandedInside) instanceof Animal a && a.isAlive() ? a : null;
    }
}
