/*
 * Builds the village market screen that Menu Expander shows for a Tradesman, and carries out the
 * actions that screen sends back. view finds the village under the Tradesman and reads its shop
 * from VillageMarket. It adds the player's rank and home villages and assembles a
 * MarketSource.View; only leaders also get listings and storage rows. When the Wanted types can be
 * loaded, the nested Rich class rebuilds that view with appraised values and Wanted orders. act
 * turns string arguments into VillageMarket calls and judges success by the reply's colour. The
 * static rich flag, the quote map and the split-item log set are shared by all players.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.claims.ClaimRank;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.zentetra.menuexpander.api.MarketSource;
import net.zentetra.menuexpander.api.MenuExpanderApi;

/**
 * The village market inside the Tradesman's menu. The trades themselves are {@code VillageMarket}'s:
 * this class reads the shop and parses the numbers.
 */
final class MarketMenu implements MarketSource {

    /** Whether the installed Menu Expander has the Wanted tab; null until first checked. */
    private static Boolean rich;

    /** Registers this market with Menu Expander. */
    static void register() {
        // One instance serves every player, since the class keeps no instance fields.
        MenuExpanderApi.market(new MarketMenu());
    }

    /**
     * Whether Menu Expander is new enough (0.9.0) to have {@code MarketSource.Wanted}. Checked once;
     * an older version gets the plain view without the Wanted tab.
     */
    static boolean rich() {
        // The cached answer is returned after the first probe, but view may later reset it to
        // false. LinkageError is caught as well as ClassNotFoundException because the class can be
        // found yet fail to link.
        if (rich == null) {
            try {
                Class.forName("net.zentetra.menuexpander.api.MarketSource$Wanted");
                rich = true;
            } catch (ClassNotFoundException | LinkageError e) {
                rich = false;
                Log.info("Village market: Menu Expander is older than 0.9.0, so its menu has no Wanted tab "
                        + "(the /village market commands have it)");
            }
        }
        // Both branches above assign the flag, so the unboxing here never meets null.
        return rich;
    }

    /** The village whose ground the Tradesman stands on, or null if none. */
    static VillageManager villageOf(Entity tradesman) {
        // Without a server there is no village registry to search, so the result is null.
        if (tradesman == null || tradesman.getServer() == null) return null;
        // The first village in registry order wins when its level is the very same object as the
        // Tradesman's and its area holds the Tradesman's block. Overlapping villages therefore
        // resolve to the earlier one.
        for (VillageManager m : VillageManagerRegistry.get(tradesman.getServer()).all()) {
            if (m.getLevel() == tradesman.level() && m.contains(tradesman.blockPosition())) return m;
        }
        return null;
    }

