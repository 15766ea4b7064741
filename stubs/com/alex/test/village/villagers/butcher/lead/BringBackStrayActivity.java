// Stand-in for the host villages mod: BringBackStrayActivity (leading a stray animal back to its pen; no AI rebuilt).
package com.alex.test.village.villagers.butcher.lead;

import com.alex.test.village.brain.Activity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.Animal;

public class BringBackStrayActivity extends Activity {
    private final Animal animal;
    private final BlockPos pen;

    public BringBackStrayActivity(Animal animal, BlockPos pen) { this.animal = animal; this.pen = pen; }

    @Override
    public String name() { return "bringing back a stray"; }

    @Override
    protected Activity.Status tick(Activity.Context ctx) {
        if (animal == null || !animal.isAlive()) return Activity.Status.FAILED;
        BlockPos at = animal.blockPosition();
        return at.distSqr(pen) <= 4 ? Activity.Status.DONE : Activity.Status.RUNNING;
    }
}
