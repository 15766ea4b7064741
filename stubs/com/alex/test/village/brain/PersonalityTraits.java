// Stand-in for the host villages mod: PersonalityTraits, the traits a villager's personality holds
// (plain: a personality is a bit set over the traits).
package com.alex.test.village.brain;

import java.util.ArrayList;
import java.util.List;

public final class PersonalityTraits {
    public enum Trait {
        CHEERFUL("Cheerful", "Lifts the mood", "of villagers nearby"),
        HARDWORKING("Hardworking", "Works longer", "before resting"),
        CURIOUS("Curious", "Reads and learns", "faster than most"),
        GLUTTON("Glutton", "Eats more often", "and bigger meals"),
        SHY("Shy", "Chats less", "with other villagers"),
        BRAVE("Brave", "Stands its ground", "when monsters come");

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
