// Stand-in for the host villages mod: the mayor's village rules (plain switches).
package com.alex.test.village;

public class VillageRules {
    private boolean birthsEnabled = true;

    public boolean birthsEnabled() { return birthsEnabled; }
}
