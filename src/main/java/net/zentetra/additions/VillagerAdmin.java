/*
 * Registers op-level villager subcommands, info, level, favourite and intelligence, on a builder
 * passed in by the caller. Each handler resolves the job name first where one is given, then finds
 * the named villager through find. find requires the player to be near a village and the
 * villager's entity to be loaded with a brain. The handler then reads or writes the villager's
 * skills and brain data tag and reports in green or red chat. Changed skills are saved back into
 * the brain data tag, and each change is logged with the operator's name. Handlers return 1 on
 * success and 0 after an error.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.core.ProfessionSkill;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Op-only commands to inspect and set an individual villager's job levels,
 * favourite job and intelligence. Every command targets a villager by name in
 * the village the player is near.
 */
final class VillagerAdmin {
    private VillagerAdmin() {}

    /**
     * Brain data key holding the favourite job as the enum name; favourite writes it and
     * favouriteOf reads it.
     */
    private static final String FAVOURITE = "FavouriteJob";

    /**
     * Suggests the lowercase enum names of real jobs; job accepts these because it compares names
     * ignoring case.
     */
    private static final SuggestionProvider<CommandSourceStack> JOBS = (c, b) -> {
        List<String> names = new ArrayList<>();
        for (Profession p : jobs()) names.add(p.name().toLowerCase(Locale.ROOT));
        return SharedSuggestionProvider.suggest(names, b);
    };

    /**
     * Suggests the known names of the village near the player. A console source, or a player who
     * isn't near a village, gets no suggestions.
     */
    private static final SuggestionProvider<CommandSourceStack> NAMES = (c, b) -> {
        ServerPlayer p = c.getSource().getPlayer();
        VillageManager mgr = p == null ? null : VillageCommands.village(p);
        if (mgr == null) return b.buildFuture();
        return SharedSuggestionProvider.suggest(mgr.knownNames().values(), b);
    };

