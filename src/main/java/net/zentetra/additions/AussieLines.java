/*
 * Holds Australian-styled dialogue and name pools for NPCs. role folds a Profession into one of
 * six speech groups, and lines returns the text pool for a group and a kind of interaction. The
 * fixed NIGHT, RAIN, HURT and RARE pools and the name lists sit alongside, and count totals every
 * line. Lines may contain {n} and {p} tokens, which nothing in this class replaces.
 */
package net.zentetra.additions;

import com.alex.test.village.villagers.core.Profession;

final class AussieLines {

    private AussieLines() {}

    /**
     * Speech groups; several professions share one.
     */
    enum Role { FARM, GUARD, CAPTAIN, ROUGH, TOWNSFOLK, JOBLESS }

    /**
     * Kinds of interaction a pool of lines is kept for.
     */
    enum Action { FIRST, GREET, LOOK, CLICK }

    /**
     * A null profession counts as jobless, and Archers speak as Guards. Any profession not listed
     * falls to TOWNSFOLK, including one added to the enum later.
     */
    static Role role(Profession p) {
        if (p == null) return Role.JOBLESS;
        return switch (p) {
            case FARMER, RANCHER, BUTCHER, COOK, DRUID -> Role.FARM;
            case GUARD, ARCHER -> Role.GUARD;
            case CAPTAIN -> Role.CAPTAIN;
            case LUMBERJACK, MINER, BUILDER, BLACKSMITH -> Role.ROUGH;
            case NONE, CHILD -> Role.JOBLESS;
            default -> Role.TOWNSFOLK;
        };
    }

