// Stand-in for the host villages mod: BuilderActivity (the builder's work: the village's build project, else torches
// for a Storage that has none, else rounds of the buildings; plain steps, no AI rebuilt).
package com.alex.test.village.villagers.builder.behavior;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import com.alex.test.village.brain.FetchFromStorageActivity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.villagers.builder.project.BuildProjects;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.miner.behavior.MakeTorchesActivity;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class BuilderActivity extends WorkActivity {
    private BuildSiteWork site;
    private Building inspecting;
    private final Map<UUID, Long> lastVisited = new HashMap<>();
    /** The steps of making torches for Storage, one after the other. */
    private List<Activity> torchSteps = List.of();
    private int torchStep;

    public BuilderActivity() { super(Profession.BUILDER); }

    @Override
    public String name() { return "building"; }

    protected Activity.Status doTick(Activity.Context ctx) {
        if (site != null) {
            BuildSiteWork.Result r = site.tick(ctx);
            if (r == BuildSiteWork.Result.WORKING) return Activity.Status.RUNNING;
            site = null;
            return r == BuildSiteWork.Result.DONE ? Activity.Status.DONE : Activity.Status.FAILED;
        }
        if (torchStep < torchSteps.size()) {
            Activity.Status s = torchSteps.get(torchStep).tickOuter(ctx);
            if (s == Activity.Status.RUNNING) return s;
            torchSteps.get(torchStep).stop(ctx);
            torchStep = s == Activity.Status.DONE ? torchStep + 1 : torchSteps.size();
            return torchStep < torchSteps.size() ? Activity.Status.RUNNING : Activity.Status.DONE;
        }
        BuildProjects.Project project = BuildProjects.get(ctx.level().getServer()).inVillage(ctx.mgr());
        if (project != null && project.blueprint != null) {
            site = new BuildSiteWork(project.id, project.blueprint);
            return Activity.Status.RUNNING;
        }
        if (inStorage(ctx, Items.TORCH) == 0 && inStorage(ctx, Items.OAK_LOG) >= 4 && inStorage(ctx, Items.OAK_PLANKS) >= 5) {
            // four logs burn into charcoal, three planks feed the furnace, two make the sticks
            torchSteps = List.of(new FetchFromStorageActivity("fetching logs", Items.OAK_LOG, 4),
                    new FetchFromStorageActivity("fetching planks", Items.OAK_PLANKS, 5), new MakeTorchesActivity(false), new DepositActivity());
            torchStep = 0;
            return Activity.Status.RUNNING;
        }
        if (inspecting != null) { finishInspection(ctx); return Activity.Status.RUNNING; }
        inspecting = pickLeastRecentlyVisited(ctx);
        return inspecting == null ? Activity.Status.DONE : Activity.Status.RUNNING;
    }

    protected void doStop(Activity.Context ctx) {
        if (torchStep < torchSteps.size()) torchSteps.get(torchStep).stop(ctx);
        torchSteps = List.of();
        site = null;
        inspecting = null;
    }

    private static int inStorage(Activity.Context ctx, Item item) {
        int n = 0;
        for (Building b : ctx.mgr().getBuildings())
            if (b instanceof StorageBuilding st && st.isValid()) n += st.countMatching(ctx.level(), s -> s.is(item));
        return n;
    }

    /** The valid building of the village the builder has not looked at for longest, or null. */
    Building pickLeastRecentlyVisited(Activity.Context ctx) {
        Building best = null;
        long bestAt = Long.MAX_VALUE;
        for (Building b : ctx.mgr().getBuildings()) {
            if (!b.isValid()) continue;
            long at = lastVisited.getOrDefault(b.getItemFrameId(), Long.MIN_VALUE);
            if (best == null || at < bestAt) { best = b; bestAt = at; }
        }
        return best;
    }

    /** Marks the building looked at. */
    void finishInspection(Activity.Context ctx) {
        if (inspecting != null) lastVisited.put(inspecting.getItemFrameId(), ctx.level().getGameTime());
        inspecting = null;
    }
}
