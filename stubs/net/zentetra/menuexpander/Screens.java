// Stand-in for Menu Expander: Screens, its screens built from what other mods register with it (the Bounty Board; at the
// Mayor: his shop, Customise, More rules; the villager screen: trade, skills, settings; a trader's menu), each shown in a ScreenMenu.
package net.zentetra.menuexpander;

import com.alex.test.entity.NpcEntity;
import com.alex.test.town.MayorShop;
import com.alex.test.village.VillageManager;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.names.VillageNames;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.core.ProfessionSkill;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import com.alex.test.village.villagers.settings.SettingsSchema;
import com.alex.test.village.villagers.settings.SettingsSchemaRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ItemLike;
import net.zentetra.menuexpander.ScreenMenu.Entry;
import net.zentetra.menuexpander.api.BountySource;
import net.zentetra.menuexpander.api.MarketSource;
import net.zentetra.menuexpander.api.MenuExpanderApi;
import net.zentetra.menuexpander.api.NameStyleSource;
import net.zentetra.menuexpander.api.ShopHandler;
import net.zentetra.menuexpander.api.SkillTreeSource;
import net.zentetra.menuexpander.api.TraderStock;

public final class Screens {
    /** Each player's market form: count, lot, price (to list), lots (to buy), to (where bought lots go). */
    private static final Map<UUID, Map<String, String>> FORMS = new HashMap<>();

    private Screens() { }

    // ---- the Bounty Board (the board block's right-click) ----

    /** The board at pos: each registered source's board; a click takes, hands in, drops or does a note's own action. */
    public static void board(ServerPlayer p, BlockPos pos) {
        ScreenMenu.open(p, "Bounty Board", () -> {
            List<Entry> out = new ArrayList<>();
            for (BountySource s : MenuExpanderApi.bountySources()) {
                BountySource.View v = s.view(p, pos);
                if (v == null) continue;
                out.add(new Entry(icon(Items.PAPER, v.title(), v.standing(), v.note()), null));
                for (BountySource.Note n : v.notes()) out.add(note(s, pos, n));
            }
            if (out.isEmpty()) out.add(new Entry(icon(Items.PAPER, "Nothing on this board"), null));
            return out;
        }, null);
    }

    private static Entry note(BountySource s, BlockPos pos, BountySource.Note n) {
        BountySource.Details d = n.details();
        String act = d == null ? "" : d.action();
        List<String> about = new ArrayList<>(Arrays.asList(n.why(), "Reward: " + n.reward(), n.progress()));
        if (d != null) about.addAll(Arrays.asList(d.ends(), d.where()));
        about.add(switch (n.state()) {
            case 0 -> "Left-click: take it";
            case 1 -> "Left-click: hand in; right-click: drop it";
            case 2 -> (act.isEmpty() ? "" : "Left-click: " + d.actionLabel() + "; ") + "right-click: drop it";
            case 4 -> "You can't take it";
            default -> "";
        });
        String name = (n.urgent() ? "(urgent) " : "") + (n.id() < 0 ? "" : "#" + n.id() + " ") + n.kind() + ": " + n.text();
        return new Entry(icon(d == null ? "" : d.icon(), name, about.toArray(String[]::new)), (p, button) -> {
            String action = button == 1 ? (n.state() == 1 || n.state() == 2 ? "drop" : "")
                    : n.state() == 0 ? "accept" : n.state() == 1 ? "handin" : n.state() == 2 ? act : "";
            if (!action.isEmpty()) tell(p, s.act(p, pos, n.id(), action));
        });
    }

    // ---- at the Mayor: his shop, Customise, More rules ----

