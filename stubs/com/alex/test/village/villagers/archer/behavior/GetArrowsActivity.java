// Stand-in for the host villages mod: GetArrowsActivity (fetches arrows from Storage, as many as asked: a plain fetch of
// one item; no AI rebuilt).
package com.alex.test.village.villagers.archer.behavior;

import com.alex.test.village.brain.FetchFromStorageActivity;
import net.minecraft.world.item.Items;

public class GetArrowsActivity extends FetchFromStorageActivity {
    public GetArrowsActivity(int amount) { super("getting arrows", Items.ARROW, amount); }
}