    /**
     * Returning null means no market at all, while a closed shop still returns a view with a
     * reason in its note.
     */
    @Override
    public MarketSource.View view(ServerPlayer p, Entity tradesman) {
        // No shop when the market is off, the entity isn't an NPC, it stands outside any village,
        // or this Tradesman doesn't carry the market.
        if (!VillageMarket.on()) return null;
        if (!(tradesman instanceof NpcEntity npc)) return null;
        VillageManager mgr = villageOf(tradesman);
        // The row flag defaults to false, so a Tradesman without that row offers no market.
        if (mgr == null || !MenuExpanderBridge.rowBool(npc, "additions.p2p_market", false)) return null;
        VillageMarket.Data d = VillageMarket.data(p.server);
        VillageMarket.Shop shop = d.shop(mgr.getVillageId());
        boolean open = VillageMarket.isOpen(mgr);
        boolean lead = VillageMarket.leader(mgr, p.getUUID());
        String why = VillageMarket.whyNoShop(mgr);
        // A non-null reason fills the note here, and the buying hints below are only written while
        // the note is still empty. A closed shop therefore always shows its reason.
        String note = why != null ? "Closed: " + why + "." : "";

        // Lots for sale: not paused and with at least one full lot in stock.
        List<MarketSource.Lot> lots = new ArrayList<>();
        // For example, count 70 with lot 16 gives 70 / 16 = 4 lots left, and count 10 with lot 16
        // is skipped. The display stack is capped at the item's stack size, so a lot of 64 of an
        // item that stacks to 16 shows 16 while the Lot still carries 64.
        if (open) for (VillageMarket.Listing l : shop.listings)
            if (!l.paused && l.count >= l.lot)
                lots.add(new MarketSource.Lot(l.id, l.item.copyWithCount(Math.min(l.lot, l.item.getMaxStackSize())),
                        l.lot, l.price, l.count / l.lot));
        // The player's other villages with a stall, where bought lots can be delivered; label and
        // location share one line.
        List<MarketSource.Destination> dests = new ArrayList<>();
        // Each destination's id is the village UUID as text. The village being browsed is left
        // out, so bought lots always go to another village of the player's that has a stall.
        for (VillageManager h : VillageMarket.homes(p))
            if (!h.getVillageId().equals(mgr.getVillageId()) && VillageMarket.hasStall(h))
                dests.add(new MarketSource.Destination(h.getVillageId().toString(),
                        VillageMarket.name(h) + "\n" + whereIs(p, h)));

        // A player is blocked when their rank here is hostile, when they are on the shop's block
        // list, or when the shop is members-only and they are not a member.
        ClaimRank rank = VillageMarket.rank(mgr, p.getUUID());
        boolean blocked = rank == ClaimRank.HOSTILE || shop.blocked.contains(p.getUUID())
                || (shop.membersOnly && !VillageMarket.member(mgr, p.getUUID()));
        // Buying also needs at least one destination, so a player whose only home is this village
        // can't buy here.
        boolean canBuy = open && !blocked && !dests.isEmpty();
        // Tell the player why they can or can't buy from a shop that has lots.
        if (open && note.isEmpty() && !lots.isEmpty()) {
            if (blocked) note = VillageMarket.name(mgr) + " won't sell to you.";
            else if (dests.isEmpty()) {
                List<VillageManager> others = new ArrayList<>(VillageMarket.homes(p));
                others.removeIf(h -> h.getVillageId().equals(mgr.getVillageId()));
                note = !others.isEmpty() ? "Your other village needs a Merchant Stall to receive deliveries."
                        : lead ? "Your own shop: players from other villages buy here."
                        : "You need a village of your own to buy.";
            } else note = "Pay with any village's emeralds. Arrives at your stall.";
        }
        // Every other village's shop in the directory.
        List<MarketSource.Shop> shops = new ArrayList<>();
        // This village is dropped from the directory because its own shop is already the one on
        // screen.
        for (VillageMarket.Directory e : VillageMarket.directory(p, null))
            if (!e.id().equals(mgr.getVillageId()))
                shops.add(new MarketSource.Shop(e.village(), e.where(), e.people(), e.goods()));

        // Only the village's leaders see and manage its listings and storage.
        List<MarketSource.Listing> listings = new ArrayList<>();
        List<MarketSource.Stock> stock = new ArrayList<>();
        // For non-leaders own stays empty, and Rich only reads it for leaders.
        List<ItemStack> own = List.of();
        if (lead) {
            for (VillageMarket.Listing l : shop.listings) {
                // The first two entries of the returned array become the listing's lo and hi
                // fields. The Listing gets both lots left (count / lot) and the raw count.
                int[] b = VillageMarket.band(l.item, l.lot);
                listings.add(new MarketSource.Listing(l.id, l.item.copyWithCount(Math.min(l.lot, l.item.getMaxStackSize())),
                        l.lot, l.price, l.count / l.lot, l.count, l.paused, b[0], b[1]));
            }
            // Storage is scanned once here and reused both for the stock rows and for Rich's
            // counts of wanted items.
            own = VillageStock.ownStacks(mgr.getLevel(), mgr);
            stock = stock(own);
        }

        // Besides the rows, the view carries listings used against listings allowed, the
        // configured below and above price percentages, and the player's emeralds.
        MarketSource.View base = new MarketSource.View(
                VillageMarket.name(mgr) + " market" + (open ? "" : " (closed)"), note, canBuy, lead,
                lots, shops, dests, listings, stock,
                shop.listings.size(), VillageMarket.listingsAllowed(mgr),
                Config.MARKET_BELOW_PCT.get(), Config.MARKET_ABOVE_PCT.get(), VillageMarket.villageEmeralds(p));

        // The Wanted tab only goes to a Menu Expander that has it.
        if (!rich()) return base;
        try {
            return Rich.view(p, mgr, lead, base, own);
        } catch (LinkageError old) {
            // The class exists but a member is missing: fall back to the plain view from now on.
            rich = false;
            Log.info("Village market: this Menu Expander can't show Wanted orders (" + old + ")");
            return base;
        }
    }

