// Stand-in for the host villages mod: VillageClaims, claim requests from the land page.
package com.alex.test.village.claims;

import java.util.List;

public class VillageClaims {
    /** The answer to a land page's request for the people list. */
    public record PeopleReply(List<LandView.Person> people, boolean mayEdit) {}
}
