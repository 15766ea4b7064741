/*
 * Wraps the villager's menu row and the village stock for cobble payments: paysFor() gates
 * refills, available() sums the two cobble kinds, and take() removes them from stock.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Cobble the druid pays for mine refills with, taken from the village stock.
 */
public final class DruidPayment {

	private DruidPayment() {}

	/**
	 * <p>Are this druid's refills paid for?</p>
	 * <p>
	 * Read from the villager's menu row {@code additions.paid_refills}, true by default.
	 *	</p>
	 */
	public static boolean paysFor(Activity.Context ctx) {
		return MenuExpanderBridge.rowBool(ctx.npc(), "additions.paid_refills", true);
	}

	/** Cobblestone plus cobbled deepslate in stock. */
	public static int available(Activity.Context ctx) {
		return VillageStockBridge.count(ctx, Items.COBBLESTONE)
				+ VillageStockBridge.count(ctx, Items.COBBLED_DEEPSLATE);
	}

	// Takes up to n, first of the kind we have more of, then the other. Returns how many were taken.
	public static int take(Activity.Context ctx, int n) {
		int cobble = VillageStockBridge.count(ctx, Items.COBBLESTONE);
		int deep   = VillageStockBridge.count(ctx, Items.COBBLED_DEEPSLATE);

		/* Deepslate first on a tie. */
		Item first = deep >= cobble ? Items.COBBLED_DEEPSLATE : Items.COBBLESTONE;
		Item second = first == Items.COBBLESTONE ? Items.COBBLED_DEEPSLATE : Items.COBBLESTONE;

		int got = VillageStockBridge.take(ctx, first, n);
		// The second kind is asked only for what is still missing. The result is below n when the
		// stock runs short.
		if (got < n) got += VillageStockBridge.take(ctx, second, n - got);

		return got;
	}
}