    /**
     * The parts that need Menu Expander's Wanted tab, kept in their own class so that an older
     * Menu Expander never has to load them.
     */
    private static final class Rich {

        /** Each player's latest Wanted-order appraisal. */
        private static final Map<UUID, MarketSource.Quote> QUOTES = new ConcurrentHashMap<>();

        /**
         * out is filled by checkWant. Its value is appraised only when no reason comes back;
         * otherwise the quote stores value 0 and the reason. A null enchantment is stored as an
         * empty string.
         */
        static void quote(ServerPlayer p, String item, String ench, int level) {
            ItemStack[] out = new ItemStack[1];
            String why = VillageMarket.wantsOn()
                    ? VillageMarket.checkWant(p.server, item, ench, level, out)
                    : "Wanted orders are switched off.";
            QUOTES.put(p.getUUID(), new MarketSource.Quote(item, ench == null ? "" : ench, level,
                    why == null ? VillageMarket.value(out[0]) : 0, why == null ? "" : why));
        }

        /** The base view with appraised rows and the Wanted tab added. */
        static MarketSource.View view(ServerPlayer p, VillageManager mgr, boolean lead,
                                      MarketSource.View base, List<ItemStack> own) {
            // Lots and listings are rebuilt with the same fields plus the appraised value of their
            // display stack.
            List<MarketSource.Lot> lots = new ArrayList<>();
            for (MarketSource.Lot l : base.lots())
                lots.add(new MarketSource.Lot(l.id(), l.stack(), l.lot(), l.price(), l.left(),
                        VillageMarket.value(l.stack())));
            List<MarketSource.Listing> listings = new ArrayList<>();
            for (MarketSource.Listing l : base.listings())
                listings.add(new MarketSource.Listing(l.id(), l.stack(), l.lot(), l.price(), l.left(),
                        l.stock(), l.paused(), l.lo(), l.hi(), VillageMarket.value(l.stack())));

            boolean on = VillageMarket.wantsOn();
            List<MarketSource.Wanted> wanted = new ArrayList<>();
            List<MarketSource.Wanted> mine = new ArrayList<>();
            VillageMarket.Data d = VillageMarket.data(p.server);
            long day = VillageMarket.today(p.server);
            if (on) for (VillageMarket.Want w : d.wants) {
                // Orders that are closed, have no lots left or name no item are skipped.
                if (w.closed || w.lots <= 0 || w.item.isEmpty()) continue;
                boolean ours = w.village.equals(mgr.getVillageId());
                // The village's own orders are shown only to its leaders.
                if (ours && !lead) continue;
                ItemStack sample = VillageMarket.wantSample(p.server, w);
                // A have of -1 marks no count to show, which covers the village's own orders and
                // non-leaders. A leader sees the sum over fitting stacks, for example stacks of 20
                // and 12 give 32.
                int have = -1;
                String where = "";
                if (!ours) {
                    // Leaders see how much of the wanted item their storage holds.
                    if (lead) {
                        have = 0;
                        for (ItemStack s : VillageMarket.fitting(w, own)) have += s.getCount();
                    }
                    // If the buying village can't be found, the location stays empty.
                    VillageManager buyer = VillageMarket.village(p.server, w.village);
                    if (buyer != null) where = whereIs(p, buyer);
                }
                // Days left is the end day minus today, floored at 0. With an end day of 105,
                // today 103 gives 2 and today 107 gives 0.
                MarketSource.Wanted row = new MarketSource.Wanted(w.id, sample, VillageMarket.asks(p.server, w),
                        w.lot, w.price, w.lots, w.villageName, where, (int) Math.max(0, w.endDay - day),
                        have, VillageMarket.value(sample));
                (ours ? mine : wanted).add(row);
            }

            MarketSource.Extra extra = new MarketSource.Extra(VillageMarket.name(mgr), on, wanted, mine,
                    VillageMarket.wantsOpen(d, mgr.getVillageId()), VillageMarket.wantsAllowed(mgr),
                    Config.MARKET_FEE_PCT.get(), Config.MARKET_WANTED_DAYS.get(),
                    // The player's last quote, if any.
                    on ? QUOTES.get(p.getUUID()) : null,
                    VillageMarket.enchantedGoods(p.server));
            // The copy keeps every base field except lots and listings, and adds the Wanted extra.
            return new MarketSource.View(base.title(), base.note(), base.canBuy(), base.canSell(),
                    lots, base.shops(), base.destinations(), listings, base.stock(), base.used(), base.allowed(),
                    base.belowPct(), base.abovePct(), base.emeralds(), extra);
        }
    }

