// The village market (its commands, the caravans that deliver, the price list), supply trade with the Merchant and the
// Tradesman, the Merchant's reputation and ledger, and the night dealer, driven through the start as a player uses
// them: Oakbrook's Merchant Stall and Tradesman Fiona, and the second village, Elmstead.
package net.zentetra.additions;

import static net.zentetra.additions.StartTest.has;
import static net.zentetra.additions.StartTest.lines;
import static net.zentetra.additions.StartTest.play;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.claims.VillageClaim;
import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.server.Main;
import net.minecraft.server.dedicated.StartVillage;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MarketTradeTest {
    @TempDir
    Path run;

    /** Oakbrook's short id, as `/give ... VILLAGE` takes it (the start's villages have fixed ids). */
    static final String OAKBROOK = StartVillage.id("village").toString().substring(0, 8);

    /** The Black Market Dealer brings one lot only, 8 diamonds for the village: the supplies catalogue pinned to it, no
     *  rare goods, no netherrack, no light fingers. */
    static final String[] DEALER_DIAMONDS = {"supplies", "lots", "[\"1 minecraft:diamond 8 16\"]",
            "black_market", "rare_lots_max", "0", "black_market", "mending_chance_percent", "0",
            "black_market", "netherrack_chance_percent", "0", "black_market", "light_fingers", "false"};

    /** Oakbrook gets diamonds of its own, besides the goods its Storage starts with: 8 bought for it from the Dealer with
     *  its emeralds; each further `click 1` at him buys 8 more. */
    static final String[] STOCK_DIAMONDS = {"/give Steve minecraft:emerald 64 " + OAKBROOK, "/village dealer summon",
            "interact Black Market Dealer", "click 1"};

    static String[] join(String[]... parts) { return Stream.of(parts).flatMap(Stream::of).toArray(String[]::new); }


    /** Steve made an officer of Elmstead, so that he has a second village to buy for. From code: no console line gives a
     *  player a rank in a village he doesn't own (the host's claim screen isn't part of the start). */
    static void elmsteadOfficer(Main m) {
        VillageManagerRegistry.get(m.server).get(StartVillage.id("village/elmstead")).claim().members()
                .put(m.player.getUUID(), new VillageClaim.Member(Main.PLAYER_NAME, ClaimRank.OFFICER));
    }

    // ------------------------------------------------------------------ the market

    /** Oakbrook lists its own diamonds and Steve buys a lot at its stall for Elmstead. On the arrival day, with Steve
     *  waiting at Elmstead's stall, the lot comes by caravan; nobody unloads the mule, so at dusk it is left in a crate. */
    @Test
    void goodsListedInOneVillageAreBoughtAtItsStallAndCarriedByCaravanToAnother() throws IOException {
        StartTest.config(run, join(DEALER_DIAMONDS, new String[] {"village_market", "delivery_days", "1"}));
        String out = play(run, m -> {
            lines(m, "give minecraft:diamond");
            lines(m, STOCK_DIAMONDS);
            lines(m, "interact Fiona", "click 11", "set additions.p2p_market on", "close",
                    "/village market sell 8 4 16", "/village market", "/village market browse diamond");
            elmsteadOfficer(m);
            lines(m, "/village market buy 1 1 Elmstead", "/village market orders", "/village supplies", "use-block 13 65 -1", "close",
                    "tp 404 65 3", "tick 25000", "tick 1200", "/village market orders", "/village market ledger",
                    "tick 10500", "tp 2 65 2", "/village market ledger");
        });
        has(out, "[to Steve] Listed 8 Diamond: 2 lots of 4, 16 emeralds each.",
                "[to Steve] #1  4 x Diamond for 16 emeralds  (2 lots left)  [Buy]",
                "[to Steve]   Sells: Diamond",
                "[to Steve] Ordered 4 Diamond for 16 emeralds, arriving in 1 day",
                "[to Steve] 4 Diamond from Oakbrook to Elmstead: in 1 day",
                "Village emeralds in Storage: 24",          // the seller is paid at once, into the stall's barrel first:
                "[to Steve] Sell box: 14 items for the tradesman to sell.",   // 16 less the 10 % fee
                "[to Steve] [Elmstead] A market caravan is on its way",
                "[to Steve] [Elmstead] The market caravan has arrived at the Merchant Stall (407, 65, 3) with 1 pack mule.",
                "[to Steve] None.",
                "DELIVERED 1 order by caravan to the Merchant Stall at 407, 65, 3",
                "[Elmstead] It got dark before the mules were unloaded, so the driver left the rest in a crate beside the Merchant Stall",
                "Day 2 COMPLETED order 2: delivered to Elmstead",
                "Day 1 SOLD 4 Diamond to Steve (Elmstead) for 16, fee 2, paid 14 into the stall's barrel");
    }

    /** What the market refuses, each in the order its checks run: the price band from the price list, stock the village
     *  doesn't own, no item or one never for sale, no other village to receive the goods, more lots than listed, no such
     *  listing, too few village emeralds (mined ones don't count), and an order away from the stall. */
    @Test
    void theMarketRefusesWhatItsRulesForbid() throws IOException {
        StartTest.config(run, DEALER_DIAMONDS);
        String out = play(run, m -> {
            lines(m, "give minecraft:diamond", "interact Fiona", "click 11", "set additions.p2p_market on", "close");
            lines(m, STOCK_DIAMONDS);
            lines(m, "click 1", "click 1", "click 1", "close",       // 32 diamonds for Oakbrook; 16 of its emeralds left
                    "/village market sell 8 4 40", "/village market sell 33 4 16", "select 8", "/village market sell 8 4 16",
                    "select 1", "/village market sell 8 4 16", "select 0", "/village market sell 8 4 16", "/village market buy 1 1");
            elmsteadOfficer(m);
            lines(m, "give minecraft:emerald 64", "/village market buy 1 3", "/village market buy 7 1", "/village market buy 1 2",
                    "tp -20 65 20", "/village market buy 1 1");
        });
        has(out, "[to Steve] A lot of 4 Diamond can be 12 to 24 emeralds.",   // the price list's 4 a diamond, -20 % to +50 %
                "[to Steve] Storage has 32 Diamond of the village's own.",
                "[to Steve] Hold one of the item you want to list",
                "[to Steve] Emerald can't be sold on the market.",
                "[to Steve] You need a village of your own (owner, officer or friend) for the goods to go to.",
                "[to Steve] There are only 2 lots left.",
                "[to Steve] That isn't for sale.",
                "[to Steve] That costs 32 emeralds; you have 16 village ones (mined emeralds don't count).",
                "[to Steve] Order at Oakbrook's Merchant Stall, or beside its Tradesman.");
        assertFalse(out.contains("Ordered "), out);
    }

    /** The rules a seller sets on a listing: its price (within the band), a pause that hides it, members only, and a
     *  player blocked and let back in (Steve, the owner, then gets as far as needing a village to buy for). */
    @Test
    void aSellerPricesPausesAndGatesItsListings() throws IOException {
        StartTest.config(run, DEALER_DIAMONDS);
        String out = play(run, m -> {
            lines(m, "give minecraft:diamond");
            lines(m, STOCK_DIAMONDS);
            lines(m, "interact Fiona", "click 11", "set additions.p2p_market on", "close", "/village market sell 8 4 16",
                    "/village market price 1 30", "/village market price 1 20", "/village market price 7 20",
                    "/village market pause 1", "/village market", "/village market buy 1 1", "/village market resume 1",
                    "/village market members_only true", "/village market", "/village market block Steve", "/village market buy 1 1",
                    "/village market unblock Steve", "/village market buy 1 1", "/village market members_only false");
        });
        has(out, "> /village market price 1 30\n[to Steve] This lot can be 12 to 24 emeralds.",
                "[to Steve] 4 x Diamond now 20 emeralds a lot.",
                "[to Steve] No listing 7 here.",
                "[to Steve] 4 x Diamond paused: hidden from buyers.",
                "[to Steve] #1  4 x Diamond for 20 emeralds  (2 lots left, paused)  \n",
                "> /village market buy 1 1\n[to Steve] That isn't for sale.",
                "[to Steve] 4 x Diamond is for sale again.",
                "[to Steve] Only the village's owner, officers and friends can buy now.",
                "[to Steve] 1 of 3 listings, members only",
                "[to Steve] Steve can't buy from Oakbrook's shop.",
                "[to Steve] Oakbrook won't trade with you.",
                "[to Steve] Steve can buy from Oakbrook's shop.",
                "> /village market buy 1 1\n[to Steve] You need a village of your own",
                "[to Steve] Anyone can buy now (except blocked and Hostile players).");
    }

    /** A listing taken back puts its goods back in Storage (they list again); the shop closes by its Tradesman's switch
     *  (the close command points there), keeping its listings but selling nothing. */
    @Test
    void aListingTakenBackReturnsToStorageAndTheTradesmansSwitchClosesTheShop() throws IOException {
        StartTest.config(run, DEALER_DIAMONDS);
        String out = play(run, m -> {
            lines(m, "give minecraft:diamond");
            lines(m, STOCK_DIAMONDS);
            lines(m, "interact Fiona", "click 11", "set additions.p2p_market on", "close",
                    "/village market sell 8 4 16", "/village market remove 1", "/village market", "/village market sell 8 4 16",
                    "/village market close", "interact Fiona", "click 20", "set additions.p2p_market off", "close",
                    "/village market", "/village market browse", "/village market buy 2 1", "/village market sell 4 4 16");
        });
        has(out, "[to Steve] Taken off the market; the goods are back in Storage.",
                "[to Steve] == Oakbrook market ==\n[to Steve] Nothing listed.",
                "> /village market sell 8 4 16\n[to Steve] Listed 8 Diamond: 2 lots of 4, 16 emeralds each.\n> /village market close",
                "[to Steve] Use the P2P Market switch on your Tradesman's settings page.",
                "[to Steve] == Oakbrook market (closed) ==\n[to Steve] #2  4 x Diamond for 16 emeralds  (2 lots left)  \n",
                "[to Steve] No shops right now.",
                "[to Steve] Oakbrook's shop is closed.",
                "[to Steve] Turn on P2P Market on your Tradesman's settings page first.");
    }

    /** A Wanted order, posted in Elmstead, sets its price aside from the village emeralds Steve carries (a cancelled one
     *  gives them back to Storage); Oakbrook fills it from its own Storage, paid from what was set aside less the fee. */
    @Test
    void aWantedOrderSetsItsPriceAsideAndIsFilledFromAnotherVillagesStorage() throws IOException {
        StartTest.config(run, DEALER_DIAMONDS);
        String out = play(run, m -> {
            elmsteadOfficer(m);
            lines(m, "give minecraft:diamond", "tp 404 65 3", "/village market want 2 4 16",
                    "/give Steve minecraft:emerald 60 " + StartVillage.id("village/elmstead").toString().substring(0, 8),
                    "/village market want 2 4 16", "/village market want 1 4 99", "/village market want 1 4 12", "/village market unwant 2",
                    "/village market wanted", "/village market fill 1 1", "tp 2 65 2");
            lines(m, STOCK_DIAMONDS);
            lines(m, "close", "/village market fill 1 3", "/village market fill 1 1", "/village supplies", "use-block 13 65 -1", "close",
                    "/village market orders");
        });
        has(out, "That sets aside 32 emeralds; you have 0 village ones (mined emeralds don't count).",
                "[to Steve] Wanted: 8 Diamond, 16 emeralds a lot of 4. 32 emeralds set aside; open for 7 days.",
                "[to Steve] A lot of 4 Diamond can be 12 to 24 emeralds.",
                "[to Steve] Order for Diamond cancelled. 12 emeralds went back into Storage.",
                "[to Steve] #1  Elmstead wants 2 lots of 4 x Diamond, pays 16 emeralds a lot  (7 days left)",
                "[to Steve] That's Elmstead's own order.",
                "[to Steve] Sold 8 Diamond to Elmstead for 32 emeralds",   // two lots filled of the three asked
                "[to Steve] That order is gone.",
                "Village emeralds in Storage: 24",                          // the pay goes to the stall's barrel first:
                "[to Steve] Sell box: 29 items for the tradesman to sell.",   // 32 less the fee
                "[to Steve] 8 Diamond from Oakbrook to Elmstead: in 3 days");
        assertFalse(out.contains("[to Steve] #2 "), out);
    }

    /** The price list values what the village owns, shown on its Tradesman's market page: a diamond by its own entry, a
     *  stone by ZenteTra's price for a stack, an enchanted book by the book plus its Mending. The Dealer brings them (and
     *  the Mending book goes into Storage as village goods). */
    @Test
    void thePriceListValuesTheVillagesGoodsByNameStackPriceAndEnchantment() throws IOException {
        StartTest.config(run, "supplies", "lots", "[\"1 minecraft:diamond 8 16\", \"1 minecraft:stone 64\"]",
                "black_market", "rare_lots_max", "0", "black_market", "mending_chance_percent", "100",
                "black_market", "village_goods", "[\"minecraft:enchanted_book\"]",
                "black_market", "netherrack_chance_percent", "0", "black_market", "light_fingers", "false");
        String out = play(run, m -> lines(m, "/give Steve minecraft:emerald 64 " + OAKBROOK, "/give Steve minecraft:emerald 64 " + OAKBROOK,
                "/village dealer summon", "interact Black Market Dealer", "click 2", "click 3", "click 1",   // the supplies, then Mending
                "interact Fiona", "click 11", "set additions.p2p_market on", "click 9"));
        has(out, "x Diamond\n      | In Storage: 8, worth 4.0 each\n",
                "x Stone\n      | In Storage: 96, worth 0.1 each\n",   // 32 of the start's and 64 brought
                "x Enchanted Book\n      | In Storage: 1, worth 65.0 each\n");
    }

    // ------------------------------------------------------------------ supplies, the Merchant, his ledger

    /** The Merchant comes on the second morning; his trader menu sells supply lots for the village's own emeralds, into
     *  its Storage, and what is spent raises the village's level with him and the buyer's standing. With an empty hand a
     *  sneak-click opens his own supply screen, where a lot is bought as from any trader. */
    @Test
    void theMerchantComesOnTheSecondMorningAndSellsSuppliesForTheVillagesEmeralds() throws IOException {
        StartTest.config(run, "supplies", "lots", "[\"1 minecraft:diamond 8 16\"]");
        String out = play(run, m -> lines(m, "/village supplies", "tick 23999", "/village merchant", "tick 200",
                "interact Merchant", "click 1", "/give Steve minecraft:emerald 40 " + OAKBROOK, "click 1", "close",
                "/village merchant", "/village supplies", "select 8", "sneak-interact Merchant", "click 30", "click 0", "click 2",
                "/village supplies"));
        has(out, "[to Steve] No trader is in the village right now.",
                "[to Steve] The Merchant isn't in the village right now.",
                "    slot 1: 8 x Diamond\n      | 16 emeralds, 4 left\n      | Needs 16 village emeralds\n",
                "> click 1\n[to Steve] (action bar) You need 16 of Oakbrook's emeralds.",
                "[to Steve] (action bar) Bought 8x Diamond: it's in Storage.",
                "[to Steve] The Merchant now trades with Oakbrook at Apprentice: he stays 25% longer, 5% off supplies.",
                "[to Steve] You: Stranger (16 / 24 to Familiar)",
                "Bought: Diamond x8 (-16 emeralds)",                         // his ledger, in the same menu
                ": 8x Diamond for 16 (3 left)",
                "[to Steve] (menu) Supplies\n");
        String screen = out.substring(out.indexOf("(menu) Supplies"));
        assertTrue(screen.contains("(action bar) Bought 8x Diamond: it's in Storage.") && screen.contains(" (2 left)"), out);
    }

    /** His request (pinned to 8 diamonds) is handed over from what Steve carries, paying into Storage; the operator's
     *  level and standing commands, and the ledger page in his menu that keeps the visit. */
    @Test
    void theMerchantsRequestIsHandedOverAndHisLedgerKeepsTheVisit() throws IOException {
        StartTest.config(run, "merchant", "request_items", "[\"minecraft:diamond 8\"]");
        String out = play(run, m -> lines(m, "/village merchant handover", "tick 24200", "/village merchant handover",
                "give minecraft:diamond 8", "/village merchant handover", "/village supplies", "/village merchant",
                "/village merchant setlevel expert", "/village merchant setstanding trusted", "/village merchant", "interact Merchant"));
        has(out, "[to Steve] The Merchant isn't asking Oakbrook for anything right now.",
                "[to Steve] The Merchant is in Oakbrook and wants 8 Diamond: he'll pay 48 emeralds into Storage",
                "[to Steve] He wants 8 Diamond. You have 0 of the village's own and Storage has 0.",
                "[to Steve] Steve handed the Merchant 8 Diamond: 48 emeralds in Storage, and the Merchant thinks better of Oakbrook.",
                "[to Steve] The Merchant now knows you as a Familiar customer: 3% off what you buy.",
                "Village emeralds in Storage: 72",
                "[to Steve] This visit's request (8 Diamond) has been handed over.",
                "[to Steve] Oakbrook is now Expert with the Merchant (160 reputation).",
                "[to Steve] You're now Trusted with the Merchant in Oakbrook (96)",
                "[to Steve] Level: Expert (160 / 320 to Master)",
                "      | Request: 8 Diamond, handed over by Steve\n      | Reputation +24, reaching Apprentice\n");
    }

    /** Steve sleeps, by night, in Elmstead's one tavern bed, which the Merchant booked when he came in the morning: his
     *  camp finds its bed taken, and Elmstead and Steve lose reputation with him. */
    @Test
    void aPlayerAsleepInTheBedTheMerchantBookedCostsTheVillageAndHimReputation() throws IOException {
        String out = StartTest.start(run, "tick 24000\ntp 395 65 4\ntick 13000\nuse-block 395 65 6\ntick 1\n");
        has(out, "[to Steve] The Merchant won't forget who took his bed: Elmstead and you each lose 24 reputation with him.",
                "Merchant: bed taken in Elmstead by Steve (-0 village, -24 player reputation)");
    }

    /** With buying switched on and its spare set on its settings page (keep 20 of the 24), the Tradesman goes to the
     *  Merchant by himself, takes the 4 spare emeralds and buys what they buy: two 2-emerald lots, into Storage. First in
     *  this JVM: the mod keeps a Tradesman's trip timers, by his id, from one start to the next. */
    @Test
    @Order(1)
    void theTradesmanBuysSuppliesFromTheMerchantWithTheVillagesSpareEmeralds() throws IOException {
        StartTest.config(run, "supplies", "lots", "[\"1 minecraft:diamond 8 2\", \"1 minecraft:gold_ingot 8 2\"]");
        String out = play(run, m -> lines(m, "interact Fiona", "click 11",
                "set additions.keep_emeralds 20", "close", "/village supplies tradesman on", "tick 24200", "tick 1200", "/village supplies"));
        has(out, "[to Steve] Set \"Buy supplies from traders\" on for 1 Tradesman.",
                "Supplies: Oakbrook's Tradesman bought 8x Diamond for 2 emerald(s)",
                "Supplies: Oakbrook's Tradesman bought 8x Gold Ingot for 2 emerald(s)",
                "Village emeralds in Storage: 20",
                "8x Diamond for 2 (3 left)");
    }

    // ------------------------------------------------------------------ the night dealer

    /** The night dealer comes on the night his schedule books (pinned to every night, with a Mending book always among
     *  his rare goods): his menu sells supplies into Storage for the village's emeralds; a rare deal the Guard sees
     *  makes him bolt, and the suspicion puts his next visit off. */
    @Test
    void theNightDealerComesAtNightSellsThroughHisMenuAndBoltsWhenTheWatchSeesARareDeal() throws IOException {
        StartTest.config(run, "supplies", "lots", "[\"1 minecraft:diamond 8 16\"]", "black_market", "min_nights", "1",
                "black_market", "max_nights", "1", "black_market", "rare_lots_max", "0", "black_market", "mending_chance_percent", "100",
                "black_market", "netherrack_chance_percent", "0", "black_market", "light_fingers", "false",
                "black_market", "followed_home", "false");
        String out = play(run, m -> {
            lines(m, "tick 18100", "/village dealer status", "tick 19000", "/village blackmarket", "interact Black Market Dealer", "/give Steve minecraft:emerald 64 " + OAKBROOK,
                    "click 2");
            // Cedric the Guard steps up beside him: where he stands is in the log line of his coming.
            Matcher at = Pattern.compile("the Dealer came to Oakbrook at (-?\\d+), (-?\\d+), (-?\\d+)").matcher(StartTest.printed());
            assertTrue(at.find(), StartTest.printed());
            lines(m, "tp Cedric " + at.group(1) + " " + at.group(2) + " " + (Integer.parseInt(at.group(3)) + 2), "click 1",
                    "/village dealer status");
        });
        has(out, "> /village dealer status\n[to Steve] Oakbrook: next visit in 1 night(s)",   // not the first night
                "[to Steve] [Village] Someone's been seen lurking by the",
                "with 2 lots (a Mending book)",
                "  He's in Oakbrook now, waiting by the",
                "    slot 0: 1 x Black Market Dealer (Oakbrook)\n      | You have 0 village emeralds.",   // no level bar
                "    slot 1: 1 x Enchanted Book\n      | Rare: 48 emeralds, 1 left\n      | Needs 48 village emeralds\n",
                "[to Steve] (action bar) Bought 8x Diamond: it's in Storage.",
                "[to Steve] [Village] The watch spotted the deal! The Dealer bolted into the night, and won't be back for a while.",
                "[to Steve] (action bar) Bought 1x Enchanted Book. \"Pleasure doing business.\" The watch saw it! He bolts.",
                "[to Steve] (received) 1 x Enchanted Book",
                "[to Steve] Oakbrook: next visit in 3 night(s), suspicion 2");
        assertTrue(out.indexOf("Someone's been seen lurking") > out.indexOf("> tick 19000"), out);   // but the second
    }
}
