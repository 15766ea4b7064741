/*
 * Turns each villager the manager lists into a Card, then filters, sorts and renders those cards
 * as item icons for a menu. cards reads every villager through read, apply narrows and orders the
 * list by one player's Filters, icon builds each tooltip, and counts tallies how many fall under
 * each filter option. Per-player choices live in FILTERS until clear is called. SKILLS and
 * FAVOURITE hold in-memory snapshots taken whenever read sees a villager loaded, so unloaded
 * villagers can still be shown and ranked; until that first loaded read, neither snapshot exists
 * for them.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.PersonalityTraits;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.building.Building;
import com.alex.test.village.stats.VillagerStats;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.core.ProfessionSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/** The read-side of the villager browser: everything it shows, computed
 *  in one place — who has which job, skills, favourite job, traits, and
 *  the live state (doing / needs / home / which village) — plus the two
 *  questions worth asking of a list of villagers: who has this, and who
 *  is best at this. */
final class VillagerBrowser {

    /** The jobs whose skill levels are read and listed for every
     *  villager. */
    static final Set<Profession> SKILLED = Set.of(
            Profession.FARMER, Profession.LUMBERJACK, Profession.MINER,
            Profession.DRUID, Profession.COOK, Profession.BARD,
            Profession.GUARD, Profession.CAPTAIN, Profession.ARCHER,
            Profession.MAGE, Profession.BUTCHER, Profession.BLACKSMITH,
            Profession.ENCHANTER, Profession.CLERIC, Profession.TEACHER,
            Profession.RANCHER);

    /** The groups the list can be narrowed to; one is current at a
     *  time. */
    enum Who {
        /**
         * Each constant carries its label in title; which cards each one keeps is decided by the
         * switch in apply.
         */
        EVERYONE("Everyone"), ADULTS("Adults"), JOBLESS("Jobless"),
        AUSSIES("Aussies"), HOMELESS("No bed"),
        HUNGRY("Hungry or starving"), UNLOADED("Not loaded");

        final String title;

        Who(String title) {
            this.title = title;
        }
    }

    /**
     * One player's current narrowing and sort choices; a new instance keeps everyone and sorts by
     * name.
     */
    static final class Filters {

        /** Shown job: null is any. */
        Profession job;

        /** Said favourite job: null is any. */
        Profession favourite;

        /** Shown trait: null is any. */
        PersonalityTraits.Trait trait;

        /** Sort by one job: null is by name, NONE by intelligence, a job
         *  by how good they are at it. */
        Profession sort;

        /** The one current group to show. */
        Who who = Who.EVERYONE;

        /**
         * True as soon as any choice differs from the defaults a new Filters starts with, so a
         * fresh set reports false.
         */
        boolean any() {
            return job != null || favourite != null || trait != null
                    || sort != null || who != Who.EVERYONE;
        }
    }

    /**
     * Keyed by player UUID; an entry is made on the first filters call and dropped only by clear.
     */
    private static final Map<UUID, Filters> FILTERS = new ConcurrentHashMap<>();

    /**
     * Returns the same mutable Filters for the player on every call, creating a default one on
     * first use, so changes made to it carry over to later calls.
     */
    static Filters filters(ServerPlayer p) {
        return FILTERS.computeIfAbsent(p.getUUID(), k -> new Filters());
    }

    /**
     * Drops the player's choices; the next filters call starts again from defaults.
     */
    static void clear(ServerPlayer p) {
        FILTERS.remove(p.getUUID());
    }

    /** The favourite job each villager has shown, remembered past the
     *  moment they're loaded, so an unloaded one is still answered for
     *  (same idea as the skill snapshots below; nothing persists). */
    private static final Map<UUID, Profession> FAVOURITE =
            new ConcurrentHashMap<>();

    /** Each villager's levels in the shown jobs, remembered past the
     *  moment they're loaded, so an unloaded villager can still be best
     *  at something. In-session only; nothing is persisted. */
    private static final Map<UUID, Map<Profession, Integer>> SKILLS =
            new ConcurrentHashMap<>();

