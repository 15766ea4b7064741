/*
 * Picks what defenders say. A fixed table maps each situation key to several template lines, and
 * callers fetch one through get along with placeholder and value pairs. The boolean overload looks
 * first for the same key with a _solo suffix and falls back to the group key when there is none.
 * Each key remembers the index it last returned, so two calls in a row for the same key give
 * different text whenever that key has more than one line. Unknown keys give an empty string
 * rather than an error.
 */
package net.zentetra.additions;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The lines defenders speak during the squad system: a large varied set per situation
 * plus their solo variants, so the defenders never sound repeated.
 */
final class SquadLines {

    /**
     * Immutable table of templates keyed by situation. Map.ofEntries rejects duplicate keys when
     * the class loads, so every key here must be unique. Placeholders such as {team}, {name},
     * {place}, {hurt}, {lead} and {lost} are plain text that get replaces literally, so a caller
     * must pass the braces as part of the name, e.g. "{place}". Keys without a _solo twin (formed,
     * joined, captain_takes, retreat_other, food_other) are used as they are, even for a lone
     * defender. A placeholder given no matching pair stays in the spoken line unchanged.
     */
    private static final Map<String, String[]> LINES = Map.ofEntries(
            Map.entry("formed", new String[] {
                    "{team}, you're with me. Stay close and watch my back.",
                    "Squad, on me! {team}, we patrol together from now on.",
                    "{team}, fall in. Nobody walks these streets alone on my watch.",
                    "Right, {team}. We move together, we fight together.",
                    "{team}, you're my squad now. Keep your eyes open.",
                    "Form up, {team}! Let's keep this village safe.",
                    "{team}, with me. If one of us goes down, we all pull back.",
                    "Good to have you, {team}. Stick close and we'll all see tomorrow." }),
            Map.entry("joined", new String[] {
                    "{name}, you're with us now. Stay close.",
                    "Welcome aboard, {name}. Keep up and watch our backs.",
                    "{name}, fall in behind me. One more pair of hands never hurts.",
                    "Glad you're here, {name}. We could use you.",
                    "{name}! Grab your gear, you're with my squad.",
                    "Another one for the squad. Welcome, {name}." }),
            Map.entry("captain_takes", new String[] {
                    "I'm taking command of this squad. {team}, on me.",
                    "{team}, I'll lead from here. Form up behind me.",
                    "Captain's orders: this squad is mine now. {team}, stay close.",
                    "Good work holding them together, {team}. I'll take it from here." }),
            Map.entry("retreat_self", new String[] {
                    "I'm badly hurt! Cover me, we're falling back to {place}!",
                    "I can't take much more. Fall back to {place}, now!",
                    "I'm bleeding badly. Everyone, back to {place}!",
                    "That one got me good. Pull back to {place}, squad!",
                    "I need to patch up. To {place}, all of you, move!",
                    "Fall back! I won't last much longer out here. Head for {place}!" }),
            Map.entry("retreat_other", new String[] {
                    "{hurt}'s health is low! Cover me, we're retreating to {place}!",
                    "{hurt} can't take much more. Fall back to {place}, now!",
                    "One of us is badly hurt! Cover {hurt}, we're falling back to {place}!",
                    "{hurt} is down to their last legs! Everyone back to {place}!",
                    "Pull back, pull back! Get {hurt} to {place}!",
                    "{hurt}'s hurt bad. Squad, fall back to {place} and guard the door!",
                    "We're not losing {hurt} today. Back to {place}, quickly!",
                    "Disengage! {hurt} needs rest. Make for {place}!" }),
            Map.entry("inside_cleric", new String[] {
                    "We're safe in here. Eat up and rest while our Cleric patches us up.",
                    "Inside, all of us. Rest and let the Cleric see to those wounds.",
                    "Door's behind us. Sit tight while the Cleric works.",
                    "Made it. Cleric, see to the worst of us first.",
                    "Catch your breath. Our Cleric will have us back on our feet soon." }),
            Map.entry("inside_waiting", new String[] {
                    "We made it in. Hold tight, a Cleric is on the way.",
                    "Inside. Keep your heads down, help is coming.",
                    "Safe for now. A Cleric's on the way, so hang on.",
                    "We're in. Eat something while we wait for the Cleric." }),
            Map.entry("inside_alone", new String[] {
                    "We're safe in here. Eat what you've got and rest it off.",
                    "Inside, all of us. Catch your breath and eat something.",
                    "Made it. Bandage up and eat, we're not going anywhere yet.",
                    "Safe for now. Rest up, we go back out when we're ready.",
                    "Door's shut behind us. Eat, drink and rest." }),
            Map.entry("no_healer", new String[] {
                    "No healer is free, so we'll rest it off and eat what we've got.",
                    "No Cleric can come. We'll have to patch ourselves up.",
                    "No help coming. Eat, rest and wait it out.",
                    "We're on our own for this one. Rest up and eat well." }),
            Map.entry("help", new String[] {
                    "{lead}'s squad needs a healer. Move out, double time, to {place}!",
                    "They need our Cleric! Follow me to {place}, quickly!",
                    "{lead}'s lot are hurt. To {place}, on the double!",
                    "Drop everything, {lead}'s squad needs us at {place}!",
                    "Come on! {lead}'s squad is hiding in {place} and they need healing!",
                    "Healer, with me! We're going to {place} for {lead}'s squad." }),
            Map.entry("hurt_helping", new String[] {
                    "We've taken a beating too. We're staying in here with them until we're patched up.",
                    "{hurt} is hurt as well. We stay in here with them!",
                    "Looks like we need patching up too. Nobody leaves yet.",
                    "{hurt} took a bad hit. We're resting here with them." }),
            Map.entry("food_self", new String[] {
                    "I'm running on empty. Squad, with me to {place}, we eat and come straight back!",
                    "Can't fight on an empty stomach. To {place}, all of us, quick!",
                    "I need food, now. Everyone, double time to {place}!" }),
            Map.entry("food_other", new String[] {
                    "{hurt} is starving! Squad, to {place}, we eat and get back out!",
                    "{hurt} can barely stand for hunger. Double time to {place}, together!",
                    "Food run! {hurt} needs a meal. Everyone to {place}, and stay together!",
                    "Nobody fights starving on my watch. To {place} for {hurt}, move!" }),
            Map.entry("food_done", new String[] {
                    "Bellies full, packs stocked. Back out there, squad!",
                    "That'll do. Everyone fed? Good. Back to the fight!",
                    "Fed and ready. Form up, we're going back out!" }),
            Map.entry("no_food", new String[] {
                    "{hurt} is starving and there's no food in Storage! Someone stock it up!",
                    "Storage is bare and {hurt} needs food. We'll have to fight hungry." }),

            Map.entry("retreat_self_solo", new String[] {
                    "I'm badly hurt. Falling back to {place} before they finish me off.",
                    "They got me good. I'm retreating to {place}!",
                    "Can't hold them on my own like this. Back to {place}.",
                    "That one got me good. I need to get to {place}, now.",
                    "I'm no use to anyone dead. Heading for {place} to patch up.",
                    "Too many hits, not enough of me. Pulling back to {place}.",
                    "I'll be back, but I need to mend first. Off to {place}." }),
            Map.entry("inside_alone_solo", new String[] {
                    "Made it inside. Time to eat something and rest this off.",
                    "Door's shut. I'll bandage up and catch my breath.",
                    "Safe for now. I'll rest until I can stand properly.",
                    "Inside. A bite to eat, a bit of rest, then back out there.",
                    "Nobody to cover me, so I'm staying put until I'm mended." }),
            Map.entry("inside_waiting_solo", new String[] {
                    "Made it inside. Hanging on until the Cleric gets here.",
                    "I'm in. Keeping my head down, help's on the way." }),
            Map.entry("inside_cleric_solo", new String[] {
                    "Inside at last. Time to see to my own wounds.",
                    "Safe in here. I'll patch myself up and rest." }),
            Map.entry("no_healer_solo", new String[] {
                    "No healer's coming. I'll rest it off and eat what I've got.",
                    "On my own for this one. Rest and food will have to do.",
                    "Nobody free to patch me up. I'll manage." }),
            Map.entry("recovered_solo", new String[] {
                    "Back on my feet. Back to my post.",
                    "Good as new. Time to get back out there.",
                    "All mended. Those monsters won't know what hit them.",
                    "Rested and fed. Back on watch.",
                    "That's better. The village needs me out there." }),
            Map.entry("food_self_solo", new String[] {
                    "Can't fight on an empty stomach. Quick trip to {place}, then straight back.",
                    "I'm running on empty. Off to {place} for a bite.",
                    "Starving out here. Grabbing some food from {place}." }),
            Map.entry("food_done_solo", new String[] {
                    "Fed and packed. Back on watch.",
                    "That'll do. Back out there.",
                    "Belly full, pack stocked. Back to it." }),
            Map.entry("no_food_solo", new String[] {
                    "I'm starving and Storage is bare! Someone stock it up!",
                    "No food in Storage. Guess I'm fighting hungry." }),
            Map.entry("lost_solo", new String[] {
                    "We lost {lost}. It's just me now. I'll finish this.",
                    "{lost} is gone... I'm on my own out here.",
                    "Couldn't save {lost}. I'll hold the line by myself.",
                    "Rest easy, {lost}. I'll keep watch for both of us." }),
            Map.entry("help_solo", new String[] {
                    "{lead}'s squad needs a healer. I'm heading to {place}!",
                    "They need me at {place}. On my way!",
                    "{lead}'s lot are hurt. Off to {place}, quick as I can!" }),
            Map.entry("hurt_helping_solo", new String[] {
                    "I've taken a beating too. I'm staying in here until I'm patched up.",
                    "Got hit on the way. I'm resting in here with them." }),
            Map.entry("lost_helper_solo", new String[] {
                    "I was too late for {lost}. Back to my post.",
                    "{lost} didn't make it. I'm still needed out there." }),
            Map.entry("helper_done_solo", new String[] {
                    "They're patched up. Back to my rounds.",
                    "My work here is done. Back to my post.",
                    "{lead}'s squad is good to go. I'm heading back out." }),
            Map.entry("recovered", new String[] {
                    "Everyone's back on their feet. Back to our posts!",
                    "Good as new. Let's get back out there!",
                    "We're patched up. Squad, back on duty!",
                    "All mended. Let's show those monsters what we're made of.",
                    "Rested and fed. Back to work, everyone!",
                    "That's better. Squad, form up and move out.",
                    "On your feet! The village needs us out there." }),
            Map.entry("lost", new String[] {
                    "We lost {lost}. Finish this fight, then we'll mourn.",
                    "{lost} is gone... Stay together, all of you.",
                    "We couldn't save {lost}. Back out there, and make it count.",
                    "Rest easy, {lost}. The rest of us still have a village to guard." }),
            Map.entry("lost_helper", new String[] {
                    "We were too late for {lost}. Back to our posts.",
                    "{lost} didn't make it. Come on, we're still needed." }),
            Map.entry("helper_done", new String[] {
                    "Our work here is done. Back to our posts!",
                    "They're patched up. Let's get back to our rounds.",
                    "Good work, everyone. Back to it.",
                    "{lead}'s squad is good to go. We're heading back out." }));

