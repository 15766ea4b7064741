/*
 * Forwards a village's courier work counts to Census, doing nothing for a null village and
 * swallowing runtime failures so the caller carries on.
 */
package net.zentetra.additions.api;

import com.alex.test.village.VillageManager;

import net.zentetra.additions.Census;

public final class VillageStats {

	private VillageStats() {}

	public static void courier(VillageManager village, int itemsPutAway, int stacksSorted, int chestsPacked) {
		try {
			if (village != null) Census.courier(village, itemsPutAway, stacksSorted, chestsPacked);
		} catch (RuntimeException ignored) {
		}
	}
}