    /** One villager, everything any filter, line or browser panel may
     *  ask of them, computed once per open. */
    record Card(VillagerModel model, String name, Profession job,
            Profession favourite, Map<Profession, Integer> skills, boolean loaded,
            List<PersonalityTraits.Trait> traits, int intelligence, String doing,
            BlockPos pos, String home, List<String> noBed,
            float hunger, boolean hungry, boolean starving, float mood,
            boolean sad, boolean aussie, boolean stuck) {

        /**
         * Jobs missing from the map read as level 0, so comparisons and tooltip lines never meet
         * null.
         */
        int level(Profession j) {
            return skills.getOrDefault(j, 0);
        }

        /** Net pace from their traits: above zero quick, below zero slow,
         *  zero average. */
        int pace() {
            // Each quick trait adds one and each slow trait takes one away; for example
            // QUICK_HANDS with EASYGOING nets 0, average pace. Traits are matched by constant
            // name, and any other name counts for nothing.
            int n = 0;
            for (PersonalityTraits.Trait t : traits) {
                switch (t.name()) {
                    case "QUICK_HANDS", "HARD_WORKER" -> n++;
                    case "SLOW_AND_STEADY", "EASYGOING" -> n--;
                    default -> {
                    }
                }
            }
            return n;
        }
    }

    /** Every linked villager, read out; a villager that throws while
     *  being read is left out of this one list rather than taking the
     *  whole browser down. */
    static List<Card> cards(ServerPlayer p, VillageManager mgr) {
        // Order follows mgr.getVillagers(); apply sorts the list later.
        ArrayList<Card> out = new ArrayList<>();
        for (VillagerModel m : mgr.getVillagers()) {
            // Errors are caught per villager, so a failure removes only that card; LinkageError is
            // caught as well as runtime errors.
            try {
                out.add(read(p, mgr, m));
            } catch (RuntimeException | LinkageError e) {
                // skip this one
            }
        }
        return out;
    }

    private static Card read(ServerPlayer p, VillageManager mgr,
            VillagerModel m) {
        UUID id = m.npcId;
        NpcEntity npc = m.puppet();
        // A puppet that exists but is dead counts as unloaded and takes the snapshot path below.
        boolean loaded = npc != null && npc.isAlive();
        VillagerBrain brain = m.brain();
        // A null or blank model name falls back to the manager's known names, then to a generic
        // label.
        String name = m.name() != null && !m.name().isBlank() ? m.name()
                : mgr.knownNames().getOrDefault(id, "A villager");
        Profession job = VillageAudience.job(m);
        // Levels: the live sheet when loaded, otherwise the snapshot kept
        // from when they were last here, otherwise the brain's sheet.
        Map<Profession, Integer> skills = new EnumMap<>(Profession.class);
        // Loaded: levels come from the live skill list, keeping SKILLED jobs only, and both
        // snapshots are refreshed from this read.
        if (loaded) {
            for (ProfessionSkill s : npc.getProfessionSkills()) {
                if (SKILLED.contains(s.profession())) {
                    skills.put(s.profession(), s.level());
                }
            }
            // Levels kept on the villager's other skill sheets.
            try {
                // Adds further levels into the same map; if it throws, the levels already put
                // stay.
                SkillTrees.browserLevels(npc, skills);
            } catch (RuntimeException | LinkageError e) {
                // the plain sheets stand
            }
            // Stored as a copy, so the card's own map and the snapshot never share one instance.
            SKILLS.put(id, new EnumMap<>(skills));
            try {
                Profession f = npc.schoolFavouriteJob();
                // Null and NONE are not recorded, so a favourite remembered earlier survives a
                // read where the villager reports none.
                if (f != null && f != Profession.NONE) {
                    FAVOURITE.put(id, f);
                }
            } catch (RuntimeException | LinkageError e) {
                // keep the remembered one
            }
        } else if (SKILLS.containsKey(id)) {
            skills.putAll(SKILLS.get(id));
        } else if (brain != null) {
            for (Profession j : SKILLED) {
                skills.put(j, brain.skills().level(j));
            }
        }
        List<PersonalityTraits.Trait> traits = brain == null
                ? List.of() : PersonalityTraits.of(brain.personality());
        // -1 marks unknown intelligence; icon shows it as ? and every sort that uses intelligence
        // puts it lowest.
        int intel = brain == null ? -1
                : (int) Math.floor(brain.skills().intelligence());

        String doing = loaded ? npc.workStatus() : null;
        // Unloaded villagers use their last seen spot, which may be null; icon then leaves out the
        // position line.
        BlockPos pos = loaded ? npc.blockPosition() : m.lastSeenSpot();

        String home = null;
        List<String> noBed = List.of();
        // Children never get a no-bed explanation, and a null or failing explanation leaves noBed
        // empty.
        Building bed = mgr.getAssignedBedBuilding(id);
        if (bed != null) {
            home = bed.getDisplayName();
        } else if (job != Profession.CHILD) {
            try {
                List<String> why = mgr.explainNoBed(m);
                if (why != null) {
                    noBed = why;
                }
            } catch (RuntimeException | LinkageError e) {
            }
        }

        // -1 marks a villager with no brain; icon skips the food and mood line when hunger is
        // below zero.
        float hunger = -1, mood = -1;
        boolean hungry = false, starving = false;
        if (brain != null) {
            VillagerStats needs = brain.needs();
            hunger = needs.hunger;
            mood = needs.wellbeing;
            // The two flags are read separately from the hunger rules; where both are true, icon
            // shows starving first.
            starving = needs.hungerRules().isCritical(needs);
            hungry = needs.hungerRules().isLow(needs);
        }

        boolean aussie = false;
        try {
            // True only when the Aussies data maps this villager to this manager's village id; a
            // missing entry compares as false, and any error leaves false.
            aussie = mgr.getVillageId().equals(Aussies.Data.get(p.server).aussies.get(id));
        } catch (RuntimeException | LinkageError e) {
        }
        boolean stuck = false;
        try {
            // More than two stuck repaths marks the villager as having trouble getting somewhere.
            stuck = m.stuckRepaths() > 2;
        } catch (RuntimeException | LinkageError e) {
            // keep stuck=false
        }

        // The favourite comes from the remembered map, so it stays null until a loaded read has
        // recorded one; sad is read only from a loaded puppet.
        return new Card(m, name, job, FAVOURITE.get(id), skills, loaded,
                traits, intel, doing, pos, home, noBed, hunger, hungry,
                starving, mood, loaded && npc.isSad(), aussie, stuck);
    }

