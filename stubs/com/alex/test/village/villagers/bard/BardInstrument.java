// Stand-in for the host villages mod: BardInstrument (the bard's instruments, each with the pose it is played in).
package com.alex.test.village.villagers.bard;

import com.alex.test.animation.VillagerAnimationState;

public enum BardInstrument {
    // The stand-in's pose list has only the drumming pose; the standing instruments are played idle-posed.
    VIOLIN(VillagerAnimationState.IDLE, 0), FLUTE(VillagerAnimationState.IDLE, 12),
    BASS(VillagerAnimationState.IDLE, -12), GUITAR(VillagerAnimationState.IDLE, 0), BONGOS(VillagerAnimationState.BONGOS, 0);

    private final VillagerAnimationState pose;
    private final int transpose;

    BardInstrument(VillagerAnimationState pose, int transpose) { this.pose = pose; this.transpose = transpose; }

    /** The pose the bard stands in while playing it. */
    public VillagerAnimationState standingAnimation() { return pose; }

    /** Semitones the instrument sounds above (or below) the tune. */
    public int transpose() { return transpose; }
}
