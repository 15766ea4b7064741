/*
 * Read-only static facade that passes player and village UUID queries straight to BountyStatsImpl
 * and returns its counts, best level and standing string unchanged; it holds no state of its own.
 */
package net.zentetra.additions.api;

import java.util.UUID;

import net.zentetra.additions.BountyStatsImpl;

public final class BountyStats {

	private BountyStats() {}

	public static int bountiesDone(UUID player) {
		return BountyStatsImpl.bountiesDone(player);
	}

	public static int bestLevel(UUID player) {
		return BountyStatsImpl.bestLevel(player);
	}

	public static String standingWith(UUID village, UUID player) {
		return BountyStatsImpl.standingWith(village, player);
	}

	public static int openBounties(UUID village) {
		return BountyStatsImpl.openBounties(village);
	}
}
