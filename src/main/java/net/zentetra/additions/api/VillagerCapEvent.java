/*
 * Event carrying a village, its owner and a villager cap that listeners can change through setCap.
 */
package net.zentetra.additions.api;

import java.util.UUID;

import net.neoforged.bus.api.Event;

public final class VillagerCapEvent extends Event {

	private final UUID villageId;
	private final UUID ownerId;
	private final String ownerName;
	private int cap;

	public VillagerCapEvent(UUID villageId, UUID ownerId, String ownerName, int cap) {
		this.villageId = villageId;
		this.ownerId = ownerId;
		this.ownerName = ownerName;
		this.cap = cap;
	}

	public UUID villageId() { return villageId; }

	public UUID ownerId() { return ownerId; }

	public String ownerName() { return ownerName; }

	public int cap() { return cap; }

	/**
	 * Clamped to at least 1, so setCap(0) or setCap(-5) stores 1; the constructor does not clamp.
	 */
	public void setCap(int cap) { this.cap = Math.max(1, cap); }
}
