/*
 * Keeps a per-village name style, motto and mask of places that show the bare name, and applies
 * them when village names are written. Styles live in a SavedData map on the overworld keyed by
 * village UUID. get and put read and write that map, and put tells ZenteTra that names changed.
 * Every change, whether from the commands or the Customise panel, goes through set, which checks
 * permission and words before storing. onStarted must run first: it captures the server for the
 * formatter and rename listener in NamesBridge, and only then registers the panel.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.names.VillageNames;
import com.alex.test.village.names.VillageRenamedEvent;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.zentetra.menuexpander.api.MenuExpanderApi;
import net.zentetra.menuexpander.api.NameStyleSource;

/**
 * Village name styles and mottos.
 *
 * A style is a way of writing a village's name: "Village of Oakridge",
 * "Oakridge Village", or a prefix or suffix the owner writes. The style is
 * not the name: the name stays as it was given, and it is written in that
 * style on the way out, so it reads fine in a sentence: "Raiders have made
 * camp near the Village of Oakridge".
 *
 * The whole of this file holds together without ZenteTra village names
 * present. Every bridge checks [#available] and stays silent when the
 * village names aren't there.
 *
 * It plugs into the village names from the outside:
 *
 * - registers a formatter with the village names;
 * - stands the style down when a village's name is reset, reacting to
 *   [VillageRenamedEvent];
 * - serves the Menu Expander Customise panel as a [NameStyleSource].
 */
public final class NameStyles {

    // ── What a name can look like ─────────────────────────────────────

    /** One way of writing a name. "none" writes it as it is. */
    record Preset(String id, String pattern, boolean prefix) {}

    /**
     * This order is the order the commands suggest and the panel lists. The prefix flag marks
     * patterns with words in front of the name, which is what lets write put "the" before them:
     * "the Village of Oakridge", but "Oakridge Village" with no "the". The two custom entries'
     * patterns are not used; write builds their text from the typed words.
     */
    static final List<Preset> PRESETS = List.of(
        new Preset("none",         "%s",            false),
        new Preset("village_of",   "Village of %s", true),
        new Preset("city_of",      "City of %s",    true),
        new Preset("town_of",      "Town of %s",    true),
        new Preset("hamlet_of",    "Hamlet of %s",  true),
        new Preset("territory_of", "Territory of %s", true),
        new Preset("village",      "%s Village",    false),
        new Preset("city",         "%s City",       false),
        new Preset("town",         "%s Town",       false),
        new Preset("hamlet",       "%s Hamlet",     false),
        new Preset("territory",    "%s Territory",  false),
        new Preset("custom_prefix", "%s",           true),
        new Preset("custom_suffix", "%s",           false));

    /** The places that write the village's name, each with its own switch. */
    record Place(String id, String label, String example) {}

    /**
     * A place's index in this list is its bit in Style.plainPlaces, so reordering or inserting
     * entries shifts bits that are already saved. The example is a %s pattern showing how the name
     * appears in that place.
     */
    static final List<Place> PLACES = List.of(
        new Place("zentetra",    "ZenteTra's own lines",      "Welcome to %s"),
        new Place("chat",         "Chat messages",              "Raiders have made camp near %s"),
        new Place("bounty_board", "Bounty Board",               "Bounty Board of %s"),
        new Place("market",       "Village market",             "%s market"),
        new Place("maps",         "Waystones and maps",         "%s"),
        new Place("showcases",    "Showcases and town list",    "%s"),
        new Place("signs",        "Welcome signs",              "Welcome to %s"));

    /** The bit a place owns, or 0 if there isn't such a place. */
    static int bit(String place) {
        // Linear search by id: "zentetra" at index 0 gives 1, "chat" gives 2, and "signs" gives
        // 64. An unknown id gives 0, which plainAt reads as never plain, so the style shows there.
        for (int i = 0; i < PLACES.size(); i++)
            if (PLACES.get(i).id().equals(place)) return 1 << i;
        return 0;
    }

