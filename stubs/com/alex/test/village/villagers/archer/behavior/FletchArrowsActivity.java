// Stand-in for the host villages mod: FletchArrowsActivity (makes arrows; an order holds what and how many).
package com.alex.test.village.villagers.archer.behavior;

import com.alex.test.village.brain.Activity;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public class FletchArrowsActivity extends Activity {
    public enum Product { ARROWS }

    private final Product product;
    private final int wanted;
    private final BlockPos deliverTo;
    private final UUID orderId;
    private int made;

    public FletchArrowsActivity(Product product, int wanted, BlockPos deliverTo, UUID orderId) {
        this.product = product;
        this.wanted = wanted;
        this.deliverTo = deliverTo;
        this.orderId = orderId;
    }

    public static FletchArrowsActivity forOrder(Product product, int wanted, BlockPos deliverTo, UUID orderId) {
        return new FletchArrowsActivity(product, wanted, deliverTo, orderId);
    }

    /** Whether this villager could make that many (the stand-in checks only that an amount is asked). */
    public static boolean canMake(Activity.Context ctx, Product product, int count) {
        return ctx != null && product != null && count > 0;
    }

    public int wanted() { return wanted; }

    public int made() { return made; }

    @Override
    public String name() { return "fletching " + product.name().toLowerCase(); }

    @Override
    protected Activity.Status tick(Activity.Context ctx) {
        return made >= wanted ? Activity.Status.DONE : Activity.Status.RUNNING;
    }
}
