// Stand-in for the host villages mod: ShelterActivity, go into a house and stay there while the village's alarm lasts
// (plain: walk to the house's spot, then hold; no AI rebuilt).
package com.alex.test.village.brain;

import com.alex.test.animation.HurryGait;
import com.alex.test.entity.NpcEntity;
import com.alex.test.village.building.Building;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;
import net.minecraft.core.BlockPos;

public class ShelterActivity extends Activity {
    private Building home;
    private MoveActivity move;

    @Override
    public String name() {
        return "sheltering";
    }

    @Override
    protected void start(Context ctx) {
        home = ctx.brain().shelterHome(ctx);
    }

    /** Once the village's alarm is over, it is done; until then it goes into the house and stays. */
    @Override
    protected Status tick(Context ctx) {
        if (!GuardAlertSystem.isVillageAlarmed(ctx.mgr(), ctx.level())) return Status.DONE;
        if (home == null) return Status.FAILED;
        NpcEntity npc = ctx.npc();
        if (home.isInRoom(npc.blockPosition())) {
            // Settled inside: clerics leave shelter to tend the hurt, everyone else stays.
            return npc.getProfession() == Profession.CLERIC ? Status.DONE : Status.RUNNING;
        }
        if (move == null) {
            BlockPos spot = pickSpot(ctx, home);
            if (spot == null) return Status.FAILED;
            npc.hurry(HurryGait.HURRY);
            move = new MoveActivity(spot, 0.5F);
        }
        Status s = move.tickOuter(ctx);
        if (s == Status.RUNNING) return s;
        move.stop(ctx);
        move = null;
        return s == Status.FAILED ? Status.FAILED : Status.RUNNING;
    }

    @Override
    public void stop(Context ctx) {
        if (move != null) move.stop(ctx);
        move = null;
        super.stop(ctx);
    }

    /** Where in the building the villager goes: its door. */
    public static BlockPos pickSpot(Context ctx, Building building) {
        return building.getDoorPos();
    }
}
