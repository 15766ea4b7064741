// Stand-in for the host villages mod: RaidWarlord, the leader of a siege warband (plain entity).
package com.alex.test.village.raid.warlord;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class RaidWarlord extends Monster {
    public RaidWarlord(EntityType<? extends RaidWarlord> type, Level level) {
        super(type, level);
    }

    /** The warlord's war cry as he takes the field. */
    public void roar() {
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.0F, 0.6F);
        }
    }
}
