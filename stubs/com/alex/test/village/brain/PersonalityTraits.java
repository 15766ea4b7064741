// Stand-in for the host villages mod: PersonalityTraits, the traits a villager's personality holds
// (plain: a personality is a bit set over the traits the mod's texts name).
package com.alex.test.village.brain;

import java.util.ArrayList;
import java.util.List;

public final class PersonalityTraits {
    public enum Trait {
        CHATTY("Chatty", "Stops for a chat", "with other villagers"),
        HARD_WORKER("Hard worker", "Works longer", "before resting"),
        QUICK_HANDS("Quick hands", "Works faster", "at any job"),
        SLOW_AND_STEADY("Slow and steady", "Works slower", "but never rushes"),
        EASYGOING("Easygoing", "Takes it easy", "and rests more often");

        public final String title;
        public final String line1;
        public final String line2;

        Trait(String title, String line1, String line2) {
            this.title = title;
            this.line1 = line1;
            this.line2 = line2;
        }
    }

    private PersonalityTraits() {}

    /** The traits set in a personality, in declaration order. */
    public static List<Trait> of(int personality) {
        List<Trait> out = new ArrayList<>();
        for (Trait t : Trait.values()) {
            if ((personality & (1 << t.ordinal())) != 0) out.add(t);
        }
        return out;
    }
}
