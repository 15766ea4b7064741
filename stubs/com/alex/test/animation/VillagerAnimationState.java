// Stand-in for the host villages mod: VillagerAnimationState, the pose a villager shows.
package com.alex.test.animation;

public enum VillagerAnimationState {
    IDLE, SITDOWN, SITUP, SITTING, SLEEP_SITTING_DOWN, SLEEPING, WALL_SITDOWN, WALL_SITUP, WALL_SLEEP, BONGOS;

    /** The bard's drumming pose, which other poses don't interrupt. */
    public boolean isBongos() { return this == BONGOS; }
}