    /**
     * A village's style and motto: the preset, the custom words where the
     * preset is a custom one, whether a "the" goes before the name in a
     * sentence, the motto, and [plainPlaces], a mask of the places that
     * write the name alone.
     */
    record Style(String preset, String custom, boolean useThe, String motto, int plainPlaces) {
        /**
         * The default for a village with no stored entry: nothing styled, no motto, and every
         * place styled. useThe is true, matching what load assumes when the flag is missing.
         */
        static final Style NONE = new Style("none", "", true, "", 0);
        boolean plain() {
            // A custom preset with blank words counts as plain, so it writes nothing even though
            // its id is not "none".
            return preset.equals("none") || (preset.startsWith("custom_") && custom.isBlank());
        }
        /** Is this place written as the bare name? */
        boolean plainAt(String place) { return (plainPlaces & bit(place)) != 0; }
    }

    private NameStyles() {}

    // ── The switch ────────────────────────────────────────────────────

    /** Does this ZenteTra have village names to hang styles on? */
    static boolean available() { return NamesPresent.PRESENT; }
    /**
     * A holder class, so the lookup runs once, the first time available is called, and its answer
     * is then kept. Passing false to Class.forName loads VillageNames without initialising it.
     */
    private static final class NamesPresent {
        static final boolean PRESENT = present();
        private static boolean present() {
            try {
                Class.forName("com.alex.test.village.names.VillageNames", false,
                    NameStyles.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError e) {
                // LinkageError is caught as well, so a names class that is present but cannot be
                // linked also reads as absent.
                return false;
            }
        }
    }

    // ── Words ─────────────────────────────────────────────────────────

    /** The most a custom prefix or suffix can hold, and the most a motto can. */
    public static final int CUSTOM_MAX = 16;
    /**
     * Both limits count the UTF-16 chars of the stripped text, measured before inner spaces are
     * collapsed.
     */
    public static final int MOTTO_MAX = 48;

    @Nullable
    static Preset preset(String id) {
        // Returns null for an unknown id, which write and set both treat as no such style.
        for (Preset p : PRESETS) if (p.id().equals(id)) return p;
        return null;
    }

    /**
     * Write a name in a style. Returns null for a plain style, a custom
     * style with nothing typed, or an unknown preset — the caller reads
     * that as "use the name as it is".
     */
    @Nullable
    static String write(Style style, String name, boolean inSentence, boolean sentenceStart) {
        // Example with "village_of" and Oakridge: as a title it gives "Village of Oakridge", in a
        // sentence "the Village of Oakridge", and at a sentence start "The Village of Oakridge".
        // With "village" the prefix flag is false, so all three forms give "Oakridge Village".
        if (style == null || style.plain()) return null;
        Preset p = preset(style.preset());
        if (p == null) return null;

        String title;
        boolean the;
        if (style.preset().equals("custom_prefix")) {
            // The typed words are the whole prefix.
            title = style.custom().strip() + " " + name;
            // A custom prefix keeps the owner's "the" switch, which is set by the command or by a
            // leading "the" in the typed words.
            the = style.useThe();
        } else if (style.preset().equals("custom_suffix")) {
            title = name + " " + style.custom().strip();
            // A suffix never takes "the": "Oakridge Township" reads on its own.
            the = false;
        } else {
            title = p.pattern().replace("%s", name);
            the = p.prefix();
        }

        // A title never gets "the"; only the sentence forms can. sentenceStart wins over
        // inSentence when both are set.
        if (!inSentence && !sentenceStart) return title;
        if (!the) return title;
        // A sentence never opens with a lower-case "the".
        return (sentenceStart ? "The " : "the ") + title;
    }

    /**
     * The village's name in its style, ready for a sentence. [place] keeps the
     * style off the places that asked for the name alone. A village with no
     * name of its own gets its default name; null only when village names are
     * missing or reading them failed.
     */
    @Nullable
    public static String villageName(VillageManager village, String place, boolean inSentence) {
        if (!available()) return null;
        try {
            String own = NamesBridge.name(village);
            // With no own name, ZenteTra's default name is returned unstyled, since a style only
            // ever wraps an own name.
            if (own.isEmpty()) return NamesBridge.unstyled(village, inSentence);
            // Off a ServerLevel there is no store to read, so the own name is returned bare.
            if (!(village.getLevel() instanceof ServerLevel level)) return own;
            Style style = get(level.getServer(), village.getVillageId());
            // plainAt turns the style off for this place alone. For example, with bit 4 set, the
            // Bounty Board writes "Oakridge" while chat writes "the Village of Oakridge".
            if (style.plain() || style.plainAt(place)) return own;
            String styled = write(style, own, inSentence, false);
            return styled == null ? own : styled;
        } catch (RuntimeException | LinkageError e) {
            // Any failure in reading the names or the store ends as null, which callers take as no
            // name from here.
            return null;
        }
    }