    /** The filters and the sort over a list of villagers. Filters
     *  reduce (job, favourite, trait); the current group is one choice,
     *  a mode you are in; the sort picks who rides out front. */
    static List<Card> apply(List<Card> all, Filters f) {
        // Job, favourite and trait must all match when set, and the current group must also keep
        // the card.
        ArrayList<Card> out = new ArrayList<>();
        for (Card c : all) {
            if (f.job != null && c.job() != f.job) {
                continue;
            }
            if (f.favourite != null && c.favourite() != f.favourite) {
                continue;
            }
            if (f.trait != null && !c.traits().contains(f.trait)) {
                continue;
            }
            // HOMELESS leaves out children, in step with read, which never explains a child's
            // missing bed, and icon, which never shows them as lacking one.
            boolean keep = switch (f.who) {
                case EVERYONE -> true;
                case ADULTS -> c.job() != Profession.CHILD;
                // A null job counts as jobless alongside NONE.
                case JOBLESS -> c.job() == null || c.job() == Profession.NONE;
                case AUSSIES -> c.aussie();
                case HOMELESS -> c.home() == null
                        && c.job() != Profession.CHILD;
                case HUNGRY -> c.hungry() || c.starving();
                case UNLOADED -> !c.loaded();
            };
            if (keep) {
                out.add(c);
            }
        }
        // Lower-casing with Locale.ROOT keeps the name order the same whatever the server's
        // default locale.
        Comparator<Card> byName = Comparator.comparing(
                c -> c.name().toLowerCase(Locale.ROOT));
        if (f.sort == null) {
            out.sort(byName);
        } else if (f.sort == Profession.NONE) {
            // Highest intelligence first, ties by name; the -1 of an unknown one sinks to the
            // bottom.
            out.sort(Comparator.comparingInt(Card::intelligence).reversed()
                    .thenComparing(byName));
        } else {
            Profession j = f.sort;
            // Ranks by level in the job (0 when it isn't SKILLED), then favourite, then pace, then
            // intelligence. For example, between two level-3 miners, the one whose favourite is
            // MINER wins; if neither has it, a pace of +1 beats 0.
            Comparator<Card> best = Comparator
                    .comparingInt((Card c) -> SKILLED.contains(j) ? c.level(j) : 0)
                    .thenComparingInt(c -> c.favourite() == j ? 1 : 0)
                    .thenComparingInt(Card::pace)
                    .thenComparingInt(Card::intelligence);
            // Only the job ranking is reversed to run highest first; the name tie-break still runs
            // A to Z.
            out.sort(best.reversed().thenComparing(byName));
        }
        return out;
    }

    /** The sort's name for the button and the legend. */
    static String sortTitle(Profession sort) {
        // Covers the same three cases as apply: null, NONE, and any job.
        return sort == null ? "Name"
                : sort == Profession.NONE ? "Intelligence"
                : "Best " + sort.shownName();
    }

