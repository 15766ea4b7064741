// Stand-in for the host villages mod: VillageClaim, who owns a village and who else has a rank in it (plain map).
package com.alex.test.village.claims;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class VillageClaim {
    /** A player with a rank in the village. */
    public record Member(String name, ClaimRank rank) {}

    private UUID ownerId;
    private String ownerName;
    private final Map<UUID, Member> members = new LinkedHashMap<>();

    public boolean hasOwner() { return ownerId != null; }
    public UUID ownerId() { return ownerId; }
    public String ownerName() { return ownerName; }

    public void setOwner(UUID id, String name) {
        this.ownerId = id;
        this.ownerName = name;
        if (id != null) members.remove(id);
    }

    public Map<UUID, Member> members() { return members; }

    /** Gives a player a rank, as the owner does on the claim screen (NEUTRAL: no rank any more). */
    public void setRank(UUID player, String name, ClaimRank rank) {
        if (rank == ClaimRank.NEUTRAL) members.remove(player);
        else members.put(player, new Member(name, rank));
    }

    /** OWNER for the owner, the member's rank, else NEUTRAL. */
    public ClaimRank rankOf(UUID player) {
        if (player == null) return ClaimRank.NEUTRAL;
        if (player.equals(ownerId)) return ClaimRank.OWNER;
        Member m = members.get(player);
        return m == null ? ClaimRank.NEUTRAL : m.rank();
    }
}