    /**
     * Is a custom prefix or suffix legible? Letters, numbers, a space or two,
     * and the odd apostrophe, hyphen, period or ampersand — so "Brand's" and
     * "St. Louis" pass, and a run of hashes does not. Returns an error to
     * show, or null.
     */
    @Nullable
    static String checkCustom(String text) {
        String t = text.strip();
        if (t.isEmpty()) return "Type the prefix or suffix first.";
        if (t.length() > CUSTOM_MAX) return "A prefix or suffix can be up to " + CUSTOM_MAX + " characters.";
        boolean letter = false;
        // Steps by code point, so a letter outside the basic plane counts once. "St. Louis" passes
        // and "##" fails at the first '#'. "- ." passes every sign but has no letter or digit, so
        // it fails below.
        for (int i = 0; i < t.length();) {
            int c = t.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isLetterOrDigit(c)) { letter = true; continue; }
            // Apostrophe, hyphen, period and ampersand are allowed
            // signs — "Landry's", "Jones-Smith", "Car H.", "Hill & Sea".
            if (c == ' ' || c == '\'' || c == '-' || c == '.' || c == '&') continue;
            return "A prefix or suffix can only have letters, numbers, spaces and ' - . &";
        }
        // Digits also set the flag, so "42" is accepted.
        return letter ? null : "A prefix or suffix needs at least one letter.";
    }

