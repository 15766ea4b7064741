// Stand-in for the host villages mod: ClaimRank, a player's standing in a village's claim.
package com.alex.test.village.claims;

import java.util.List;

public enum ClaimRank {
    OWNER, OFFICER, MEMBER, FRIEND, NEUTRAL, HOSTILE;

    /** The ranks shown in a list of people, highest first. */
    public static final List<ClaimRank> LISTED = List.of(OWNER, OFFICER, MEMBER, FRIEND, HOSTILE);
}
