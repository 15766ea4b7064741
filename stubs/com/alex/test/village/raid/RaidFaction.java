// Stand-in for the host villages mod: RaidFaction, who raids a village (plain enum).
package com.alex.test.village.raid;

public enum RaidFaction {
    WARBAND
}
