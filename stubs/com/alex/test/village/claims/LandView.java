// Stand-in for the host villages mod: LandView, what the mayor's land page shows about a village's claim.
package com.alex.test.village.claims;

import com.alex.test.village.VillageManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public record LandView(boolean claimsOn, UUID ownerId, String ownerName, int square, BlockPos townHall,
                       List<String> neighbours, List<Person> people, List<String> rights, boolean guardsOff) {

    /** One player on the page. */
    public record Person(UUID id, String name, ClaimRank rank) {}

    /** The page for a village, read from its claim. */
    public static LandView of(ServerLevel level, VillageManager village) {
        VillageClaim c = village.claim();
        List<Person> people = new ArrayList<>();
        if (c.hasOwner()) people.add(new Person(c.ownerId(), c.ownerName(), ClaimRank.OWNER));
        for (Map.Entry<UUID, VillageClaim.Member> e : c.members().entrySet())
            people.add(new Person(e.getKey(), e.getValue().name(), e.getValue().rank()));
        int[] land = village.landChunks();
        List<String> neighbours = new ArrayList<>();
        return new LandView(c.hasOwner(), c.ownerId(), c.ownerName(), land[2] - land[0] + 1, village.getBellPos(),
                neighbours, List.copyOf(people), List.of(), false);
    }
}