    /** Items already reported as appearing in two Storage rows, so each is logged only once. */
    private static final Set<String> SPLIT_TOLD = ConcurrentHashMap.newKeySet();

    /** The village's stall (or bell) coordinates, with the dimension or the player's distance to it. */
    static String whereIs(ServerPlayer p, VillageManager h) {
        // The stall position is preferred and the bell is the fallback. With neither, the result
        // is an empty string.
        BlockPos at = VillageMarket.stallPos(h);
        if (at == null) at = h.getBellPos();
        if (at == null) return "";
        String s = at.getX() + ", " + at.getY() + ", " + at.getZ();
        // No distance across dimensions: name the dimension instead.
        if (h.getLevel() != p.serverLevel())
            return s + " (" + h.getLevel().dimension().location().getPath().replace('_', ' ') + ")";
        // The distance is truncated to whole blocks. A stall 30 and 40 blocks away on two axes
        // gives distSqr 2500, which shows as 50 blocks.
        return s + " (" + (int) Math.sqrt(at.distSqr(p.blockPosition())) + " blocks)";
    }

    /** Sellable items in the village's storage. */
    static List<MarketSource.Stock> stock(VillageManager mgr) {
        // Storage is read fresh on each call, which lets act's sell check an index against the
        // current rows.
        return stock(VillageStock.ownStacks(mgr.getLevel(), mgr));
    }

