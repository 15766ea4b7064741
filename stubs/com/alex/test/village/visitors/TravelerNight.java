// Stand-in for the host villages mod: TravelerNight, visitors' nights in the village (plain).
package com.alex.test.village.visitors;

import com.alex.test.entity.visitor.VisitorEntity;

public final class TravelerNight {
    private TravelerNight() {}

    public static boolean isAsleep(VisitorEntity visitor) {
        return visitor.isSleeping();
    }
}
