// Stand-in for the host villages mod: HurryGait, how fast a villager moves.
package com.alex.test.animation;

public enum HurryGait {
    WALK, HURRY, RUN
}