    /**
     * Both switches cover every constant without a default, so a new Role or Action will not
     * compile until it is given its own pools. A new array is built on each call, so changing a
     * returned array does not affect later calls. Each group has 3 FIRST, 6 GREET, 4 LOOK and 4
     * CLICK lines, except JOBLESS, which has 2, 4, 2 and 2.
     */
    static String[] lines(Role r, Action a) {
        return switch (r) {
            case FARM -> switch (a) {
                case FIRST -> new String[]{
                        "G'day! Name's {n}. If you're after a feed, you've come to the right spot.",
                        "Oh, a new face! Welcome, mate. Mind the cow pats.",
                        "Strewth, a visitor! Pull up a hay bale, {p}."};
                case GREET -> new String[]{
                        "How ya goin', {p}? Crops are lookin' bonzer this arvo.",
                        "Hooroo! Grab a spud on your way past, there's heaps.",
                        "She'll be right, mate. Rain or shine, the paddock gets done.",
                        "Fair dinkum, these chooks lay better than anywhere.",
                        "Oi, {p}! Don't step on me pumpkins.",
                        "Busy as a one-armed farmer out here. Cheers for poppin' by."};
                case LOOK -> new String[]{
                        "Somethin' on me face, mate?",
                        "Stare any harder and you'll grow a carrot.",
                        "Yeah, nah, I'm not for sale.",
                        "Want a spud? Just ask."};
                case CLICK -> new String[]{
                        "No worries, what can I do ya for?",
                        "Righto, but be quick. The sheep won't shear 'emselves.",
                        "Ta for droppin' in. Need a hand?",
                        "If it's tucker you're after, check Storage first."};
            };
            case GUARD -> switch (a) {
                case FIRST -> new String[]{
                        "Hold up! Oh, you're right. G'day, I'm {n}. I keep the place safe.",
                        "New in town? Stick close to the torches and you'll be sweet.",
                        "Name's {n}. Anything nasty comes over that hill, I'll sort it."};
                case GREET -> new String[]{
                        "Patrol's quiet today. Just how I like it, {p}.",
                        "Seen any zombies about? I'm itchin' for a blue.",
                        "Keep your wits about ya, mate. Creepers don't knock.",
                        "All clear on my end. You right?",
                        "Oi {p}, walkin' round without armour? Brave or daft.",
                        "Nothin' gets past me. Well, except that one chook."};
                case LOOK -> new String[]{
                        "Eyes front, mate.",
                        "I'm watchin' the hills, not you.",
                        "On duty. No yarnin' just now.",
                        "Don't sneak up on a bloke with a weapon."};
                case CLICK -> new String[]{
                        "Make it quick, I'm on watch.",
                        "Need an escort? Ha, just kiddin'. Mostly.",
                        "Report: all quiet. Too quiet, if ya ask me.",
                        "Got a problem? Point me at it."};
            };
            case CAPTAIN -> switch (a) {
                case FIRST -> new String[]{
                        "Captain {n}. This lot answer to me, and I answer to the town.",
                        "So you're {p}. Heard about ya. Welcome aboard.",
                        "Right, introductions. I'm {n}, I run the guard. Don't make me regret it."};
                case GREET -> new String[]{
                        "Troops are fed, sharp and ready. Good on ya for keepin' us stocked.",
                        "Another quiet day, {p}. That's no accident.",
                        "If the raiders come, we'll give 'em a proper Aussie welcome.",
                        "Stand up straight when the Captain's talkin'. Ha! Relax, mate.",
                        "Keep the forge busy and my lot'll keep you breathin'.",
                        "Reckon we could use a few more archers on the wall, {p}."};
                case LOOK -> new String[]{
                        "Inspectin' the troops, are we?",
                        "At ease, mate.",
                        "Captain's busy. Salute or move on.",
                        "Somethin' to report?"};
                case CLICK -> new String[]{
                        "Captain {n}, at your service. Mostly.",
                        "Speak up, {p}. What's the word?",
                        "Orders are orders, but I'll hear ya out.",
                        "Make it count, I've got a wall to man."};
            };
            case ROUGH -> switch (a) {
                case FIRST -> new String[]{
                        "Yeah? What d'ya want? Oh. I'm {n}. Don't touch me tools.",
                        "New bloke, eh. Stay outta the way and we'll get along fine.",
                        "{n}. I work, I eat, I sleep. That's about it."};
                case GREET -> new String[]{
                        "Oi! Shift it, {p}, you're in me way.",
                        "Flamin' hard yakka today. Don't just stand there.",
                        "Bloody axe is blunt again. Strewth.",
                        "Get a real job, ya bludger. Ha. Nah, you're alright.",
                        "If ya not carryin' logs or ore, keep walkin'.",
                        "Me back's stuffed, me hands are stuffed, but the job's done."};
                case LOOK -> new String[]{
                        "Whaddaya lookin' at?",
                        "Take a photo, it'll last longer.",
                        "Don't just gawk, grab a shovel.",
                        "Yeah, yeah, I'm filthy. So what?"};
                case CLICK -> new String[]{
                        "Make it snappy, I'm flat out.",
                        "What now? Spit it out.",
                        "Another job? Course there is.",
                        "If it's broke, leave it in Storage. I'll get to it. Eventually."};
            };
            case TOWNSFOLK -> switch (a) {
                case FIRST -> new String[]{
                        "Well, g'day! I'm {n}. Lovely to meet ya, {p}.",
                        "Oh, how good! A new face. Welcome to town, mate.",
                        "{n}'s the name. Ask me anything, I know everyone's business."};
                case GREET -> new String[]{
                        "How's it goin', {p}? Beaut day for it.",
                        "Fancy a cuppa? Kettle's always on.",
                        "Heard the latest? Nah? Fair enough, neither have I.",
                        "Good on ya for keepin' this town tickin', {p}.",
                        "Reckon I'll write a song about you one day. A short one.",
                        "Ripper of a town we've got here. You did good."};
                case LOOK -> new String[]{
                        "Lookin' for directions, mate?",
                        "Ha, caught ya lookin'!",
                        "Need somethin', mate?",
                        "Yeah, I'm a bit of a looker, aren't I?"};
                case CLICK -> new String[]{
                        "What can I do ya for, {p}?",
                        "No dramas, I've got a minute.",
                        "Ah, perfect timin'. I was just gettin' bored.",
                        "Ask away, mate."};
            };
            case JOBLESS -> switch (a) {
                case FIRST -> new String[]{
                        "G'day! I'm {n}. Between jobs at the moment, if ya know what I mean.",
                        "Oh, hey! Got any work goin'? Nah? No worries."};
                case GREET -> new String[]{
                        "Just havin' a bit of a sit, {p}. Long day of not workin'.",
                        "Give us a job and I'll be right as rain.",
                        "Reckon I'd make a decent farmer. Or a guard. Or anythin', really.",
                        "Arvo, mate. Ya got any jobs goin'?"};
                case LOOK -> new String[]{
                        "Lookin' for a worker? I'm free!",
                        "Yeah, I'm available."};
                case CLICK -> new String[]{
                        "Put me to work, I'm keen as mustard.",
                        "Anythin' at all. I'm not fussy."};
            };
        };
    }


