/*
 * Gives a configured damage bonus to a butcher whose blade was sharpened on the current village
 * day.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageDays;
import com.alex.test.village.villagers.butcher.behavior.ButcherActivity;

/** Extra damage for a butcher who sharpened the blade today. */
public final class ButcherSharpen {
    private ButcherSharpen() {}

    /** The damage bonus for today: zero when the blade was not sharpened today or the feature is off. */
    public static float bonus(NpcEntity npc) {
        if (!Config.on(Config.SHARPEN_ON)) return 0f;
        // The village day index is taken from the level's day time and passed to sharpenedOn.
        long today = VillageDays.dayIndex(npc.level().getDayTime());
        return ButcherActivity.sharpenedOn(npc.getBrainData(), today)
                ? Config.SHARPEN_DAMAGE.get().floatValue() : 0f;
    }
}