    /**
     * Every subcommand needs permission level 2. The name argument always comes last because a
     * greedy string takes the rest of the input, which lets names contain spaces. The job is a
     * single word, and the argument types bound level to 1–100 and value to 0–100.
     */
    static void addTo(LiteralArgumentBuilder<CommandSourceStack> villager) {
        villager
            .then(Commands.literal("info").requires(s -> s.hasPermission(2))
                .then(Commands.argument("name", StringArgumentType.greedyString()).suggests(NAMES)
                    .executes(c -> info(c.getSource().getPlayerOrException(),
                        StringArgumentType.getString(c, "name")))))
            .then(Commands.literal("level").requires(s -> s.hasPermission(2))
                .then(Commands.argument("job", StringArgumentType.word()).suggests(JOBS)
                    .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                        .then(Commands.argument("name", StringArgumentType.greedyString()).suggests(NAMES)
                            .executes(c -> level(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "job"),
                                IntegerArgumentType.getInteger(c, "level"),
                                StringArgumentType.getString(c, "name")))))))
            .then(Commands.literal("favourite").requires(s -> s.hasPermission(2))
                .then(Commands.argument("job", StringArgumentType.word()).suggests(JOBS)
                    .then(Commands.argument("name", StringArgumentType.greedyString()).suggests(NAMES)
                        .executes(c -> favourite(c.getSource().getPlayerOrException(),
                            StringArgumentType.getString(c, "job"),
                            StringArgumentType.getString(c, "name"))))))
            .then(Commands.literal("intelligence").requires(s -> s.hasPermission(2))
                .then(Commands.argument("value", FloatArgumentType.floatArg(0, 100))
                    .then(Commands.argument("name", StringArgumentType.greedyString()).suggests(NAMES)
                        .executes(c -> intelligence(c.getSource().getPlayerOrException(),
                            FloatArgumentType.getFloat(c, "value"),
                            StringArgumentType.getString(c, "name"))))));
    }

    /** Real jobs only: not jobless, not child. */
    private static List<Profession> jobs() {
        List<Profession> out = new ArrayList<>();
        for (Profession p : Profession.values()) {
            if (p == Profession.NONE || p == Profession.CHILD) continue;
            out.add(p);
        }
        return out;
    }

    /**
     * Matches either the enum name or the shown name, ignoring case. For the shown-name check,
     * underscores in the input become spaces, because a word argument can't hold a space. Returns
     * null when nothing matches.
     */
    private static Profession job(String s) {
        for (Profession p : jobs()) {
            if (p.name().equalsIgnoreCase(s)
                    || p.shownName().equalsIgnoreCase(s.replace('_', ' '))) return p;
        }
        return null;
    }

    /**
     * Pairs the villager's stored model with its live entity; the handlers need the entity for
     * brain data and profession skills.
     */
    private record Found(VillagerModel model, NpcEntity npc) {}

    private static Found find(ServerPlayer p, String name) {
        VillageManager mgr = VillageCommands.village(p);
        if (mgr == null) {
            err(p, "You're not near a ZenteTra village.");
            return null;
        }
        // The first villager with this name is the target; it needs a loaded puppet.
        for (VillagerModel model : mgr.getVillagers()) {
            // Names match ignoring case and any spaces around the input. The loop stops at the
            // first match, so if that villager isn't loaded, an error is shown even when a later
            // villager with the same name is loaded.
            if (model.name() == null || !model.name().equalsIgnoreCase(name.trim())) continue;
            NpcEntity npc = model.puppet();
            // The brain must be present because the handlers read skills through model().brain().
            if (npc != null && npc.isAlive() && model.brain() != null) return new Found(model, npc);
            err(p, model.name() + " isn't loaded. Go near them and try again.");
            return null;
        }
        err(p, "No villager called " + name.trim() + " in " + VillageAudience.inName(mgr) + ".");
        return null;
    }

    private static int info(ServerPlayer p, String name) {
        Found f = find(p, name);
        if (f == null) return 0;
        VillagerSkills skills = f.model().brain().skills();
        Profession fav = favouriteOf(f.npc().getBrainData());
        Profession now = f.npc().getProfession();
        // A null or NONE profession shows as jobless.
        p.sendSystemMessage(Component.literal(f.model().name() + (now != null && now != Profession.NONE
                ? " (" + now.shownName() + ")" : " (jobless)"))
                .withStyle(ChatFormatting.GOLD));
        // Intelligence is rounded for display, and the learning note appears only when
        // Intelligence.curveOn() is true.
        p.sendSystemMessage(Component.literal("  Intelligence " + Math.round(skills.intelligence())
                + (Intelligence.curveOn()
                    ? " (learns at " + Intelligence.describe(skills.intelligence()) + ")" : "")
                + ", favourite job: " + (fav == null ? "none" : fav.shownName()))
                .withStyle(ChatFormatting.WHITE));
        for (ProfessionSkill s : f.npc().getProfessionSkills()) {
            p.sendSystemMessage(Component.literal("  " + s.profession().shownName()
                    + " level " + s.level()).withStyle(ChatFormatting.AQUA));
        }
        return 1;
    }

    /**
     * Clears the villager's experience for the job, raises it to {@code level}
     * and sets the skill level, then reports whether the villager's listed
     * skills show that job.
     */
    private static int level(ServerPlayer p, String jobName, int level, String name) {
        Profession job = job(jobName);
        if (job == null) { err(p, "Unknown job: " + jobName + "."); return 0; }
        Found f = find(p, name);
        if (f == null) return 0;
        CompoundTag data = f.npc().getBrainData();
        VillagerSkills skills = f.model().brain().skills();
        // Clear this job's experience, then rebuy up to the target.
        skills.clearExperience(job);
        // Clearing first means the at-least setter lands on the target even when the old level was
        // higher. At level 1 the cleared experience is left as it is. Jobs with no setter in
        // levelAtLeast only get the skill level set on the next line.
        if (level > 1) levelAtLeast(skills, job, level);
        f.npc().setProfessionSkillLevel(job, level);
        // Saves the changed skills into the entity's brain data tag, the same tag that
        // markSkillVersions fills next.
        skills.save(data);
        // Fill in any missing per-job skill versions.
        markSkillVersions(data);
        // For jobs of the other mod, that mod's XP tag is also written, and the handler reports
        // and returns here, skipping the listed-skill check below.
        if (professionsLevel(f.npc(), job, level)) {
            ok(p, f.model().name() + "'s " + job.shownName()
                    + " skill is now level " + level + " (a Professions Expanded job).");
            Log.info("Villager admin: " + p.getGameProfile().getName() + " set "
                    + f.model().name() + " " + job + " to level " + level);
            return 1;
        }
        // If the job isn't among the entity's listed skills, shown stays -1, which can never equal
        // a level from 1 to 100, so the else message is used.
        int shown = -1;
        for (ProfessionSkill s : f.npc().getProfessionSkills()) {
            if (s.profession() == job) shown = s.level();
        }
        if (shown == level) {
            ok(p, f.model().name() + "'s " + job.shownName()
                    + " skill is now level " + level + ".");
        } else {
            ok(p, f.model().name() + "'s " + job.shownName() + " experience is set to level "
                    + level + ", but it isn't one of their " + f.npc().getProfessionSkills().size()
                    + " listed skills, so the skill screen won't show it until they take that job.");
        }
        Log.info("Villager admin: " + p.getGameProfile().getName() + " set "
                + f.model().name() + " " + job + " to level " + level);
        return 1;
    }

    /**
     * Enum names that professionsLevel accepts; no other job ever touches the other mod's tag.
     */
    private static final Set<String> PROFESSIONS_JOBS =
            Set.of("COURIER", "QUARRYMAN", "MASON", "GLASSBLOWER", "FISHERMAN");

    /**
     * For the jobs supplied by the zentetra_professions mod, writes the job's XP
     * into that mod's tag so it reaches {@code level}. The XP follows a curve from
     * 0 at level 1 to 4000 at level 100. Returns false when the mod isn't loaded
     * or the job isn't one of its jobs.
     */
    private static boolean professionsLevel(NpcEntity npc, Profession job, int level) {
        if (!ModList.get().isLoaded("zentetra_professions") || !PROFESSIONS_JOBS.contains(job.name())) return false;
        CompoundTag root = npc.getPersistentData();
        CompoundTag d = root.getCompound("zentetra_professions:skills");
        // n is clamped to 1–100 even though the command argument already bounds level.
        final int n = Math.max(1,Math.min(100,level));
        final double t = (n-1)/99.0;
        // Worked values: level 1 gives t = 0 and 0 XP. Level 50 gives t = 49/99, about 0.495, and
        // 4000 × (0.188 + 0.152), about 1360 XP. Level 100 gives t = 1 and 4000 XP.
        float xp = (float)(4000.0*(0.38*t+0.62*t*t));
        // The key is the lowercase enum name plus _xp (MASON gives mason_xp), and the stored value
        // is 0.01 above the curve value.
        d.putFloat(job.name().toLowerCase(java.util.Locale.ROOT)+"_xp",xp+0.01f);
        // getCompound returns a new empty tag when the key is missing, so the tag is put back to
        // make sure the XP written is attached to the entity's data.
        root.put("zentetra_professions:skills", d);
        return true;
    }

    /** Sets the villager's favourite job. */
    private static int favourite(ServerPlayer p, String jobName, String name) {
        Profession job = job(jobName);
        if (job == null) { err(p, "Unknown job: " + jobName + "."); return 0; }
        Found f = find(p, name);
        if (f == null) return 0;
        // Stored as the enum name, which favouriteOf matches exactly; there is no check that the
        // villager has this job.
        f.npc().getBrainData().putString(FAVOURITE, job.name());
        ok(p, f.model().name() + "'s favourite job is now " + job.shownName() + ".");
        Log.info("Villager admin: " + p.getGameProfile().getName() + " set "
                + f.model().name() + " favourite job to " + job);
        return 1;
    }

    private static int intelligence(ServerPlayer p, float value, String name) {
        Found f = find(p, name);
        if (f == null) return 0;
        VillagerSkills skills = f.model().brain().skills();
        // Adds the difference so the value lands on the target: with 30 now and 75 asked, it adds
        // 45. The message reads the value back after the add rather than echoing the input.
        skills.addIntelligence(value - skills.intelligence());
        skills.save(f.npc().getBrainData());
        ok(p, f.model().name() + "'s intelligence is now "
                + Math.round(skills.intelligence()) + ".");
        Log.info("Villager admin: " + p.getGameProfile().getName() + " set "
                + f.model().name() + " intelligence to " + value);
        return 1;
    }

    /**
     * A stored name that matches no Profession reads as no favourite, shown as none by info.
     * Unlike job, this compares the exact enum name.
     */
    private static Profession favouriteOf(CompoundTag data) {
        String s = data.getString(FAVOURITE);
        if (s.isEmpty()) return null;
        for (Profession p : Profession.values()) if (p.name().equals(s)) return p;
        return null;
    }

    /**
     * Adds a skill version for each listed job that has none in the tag:
     * 1 for most jobs, 2 for Lumberjack and Farmer.
     */
    static void markSkillVersions(CompoundTag data) {
        // Only missing keys are added, so versions already present are never changed, whatever
        // their value. Each key is the job name plus SkillVersion; Archer gives
        // ArcherSkillVersion.
        for (String job : new String[] {
                "Archer", "Bard", "Blacksmith", "Butcher", "Cleric", "Cook",
                "Druid", "Enchanter", "Guard", "Miner", "Rancher", "Teacher"}) {
            if (!data.contains(job + "SkillVersion")) data.putInt(job + "SkillVersion", 1);
        }
        for (String job : new String[] {"Lumberjack", "Farmer"}) {
            if (!data.contains(job + "SkillVersion")) data.putInt(job + "SkillVersion", 2);
        }
    }

    /**
     * Raises the job's level to at least {@code level} for jobs that have a
     * setter; other jobs are left as they are.
     */
    static void levelAtLeast(VillagerSkills s, Profession job, int level) {
        // Jobs without a case here, such as every job in PROFESSIONS_JOBS, fall to the default and
        // change nothing.
        switch (job) {
            case LUMBERJACK -> s.setLumberjackLevelAtLeast(level);
            case FARMER -> s.setFarmerLevelAtLeast(level);
            case MINER -> s.setMinerLevelAtLeast(level);
            case DRUID -> s.setDruidLevelAtLeast(level);
            case COOK -> s.setCookLevelAtLeast(level);
            case BARD -> s.setBardLevelAtLeast(level);
            case CAPTAIN -> s.setCaptainLevelAtLeast(level);
            case GUARD -> s.setGuardLevelAtLeast(level);
            case ARCHER -> s.setArcherLevelAtLeast(level);
            case BLACKSMITH -> s.setBlacksmithLevelAtLeast(level);
            case TEACHER -> s.setTeacherLevelAtLeast(level);
            case CLERIC -> s.setClericLevelAtLeast(level);
            case BUTCHER -> s.setButcherLevelAtLeast(level);
            case RANCHER -> s.setRancherLevelAtLeast(level);
            case MAGE -> s.setMageLevelAtLeast(level);
            case ENCHANTER -> s.setEnchanterLevelAtLeast(level);
            default -> { /* no setter */ }
        }
    }

    /**
     * Success messages are green and errors from err are red; both go only to the player who ran
     * the command.
     */
    private static void ok(ServerPlayer p, String s) {
        p.sendSystemMessage(Component.literal(s).withStyle(ChatFormatting.GREEN));
    }

    private static void err(ServerPlayer p, String s) {
        p.sendSystemMessage(Component.literal(s).withStyle(ChatFormatting.RED));
    }
}
