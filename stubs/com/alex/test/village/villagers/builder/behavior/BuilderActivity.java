// Stand-in for the host villages mod: BuilderActivity (the builder's work: site work, else rounds of the buildings; no AI rebuilt).
package com.alex.test.village.villagers.builder.behavior;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.villagers.core.Profession;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BuilderActivity extends WorkActivity {
    private BuildSiteWork site;
    private Building inspecting;
    private final Map<UUID, Long> lastVisited = new HashMap<>();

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
        if (inspecting != null) { finishInspection(ctx); return Activity.Status.RUNNING; }
        inspecting = pickLeastRecentlyVisited(ctx);
        return inspecting == null ? Activity.Status.DONE : Activity.Status.RUNNING;
    }

    protected void doStop(Activity.Context ctx) {
        site = null;
        inspecting = null;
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
