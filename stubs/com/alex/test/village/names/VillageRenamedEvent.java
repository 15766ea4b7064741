// Stand-in for the host villages mod: VillageRenamedEvent, posted on the NeoForge bus when a village is renamed.
package com.alex.test.village.names;

import com.alex.test.village.VillageManager;
import net.neoforged.bus.api.Event;

public class VillageRenamedEvent extends Event {
    private final VillageManager village;
    private final boolean reset;

    public VillageRenamedEvent(VillageManager village, boolean reset) {
        this.village = village;
        this.reset = reset;
    }

    public VillageManager village() { return village; }
    /** True when the custom name was removed. */
    public boolean isReset() { return reset; }
}
