/*
 * Reads the intelligence and learning settings from Config, with each getter returning a fixed
 * fallback when the read throws IllegalStateException. addCapped raises a VillagerSkills score by
 * at most the room left below the cap, and addUncapped is the same with the cap at MAX.
 * learningSpeed turns intelligence into a multiplier, which describe formats.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.villagers.core.Profession;

import java.util.Locale;

// Intelligence (0..100): config-driven caps on how it grows, and the learning speed it gives
public final class Intelligence
{
    public static final float MAX = 100f;

    public static boolean on() { return Config.on(Config.INTEL_ON); }

    public static float outsideLibraryCap()
    {
        try
        {
            return Config.INTEL_CAP.get().floatValue();
        }
        catch (IllegalStateException e)
        {
            // The fallback is used when the config value can't be read yet.
            return 50f;
        }
    }

    public static float libraryMultiplier()
    {
        try
        {
            return Config.INTEL_LIBRARY_MULT.get().floatValue();
        }
        catch (IllegalStateException e)
        {
            return 2f;
        }
    }

    // the knowledge jobs from the config list, read each call; falls back to Mage/Enchanter/Teacher if the config isn't loaded yet
    public static boolean knowledgeJob(NpcEntity npc)
    {
        if (npc == null) return false;

        Profession p = npc.getProfession();

        if (p == null) return false;

        try
        {
            for (String s : Config.INTEL_UNCAPPED_JOBS.get())
            {
                // Entries are trimmed, spaces become underscores and case is ignored, so " mage "
                // or "Mage" both match MAGE.
                if (p.name().equalsIgnoreCase(s.trim().replace(' ', '_'))) return true;
            }
        }
        catch (IllegalStateException e)
        {
            // The fixed trio applies only when reading the list throws; an empty list matches no
            // job.
            return p == Profession.MAGE || p == Profession.ENCHANTER || p == Profession.TEACHER;
        }

        return false;
    }

    // the actual gain, capped at min(cap, MAX). Returns what was really added (0.0f when already at the cap)
    public static float addCapped(VillagerSkills skills, float amount, float cap)
    {
        if (skills == null || amount <= 0f) return 0f;

        // Example: with cap 50, intelligence 45 and amount 10, room is 5 and 5 is added; a cap
        // above 100 is held to 100.
        float room = Math.min(cap, MAX) - skills.intelligence();

        if (room <= 0f) return 0f; // at the cap

        float add = Math.min(amount, room);

        skills.addIntelligence(add);

        return add;
    }

    public static float addUncapped(VillagerSkills skills, float amount)
    {
        return addCapped(skills, amount, MAX);
    }

    // is the intelligence-shaped learning curve on
    public static boolean curveOn() { return Config.on(Config.LEARN_ON); }

    // the speed multiplier for this villager's intelligence: lerp(atZero, atHundred, intelligence/100), floored so a misconfigured value
    // can never zero out (or invert the sign of) learning
    public static float learningSpeed(float intelligence)
    {
        float lo, hi;

        try
        {
            lo = Config.LEARN_AT_ZERO.get().floatValue();
            hi = Config.LEARN_AT_HUNDRED.get().floatValue();
        }
        catch (IllegalStateException e)
        {
            lo = 0.5f;
            hi = 1.5f;
        }

        // Example with the fallbacks 0.5 and 1.5: intelligence 75 gives t 0.75 and a speed of
        // 1.25. Values outside 0..100 clamp t to 0 or 1.
        float t = Math.max(0f, Math.min(1f, intelligence / MAX));

        // If lo were -1 and hi 0, t 0.5 would give -0.5, which is raised here to 0.01.
        return Math.max(0.01f, lo + (hi - lo) * t);
    }

    // the learning speed as text, e.g. "1.50x"
    static String describe(float intelligence)
    {
        // Locale.ROOT keeps the decimal point a dot whatever the server's locale.
        return String.format(Locale.ROOT, "%.2fx", learningSpeed(intelligence));
    }

    private Intelligence() {}
}
