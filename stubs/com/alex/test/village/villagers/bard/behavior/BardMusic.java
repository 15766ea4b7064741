// Stand-in for the host villages mod: BardMusic (the notes a bard plays; one note-block sound per beat).
package com.alex.test.village.villagers.bard.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.bard.BardInstrument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class BardMusic {
    /** The tune, in semitones above the lowest note; skilled bards play the longer phrase. */
    private static final int[] TUNE = {0, 4, 7, 12, 7, 4, 5, 9, 12, 9, 5, 2, 7, 11, 14, 11};

    private BardMusic() {}

    /** Plays beat number {@code beat} of the tune on the instrument. */
    public static void playBeat(ServerLevel level, NpcEntity npc, int beat, int skill, BardInstrument instrument, float volume) {
        int length = skill >= 50 ? TUNE.length : 8;
        int note = Math.max(-12, Math.min(24, TUNE[Math.floorMod(beat, length)] + instrument.transpose()));
        float pitch = (float) Math.pow(2.0, (note - 12) / 12.0);
        level.playSound(null, npc.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.NEUTRAL, volume, pitch);
    }
}
