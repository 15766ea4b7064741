// Stand-in for the host villages mod: GetBowActivity (fetches a bow from Storage through the supply restocker, as any
// worker's tool trip does; its tool rule is anonymous class $1).
package com.alex.test.village.villagers.archer.behavior;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.FetchFromStorageActivity;
import com.alex.test.village.villagers.tools.ProfessionToolRequirement;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.Tags;

public class GetBowActivity extends FetchFromStorageActivity {
    /** The archer's tool rule (GetBowActivity$1). */
    public static final ProfessionToolRequirement REQUIREMENT =
            new ProfessionToolRequirement(Tags.Items.RANGED_WEAPON_TOOLS, true, "get_bow") {
                @Override public TagKey<Item> toolTag() { return Tags.Items.RANGED_WEAPON_TOOLS; }

                @Override public Set<Item> allowedTools(Activity.Context ctx) {
                    Set<Item> s = new HashSet<>();
                    s.add(Items.BOW);
                    return s;
                }
            };

    public GetBowActivity() { super("getting a bow", REQUIREMENT); }
}
