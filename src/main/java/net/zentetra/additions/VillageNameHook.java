/*
 * Reads village titles and in-sentence names from the VillageNames catalogue when that class can
 * be found, and returns null otherwise so that callers use their own fallback. The class check
 * runs once, at class initialisation, and its result gates every call before the nested Bridge,
 * the only code that references VillageNames, is touched.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.names.VillageNames;

import javax.annotation.Nullable;

/**
 * Optional access to the village name catalogue ({@code VillageNames}).
 *
 * <p>When the catalogue class cannot be found, {@link #title} and {@link #inSentence} answer
 * {@code null} and callers use their own fallback. Everything that touches the catalogue is in
 * the nested {@link Bridge}, which is only linked once {@link #present()} has found the class.
 */
public final class VillageNameHook {

    /**
     * Computed once when this class initialises, so a catalogue that appears later is not noticed.
     */
    private static final boolean PRESENT = present();

    private VillageNameHook() {}

    /** True when the name catalogue is installed. */
    public static boolean available() {
        return PRESENT;
    }

    /**
     * A village's display title, or {@code null} when the catalogue is absent or fails.
     */
    @Nullable
    public static String title(VillageManager village) {
        if (!PRESENT) return null;
        // Runtime failures and link errors inside the catalogue also come back as null, so a
        // failing catalogue behaves like a missing one.
        try { return Bridge.title(village); } catch (RuntimeException | LinkageError ignored) { return null; }
    }

    /**
     * How the village's name reads mid-sentence, or {@code null} when the catalogue is absent or fails.
     */
    @Nullable
    public static String inSentence(VillageManager village) {
        if (!PRESENT) return null;
        try { return Bridge.inSentence(village); } catch (RuntimeException | LinkageError ignored) { return null; }
    }

    private static boolean present() {
        try {
            // Passing false skips static initialisation of VillageNames, so the probe only checks
            // that this class's loader can find it.
            Class.forName("com.alex.test.village.names.VillageNames", false, VillageNameHook.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /** Linked only when {@link #present()} is true, which is what makes linking it safe. */
    private static final class Bridge {
        static String title(VillageManager v)      { return VillageNames.plain(v, VillageNames.Form.TITLE); }
        static String inSentence(VillageManager v) { return VillageNames.plain(v, VillageNames.Form.IN_SENTENCE); }
    }
}
