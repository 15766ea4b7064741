// The village market (commands, MarketMenu, price list, deliveries), supply trade, the Merchant's reputation and
// ledger, and the night dealer, driven through the start (its Merchant Stalls and its second village, Elmstead); what
// the start lacks (a visiting Merchant, the P2P Market row) is set up beside it through the host stand-in.
package net.zentetra.additions;

import static net.zentetra.additions.StartTest.lines;
import static net.zentetra.additions.StartTest.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alex.test.DynamicVillages;
import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.claims.VillageClaim;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import com.alex.test.village.villagers.tradesman.settings.TradesmanSettingsSchema;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.dedicated.StartVillage;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.zentetra.menuexpander.api.MarketSource;
import net.zentetra.menuexpander.api.MenuExpanderApi;
import net.zentetra.menuexpander.api.TraderStock;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketTradeTest {
    @TempDir
    Path run;

    private static String id8(VillageManager v) { return v.getVillageId().toString().substring(0, 8); }

    /** The P2P Market switch on a Tradesman's settings page (a row Menu Expander adds to the host's schema). */
    private static void marketSwitch(Main m, String tradesman, boolean on) {
        ProfessionSettings.of((NpcEntity) m.find(tradesman), TradesmanSettingsSchema.SCHEMA).setBool(VillageMarket.SWITCH, on);
    }

    /** Oakbrook with its shop switched on, 8 of its own diamonds in Storage. */
    private static void shop(Main m) {
        marketSwitch(m, "Fiona", true);
        VillageStock.put(m.overworld, m.village, new ItemStack(Items.DIAMOND, 8));
    }

    /** The start's second village (Alex's, 400 blocks east), with Steve made one of its officers: where bought goods go. */
    private static VillageManager elmstead(Main m) {
        VillageManager v = VillageManagerRegistry.get(m.server).get(StartVillage.id("village/elmstead"));
        v.claim().members().put(m.player.getUUID(), new VillageClaim.Member(Main.PLAYER_NAME, ClaimRank.OFFICER));
        return v;
    }

    /** The host's Merchant arriving in the village, as its visitor manager records a visit. */
    private static VisitorEntity merchant(Main m) {
        VisitorEntity v = DynamicVillages.VISITOR.get().create(m.overworld);
        v.setVillageId(m.village.getVillageId());
        v.setCustomName(Component.literal("Merchant"));
        v.moveTo(3.5, 65, 3.5, 0f, 0f);
        m.overworld.addFreshEntity(v);
        m.village.visitors().merchantArrived(v.getUUID(), m.overworld.getGameTime());
        return v;
    }

    private static void hold(Main m, ItemStack s) { m.player.getInventory().setItem(m.player.getInventory().selected, s); }

    // ------------------------------------------------------------------ market

    @Test
    void goodsListedInOneVillageAreBoughtAtItsStallAndDeliveredToAnother() throws IOException {
        String out = play(run, m -> {
            shop(m);
            VillageManager elm = elmstead(m);
            hold(m, new ItemStack(Items.DIAMOND));
            lines(m, "/village market sell 8 4 16", "/village market", "/village market browse diamond",
                    "/give Steve minecraft:emerald 40 " + id8(elm), "/village market buy 1 1", "/village market orders",
                    "/village supplies");
            m.overworld.setDayTime(24000L * 3 + 1500); // day 4, past the arrival hour (7 am); Steve is far from Elmstead
            lines(m, "tick 100", "/village market orders", "/village market ledger");
        });
        assertTrue(out.contains("[to Steve] Listed 8 Diamond: 2 lots of 4, 16 emeralds each."), out);
        assertTrue(out.contains("[to Steve] #1  4 x Diamond for 16 emeralds  (2 lots left)  [Buy]"), out);
        assertTrue(out.contains("[to Steve]   Sells: Diamond"), out);
        assertTrue(out.contains("[to Steve] Ordered 4 Diamond for 16 emeralds, arriving in 3 days"), out);
        assertTrue(out.contains("[to Steve] 4 Diamond from Oakbrook to Elmstead: in 3 days"), out);
        // The seller is paid at once, less the fee: 24 + 14 village emeralds in Storage (no barrel at the stall).
        assertTrue(out.contains("Village emeralds in Storage: 38"), out);
        assertTrue(out.contains("A market delivery has arrived"), out);
        assertTrue(out.contains("[to Steve] None."), out);
        assertTrue(out.contains("Day 4 COMPLETED order 2: delivered to Elmstead"), out);
        assertTrue(out.contains("SOLD 4 Diamond to Steve (Elmstead) for 16, fee 2, paid 14 into Storage"), out);
    }

    @Test
    void theMarketRefusesWhatItsRulesForbid() throws IOException {
        String out = play(run, m -> {
            VillageStock.put(m.overworld, m.village, new ItemStack(Items.DIAMOND, 8));
            hold(m, new ItemStack(Items.DIAMOND));
            lines(m, "/village market sell 8 4 16", "/village market open");      // the switch is off; no command opens it
            marketSwitch(m, "Fiona", true);
            lines(m, "/village market sell 8 4 40", "/village market sell 9 4 16");  // above the band; more than Storage holds
            hold(m, ItemStack.EMPTY);
            lines(m, "/village market sell 8 4 16");
            hold(m, new ItemStack(Items.EMERALD));
            lines(m, "/village market sell 8 4 16");
            hold(m, new ItemStack(Items.DIAMOND));
            lines(m, "/village market sell 8 4 16", "/village market buy 1 1");      // no other village to receive it
            VillageManager elm = elmstead(m);
            m.player.getInventory().setItem(5, new ItemStack(Items.EMERALD, 64));    // mined emeralds
            lines(m, "/village market buy 1 3", "/village market buy 1 1", "/village market buy 7 1");
            m.player.moveTo(-20.5, 65, 20.5, 0f, 0f);                                  // away from stall and Tradesman
            lines(m, "/give Steve minecraft:emerald 20 " + id8(elm), "/village market buy 1 1");
        });
        assertTrue(out.contains("[to Steve] Turn on P2P Market on your Tradesman's settings page first."), out);
        assertTrue(out.contains("[to Steve] Use the P2P Market switch on your Tradesman's settings page."), out);
        assertTrue(out.contains("[to Steve] A lot of 4 Diamond can be 12 to 24 emeralds."), out);   // the price list's value 4, -20 % .. +50 %
        assertTrue(out.contains("[to Steve] Storage has 8 Diamond of the village's own."), out);
        assertTrue(out.contains("Hold one of the item you want to list"), out);
        assertTrue(out.contains("[to Steve] Emerald can't be sold on the market."), out);
        assertTrue(out.contains("You need a village of your own (owner, officer or friend) for the goods to go to."), out);
        assertTrue(out.contains("[to Steve] There are only 2 lots left."), out);
        assertTrue(out.contains("you have 0 village ones (mined emeralds don't count)."), out);
        assertTrue(out.contains("[to Steve] That isn't for sale."), out);
        assertTrue(out.contains("[to Steve] Order at Oakbrook's Merchant Stall, or beside its Tradesman."), out);
        assertFalse(out.contains("Ordered "), out);
    }

    /** The P2P Market switch on Fiona's settings page (a row Menu Expander adds), then her trade page: Oakbrook lists its
     *  diamonds there and Steve buys a lot for Elmstead. */
    @Test
    void theSettingsPageTurnsTheMarketOnAndTheTradePageListsAndSells() throws IOException {
        String out = play(run, m -> {
            VillageStock.put(m.overworld, m.village, new ItemStack(Items.DIAMOND, 8));
            VillageManager elm = elmstead(m);
            lines(m, "interact Fiona", "click 11", "click 2", "click 9", "set count 8", "set lot 4", "set price 16", "click 2",
                    "/give Steve minecraft:emerald 20 " + id8(elm), "click 1");
        });
        assertTrue(out.contains("> interact Fiona\n[to Steve] (menu) Fiona: trade\n    slot 0: 1 x Nothing to trade here\n"), out);
        assertTrue(out.contains("> click 2\n[to Steve] (menu) Fiona: settings\n"), out);
        assertTrue(out.contains("    slot 2: 1 x additions.p2p_market: on\n      | Default: off\n"), out);
        assertTrue(out.contains("> click 9\n[to Steve] (menu) Fiona: trade\n    slot 0: 1 x Oakbrook market\n"), out);
        assertTrue(out.contains("    slot 2: 1 x Diamond\n      | In Storage: 8, worth 4.0 each\n      | Click to list it\n"), out);
        assertTrue(out.contains("[to Steve] (action bar) Listed 8 Diamond: 2 lots of 4, 16 emeralds each."), out);
        assertTrue(out.contains("    slot 1: 4 x Diamond\n      | For sale #1: 4 a lot, 16 emeralds a lot, 2 lots left\n"), out);
        assertTrue(out.contains("[to Steve] (action bar) Ordered 4 Diamond for 16 emeralds, arriving in 3 days"), out);
    }

    /** MarketMenu is what Menu Expander's market screen at a Tradesman shows and sends back. */
    @Test
    void theTradesmansMarketScreenShowsTheShopAndCarriesOutItsActions() throws IOException {
        play(run, m -> {
            shop(m);
            marketSwitch(m, "Fiona", false);
            Entity fiona = m.find("Fiona");
            MarketSource market = MenuExpanderApi.markets().stream().filter(s -> s instanceof MarketMenu).findFirst().orElseThrow();
            assertNull(market.view(m.player, fiona));                               // no market on a Tradesman without the switch
            marketSwitch(m, "Fiona", true);
            VillageManager elm = elmstead(m);
            MarketSource.View v = market.view(m.player, fiona);
            assertEquals("Oakbrook market", v.title());
            assertTrue(v.lots().isEmpty() && v.canSell(), v.toString());
            assertEquals("Elmstead", v.destinations().get(0).label().split("\n")[0]);
            int row = -1;
            for (int i = 0; i < v.stock().size(); i++) if (v.stock().get(i).stack().is(Items.DIAMOND)) row = i;
            assertTrue(row >= 0, v.stock().toString());
            MarketSource.Result sold = market.act(m.player, fiona, "sell", List.of("" + row, "minecraft:diamond", "8", "4", "16"));
            assertTrue(sold.ok(), sold.message());
            assertFalse(market.act(m.player, fiona, "sell", List.of("" + row, "minecraft:stone", "8", "4", "16")).ok());
            assertEquals("Storage changed: pick the item again.",
                    market.act(m.player, fiona, "sell", List.of("" + row, "minecraft:stone", "8", "4", "16")).message());
            v = market.view(m.player, fiona);
            assertEquals(1, v.lots().size());
            assertEquals(2, v.lots().get(0).left());
            lines(m, "/give Steve minecraft:emerald 20 " + id8(elm));
            MarketSource.Result bought = market.act(m.player, fiona, "buy", List.of("" + v.lots().get(0).id(), "1", elm.getVillageId().toString()));
            assertTrue(bought.ok() && bought.message().startsWith("Ordered 4 Diamond for 16 emeralds"), bought.message());
            assertEquals(new MarketSource.Result(false, "That didn't work."), market.act(m.player, fiona, "buy", List.of("x")));
            assertEquals(new MarketSource.Result(false, "Unknown action zap."), market.act(m.player, fiona, "ZAP", List.of()));
        });
    }

    @Test
    void aWantedOrderSetsItsPriceAsideAndIsFilledFromAnotherVillagesStorage() throws IOException {
        String out = play(run, m -> {
            shop(m);
            VillageManager elm = elmstead(m);
            m.player.moveTo(404.5, 65, 3.5, 0f, 0f);                                   // in Elmstead
            hold(m, new ItemStack(Items.DIAMOND));
            lines(m, "/village market want 2 4 16", "/give Steve minecraft:emerald 60 " + id8(elm), "/village market want 2 4 16",
                    "/village market want 1 4 99", "/village market want 1 4 12", "/village market unwant 2", "/village market wanted",
                    "/village market fill 1 1");
            m.player.moveTo(2.5, 65, 2.5, 0f, 0f);                                     // back in Oakbrook, whose Storage fills it
            lines(m, "/village market fill 1 3", "/village market fill 1 1", "/village supplies", "/village market orders");
        });
        assertTrue(out.contains("That sets aside 32 emeralds; you have 0 village ones (mined emeralds don't count)."), out);
        assertTrue(out.contains("[to Steve] Wanted: 8 Diamond, 16 emeralds a lot of 4. 32 emeralds set aside; open for 7 days."), out);
        assertTrue(out.contains("[to Steve] A lot of 4 Diamond can be 12 to 24 emeralds."), out);
        // the cancelled order's emeralds go back into Elmstead's Storage
        assertTrue(out.contains("[to Steve] Order for Diamond cancelled. 12 emeralds went back into Storage."), out);
        assertTrue(out.contains("[to Steve] #1  Elmstead wants 2 lots of 4 x Diamond, pays 16 emeralds a lot  (7 days left)"), out);
        assertFalse(out.contains("[to Steve] #2 "), out);
        assertTrue(out.contains("[to Steve] That's Elmstead's own order."), out);     // filled from where it was posted
        // Two lots filled (three asked), paid from what was set aside less the fee: 24 + 29 in Storage.
        assertTrue(out.contains("[to Steve] Sold 8 Diamond to Elmstead for 32 emeralds"), out);
        assertTrue(out.contains("[to Steve] That order is gone."), out);
        assertTrue(out.contains("Village emeralds in Storage: 53"), out);
        assertTrue(out.contains("[to Steve] 8 Diamond from Oakbrook to Elmstead: in 3 days"), out);
    }

    // ------------------------------------------------------------------ supplies, the Merchant, the ledger

    @Test
    void theMerchantComesByTheBellOnTheSecondMorningAndTrades() throws IOException {
        String out = play(run, m -> {
            lines(m, "tick 23999");
            assertNull(m.village.visitors().activeMerchantId());
            lines(m, "tick 200", "/village merchant", "sneak-interact Merchant"); // his request comes within 200 ticks
            assertTrue(m.overworld.getEntity(m.village.visitors().activeMerchantId()) instanceof VisitorEntity v
                    && v.blockPosition().closerThan(m.village.getBellPos(), 3));
        });
        assertTrue(out.substring(out.indexOf("> /village merchant")).contains("[to Steve] He wants "), out);
        assertTrue(out.indexOf("(menu) Supplies") > out.indexOf("> sneak-interact Merchant"), out);
    }

    @Test
    void suppliesBoughtFromTheMerchantWithTheVillagesEmeraldsGoIntoStorage() throws IOException {
        String out = play(run, m -> {
            lines(m, "tick 20", "/village supplies");
            merchant(m);
            lines(m, "interact Merchant", "sneak-interact Merchant",
                    "/give Steve minecraft:emerald 20 " + id8(m.village), "click 30", "click 0", "click 2", "click 2", "/village merchant");
            lines(m, "/village supplies");
        });
        assertTrue(out.contains("[to Steve] No trader is in the village right now."), out);
        assertTrue(out.indexOf("(menu) Supplies") > out.indexOf("> sneak-interact Merchant"), out); // a plain click opens nothing
        assertTrue(out.contains("[to Steve] (menu) Supplies"), out);
        assertTrue(out.contains("    slot 0: 20 x Emerald\n    slot 2: "), out);              // the first lot he has for 20
        assertTrue(out.matches("(?s).*\\(action bar\\) Bought \\d+x [A-Za-z ]+: it's in Storage\\..*"), out);
        assertTrue(out.matches("(?s).*\\[to Steve\\] You: Stranger \\([1-9]\\d* / 24 to Familiar\\).*"), out); // his standing grew
        assertTrue(out.matches("(?s).*\\[to Steve\\] Merchant \\(\\w+\\) at 3, 65, 3: \\d+x [A-Za-z ]+ for \\d+ \\(2 left\\).*"), out);
    }

    @Test
    void theMerchantsRequestIsHandedOverFromStorageAndTheLedgerRecordsTheVisit() throws IOException {
        String out = play(run, m -> {
            lines(m, "tick 20", "/village merchant handover", "/village supplies tradesman maybe");
            VisitorEntity mer = merchant(m);
            lines(m, "tick 200");
            MerchantRep.Request q = MerchantRep.rec(m.village).request;
            assertNotNull(q);
            lines(m, "/village merchant handover");
            VillageStock.put(m.overworld, m.village, new ItemStack(q.item, q.count));
            lines(m, "/village merchant handover", "/village merchant setlevel expert", "/village merchant setstanding trusted",
                    "/village merchant");
            // What the host's merchant code calls through the mixins: a sale to him and his payment.
            assertEquals(3.0, MerchantRepHooks.wholesaleLots(m.village.getVillageId(), "minecraft:wheat", 4.0), 1e-9);
            MerchantRepHooks.paid(m.village.getVillageId(), m.player.getUUID(), 12, 10);
            TraderStock.Ledger ledger = null;
            for (TraderStock t : MenuExpanderApi.traderStocks()) if (ledger == null) ledger = t.ledger(m.player, mer);
            assertNotNull(ledger);
            String text = ledger.summary() + ledger.entries();
            assertTrue(text.contains("Wheat") && text.contains(q.item.getDescription().getString()), text);
        });
        assertTrue(out.matches("(?s).*\\[to Steve\\] The Merchant isn't asking (the village of )?Oakbrook for anything right now\\..*"), out);
        assertTrue(out.contains("[to Steve] Use on or off."), out);
        assertTrue(out.matches("(?s).*He wants \\d+ [A-Za-z ]+\\. You have 0 of the village's own and Storage has 0\\..*"), out);
        assertTrue(out.contains("Oakbrook is now Expert with the Merchant"), out);
        assertTrue(out.contains("[to Steve] You: Trusted"), out);
        assertTrue(out.contains("This visit's request ("), out);
        assertTrue(out.contains("Merchant: Wholesale, the market remembers 75% of a sale of minecraft:wheat (4.0 lots)"), out);
    }

    /** The Tradesman's supply trips: the helpers the host's Tradesman activity calls through TradesmanSupplyMixin. */
    @Test
    void theTradesmanPlansASupplyTripOnlyWhenAllowedAndTheVillageHasEmeraldsToSpare() throws IOException {
        String out = play(run, m -> {
            NpcEntity fiona = (NpcEntity) m.find("Fiona");
            Activity.Context ctx = new Activity.Context(null, m.village.getModel(fiona.getNpcId()), m.village, m.overworld, fiona);
            lines(m, "tick 20");
            merchant(m);
            assertFalse(SupplyTrade.tradesmanWants(ctx, false));                   // the village hasn't allowed it
            lines(m, "/village supplies tradesman on", "tick 101");
            assertFalse(SupplyTrade.tradesmanWants(ctx, false));                   // 24 emeralds: the last 32 are kept
            VillageStock.put(m.overworld, m.village, new ItemStack(Items.EMERALD, 40));
            lines(m, "tick 101");
            assertFalse(SupplyTrade.tradesmanWants(ctx, true));                    // its own work comes first
            assertTrue(SupplyTrade.tradesmanWants(ctx, false));
            assertEquals(Activity.Status.RUNNING, SupplyTrade.tradesmanTick(ctx, true));
            SupplyTrade.tradesmanStop(ctx);
            lines(m, "/village supplies");
        });
        // Menu Expander's "Buy supplies from traders" row on the Tradesman's settings page: the command sets it.
        assertTrue(out.contains("[to Steve] Set \"Buy supplies from traders\" on for 1 Tradesman. You can change each one on its own settings page."), out);
        assertTrue(out.contains("Village emeralds in Storage: 64"), out);                // whatever the trip took is banked again
    }

    // ------------------------------------------------------------------ the night dealer

    @Test
    void theNightDealerSellsSuppliesAndRareGoodsAndBoltsWhenTheWatchSeesIt() throws IOException {
        String out = play(run, m -> {
            lines(m, "/village blackmarket", "/village dealer reroll", "tick 20", "/village dealer summon", "/village dealer summon",
                    "/village dealer status", "/village blackmarket");
            BlackMarket.Visit v = BlackMarket.Data.get(m.server).visits.get(m.village.getVillageId());
            Entity dealer = m.overworld.getEntity(v.dealer);
            assertTrue(BlackMarket.isDealer(dealer));
            m.player.moveTo(dealer.getX() + 1, dealer.getY(), dealer.getZ(), 0f, 0f);
            for (int i = 0; i < 30 && v.lots.stream().noneMatch(l -> l.rare && l.price <= 48); i++) lines(m, "/village dealer reroll");
            int rare = -1, supply = -1;
            for (int i = 0; i < v.lots.size(); i++) {
                if (v.lots.get(i).rare && rare < 0) rare = i;
                if (!v.lots.get(i).rare && !BlackMarket.forVillage(v.lots.get(i)) && supply < 0) supply = i;
            }
            boolean[] ok = new boolean[1];
            assertTrue(BlackMarket.menuBuy(m.player, dealer, rare, ok).startsWith("You need "), "no emeralds yet");
            assertFalse(ok[0]);
            assertEquals("That's gone.", BlackMarket.menuBuy(m.player, dealer, 99, ok));
            lines(m, "/give Steve minecraft:emerald 64 " + id8(m.village), "/give Steve minecraft:emerald 64 " + id8(m.village));
            String s = BlackMarket.menuBuy(m.player, dealer, supply, ok);
            assertTrue(ok[0] && s.endsWith(": it's in Storage."), s);
            m.find("Cedric").moveTo(dealer.getX() - 2, dealer.getY(), dealer.getZ(), 0f, 0f); // the Guard watches
            s = BlackMarket.menuBuy(m.player, dealer, rare, ok);
            assertTrue(ok[0] && s.contains("\"Pleasure doing business.\" The watch saw it! He bolts."), s);
            assertTrue(dealer.isRemoved());
            lines(m, "/village dealer status", "/village dealer reroll");
        });
        assertTrue(out.contains("[Menu Expander] page: The Black Market\n  Tonight\n  Not tonight."), out); // 11 villagers: he may come
        assertTrue(out.contains("[to Steve] He isn't in that village. /village dealer summon first."), out);
        assertTrue(out.contains("Someone's been seen lurking by the"), out);
        assertTrue(out.contains("[to Steve] He's already in that village."), out);
        assertTrue(out.contains("[to Steve] Oakbrook: visiting now ("), out);
        assertTrue(out.contains("He's in Oakbrook now, waiting by the"), out);
        assertTrue(out.contains("The watch spotted the deal! The Dealer bolted into the night"), out);
        assertTrue(out.matches("(?s).*\\[to Steve\\] Oakbrook: next visit in \\d+ night\\(s\\), suspicion 2.*"), out);
    }
}
