// Stand-in helper: the English name the stand-ins read from an id's path ("wandering_trader" reads "Wandering Trader").
package net.minecraft.util;

public final class EnglishName {
    private EnglishName() {}

    /** The words of the path ("ns:" dropped), each capitalised, joined by spaces. */
    public static String of(String id) {
        StringBuilder b = new StringBuilder();
        for (String w : id.substring(id.indexOf(':') + 1).split("_")) {
            if (w.isEmpty()) continue;
            if (!b.isEmpty()) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }
}
