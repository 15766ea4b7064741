// Stand-in for the host villages mod: RancherActivity (the rancher's work; feed rules and hook points, no AI rebuilt).
package com.alex.test.village.villagers.rancher.behavior;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.rancher.RanchAnimals;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class RancherActivity extends WorkActivity {
    public RancherActivity() { super(Profession.RANCHER); }

    @Override
    public String name() { return "ranching"; }

    @Override
    protected Activity.Status tick(Activity.Context ctx) { return Activity.Status.RUNNING; }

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
