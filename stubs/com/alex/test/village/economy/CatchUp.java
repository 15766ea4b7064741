// Stand-in for the host villages mod: CatchUp, the time a village was away (unloaded) and what it
// did meanwhile (plain data).
package com.alex.test.village.economy;

import java.util.UUID;

public class CatchUp {
    private final UUID villageId;
    private final long ticksAway;
    private final ReconciliationSummary summary;

    public CatchUp(UUID villageId, long ticksAway, ReconciliationSummary summary) {
        this.villageId = villageId;
        this.ticksAway = ticksAway;
        this.summary = summary;
    }

    public long ticksAway() { return ticksAway; }

    public ReconciliationSummary summary() { return summary; }
}
