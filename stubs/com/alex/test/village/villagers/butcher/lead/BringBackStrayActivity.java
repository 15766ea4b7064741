// Stand-in for the host villages mod: BringBackStrayActivity (leading a stray animal back to its pen, by plain steps: the
// villager takes it on as led (LedAnimals), walks to it and leashes it, then walks to the pen with the animal a step
// behind, and lets it go there; no AI rebuilt).
package com.alex.test.village.villagers.butcher.lead;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.Animal;

public class BringBackStrayActivity extends Activity {
    private final Animal animal;
    private final BlockPos pen;
    private boolean refused;
    private boolean leashed;
    private MoveActivity move;
    private BlockPos trail;

    public BringBackStrayActivity(Animal animal, BlockPos pen) { this.animal = animal; this.pen = pen; }

    @Override
    public String name() { return "bringing back a stray"; }

    @Override
    protected void start(Activity.Context ctx) {
        refused = animal == null || !LedAnimals.start(animal, ctx.npc());
    }

    @Override
    protected Activity.Status tick(Activity.Context ctx) {
        if (refused || animal == null || !animal.isAlive()) return Activity.Status.FAILED;
        if (!leashed) {
            Activity.Status s = walk(ctx, animal.blockPosition());
            if (s != Activity.Status.DONE) return s;
            animal.setLeashedTo(ctx.npc(), true);
            leashed = true;
            trail = ctx.npc().blockPosition();
        }
        BlockPos here = ctx.npc().blockPosition();
        if (!here.equals(trail)) {
            animal.moveTo(trail.getX() + 0.5, trail.getY(), trail.getZ() + 0.5, 0f, 0f);
            trail = here;
        }
        Activity.Status s = walk(ctx, pen);
        if (s == Activity.Status.DONE) animal.moveTo(pen.getX() + 0.5, pen.getY(), pen.getZ() + 0.5, 0f, 0f);
        if (s == Activity.Status.FAILED) return s;
        BlockPos at = animal.blockPosition();
        return at.distSqr(pen) <= 4 ? Activity.Status.DONE : Activity.Status.RUNNING;
    }

    /** Walks to the spot: DONE once within two blocks of it, FAILED when the walk ends short. */
    private Activity.Status walk(Activity.Context ctx, BlockPos spot) {
        Activity.Status s = ctx.npc().blockPosition().distSqr(spot) <= 4 ? Activity.Status.DONE : null;
        if (s == null) {
            if (move == null) move = new MoveActivity(spot, 0.6F);
            s = move.tickOuter(ctx);
            if (s == Activity.Status.RUNNING) return s;
        }
        if (move != null) move.stop(ctx);
        move = null;
        return ctx.npc().blockPosition().distSqr(spot) <= 4 ? Activity.Status.DONE : Activity.Status.FAILED;
    }

    /** The animal is let go: off the lead, no longer led. */
    @Override
    public void stop(Activity.Context ctx) {
        if (move != null) move.stop(ctx);
        move = null;
        if (animal != null && !refused) {
            animal.dropLeash(true, false);
            LedAnimals.release(animal, leashed ? "brought back" : "given up");
        }
        super.stop(ctx);
    }
}