    /** Is a motto legible? Words and the marks every good motto carries. */
    @Nullable
    static String checkMotto(String text) {
        // Unlike custom words, an empty motto is allowed; set stores it empty, which clears the
        // motto.
        String t = text.strip();
        if (t.length() > MOTTO_MAX) return "A motto can be up to " + MOTTO_MAX + " characters.";
        for (int i = 0; i < t.length();) {
            int c = t.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isLetterOrDigit(c) || c == ' ' || "'-.,!?&:;()\"".indexOf(c) >= 0) continue;
            return "A motto can only have letters, numbers, spaces and ' - . , ! ? & : ; ( ) \"";
        }
        return null;
    }

    // ── What is kept ──────────────────────────────────────────────────

    /** The style a village wrote, off by default. */
    static Style get(MinecraftServer server, UUID village) {
        // A village with no entry reads as Style.NONE, so callers never get null.
        return Data.get(server).styles.getOrDefault(village, Style.NONE);
    }

    /**
     * Stores without any checks. The shown callers are set and onRenamed, which pass either a
     * checked style or one built from a stored style.
     */
    static void put(MinecraftServer server, UUID village, Style style) {
        Data data = Data.get(server);
        // A village with nothing set keeps no entry.
        if (style.plain() && style.motto().isEmpty() && style.plainPlaces() == 0)
            data.styles.remove(village);
        else data.styles.put(village, style);
        // setDirty marks the store so the server writes it at its next save; without it the change
        // would be lost on restart.
        data.setDirty();
        // Tell ZenteTra the names changed, as after a rename.
        if (available()) {
            // A failure to notify does not undo the store; the new style is kept and the failure
            // is only logged.
            try { NamesBridge.changed(); }
            catch (RuntimeException | LinkageError e) {
                Log.info("Name styles: couldn't tell ZenteTra the names changed: " + e);
            }
        }
    }

    // ── Who may set it ────────────────────────────────────────────────

    /**
     * Set a village's style, on the same rules as a rename and with
     * word checking. Null on success.
     */
    @Nullable
    static String set(@Nullable ServerPlayer player, VillageManager village, Style wanted) {
        // Checks run in this order: names present, permission, preset, custom words, motto. The
        // first failure is returned and nothing is stored.
        if (!available())
            return "This needs a ZenteTra version with village names.";
        // A null player, as from the console, skips the permission check.
        if (player != null && !NamesBridge.mayRename(player, village))
            return "Only the village's owner or an operator can change its name style and motto.";

        Preset preset = preset(wanted.preset());
        if (preset == null) return "That isn't a name style.";
        String custom = "";
        if (wanted.preset().startsWith("custom_")) {
            String error = checkCustom(wanted.custom());
            if (error != null) return error;
            // Custom words are kept stripped, with inner runs of whitespace made single spaces.
            // For any non-custom preset the custom words are dropped to "".
            custom = wanted.custom().strip().replaceAll("\\s+", " ");
        }
        boolean useThe = wanted.useThe();
        // "the Red Hills" as a prefix is how somebody would write it;
        // the particle is a switch, not part of the prefix.
        if (wanted.preset().equals("custom_prefix")
                && custom.regionMatches(true, 0, "the ", 0, 4) && custom.length() > 4) {
            // Example: "the Red Hills" becomes "Red Hills" with useThe on. A prefix of just "the"
            // has no trailing space after stripping, so it does not match and stays as it is.
            custom = custom.substring(4).strip();
            useThe = true;
        }

        String error = checkMotto(wanted.motto());
        if (error != null) return error;
        // The motto is checked as typed, then stored stripped with whitespace runs collapsed.
        String motto = wanted.motto().strip().replaceAll("\\s+", " ");

        // Keep only the bits of known places.
        Style style = new Style(
            wanted.preset(), custom, useThe, motto, wanted.plainPlaces() & ((1 << PLACES.size()) - 1));

        // The mask above is 127 for seven places, so any bits beyond the known places are dropped.
        // The style is stored only when the village's level is a ServerLevel.
        if (village.getLevel() instanceof ServerLevel level) {
            MinecraftServer server = level.getServer();
            // The earlier style is read before put, so the log mentions the motto only when it
            // changed.
            Style before = get(server, village.getVillageId());
            put(server, village.getVillageId(), style);
            String who = player == null ? "The server" : player.getGameProfile().getName();
            Log.info("Name styles: " + who + " set " + village.getVillageId() + " to "
                + style.preset() + (custom.isEmpty() ? "" : " \"" + custom + "\"")
                + (motto.equals(before.motto()) ? "" : ", motto \"" + motto + "\""));
            return null;
        }
        return "That village isn't loaded.";
    }

    // ── Keeping it ────────────────────────────────────────────────────

    /** Which village writes its name how. */
    static final class Data extends SavedData {
        /**
         * Keyed by village UUID. Only villages with something set have an entry, because put
         * removes empty ones.
         */
        final Map<UUID, Style> styles = new HashMap<>();

        /**
         * There is one store per world, kept in the overworld's data storage under a fixed name,
         * whatever dimension the village is in. computeIfAbsent loads it from disk, or makes an
         * empty one the first time.
         */
        static Data get(MinecraftServer s) {
            return s.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null),
                "zentetra_additions_name_styles");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Layout: a "villages" compound whose keys are UUID strings, each holding preset,
            // custom, the, motto and plain (the place mask).
            CompoundTag all = new CompoundTag();
            for (Map.Entry<UUID, Style> e : styles.entrySet()) {
                CompoundTag t = new CompoundTag();
                t.putString("preset", e.getValue().preset());
                t.putString("custom", e.getValue().custom());
                t.putBoolean("the", e.getValue().useThe());
                t.putString("motto", e.getValue().motto());
                t.putInt("plain", e.getValue().plainPlaces());
                all.put(e.getKey().toString(), t);
            }
            tag.put("villages", all);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            CompoundTag all = tag.getCompound("villages");
            for (String key : all.getAllKeys()) {
                // A key that is not a UUID makes UUID.fromString throw IllegalArgumentException,
                // and only that entry is skipped. A missing "the" reads as true; other missing
                // fields read as an empty string or 0.
                try {
                    CompoundTag t = all.getCompound(key);
                    d.styles.put(UUID.fromString(key), new Style(t.getString("preset"),
                        t.getString("custom"), !t.contains("the") || t.getBoolean("the"),
                        t.getString("motto"), t.getInt("plain")));
                } catch (IllegalArgumentException ignored) {}
            }
            return d;
        }
    }

    // ── Plugging in ───────────────────────────────────────────────────

    /**
     * Plug in whatever this ZenteTra has to offer. The formatter and the
     * Customise panel need a ZenteTra with village names.
     */
    static void onStarted(MinecraftServer server) {
        // Order matters here. Without village names nothing is plugged in, and if the formatter
        // cannot be plugged in, the panel is not registered either.
        if (!available()) {
            Log.info("Name styles: this ZenteTra has no village names, so name styles and mottos are off");
            return;
        }
        try { NamesBridge.start(server); }
        catch (RuntimeException | LinkageError e) {
            Log.info("Name styles: couldn't plug into ZenteTra's village names: " + e);
            return;
        }
        // Any failure to register the panel, at run time or in linking, is taken as a Menu
        // Expander without name styles; the commands still work.
        if (MenuExpanderBridge.present()) {
            // An older Menu Expander has no name styles to register into.
            try { CustomiseSource.register(); }
            catch (RuntimeException | LinkageError e) {
                Log.info("Name styles: Menu Expander is older than 0.8.0, so the"
                    + " Customise panel has no style or motto (the commands still work)");
            }
        }
    }

    /** The whole of the ZenteTra names this file leans on. */
    static final class NamesBridge {

        /**
         * Set by start and read by the formatter and the rename listener; until start runs, both
         * return without doing anything.
         */
        private static MinecraftServer server;

        /** Whether the rename and stop listeners are already on the bus. */
        private static boolean listening;

        /**
         * Plug the formatter in and listen for renames. The server is
         * captured so the formatter, which is given a village and not its
         * level, can read the store.
         */
        static void start(MinecraftServer s) {
            server = s;
            // The formatter returns null to leave the name as ZenteTra writes it, and a literal
            // Component otherwise.
            VillageNames.setFormatter((village, name, form) -> {
                MinecraftServer srv = server;
                if (srv == null) return null;
                Style style = get(srv, village.getVillageId());
                // ZenteTra's own lines were asked to keep the name alone.
                if (style.plainAt("zentetra")) return null;
                // Each form maps to a write call. IN_SENTENCE gives "the Village of Oakridge",
                // SENTENCE_START gives "The Village of Oakridge", and TITLE gets no "the". Any
                // other form is left to ZenteTra.
                String text = switch (form) {
                    case TITLE -> write(style, name, false, false);
                    case IN_SENTENCE -> write(style, name, true, false);
                    case SENTENCE_START -> write(style, name, false, true);
                    default -> null;
                };
                return text == null ? null : Component.literal(text);
            });

            // When a village's name is reset, its style stands down.
            if (!listening) {
                listening = true;
                NeoForge.EVENT_BUS.addListener(NamesBridge::onRenamed);
                NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, NamesBridge::onStopped);
            }
        }

        private static void onStopped(ServerStoppingEvent e) {
            if (server == e.getServer()) server = null;
        }

        private static void onRenamed(VillageRenamedEvent e) {
            // Only resets matter; an ordinary rename keeps the style, which then wraps the new
            // name.
            if (!e.isReset() || server == null) return;
            Style was = get(server, e.village().getVillageId());
            // No style to stand down.
            if (was.plain()) return;
            // Keep the motto and the places; only the style stands down.
            put(server, e.village().getVillageId(),
                new Style("none", "", true, was.motto(), was.plainPlaces()));
        }

        /** Tell every place names are read that they changed. */
        static void changed() { VillageNames.namesChanged(); }

        static boolean mayRename(ServerPlayer player, VillageManager village) {
            return VillageNames.mayRename(player, village);
        }

        /** The village's own name, or "" when it has none. */
        static String name(VillageManager village) {
            // villageName and the style command's reply test this for emptiness to decide whether
            // a style can show yet.
            return VillageNames.customName(village);
        }

        /** The default name, for a village with no name of its own. */
        static String unstyled(VillageManager village, boolean inSentence) {
            return VillageNames.defaultName(village,
                inSentence ? VillageNames.Form.IN_SENTENCE : VillageNames.Form.TITLE).getString();
        }

        /** The village's name as a title, for the commands' replies. */
        static String title(VillageManager village) {
            return VillageNames.plain(village, VillageNames.Form.TITLE);
        }
    }

    // ── Menu Expander ─────────────────────────────────────────────────

    /**
     * The Customise panel. Kept in its own class so [NameStyles] itself
     * stays clear of Menu Expander and works where it is absent.
     */
    static final class CustomiseSource implements NameStyleSource {

        /**
         * Called from onStarted only after NamesBridge.start has succeeded.
         */
        static void register() { MenuExpanderApi.nameStyles(new CustomiseSource()); }

        @Override
        public Style get(MinecraftServer server, UUID villageId) {
            // Style here is the panel's own record type, so each field is copied across. A village
            // with nothing stored gives NONE's values.
            NameStyles.Style s = NameStyles.get(server, villageId);
            return new Style(s.preset(), s.custom(), s.useThe(), s.motto(), s.plainPlaces());
        }

        @Override
        public Component set(ServerPlayer player, UUID villageId, Style style) {
            // The panel names the village by UUID, so it is found through the registry. The player
            // is always passed to set, so the owner-or-operator rule applies.
            VillageManager village = com.alex.test.village.VillageManagerRegistry
                .get(player.server).get(villageId);
            if (village == null) return Component.literal("That village is gone.");
            String why = NameStyles.set(player, village, new NameStyles.Style(
                style.preset(), style.custom(), style.useThe(), style.motto(), style.plainPlaces()));
            // Null means success, matching set's contract.
            return why == null ? null : Component.literal(why);
        }

        @Override
        public Extras extras(ServerPlayer player, UUID villageId) {
            // -1 when bounties are off.
            int bounties = Bounties.on() ? Bounties.openCount(villageId) : -1;
            // Counts shown beside the style controls: open bounties for this village (or -1) and
            // its market listings.
            int listings = VillageMarket.listingCount(player.server, villageId);
            return new Extras(bounties, listings);
        }

        @Override
        public java.util.List<Place> places() {
            // Copied in PLACES order, which is the order in which bit assigns bits.
            java.util.List<Place> out = new java.util.ArrayList<>();
            for (NameStyles.Place p : NameStyles.PLACES)
                out.add(new Place(p.id(), p.label(), p.example()));
            return out;
        }

        @Override
        public java.util.List<Preset> presets() {
            // Every preset is offered here, custom ones included, unlike the command's
            // suggestions.
            java.util.List<Preset> out = new java.util.ArrayList<>();
            for (NameStyles.Preset p : NameStyles.PRESETS)
                out.add(new Preset(p.id(), p.pattern(), p.prefix()));
            return out;
        }
    }

    // ── /village style · where · prefix · suffix · motto ──────────────

    /**
     * The commands. They answer for the village you are standing in.
     * {@code /village style <preset>} picks a preset, {@code where} is
     * where the style shows, {@code prefix} and {@code suffix} are for
     * words you write yourself, and {@code /village motto} sets the motto.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Every branch acts on the village found by villageAt at the source's position. A custom
        // id typed as a preset reaches set with no words and fails with checkCustom's message.
        d.register(Commands.literal("village")
            .then(Commands.literal("style")
                // No argument: back to the name alone.
                .executes(c -> style(c.getSource(), "none", ""))
                // Which places write the styled name and which the name alone.
                .then(Commands.literal("where")
                    .then(Commands.argument("place", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(PLACES.stream().map(Place::id), b))
                        .then(Commands.literal("styled").executes(c -> where(c.getSource(), StringArgumentType.getString(c, "place"), false)))
                        .then(Commands.literal("name").executes(c -> where(c.getSource(), StringArgumentType.getString(c, "place"), true)))))
                // Words you write yourself, in front of the village name or behind it.
                .then(Commands.literal("prefix")
                    .then(Commands.argument("text", StringArgumentType.greedyString())
                        .executes(c -> style(c.getSource(), "custom_prefix", StringArgumentType.getString(c, "text")))))
                .then(Commands.literal("suffix")
                    .then(Commands.argument("text", StringArgumentType.greedyString())
                        .executes(c -> style(c.getSource(), "custom_suffix", StringArgumentType.getString(c, "text")))))
                // A preset by id; "none" writes the name as it is.
                .then(Commands.argument("preset", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        PRESETS.stream().map(Preset::id).filter(id -> !id.startsWith("custom_")), b))
                    .executes(c -> style(c.getSource(), StringArgumentType.getString(c, "preset"), ""))))
            .then(Commands.literal("motto")
                // No text clears the motto.
                .executes(c -> motto(c.getSource(), ""))
                .then(Commands.argument("text", StringArgumentType.greedyString())
                    .executes(c -> motto(c.getSource(), StringArgumentType.getString(c, "text"))))));
    }

    /**
     * Keeps the stored motto and place mask, and changes only the preset and the words.
     */
    private static int style(CommandSourceStack src, String preset, String custom) {
        VillageManager village = villageAt(src);
        if (village == null) return 0;
        Style was = get(src.getServer(), village.getVillageId());

        // A custom prefix takes a "the" only when it ends in "of".
        boolean the = !preset.equals("custom_prefix") || custom.strip().toLowerCase().endsWith(" of")
            || custom.strip().equalsIgnoreCase("of");

        // For a prefix, "Port of" or "of" gives the=true, so "the Port of Oakridge", while "Saint"
        // gives false. Other presets pass true, and write uses the preset's own prefix flag
        // instead. set can still turn "the" on for a prefix typed with a leading "the".
        String why = set(src.getPlayer(), village, new Style(preset, custom, the, was.motto(), was.plainPlaces()));
        if (why != null) { src.sendFailure(Component.literal(why)); return 0; }

        // Report the name as it is now written.
        String title = NamesBridge.title(village);
        // Without an own name the style is stored but cannot show yet, hence the extra sentence in
        // the reply.
        boolean named = !NamesBridge.name(village).isEmpty();
        src.sendSuccess(() -> Component.literal(preset.equals("none")
            ? "The village is written as its name alone again: " + title + "."
            : "The village is now written as " + title + "."
                + (named ? "" : " The style shows once the village has a name of its own."))
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int where(CommandSourceStack src, String place, boolean plain) {
        VillageManager village = villageAt(src);
        if (village == null) return 0;
        int bit = bit(place);
        if (bit == 0) {
            src.sendFailure(Component.literal("That isn't a place. Places: "
                + String.join(", ", PLACES.stream().map(Place::id).toList())));
            return 0;
        }
        Style was = get(src.getServer(), village.getVillageId());
        // Example: with mask 0 and place "chat" (bit 2), "name" gives 2 and "styled" gives 2 & ~2
        // = 0. Setting a bit already set leaves the mask unchanged, but the style is still stored
        // and reported.
        int mask = plain ? (was.plainPlaces() | bit) : (was.plainPlaces() & ~bit);
        // The whole stored style goes back through set, so permission and the stored words are
        // checked again.
        String why = set(src.getPlayer(), village, new Style(was.preset(), was.custom(), was.useThe(), was.motto(), mask));
        if (why != null) { src.sendFailure(Component.literal(why)); return 0; }
        String label = PLACES.stream().filter(p -> p.id().equals(place)).findFirst().map(Place::label).orElse(place);
        src.sendSuccess(() -> Component.literal(label + " now use" + (plain ? " the name alone." : " the styled name."))
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int motto(CommandSourceStack src, String text) {
        VillageManager village = villageAt(src);
        if (village == null) return 0;
        Style was = get(src.getServer(), village.getVillageId());
        // The raw text is passed on; set does the checking, stripping and collapsing.
        String why = set(src.getPlayer(), village, new Style(was.preset(), was.custom(), was.useThe(), text, was.plainPlaces()));
        if (why != null) { src.sendFailure(Component.literal(why)); return 0; }

        // Report what is now kept, not what was typed.
        String motto = get(src.getServer(), village.getVillageId()).motto();
        src.sendSuccess(() -> Component.literal(motto.isEmpty()
            ? "The motto is cleared."
            : "The motto is now: " + motto).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** The village whose ground you are standing on, or null with a word why not. */
    @Nullable
    private static VillageManager villageAt(CommandSourceStack src) {
        if (!available()) {
            src.sendFailure(Component.literal(
                "Name styles and mottos need a ZenteTra version with village names."));
            return null;
        }
        // BlockPos.containing floors the source's exact position to the block it is in.
        BlockPos pos = BlockPos.containing(src.getPosition());
        // The first village on the same level that has a bell position and whose area contains the
        // block is returned.
        for (VillageManager village : VillageManagerRegistry.get(src.getServer()).all()) {
            if (village.getLevel() == src.getLevel()
                    && village.getBellPos() != null && village.contains(pos))
                return village;
        }
        src.sendFailure(Component.literal("You're not inside a village."));
        return null;
    }
}
