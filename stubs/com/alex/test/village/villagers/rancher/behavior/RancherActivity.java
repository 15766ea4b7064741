// Stand-in for the host villages mod: RancherActivity (the rancher's work, by plain steps: brings back the strays its ranch
// lists, on a lead; then feeds a pair of a kind that has room in the ranch, which come into love; no AI rebuilt).
package com.alex.test.village.villagers.rancher.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.villagers.butcher.lead.BringBackStrayActivity;
import com.alex.test.village.villagers.butcher.lead.LeadSupply;
import com.alex.test.village.villagers.butcher.lead.RanchStrays;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.rancher.RanchAnimals;
import com.alex.test.village.villagers.rancher.RanchRoundUp;
import com.alex.test.village.villagers.rancher.RancherBalance;
import com.alex.test.village.villagers.rancher.settings.RancherSettingsSchema;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class RancherActivity extends WorkActivity {
    /** How far from the ranch a stray it lists is rounded up. */
    public static final double ROUND_UP_REACH = 48;
    /** Work experience for a pair fed. */
    public static final float FEED_XP = 1.0F;

    private RanchBuilding ranch;
    private BringBackStrayActivity fetch;
    private Animal stray;
    private MoveActivity move;

    public RancherActivity() { super(Profession.RANCHER); }

    @Override
    public String name() { return "ranching"; }

    @Override
    protected void start(Activity.Context ctx) {
        for (Building b : ctx.mgr().getBuildings()) if (b instanceof RanchBuilding r && r.isValid()) { ranch = r; break; }
    }

    /** A stray to bring back first (with a lead in the pack; one it can't bring back is given up); else a pair to feed;
     *  else the work is done. */
    @Override
    protected Activity.Status doTick(Activity.Context ctx) {
        if (ranch == null) return Activity.Status.DONE;
        if (fetch != null) {
            Activity.Status s = fetch.tickOuter(ctx);
            if (s == Activity.Status.RUNNING) return s;
            fetch.stop(ctx);
            fetch = null;
            ranch.strays().remove(stray.getUUID());   // back, or given up
            if (s == Activity.Status.DONE) ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " RANCHER brought a stray "
                    + stray.getName().getString() + " back to the " + ranch.getDisplayName());
            return s;
        }
        stray = LeadSupply.hasLead(ctx.npc()) ? nextStray(ctx) : null;
        if (stray != null) {
            fetch = new BringBackStrayActivity(stray, penSpot(ranch));
            return Activity.Status.RUNNING;
        }
        return feed(ctx);
    }

    @Override
    protected void doStop(Activity.Context ctx) {
        if (fetch != null) fetch.stop(ctx);
        fetch = null;
        if (move != null) move.stop(ctx);
        move = null;
    }

    /** The middle of the pen, on its floor. */
    private static BlockPos penSpot(RanchBuilding ranch) {
        BlockPos min = ranch.shellMin(), max = ranch.shellMax();
        return new BlockPos((min.getX() + max.getX()) / 2, min.getY() + 1, (min.getZ() + max.getZ()) / 2);
    }

    /** A stray the ranch lists that may be fetched back (out past the pen's radius) or rounded up (within reach). */
    private Animal nextStray(Activity.Context ctx) {
        for (UUID id : new ArrayList<>(ranch.strays().keySet())) {
            if (!(ctx.level().getEntity(id) instanceof Animal a) || !a.isAlive() || ranch.isInRoom(a.blockPosition())) {
                ranch.strays().remove(id);
                continue;
            }
            if (RanchStrays.fetchable(ranch, a) || RanchRoundUp.fetchable(ranch, a, ROUND_UP_REACH)) return a;
        }
        return null;
    }

    /** Feeds two grown animals of a kind the ranch has room for, with food it carries: they come into love. */
    private Activity.Status feed(Activity.Context ctx) {
        ProfessionSettings settings = ProfessionSettings.of(ctx.npc(), RancherSettingsSchema.SCHEMA);
        if (!settings.getBool("breeding_enabled")) return Activity.Status.DONE;
        Map<EntityType<?>, List<Animal>> kinds = new LinkedHashMap<>();
        for (Animal a : ranch.animalsInside(ctx.level())) kinds.computeIfAbsent(a.getType(), k -> new ArrayList<>()).add(a);
        int perPair = RancherBalance.foodPerPair(ctx.brain().rancherSkillLevel());
        for (Map.Entry<EntityType<?>, List<Animal>> e : kinds.entrySet()) {
            if (!isAllowedSpecies(settings, e.getKey()) || e.getValue().size() >= ranch.capacityPerSpecies()) continue;
            List<Animal> ready = e.getValue().stream().filter(Animal::canFallInLove).limit(2).toList();
            Item food = carriedFeed(ctx, e.getKey(), perPair);
            if (ready.size() < 2 || food == null) continue;
            if (move == null) move = new MoveActivity(ready.get(0).blockPosition(), 0.6F);
            Activity.Status s = move.tickOuter(ctx);
            if (s == Activity.Status.RUNNING) return s;
            move.stop(ctx);
            move = null;
            if (s == Activity.Status.FAILED) return s;
            ctx.npc().getInventory().take(food, perPair);
            for (Animal a : ready) breed(ctx, a);
            ctx.brain().onRancherJob(ctx, VillagerBrain.RancherJob.FEED, FEED_XP);
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " RANCHER fed a pair of "
                    + ready.get(0).getName().getString() + ": " + perPair + " " + new ItemStack(food).getHoverName().getString());
            return Activity.Status.RUNNING;
        }
        return Activity.Status.DONE;
    }

    /** A breeding food of the kind that the rancher carries enough of for a pair, or null. */
    private static Item carriedFeed(Activity.Context ctx, EntityType<?> kind, int perPair) {
        NpcEntity npc = ctx.npc();
        for (Item food : RanchAnimals.breedFoodsFor(kind)) if (npc.getInventory().count(food) >= perPair) return food;
        return null;
    }

    /** Kinds the rancher breeds: every kind that has breeding food. */
    public static boolean isAllowedSpecies(ProfessionSettings settings, EntityType<?> kind) {
        return !RanchAnimals.breedFoodsFor(kind).isEmpty();
    }

    public static int carriedFeedCount(Activity.Context ctx, EntityType<?> kind) {
        List<Item> feed = RanchAnimals.breedFoodsFor(kind);
        int n = 0;
        for (ItemStack s : ctx.npc().getInventory().getSlots())
            if (s != null && !s.isEmpty() && feed.contains(s.getItem())) n += s.getCount();
        return n;
    }

    /** Feed to fetch from Storage for this kind (the stand-in has no Storage lookup: none). */
    public static Item feedToFetch(Activity.Context ctx, EntityType<?> kind) { return null; }

    /** Feeds an animal: it comes into love. */
    void breed(Activity.Context ctx, Animal animal) { animal.setInLove(null); }
}