    /** The Mayor's shop: each registered sale with its price in the village's emeralds; a click buys it. */
    public static void shop(ServerPlayer p, VillageManager v) {
        ScreenMenu.open(p, name(v) + ": the Mayor's shop", () -> {
            List<Entry> out = new ArrayList<>();
            int have = MayorShop.villageEmeralds(p.getInventory(), v.getVillageId());
            out.add(new Entry(icon(Items.EMERALD, "Your village emeralds: " + have), null));
            for (Map.Entry<String, ShopHandler> e : new TreeMap<>(MenuExpanderApi.shopHandlers()).entrySet()) {
                ShopHandler h = e.getValue();
                String why = h.unavailable(v, p);
                out.add(new Entry(icon(Items.PAPER, e.getKey(), "Price: " + h.basePrice() + " village emeralds",
                        why == null ? "Click to buy" : "Can't buy: " + why), (pl, button) -> buy(pl, v, h)));
            }
            return tabs(out, townTabs(v));
        }, null);
    }

    private static void buy(ServerPlayer p, VillageManager v, ShopHandler h) {
        String why = h.unavailable(v, p);
        int price = h.basePrice();
        if (why != null) tell(p, why);
        else if (MayorShop.villageEmeralds(p.getInventory(), v.getVillageId()) < price)
            tell(p, "Needs " + price + " of " + name(v) + "'s emeralds.");
        else if (h.give(v, p)) MayorShop.pay(p.getInventory(), v.getVillageId(), price);
    }

    /** The village's Customise page: its name style from each registered source; a click picks a style or switches a place,
     *  sending the words in the page's words field (as typed with `set custom`, else the style's own). */
    public static void customise(ServerPlayer p, VillageManager v) {
        UUID id = v.getVillageId();
        Map<NameStyleSource, String> typed = new HashMap<>();   // the words field of each source, as typed on this page
        ScreenMenu.open(p, name(v) + ": Customise", () -> {
            List<Entry> out = new ArrayList<>();
            for (NameStyleSource s : MenuExpanderApi.nameStyleSources()) {
                NameStyleSource.Style st = s.get(p.server, id);
                NameStyleSource.Extras x = s.extras(p, id);
                String words = typed.getOrDefault(s, st.custom());
                out.add(new Entry(icon(Items.NAME_TAG, "Name style: " + st.preset(), "Words: " + words, "Motto: " + st.motto(),
                        "Open bounties: " + x.bounties(), "Market listings: " + x.listings(), "set custom WORDS, set motto TEXT"), null));
                out.add(new Entry(icon(Items.PAPER, "Writes \"the\": " + (st.useThe() ? "yes" : "no"), "Click to switch"),
                        (pl, b) -> style(pl, s, id, st.preset(), words, !st.useThe(), st.motto(), st.plainPlaces())));
                for (NameStyleSource.Preset pr : s.presets())
                    out.add(new Entry(icon(Items.PAPER, "Style " + pr.id() + (pr.id().equals(st.preset()) ? " (chosen)" : ""),
                            pr.pattern().replace("%s", v.getName())),
                            (pl, b) -> style(pl, s, id, pr.id(), words, st.useThe(), st.motto(), st.plainPlaces())));
                List<NameStyleSource.Place> places = s.places();
                for (int i = 0; i < places.size(); i++) {
                    int bit = 1 << i;
                    NameStyleSource.Place place = places.get(i);
                    out.add(new Entry(icon(Items.PAPER, place.label() + ": " + ((st.plainPlaces() & bit) != 0 ? "the name alone" : "styled"),
                            place.example().replace("%s", v.getName()), "Click to switch"),
                            (pl, b) -> style(pl, s, id, st.preset(), words, st.useThe(), st.motto(), st.plainPlaces() ^ bit)));
                }
            }
            return tabs(out, townTabs(v));
        }, (pl, key, value) -> {
            if (!key.equals("custom") && !key.equals("motto")) { tell(pl, "Set custom WORDS or motto TEXT here."); return; }
            for (NameStyleSource s : MenuExpanderApi.nameStyleSources()) {
                NameStyleSource.Style st = s.get(pl.server, id);
                boolean settingWords = key.equals("custom");
                if (settingWords) typed.put(s, value);
                style(pl, s, id, st.preset(), typed.getOrDefault(s, st.custom()), st.useThe(), settingWords ? st.motto() : value, st.plainPlaces());
            }
        });
    }

