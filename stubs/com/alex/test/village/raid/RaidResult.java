// Stand-in for the host villages mod: RaidResult, how a raid ended (plain enum).
package com.alex.test.village.raid;

public enum RaidResult {
    WIN, LOSS, CALLED_OFF;

    public boolean isWin() {
        return this == WIN;
    }
}
