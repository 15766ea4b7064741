/*
 * Event announcing that a player's named stat grew by an amount; post builds it and fires it on
 * the NeoForge bus, and listeners only read its fixed values.
 */
package net.zentetra.additions.api;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

public final class PlayerStatEvent extends Event {

	private final MinecraftServer server;
	private final UUID player;
	private final String stat;
	private final long amount;

	public PlayerStatEvent(MinecraftServer server, UUID player, String stat, long amount) {
		this.server = server;
		this.player = player;
		this.stat = stat;
		this.amount = amount;
	}

	public MinecraftServer server() { return server; }

	public UUID player() { return player; }

	public String stat() { return stat; }

	public long amount() { return amount; }

	/** fire the event, never let an addon listener break the game */
	public static void post(MinecraftServer server, UUID player, String stat, long amount) {
		// Nothing is posted without a server and a player, or for an amount of zero or below, so
		// listeners only ever see positive increments; stat itself is not checked.
		if (server == null || player == null || amount <= 0) return;
		try {
			NeoForge.EVENT_BUS.post(new PlayerStatEvent(server, player, stat, amount));
		} catch (RuntimeException ignored) {
		}
	}
}