    /**
     * The pools below are not tied to a group or Action. Unlike the results of lines, these static
     * arrays are the same objects for every caller.
     */
    static final String[] NIGHT = {
            "Bit late to be wanderin', isn't it, {p}?",
            "Watch out for the drop bears tonight. Nah, kiddin'. Probably.",
            "Stars are out. Reckon I'll hit the hay soon.",
            "Creepers love the dark. Stay near the torches, mate.",
            "Should be in bed, I should. Hooroo."};

    static final String[] RAIN = {
            "Bucketin' down, isn't it? Good for the crops, I s'pose.",
            "Proper soakin'. Get under cover, ya drongo.",
            "Rainin' cats and dingoes out here.",
            "Wetter than a frog's armpit. Lovely.",
            "Sky's havin' a proper cry today."};

    /**
     * HURT and NIGHT lines may use {p}; RAIN lines carry no token.
     */
    static final String[] HURT = {
            "Strewth, you look stuffed! Go see the Cleric.",
            "Crikey, mate, you're bleedin'. Grab a feed and a lie down.",
            "You right? You look like you've wrestled a croc.",
            "Have a sit, {p}. You're crook as."};

    static final String[] RARE = {
            "Throw another chop on the barbie, {p}!",
            "Ever seen a drop bear? No? That's how they get ya.",
            "Mate. Mate. Mate. ...Mate.",
            "Aussie Aussie Aussie! ...Ah, nobody ever finishes it."};

    /**
     * Walks every Role and Action pair through lines, so new groups or lines are counted without
     * changes here. The total is 18 fixed lines, plus five groups of 17 and JOBLESS's 10, which
     * makes 113.
     */
    static int count() {
        int n = NIGHT.length + RAIN.length + HURT.length + RARE.length;
        for (Role r : Role.values()) {
            for (Action a : Action.values()) {
                n += lines(r, a).length;
            }
        }
        return n;
    }


    /**
     * 36 given names, which sit alongside the 20 surnames below.
     */
    static final String[] FIRST_NAMES = {
            "Shazza", "Davo", "Gazza", "Robbo", "Macca", "Johnno", "Kylie", "Shane", "Bruce", "Sheila",
            "Darryl", "Narelle", "Wayne", "Trev", "Kev", "Dazza", "Thommo", "Stevo", "Muzza", "Tezza",
            "Matilda", "Banjo", "Clancy", "Ned", "Bronwyn", "Kaz", "Jacko", "Sharon", "Brett", "Craig",
            "Lachie", "Bec", "Jodie", "Mick", "Noelene", "Shelley"};

    static final String[] LAST_NAMES = {
            "Wilson", "McKenzie", "O'Brien", "Kelly", "Murphy", "Fraser", "Mitchell", "Campbell",
            "Gallagher", "Sullivan", "Doyle", "Ryan", "Brennan", "Callaghan", "Henderson", "Hughes",
            "Walsh", "Kennedy", "Barker", "Blackwood"};
}