    /** The display cell for one villager: their job's icon, their name,
     *  where they are and what they're doing, then job, skills, favourite,
     *  intelligence, traits, needs and home (or why they have none). When
     *  the sort is by a job, the card ends with how they stand in it. */
    static ItemStack icon(Card c, Filters f) {
        // A null job uses the NONE icon.
        ItemStack s = new ItemStack(
                VillageMenu.jobIcon(c.job() == null ? Profession.NONE : c.job()));
        // The cast picks the withStyle overload that takes a style function.
        MutableComponent title = Component.literal(c.name()).withStyle((UnaryOperator<Style>) st ->
                st.withColor(ChatFormatting.YELLOW).withItalic(false).withBold(true));
        if (c.aussie()) {
            title.append(Component.literal("  Aussie").withStyle((UnaryOperator<Style>) st ->
                    st.withColor(ChatFormatting.GREEN).withBold(false)));
        }
        s.set(DataComponents.CUSTOM_NAME, title);

        ArrayList<Component> l = new ArrayList<>();
        if (c.pos() != null) {
            l.add(line("Position: ", ChatFormatting.GRAY)
                    .append(text(c.pos().getX() + " " + c.pos().getY() + " "
                            + c.pos().getZ()
                            + (c.loaded() ? "" : " (last seen)"),
                            ChatFormatting.WHITE)));
        }
        // An unloaded villager gets the paused line in place of a Doing line, since doing is null
        // for them.
        if (!c.loaded()) {
            l.add(text("Not loaded: paused far away", ChatFormatting.DARK_GRAY));
        } else if (c.doing() != null && !c.doing().isBlank()) {
            l.add(line("Doing: ", ChatFormatting.GRAY)
                    .append(text(c.doing(), ChatFormatting.WHITE)));
        }
        if (c.stuck()) {
            l.add(text("Having trouble getting somewhere", ChatFormatting.RED));
        }

        Profession job = c.job() == null ? Profession.NONE : c.job();
        // The level is added when the job is SKILLED or has an entry anyway; a level-4 farmer
        // reads as the shown name followed by (level 4).
        l.add(line("Job: ", ChatFormatting.GRAY).append(text(
                job == Profession.NONE ? "None"
                : job.shownName() + (SKILLED.contains(job) || c.skills().containsKey(job)
                ? " (level " + c.level(job) + ")" : ""),
                ChatFormatting.GOLD)));

        Profession fav = c.favourite();
        // A missing favourite on an unloaded villager is worded as not known yet, because
        // FAVOURITE fills only from loaded reads.
        l.add(line("Favourite job: ", ChatFormatting.GRAY).append(fav == null
                ? text(c.loaded() ? "none" : "not known yet (seen once loaded)",
                        ChatFormatting.DARK_GRAY)
                : text(fav.shownName()
                        + (SKILLED.contains(fav) ? " (level " + c.level(fav) + ")" : ""),
                        ChatFormatting.LIGHT_PURPLE)));

        // every other skill they've actually got, three to a line
        ArrayList<Map.Entry<Profession, Integer>> others = new ArrayList<>();
        // Skips zero levels and the current job, which the Job line already shows.
        for (Map.Entry<Profession, Integer> e : c.skills().entrySet()) {
            if (e.getValue() > 0 && e.getKey() != job) {
                others.add(e);
            }
        }
        // Highest level first.
        others.sort(Map.Entry.<Profession, Integer>comparingByValue().reversed());
        if (others.isEmpty()) {
            l.add(line("Other skills: ", ChatFormatting.GRAY)
                    .append(text("none yet", ChatFormatting.DARK_GRAY)));
        } else {
            // The (saved) tag appears only when the levels came from the brain: the villager is
            // neither loaded now nor in the snapshot.
            l.add(line("Other skills" + (c.loaded() || SKILLS.containsKey(c.model().npcId)
                    ? "" : " (saved)") + ":", ChatFormatting.GRAY));
            StringBuilder row = new StringBuilder();
            int inRow = 0;
            // Shows at most nine skills, three to a row; with five, one full row is added here and
            // a row of two after the loop.
            for (int i = 0; i < Math.min(9, others.size()); i++) {
                Map.Entry<Profession, Integer> e = others.get(i);
                if (inRow > 0) {
                    row.append("  ");
                }
                row.append(e.getKey().shownName()).append(' ').append(e.getValue());
                if (++inRow == 3) {
                    l.add(text("  " + row, ChatFormatting.AQUA));
                    row.setLength(0);
                    inRow = 0;
                }
            }
            // Flushes a last row that holds fewer than three skills.
            if (inRow > 0) {
                l.add(text("  " + row, ChatFormatting.AQUA));
            }
        }

        l.add(line("Intelligence: ", ChatFormatting.GRAY)
                .append(text(c.intelligence() < 0 ? "?"
                        : String.valueOf(c.intelligence()), ChatFormatting.WHITE)));

        if (c.traits().isEmpty()) {
            l.add(line("Traits: ", ChatFormatting.GRAY)
                    .append(text("none", ChatFormatting.DARK_GRAY)));
        } else {
            l.add(line("Traits:", ChatFormatting.GRAY));
            for (PersonalityTraits.Trait t : c.traits()) {
                l.add(text("  " + t.title, ChatFormatting.GREEN)
                        .append(text("  " + t.line1 + " " + t.line2,
                                ChatFormatting.DARK_GRAY)));
            }
        }

        // Skipped when hunger is -1, the no-brain marker set in read.
        if (c.hunger() >= 0) {
            ChatFormatting fc = c.starving() ? ChatFormatting.RED
                    : c.hungry() ? ChatFormatting.GOLD : ChatFormatting.GREEN;
            l.add(line("Food: ", ChatFormatting.GRAY)
                    .append(text((c.starving() ? "Starving" : c.hungry() ? "Hungry" : "Fed")
                            + " (" + Math.round(c.hunger()) + "%)", fc))
                    .append(text("   Mood: ", ChatFormatting.GRAY))
                    .append(text(Math.round(c.mood()) + "%"
                            + (c.sad() ? ", sad" : ""),
                            c.sad() ? ChatFormatting.BLUE : ChatFormatting.WHITE)));
        }

        if (c.home() != null) {
            l.add(line("Home: ", ChatFormatting.GRAY)
                    .append(text(c.home(), ChatFormatting.WHITE)));
        } else if (job != Profession.CHILD) {
            // Only the first reason from explainNoBed is shown; children get neither this line nor
            // a Home line.
            l.add(text("No bed" + (c.noBed().isEmpty() ? ""
                            : ": " + c.noBed().get(0)),
                    ChatFormatting.RED));
        }

        // For a job sort only: lists the factors apply ranked by, in the same order, leaving out
        // the level for a job that isn't SKILLED, just as the comparator scores it 0.
        if (f.sort != null && f.sort != Profession.NONE) {
            Profession j = f.sort;
            ArrayList<String> why = new ArrayList<>();
            if (SKILLED.contains(j)) {
                why.add(j.shownName() + " level " + c.level(j));
            }
            if (c.favourite() == j) {
                why.add("favourite job");
            }
            int pace = c.pace();
            why.add(pace > 0 ? "works quickly"
                    : pace < 0 ? "works slowly" : "average pace");
            l.add(Component.empty());
            l.add(line("As a " + j.shownName() + ": ", ChatFormatting.GOLD)
                    .append(text(String.join(", ", why), ChatFormatting.WHITE)));
        }

        l.add(Component.empty());
        l.add(text("Click: they glow, with a trail.", ChatFormatting.YELLOW));
        s.set(DataComponents.LORE, new ItemLore(l));
        // Hides the item's default extra tooltip so only the lore built above shows.
        s.set(DataComponents.HIDE_ADDITIONAL_TOOLTIP, Unit.INSTANCE);
        return s;
    }

