// Stand-in for the host villages mod: RaiderKind, the kinds of raiders a warband is planned from,
// with their cost against the raid's budget (plain enum data).
package com.alex.test.village.raid;

public enum RaiderKind {
    PILLAGER(1), VINDICATOR(2), WITCH(3), RAVAGER(6), WARLORD(10);

    public final int cost;

    RaiderKind(int cost) {
        this.cost = cost;
    }
}