    private static void style(ServerPlayer p, NameStyleSource s, UUID village, String preset, String custom, boolean the,
                              String motto, int plain) {
        Component why = s.set(p, village, new NameStyleSource.Style(preset, custom, the, motto, plain));
        if (why != null) tell(p, why.getString());
    }

    /** The village's More rules page: the rules Menu Expander holds for other mods, each with its value and default. */
    public static void rules(ServerPlayer p, VillageManager v) {
        UUID id = v.getVillageId();
        ScreenMenu.open(p, name(v) + ": More rules", () -> {
            List<Entry> out = new ArrayList<>(List.of(howTo()));
            for (ForAdditions.Rule r : ForAdditions.VILLAGE_RULES) {
                int now = MenuExpanderApi.villageInt(p.server, id, r.id());
                out.add(new Entry(icon(Items.PAPER, r.id() + ": " + shown(r.isSwitch(), now), "Default: "
                        + shown(r.isSwitch(), r.defaultValue())),
                        (pl, b) -> setRule(pl, v, r, r.isSwitch() ? 1 - Math.min(1, now) : now + (b == 1 ? -1 : 1))));
            }
            return tabs(out, townTabs(v));
        }, (pl, key, value) -> {
            for (ForAdditions.Rule r : ForAdditions.VILLAGE_RULES)
                if (r.id().equals(key)) {
                    Integer n = parse(r.isSwitch(), value);
                    if (n == null) tell(pl, "Not a value for " + key + ": " + value);
                    else setRule(pl, v, r, n);
                    return;
                }
            tell(pl, "No rule " + key + " on this page.");
        });
    }

    private static void setRule(ServerPlayer p, VillageManager v, ForAdditions.Rule r, int value) {
        if (!leads(v, p)) tell(p, "Only the village's owner or an officer can change its rules.");
        else MenuExpanderApi.setVillage(p.server, v.getVillageId(), r.id(), value);
    }

    private static List<Entry> townTabs(VillageManager v) {
        return List.of(new Entry(icon(Items.EMERALD, "Tab: Shop"), (p, b) -> shop(p, v)),
                new Entry(icon(Items.NAME_TAG, "Tab: Customise"), (p, b) -> customise(p, v)),
                new Entry(icon(Items.BOOK, "Tab: More rules"), (p, b) -> rules(p, v)));
    }

    // ---- the villager screen (a right-click on a villager): trade, skills, settings ----

    /** Opens the villager screen: a Tradesman's on its trade page, anyone else's on the skill panel. */
    public static void villager(ServerPlayer p, NpcEntity npc) {
        if (npc.getProfession() == Profession.TRADESMAN) trader(p, npc); else skills(p, npc);
    }

    private static List<Entry> villagerTabs(Entity who) {
        if (!(who instanceof NpcEntity npc)) return List.of();
        List<Entry> tabs = new ArrayList<>();
        if (npc.getProfession() == Profession.TRADESMAN)
            tabs.add(new Entry(icon(Items.EMERALD, "Tab: Trade"), (p, b) -> trader(p, npc)));
        tabs.add(new Entry(icon(Items.EXPERIENCE_BOTTLE, "Tab: Skills"), (p, b) -> skills(p, npc)));
        tabs.add(new Entry(icon(Items.WRITABLE_BOOK, "Tab: Settings"), (p, b) -> settings(p, npc)));
        return tabs;
    }

    /** A trader's menu (the Merchant's, a Tradesman's trade page): the registered wares, ledgers and markets for it. */
    public static void trader(ServerPlayer p, Entity trader) {
        ScreenMenu.open(p, trader.getName().getString() + ": trade", () -> {
            List<Entry> out = new ArrayList<>();
            for (TraderStock s : MenuExpanderApi.traderStocks()) wares(p, trader, s, out);
            for (MarketSource m : MenuExpanderApi.markets()) market(p, trader, m, out);
            if (out.isEmpty()) out.add(new Entry(icon(Items.PAPER, "Nothing to trade here"), null));
            return tabs(out, villagerTabs(trader));
        }, (pl, key, value) -> {
            Integer n = parse(false, value);
            if (!List.of("count", "lot", "price", "lots").contains(key)) tell(pl, "Set count, lot, price or lots here.");
            else if (n == null) tell(pl, "Not a number: " + value);
            else form(pl).put(key, "" + n);
        });
    }

