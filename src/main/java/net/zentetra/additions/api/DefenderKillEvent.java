/*
 * Immutable event describing one kill: the level, the entity that died, and the village id, owner
 * id and name, job and villager name tied to it. All values are fixed in the constructor and only
 * read back through accessors; it offers no cancel or setter, so listeners can observe it but not
 * change it.
 */
package net.zentetra.additions.api;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public final class DefenderKillEvent extends Event {

	private final ServerLevel level;
	private final LivingEntity killed;
	private final UUID villageId;
	private final UUID ownerId;
	private final String ownerName;
	private final String job;
	private final String villagerName;

	public DefenderKillEvent(ServerLevel level, LivingEntity killed, UUID villageId, UUID ownerId,
			String ownerName, String job, String villagerName) {
		this.level = level;
		this.killed = killed;
		this.villageId = villageId;
		this.ownerId = ownerId;
		this.ownerName = ownerName;
		this.job = job;
		this.villagerName = villagerName;
	}

	public ServerLevel level() { return level; }

	public LivingEntity killed() { return killed; }

	public UUID villageId() { return villageId; }

	public UUID ownerId() { return ownerId; }

	public String ownerName() { return ownerName; }

	public String job() { return job; }

	public String villagerName() { return villagerName; }
}
