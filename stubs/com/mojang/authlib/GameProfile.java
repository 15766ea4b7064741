// Stand-in for Mojang authlib: GameProfile (a player's id and name).
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }

    @Override public boolean equals(Object o) {
        // Compares id and name directly, so a null id or name throws here, whereas authlib's
        // equals allows nulls.
        return o instanceof GameProfile g && id.equals(g.id) && name.equals(g.name);
    }
    @Override public int hashCode() { return 31 * id.hashCode() + name.hashCode(); }
    @Override public String toString() { return "GameProfile[id=" + id + ", name=" + name + "]"; }
}