    private static void wares(ServerPlayer p, Entity trader, TraderStock s, List<Entry> out) {
        TraderStock.View v = s.view(p, trader);
        if (v != null) {
            // the trader's level with its progress; a negative progress is no level bar, a blank level no line
            String level = (v.level() + (v.progress() < 0 ? "" : " (" + v.progress() + "%)")).strip();
            List<String> about = new ArrayList<>(level.isEmpty() ? List.of(v.note()) : List.of(level, v.note()));
            about.addAll(v.details());
            out.add(new Entry(icon(Items.EMERALD, v.title(), about.toArray(String[]::new)), null));
            for (int i = 0; i < v.lots().size(); i++) {
                TraderStock.Lot l = v.lots().get(i);
                int index = i;
                out.add(new Entry(lore(l.stack(), (l.rare() ? "Rare: " : "") + l.price() + " emeralds, " + l.left() + " left",
                        l.reason() == null ? "Click to buy" : l.reason()), (pl, b) -> {
                            TraderStock.Result r = s.buy(pl, trader, index);
                            if (r != null) tell(pl, r.message());
                        }));
            }
        }
        TraderStock.Ledger lg = s.ledger(p, trader);
        if (lg == null) return;
        out.add(new Entry(icon(Items.BOOK, lg.title(), lg.summary()), null));
        for (TraderStock.Entry e : lg.entries()) {
            List<String> about = new ArrayList<>(Arrays.asList(e.heading(), e.amount()));
            about.addAll(e.lines());
            out.add(new Entry(lore(e.icon(), about.toArray(String[]::new)), null));
        }
    }

    private static void market(ServerPlayer p, Entity trader, MarketSource m, List<Entry> out) {
        MarketSource.View v = m.view(p, trader);
        if (v == null) return;
        Map<String, String> f = form(p);
        String to = v.destinations().stream().map(MarketSource.Destination::id).filter(d -> d.equals(f.get("to")))
                .findFirst().orElse(v.destinations().isEmpty() ? "" : v.destinations().get(0).id());
        out.add(new Entry(icon(Items.EMERALD, v.title(), v.note(), "Listings: " + v.used() + " of " + v.allowed(),
                "Your village emeralds: " + v.emeralds(), "Prices " + v.belowPct() + "% below to " + v.abovePct() + "% above the value",
                "Buying " + f.get("lots") + " lot(s) a click (set lots N)", v.canSell() ? "Listing " + f.get("count") + " in lots of "
                        + f.get("lot") + " at " + f.get("price") + " emeralds a lot (set count N, set lot N, set price N)" : ""), null));
        for (MarketSource.Lot l : v.lots())
            out.add(new Entry(lore(l.stack(), "For sale #" + l.id() + ": " + l.lot() + " a lot, " + l.price() + " emeralds a lot, "
                    + l.left() + " lots left", v.canBuy() ? "Click to buy" : ""),
                    (pl, b) -> act(pl, trader, m, "buy", "" + l.id(), f.get("lots"), to)));
        for (MarketSource.Destination d : v.destinations())
            out.add(new Entry(icon(Items.COMPASS, "Deliver to " + d.label().split("\n")[0], d.label().contains("\n")
                    ? d.label().split("\n", 2)[1] : "", d.id().equals(to) ? "(chosen)" : "Click to choose"),
                    (pl, b) -> form(pl).put("to", d.id())));
        for (MarketSource.Listing l : v.listings())
            out.add(new Entry(lore(l.stack(), "Your listing #" + l.id() + ": " + l.lot() + " a lot, " + l.price() + " emeralds a lot, "
                    + l.left() + " lots left (" + l.stock() + " in stock)" + (l.paused() ? ", paused" : ""),
                    "Price band " + l.lo() + " to " + l.hi(), "Left-click: " + (l.paused() ? "resume" : "pause") + "; right-click: take it off"),
                    (pl, b) -> act(pl, trader, m, b == 1 ? "remove" : l.paused() ? "resume" : "pause", "" + l.id())));
        for (int i = 0; i < v.stock().size(); i++) {
            MarketSource.Stock s = v.stock().get(i);
            String row = "" + i, item = BuiltInRegistries.ITEM.getKey(s.stack().getItem()).toString();
            out.add(new Entry(lore(s.stack().copyWithCount(1), "In Storage: " + s.count() + String.format(Locale.ROOT, ", worth %.1f each", s.value()),
                    "Click to list it"), (pl, b) -> act(pl, trader, m, "sell", row, item, f.get("count"), f.get("lot"), f.get("price"))));
        }
        for (MarketSource.Shop s : v.shops())
            out.add(new Entry(icon(Items.PAPER, "Shop: " + s.village(), s.where(), s.people(), String.join(", ", s.goods())), null));
    }

