// Stand-in for the host villages mod: ProfessionToolRequirement (which tool a job needs; plain data).
package com.alex.test.village.villagers.tools;

import com.alex.test.village.brain.Activity;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public class ProfessionToolRequirement {
    private final TagKey<Item> tag;
    private final boolean requiredForWork;
    private final String activityName;

    public ProfessionToolRequirement(TagKey<Item> tag, boolean requiredForWork, String activityName) {
        this.tag = tag;
        this.requiredForWork = requiredForWork;
        this.activityName = activityName;
    }

    public TagKey<Item> toolTag() { return tag; }

    public boolean requiredForWork() { return requiredForWork; }

    public String activityName() { return activityName; }

    /** The tool items this villager may take; the plain stand-in allows any item of the tag (empty: no limit). */
    public Set<Item> allowedTools(Activity.Context ctx) { return new HashSet<>(); }
}
