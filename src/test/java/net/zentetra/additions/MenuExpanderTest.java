// Menu Expander's screens as the mod fills them, opened from the start as a player opens them: a Tradesman's settings
// page and the village market on her trade page, a villager's skill panel, and the Mayor's Customise page. (The Bounty
// Board's screen is BountiesStandingTest's; the Mayor's shop is DefenceTest's; More rules is ModStartTest's.)
package net.zentetra.additions;

import static net.zentetra.additions.MarketTradeTest.DEALER_DIAMONDS;
import static net.zentetra.additions.MarketTradeTest.STOCK_DIAMONDS;
import static net.zentetra.additions.StartTest.config;
import static net.zentetra.additions.StartTest.has;
import static net.zentetra.additions.StartTest.lines;
import static net.zentetra.additions.StartTest.play;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuExpanderTest {
    @TempDir
    Path run;

    /** The P2P Market switch on Fiona's settings page (a row Menu Expander adds), then her trade page: a click on a
     *  Storage row lists the diamonds with the form's count, lot and price, a click on the lot buys one for Elmstead
     *  (the chosen destination), and the listing's own row pauses it (left) and takes it off (right). */
    @Test
    void theSettingsPageTurnsTheMarketOnAndTheTradePageListsBuysPausesAndTakesOff() throws IOException {
        config(run, DEALER_DIAMONDS);
        String out = play(run, m -> {
            lines(m, STOCK_DIAMONDS);
            lines(m, "interact Fiona", "click 11", "click 2", "click 9", "set count 8", "set lot 4", "set price 16", "click 6",
                    "click 1", "click 3", "click 2 right");
        });
        has(out, "> interact Fiona\n[to Steve] (menu) Fiona: trade\n    slot 0: 1 x Nothing to trade here\n",
                "> click 2\n[to Steve] (menu) Fiona: settings\n",
                "    slot 2: 1 x additions.p2p_market: on\n      | Default: off\n",
                "[to Steve] (menu) Fiona: trade\n    slot 0: 1 x Oakbrook market\n",
                "    slot 1: 1 x Deliver to Elmstead\n      | 408, 65, 0 (406 blocks)\n      | (chosen)\n",
                "    slot 6: 1 x Diamond\n      | In Storage: 8, worth 4.0 each\n      | Click to list it\n",
                "      | Listing 8 in lots of 4 at 16 emeralds a lot (set count N, set lot N, set price N)\n",
                "[to Steve] (action bar) Listed 8 Diamond: 2 lots of 4, 16 emeralds each.",
                "    slot 1: 4 x Diamond\n      | For sale #1: 4 a lot, 16 emeralds a lot, 2 lots left\n      | Click to buy\n",
                "[to Steve] (action bar) Ordered 4 Diamond for 16 emeralds, arriving in 3 days",
                "      | Your listing #1: 4 a lot, 16 emeralds a lot, 1 lots left (4 in stock)\n      | Price band 12 to 24\n",
                "[to Steve] (action bar) 4 x Diamond paused: hidden from buyers.",
                "[to Steve] (action bar) Taken off the market; the goods are back in Storage.",
                "    slot 6: 1 x Diamond\n      | In Storage: 4, worth 4.0 each\n");
    }

    /** A tree without levels of its own (the Farmer's) goes by the villager's level in its job: once an operator sets
     *  Bram to 60, the panel shows the two milestones passed as reached and the next as not yet. The Tradesman's tree
     *  has its own level and experience. */
    @Test
    void theSkillPanelShowsWhichUnlocksAVillagersLevelHasReached() throws IOException {
        String out = StartTest.start(run, String.join("\n", "interact Bram", "/villager level FARMER 60 Bram", "interact Bram",
                "interact Fiona", "click 10", ""));
        has(out, "> interact Bram\n[to Steve] (menu) Bram: skills\n    slot 0: 1 x Skill level 1\n    slot 1: 1 x Level 25: Green Thumb\n"
                        + "      | Green Thumb: 10% chance a crop it plants starts one growth stage ahead.\n      | Not yet\n",
                "[to Steve] Bram's Farmer skill is now level 60.",
                "    slot 0: 1 x Skill level 60\n",
                "    slot 2: 1 x Level 50: Seed Saver\n      | Seed Saver: 1 wheat or beetroot harvest in 3 gives an extra seed,"
                        + " carried to Storage.\n      | Reached\n",
                "    slot 3: 1 x Level 75: Wide Rows\n      | Wide Rows: A harvest also takes one ripe crop of the same kind beside"
                        + " it in the row.\n      | Not yet\n",
                "> click 10\n[to Steve] (menu) Fiona: skills\n    slot 0: 1 x Skill level 1\n",
                "      | Experience: 0 of 4,000 experience. 16 more to level 2. Earns 0.5 per item sold (up to 40 items a day)"
                        + " and 2 per emerald earned, at most 49 a day.\n      | Reached\n",
                "    slot 2: 1 x Level 25: Reads the market\n",
                "    slot 6: 1 x Sale price\n      | Share of the Merchant's live price it gets (never below the normal price)\n"
                        + "      | 100% to 120%\n");
    }

    /** The Builder's Thrifty chance runs from level 25, as the Thrifty milestone does: its row shows the chance from there. */
    @Test
    void theBuildersThriftyChanceRowShowsItsValuesFromLevel25() throws IOException {
        has(StartTest.start(run, "interact Emil\n"),
                "    slot 8: 1 x Thrifty chance\n      | Chance a placed block costs nothing\n      | 10% to 20%, from level 25\n");
    }

    /** The Mayor's Customise page: the village's open bounties; a click picks a name style (the dashboard then uses it),
     *  `set motto` stores a motto and refuses one with marks a motto can't have, and a click switches "the". */
    @Test
    void theCustomisePageSetsTheVillagesNameStyleAndMotto() throws IOException {
        String out = StartTest.start(run, String.join("\n", "tick 600", "interact Ivo", "click 10", "click 4",
                "set motto By the bell", "set motto <b>", "click 1", "/village dashboard", ""));
        has(out, "> click 10\n[to Steve] (menu) Oakbrook: Customise\n    slot 0: 1 x Name style: none\n",
                "      | Open bounties: 5\n",
                "    slot 4: 1 x Style city_of (chosen)\n      | City of Oakbrook\n",
                "      | Motto: By the bell\n",
                "[to Steve] (action bar) A motto can only have letters, numbers, spaces and ' - . , ! ? & : ; ( ) \"",
                "    slot 1: 1 x Writes \"the\": no\n",
                "[to Steve] Dashboard: City of Oakbrook");
        assertFalse(out.contains("Motto: <b>"), out);
    }

    /** Words typed on the Customise page (`set custom`) stay in its words field, and a click on a custom style sends them. */
    @Test
    void aCustomStyleIsPickedWithTheWordsTypedOnTheCustomisePage() throws IOException {
        String out = StartTest.start(run, String.join("\n", "interact Ivo", "click 10", "set custom Red Hills", "click 13",
                "/village dashboard", ""));
        has(out, "    slot 13: 1 x Style custom_prefix (chosen)\n", "[to Steve] Dashboard: Red Hills Oakbrook");
    }
}
