// Stand-in for the host villages mod: GetArrowsActivity (fetches arrows from storage; no AI rebuilt).
package com.alex.test.village.villagers.archer.behavior;

import com.alex.test.village.brain.Activity;

public class GetArrowsActivity extends Activity {
    @Override
    public String name() { return "getting arrows"; }

    @Override
    protected Activity.Status tick(Activity.Context ctx) { return Activity.Status.DONE; }
}