    /**
     * Same as text; used for labels that begin a line.
     */
    private static MutableComponent line(String s, ChatFormatting c) {
        return text(s, c);
    }

    private static MutableComponent text(String s, ChatFormatting c) {
        // Italic is switched off because custom names and lore default to italic.
        return Component.literal(s).withStyle((UnaryOperator<Style>) st ->
                st.withColor(c).withItalic(false));
    }

    /** How many villagers fall under each option of one kind of filter:
     *  0 counts jobs (no job as NONE), 1 favourite jobs, 2 traits. */
    static Map<Object, Integer> counts(List<Card> all, int kind) {
        // Keys are Professions or Traits depending on kind; a villager with several traits counts
        // once for each, and an unknown kind returns an empty map.
        HashMap<Object, Integer> m = new HashMap<>();
        for (Card c : all) {
            switch (kind) {
                case 0 -> m.merge(c.job() == null ? Profession.NONE : c.job(),
                        1, Integer::sum);
                case 1 -> {
                    if (c.favourite() != null) {
                        m.merge(c.favourite(), 1, Integer::sum);
                    }
                }
                case 2 -> {
                    for (PersonalityTraits.Trait t : c.traits()) {
                        m.merge(t, 1, Integer::sum);
                    }
                }
                default -> {
                }
            }
        }
        return m;
    }

    private VillagerBrowser() {
    }
}