    private static void act(ServerPlayer p, Entity trader, MarketSource m, String action, String... args) {
        tell(p, m.act(p, trader, action, List.of(args)).message());
    }

    private static Map<String, String> form(ServerPlayer p) {
        return FORMS.computeIfAbsent(p.getUUID(), k -> new HashMap<>(Map.of("count", "1", "lot", "1", "price", "1", "lots", "1", "to", "")));
    }

    /** The villager screen's skill panel: the villager's tree for its job from each registered source. */
    public static void skills(ServerPlayer p, NpcEntity npc) {
        ScreenMenu.open(p, npc.getName().getString() + ": skills", () -> {
            List<Entry> out = new ArrayList<>();
            for (SkillTreeSource s : MenuExpanderApi.skillTreeSources()) {
                SkillTreeSource.Tree t = s.tree(p, npc, npc.getProfession());
                if (t == null) continue;
                int level = t.level() >= 0 ? t.level() : jobLevel(npc);
                if (level >= 0) out.add(new Entry(icon(Items.EXPERIENCE_BOTTLE, "Skill level " + level), null));
                for (SkillTreeSource.Milestone m : t.milestones()) {
                    List<String> about = new ArrayList<>();
                    for (SkillTreeSource.Unlock u : m.unlocks()) about.add(u.label() + ": " + u.effect());
                    if (level >= 0) about.add(level >= m.at() ? "Reached" : "Not yet");
                    out.add(new Entry(icon(m.icon(), "Level " + m.at() + ": " + m.label(), about.toArray(String[]::new)), null));
                }
                for (SkillTreeSource.Stat st : t.stats())
                    out.add(new Entry(icon(Items.PAPER, st.label(), st.description(), String.format(Locale.ROOT, st.format(), st.from())
                            + " to " + String.format(Locale.ROOT, st.format(), st.to()) + (st.fromLevel() > 1 ? ", from level " + st.fromLevel() : "")), null));
            }
            if (out.isEmpty()) out.add(new Entry(icon(Items.PAPER, "No skill tree for this job"), null));
            return tabs(out, villagerTabs(npc));
        }, null);
    }

    /** A tree with no levels of its own goes by the villager's saved level in its job; -1 when none is saved. */
    private static int jobLevel(NpcEntity npc) {
        for (ProfessionSkill s : npc.getProfessionSkills()) if (s.profession() == npc.getProfession()) return s.level();
        return -1;
    }