    /**
     * One unseeded generator shared by every caller, so the choices differ from run to run.
     */
    private static final Random RNG = new Random();
    /**
     * Last index returned for each key. It is keyed only by situation, not by speaker, so the
     * no-repeat rule spans all defenders: if one defender just said a given "joined" line, the
     * next defender to join hears a different one. The _solo keys are tracked separately from
     * their group keys, so a solo line and a group line may match in position.
     */
    private static final Map<String, Integer> last = new HashMap<>();

    /**
     * A random line for the key, substituting the given {placeholder, value} pairs. Never
     * repeats the previous choice for that key.
     */
    static String get(final String key, final String... kv) {
        // A missing key gives null here.
        final String[] lines = LINES.get(key);
        // The length check also keeps nextInt(0), which throws, from being reached.
        if (lines == null || lines.length == 0) return "";
        // The first draw is uniform over all lines.
        int i = RNG.nextInt(lines.length);
        // prev is null the first time a key is used, so that first pick is never adjusted.
        final Integer prev = last.get(key);
        // On a repeat, the step 1 + nextInt(n - 1) lands on one of the other n - 1 indices with
        // equal odds. With four lines and a previous pick of 2, a draw of 2 becomes (3 + r) % 4
        // for r in 0..2, that is 3, 0 or 1, never 2 again. A key with one line skips this and
        // repeats.
        if (lines.length > 1 && prev != null && prev == i) i = (i + 1 + RNG.nextInt(lines.length - 1)) % lines.length;
        // Recorded on every call whatever values are passed, so the memory tracks the template
        // index, not the final text.
        last.put(key, i);
        String s = lines[i];
        // kv is read as name, value, name, value. An odd trailing element has no partner and is
        // skipped by the k + 1 bound. Replacements run in order on the changing result and replace
        // every occurrence, so a value that itself contains a later name in kv is replaced as
        // well.
        for (int k = 0; k + 1 < kv.length; k += 2) s = s.replace(kv[k], kv[k + 1]);
        // Never null: unknown keys return the empty string above.
        return s;
    }

    /** The line for the key, or its {@code _solo} variant when the defender fights alone. */
    static String get(final boolean alone, final String key, final String... kv) {
        // Uses the _solo key only when alone and that key exists. Otherwise the group text is
        // used, so a lone defender still hears a "formed" line. Both branches pass kv unchanged,
        // so one set of placeholder pairs serves both variants.
        return alone && LINES.containsKey(key + "_solo") ? get(key + "_solo", kv) : get(key, kv);
    }

    /**
     * Static holder only, with no instances.
     */
    private SquadLines() {}
}
