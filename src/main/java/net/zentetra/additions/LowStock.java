/*
 * Checks each loaded village's food, wood and stone against thresholds from time to time and sends
 * a chat alert with a dashboard link. tick is called every server tick but scans only every
 * LOW_STOCK_MINUTES. check remembers, per village and resource, the tick it last reported, so an
 * ongoing shortage repeats once per LOW_STOCK_REPEAT minutes and a recovery clears it. Thresholds
 * come from per-village settings, with config values as fallback.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

final class LowStock {
    private LowStock() {}

    /**
     * Counts ticks since the last scan; one counter is shared by all villages.
     */
    private static int ticks;
    private static final Map<String, Long> told = new HashMap<>();

    static void tick(MinecraftServer server) {
        if (!Config.on(Config.LOW_STOCK_ON)) return;
        // 1200 ticks is one minute at 20 ticks per second, so a setting of 5 scans every 6000
        // calls.
        if (++ticks < Config.LOW_STOCK_MINUTES.get() * 1200) return;
        ticks = 0;
        long now = server.getTickCount();
        // Repeat window in ticks, compared against the server tick counts stored in told.
        long repeat = Config.LOW_STOCK_REPEAT.get() * 1200L;
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            if (!(mgr.getLevel() instanceof ServerLevel level)
                    || !VillageStock.loaded(level, mgr)) continue;
            // The villager count scales the food threshold. Example: 5 food per villager with 4
            // villagers needs 20, and a village with no villagers still needs 5.
            int villagers = mgr.getVillagers().size();
            List<String> low = new ArrayList<>();
            // Food threshold scales with the number of villagers.
            check(mgr, "food", HungerAlerts.storedFood(mgr),
                    foodPer(mgr) * Math.max(1, villagers), now, repeat, low);
            check(mgr, "wood", VillageStock.count(level, mgr, Dashboard.WOOD.what(), true),
                    wood(mgr), now, repeat, low);
            check(mgr, "stone", VillageStock.count(level, mgr, Dashboard.STONE.what(), true),
                    stone(mgr), now, repeat, low);
            // Nothing is low, or every shortage was already reported within the window.
            if (low.isEmpty()) continue;
            if (!VillageAudience.anyone(server, mgr)) {
                // Reset reporting so the first watched scan reports current shortages.
                for (String w : List.of("food", "wood", "stone"))
                    if (low.stream().anyMatch(l -> l.startsWith(w)))
                        told.remove(key(mgr, w));
                continue;
            }
            MutableComponent msg = Component
                    .literal("Low stock: ").withStyle(new ChatFormatting[]{ChatFormatting.GOLD, ChatFormatting.BOLD})
                    .append(Component.literal(VillageAudience.startName(mgr)
                            + " is running low on " + String.join(", ", low) + ". ")
                    .withStyle((UnaryOperator<Style>) c -> c
                            .withColor(ChatFormatting.YELLOW).withBold(false)))
                    .append(Component.literal("[Dashboard]")
                            .withStyle((UnaryOperator<Style>) c -> c
                                    .withColor(ChatFormatting.GREEN).withBold(false)
                                    .withClickEvent(new ClickEvent(
                                            ClickEvent.Action.RUN_COMMAND,
                                            "/village dashboard"))
                                    .withHoverEvent(new HoverEvent(
                                            HoverEvent.Action.SHOW_TEXT,
                                            Component.literal("/village dashboard")))));
            VillageAudience.routine(server, mgr, msg);
        }
    }

    /**
     * Per-village setting, falling back to the config value; wood and stone below work the same
     * way.
     */
    static int foodPer(VillageManager mgr) {
        return MenuExpanderBridge.villageInt(mgr, "additions.low_food", Config.LOW_FOOD_PER.get());
    }

    static int wood(VillageManager mgr) {
        return MenuExpanderBridge.villageInt(mgr, "additions.low_wood", Config.LOW_WOOD.get());
    }

    static int stone(VillageManager mgr) {
        return MenuExpanderBridge.villageInt(mgr, "additions.low_stone", Config.LOW_STONE.get());
    }

    /**
     * Joins the village id and the resource, so each village and each resource is tracked
     * separately.
     */
    private static String key(VillageManager mgr, String what) {
        return String.valueOf(mgr.getVillageId()) + "|" + what;
    }

    private static void check(VillageManager mgr, String what, int have, int threshold,
                              long now, long repeat, List<String> low) {
        String k = key(mgr, what);
        // A threshold of 0 or less turns the check off, and a negative count is treated as
        // unknown. Both cases, like having enough, clear the reported state so the next shortage
        // is told at once.
        if (threshold <= 0 || have < 0 || have >= threshold) {
            told.remove(k);
            return;
        }
        Long at = told.get(k);
        // Still inside the repeat window since the last report, so it is not listed again.
        if (at != null && now - at < repeat) return;
        told.put(k, now);
        low.add(what + " (" + have + " left)");
    }
}