    /** The villager's settings page: every row of its job's schema (the host's and those Menu Expander adds); a click changes one. */
    public static void settings(ServerPlayer p, NpcEntity npc) {
        SettingsSchema schema = SettingsSchemaRegistry.forProfession(npc.getProfession()).orElse(null);
        ScreenMenu.open(p, npc.getName().getString() + ": settings", () -> {
            List<Entry> out = new ArrayList<>(List.of(howTo()));
            if (schema == null) out.add(new Entry(icon(Items.PAPER, "No settings for this job"), null));
            else for (SettingsSchema.Row r : schema.rows()) {
                ProfessionSettings values = ProfessionSettings.of(npc, schema);
                int now = r.isBool() ? (values.getBool(r.id()) ? 1 : 0) : values.getInt(r.id());
                out.add(new Entry(icon(Items.PAPER, r.id() + ": " + shown(r.isBool(), now), "Default: "
                        + shown(r.isBool(), r.defaultValue())),
                        (pl, b) -> setRow(pl, npc, schema, r, r.isBool() ? 1 - now : now + (b == 1 ? -1 : 1))));
            }
            return tabs(out, villagerTabs(npc));
        }, (pl, key, value) -> {
            SettingsSchema.Row r = schema == null ? null : schema.findRow(key).orElse(null);
            Integer n = r == null ? null : parse(r.isBool(), value);
            if (r == null) tell(pl, "No row " + key + " on this page.");
            else if (n == null) tell(pl, "Not a value for " + key + ": " + value);
            else setRow(pl, npc, schema, r, n);
        });
    }

    private static void setRow(ServerPlayer p, NpcEntity npc, SettingsSchema schema, SettingsSchema.Row r, int value) {
        VillageManager v = npc.resolveVillageManager(p.serverLevel());
        if (v != null && !leads(v, p)) tell(p, "Only the village's owner or an officer can change its villagers' settings.");
        else if (r.isBool()) ProfessionSettings.of(npc, schema).setBool(r.id(), value != 0);
        else ProfessionSettings.of(npc, schema).setInt(r.id(), value);
    }

    // ---- shared ----

    private static boolean leads(VillageManager v, ServerPlayer p) {
        ClaimRank rank = v.claim().rankOf(p.getUUID());
        return rank == ClaimRank.OWNER || rank == ClaimRank.OFFICER;
    }

    private static String name(VillageManager v) { return VillageNames.plain(v, VillageNames.Form.TITLE); }

    private static String shown(boolean isSwitch, int value) { return isSwitch ? (value != 0 ? "on" : "off") : "" + value; }

    /** The first entry of a page of values: how to change them. */
    private static Entry howTo() {
        return new Entry(icon(Items.BOOK, "Click a row to change it", "A switch flips; a number goes up (left-click) or down (right-click)",
                "Or type: set ID VALUE (on/off for a switch)"), null);
    }

    /** A switch takes on/off/true/false/1/0; a number any whole number; null for anything else. */
    private static Integer parse(boolean isSwitch, String value) {
        String v = value.strip().toLowerCase(Locale.ROOT);
        if (isSwitch && (v.equals("on") || v.equals("true"))) return 1;
        if (isSwitch && (v.equals("off") || v.equals("false"))) return 0;
        try {
            int n = Integer.parseInt(v);
            return isSwitch && n != 0 && n != 1 ? null : n;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The page's entries, then its tabs on a row of their own. */
    private static List<Entry> tabs(List<Entry> entries, List<Entry> tabs) {
        if (tabs.isEmpty()) return entries;
        List<Entry> out = new ArrayList<>(entries);
        while (out.size() % 9 != 0) out.add(new Entry(ItemStack.EMPTY, null));
        out.addAll(tabs);
        return out;
    }

    private static void tell(ServerPlayer p, String reply) {
        if (reply != null && !reply.isBlank()) p.displayClientMessage(Component.literal(reply), true);
    }

    /** An item named and with lore lines (blank lines left out); an unknown item id shows paper. */
    private static ItemStack icon(String itemId, String name, String... about) {
        Item item = itemId == null || itemId.isEmpty() ? null : Item.byId(itemId);
        return icon(item == null ? Items.PAPER : item, name, about);
    }

    private static ItemStack icon(ItemLike item, String name, String... about) {
        ItemStack s = lore(new ItemStack(item), about);
        s.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return s;
    }

    /** A copy of the stack, under its own name, with these lore lines. */
    private static ItemStack lore(ItemStack stack, String... about) {
        List<Component> lines = new ArrayList<>();
        for (String l : about) if (l != null && !l.isBlank()) lines.add(Component.literal(l));
        ItemStack s = stack.copy();
        s.set(DataComponents.LORE, new ItemLore(lines));
        return s;
    }
}