    /**
     * The given storage stacks that can be listed and have a value, sorted by name, then damage,
     * then label.
     */
    static List<MarketSource.Stock> stock(List<ItemStack> own) {
        List<MarketSource.Stock> out = new ArrayList<>();
        for (ItemStack s : own) {
            // Eligibility and value are judged on a single item, so rows differ by item and
            // components, not by count; the count is kept separately.
            ItemStack one = s.copyWithCount(1);
            if (VillageMarket.whyNotListable(one) != null) continue;
            double v = VillageMarket.value(one);
            if (v <= 0) continue;
            out.add(new MarketSource.Stock(s, s.getCount(), v));
        }
        // act's sell addresses rows by their index in this order, so the sort must give the same
        // order in view and act for unchanged storage.
        out.sort((a, b) -> {
            int c = a.stack().getHoverName().getString().compareToIgnoreCase(b.stack().getHoverName().getString());
            if (c != 0) return c;
            c = Integer.compare(a.stack().getDamageValue(), b.stack().getDamageValue());
            return c != 0 ? c : VillageMarket.label(a.stack()).compareToIgnoreCase(VillageMarket.label(b.stack()));
        });
        // Neighbouring rows of the same item differ only in components; log that once per item.
        for (int i = 1; i < out.size(); i++) {
            ItemStack x = out.get(i - 1).stack(), y = out.get(i).stack();
            if (x.getItem() == y.getItem() && SPLIT_TOLD.add(BuiltInRegistries.ITEM.getKey(x.getItem()).toString()))
                Log.info("Village market: " + x.getHoverName().getString()
                        + " is listed twice in Storage; one has " + x.getComponentsPatch()
                        + ", the other " + y.getComponentsPatch());
        }
        return out;
    }

    @Override
    public MarketSource.Result act(ServerPlayer p, Entity tradesman, String action, List<String> args) {
        // The village is found from the Tradesman's position alone, as in view.
        VillageManager mgr = villageOf(tradesman);
        if (mgr == null) return new MarketSource.Result(false, "This Tradesman isn't in a village.");
        try {
            // A quote sends no reply component, so it is handled before the switch. It reports
            // success even when the Wanted tab is unavailable and nothing is recorded.
            if (action.equals("quote")) {
                // Only records the appraisal; the next view carries it.
                if (rich()) Rich.quote(p, args.get(0), args.get(1), Integer.parseInt(args.get(2)));
                return new MarketSource.Result(true, "");
            }
            var c = switch (action) {
                // The arguments are two integers followed by the destination id from view, which
                // is a village UUID as text.
                case "buy" -> VillageMarket.buy(p, mgr, Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)), args.get(2));
                case "sell" -> {
                    // The row index is checked against the current storage, which may have changed.
                    List<MarketSource.Stock> st = stock(mgr);
                    int i = Integer.parseInt(args.get(0));
                    // Both the row index and the item's registry id must still match the storage
                    // list; otherwise the player is told to pick again.
                    yield i < 0 || i >= st.size()
                            || !BuiltInRegistries.ITEM.getKey(st.get(i).stack().getItem()).toString().equals(args.get(1))
                            ? VillageMarket.err("Storage changed: pick the item again.")
                            : VillageMarket.sell(p, mgr, st.get(i).stack().copyWithCount(1),
                                    Integer.parseInt(args.get(2)), Integer.parseInt(args.get(3)), Integer.parseInt(args.get(4)));
                }
                case "remove" -> VillageMarket.remove(p, mgr, Integer.parseInt(args.get(0)));
                case "pause" -> VillageMarket.pause(p, mgr, Integer.parseInt(args.get(0)), true);
                case "resume" -> VillageMarket.pause(p, mgr, Integer.parseInt(args.get(0)), false);
                case "price" -> VillageMarket.price(p, mgr, Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)));
                case "want" -> VillageMarket.postWant(p, mgr, args.get(0), args.get(1), Integer.parseInt(args.get(2)),
                        Integer.parseInt(args.get(3)), Integer.parseInt(args.get(4)), Integer.parseInt(args.get(5)));
                case "unwant" -> VillageMarket.cancelWant(p, mgr, Integer.parseInt(args.get(0)));
                case "fill" -> VillageMarket.fill(p, mgr, Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)));
                // The unknown action name is echoed in lower case.
                default -> VillageMarket.err("Unknown action " + action.toLowerCase(Locale.ROOT) + ".");
            };
            // A green message means the action succeeded.
            boolean ok = TextColor.fromLegacyFormat(ChatFormatting.GREEN).equals(c.getStyle().getColor());
            return new MarketSource.Result(ok, BriefLine.full(c));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return new MarketSource.Result(false, "That didn't work.");
        }
    }
}
