// Stand-in for Minecraft: TicketType (plain: a named reason to keep chunks loaded, and how long).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public final class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = new TicketType<>("portal", 300);

    private final String name;
    private final long timeout;

    public TicketType(String name, long timeout) { this.name = name; this.timeout = timeout; }

    @Override public String toString() { return name; }
}
