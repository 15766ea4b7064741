/*
 * Every 200 server ticks, for each non-spectator player it finds workers within 6 blocks and
 * resolves their village through VillagerPanels.village. If the player is a member of that village
 * and neither the player's nor the village's cooldown is running, one nearby worker says one
 * randomly chosen need in chat. Cooldowns are static maps of server tick counts, keyed by player
 * and by village id. need tags each candidate line with a speaker id, and speakerFor reads that
 * tag back.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.KitchenBuilding;
import com.alex.test.village.villagers.core.Profession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Villagers ask for things.
 *
 * Now and then a worker near a member of its village says in chat what
 * the village needs: a tool its job can't do without, food for Storage,
 * beds for those without one, a Kitchen, or a Storage room. Each village
 * and each player has its own wait between requests.
 */
final class VillagerRequests {

    /**
     * Counts tick calls since the last scan; reset to 0 whenever a scan runs.
     */
    private static int ticks;

    /** Tick of each village's last request, by village id. */
    private static final Map<UUID, Long> villageAt = new HashMap<>();
    /** Tick each player was last asked, by player id. */
    private static final Map<UUID, Long> playerAt = new HashMap<>();
    /** Server the stored ticks belong to; tick counts start again with each server. */
    private static MinecraftServer lastServer;

    static void tick(MinecraftServer server) {
        if (!Config.on(Config.REQUESTS_ON)) return;
        if (++ticks < 200) return; // every ten seconds
        ticks = 0;
        long now = server.getTickCount();
        if (server != lastServer) {
            lastServer = server;
            villageAt.clear();
            playerAt.clear();
        }
        // Minutes become ticks at 20 per second; for example, 5 minutes gives 6000 ticks.
        long villageGap = Config.REQUESTS_VILLAGE_MINUTES.get() * 60L * 20L;
        long playerGap = Config.REQUESTS_PLAYER_MINUTES.get() * 60L * 20L;

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isSpectator()) continue;
            // A player who has never been asked defaults to -playerGap, so the difference is at
            // least playerGap and the first scan passes.
            if (now - playerAt.getOrDefault(p.getUUID(), -playerGap) < playerGap) continue;
            List<NpcEntity> near = p.serverLevel().getEntitiesOfClass(NpcEntity.class,
                    p.getBoundingBox().inflate(6), n -> n.isAlive() && !(n instanceof MayorEntity)
                            && n.getProfession() != Profession.CHILD);
            if (near.isEmpty()) continue;
            // Only the first nearby worker decides which village is meant, even when others nearby
            // belong elsewhere.
            VillageManager mgr = VillagerPanels.village(p.serverLevel(), near.get(0));
            if (mgr == null || !VillageAudience.members(server, mgr).contains(p)) continue;
            if (now - villageAt.getOrDefault(mgr.getVillageId(), -villageGap) < villageGap) continue;
            // Half the time, hold off and try this player again after half a gap.
            if (p.getRandom().nextFloat() >= 0.5f) {
                // Backdating by half a gap lets the next try come half a gap from now; with a
                // 6000-tick gap, the player is eligible again after 3000 ticks.
                playerAt.put(p.getUUID(), now - playerGap / 2);
                continue;
            }

            String line = need(mgr, near);
            if (line == null) continue; // the village wants for nothing

            NpcEntity who = speakerFor(line, near);
            // Only the text after the first '|' is shown; the id before it only chooses the
            // speaker.
            p.sendSystemMessage(Component
                    .literal("<" + who.getName().getString() + "> ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(line.substring(line.indexOf('|') + 1))
                            .withStyle(ChatFormatting.WHITE)));
            // Both cooldowns start only when a line was actually sent; a village with no needs is
            // checked again on the next scan.
            villageAt.put(mgr.getVillageId(), now);
            playerAt.put(p.getUUID(), now);
        }
    }

    /**
     * One thing the village needs, picked at random. Each candidate is
     * "<villager uuid>|<what they say>": the id, when there is one, names
     * the worker who should say it.
     */
    private static String need(VillageManager mgr, List<NpcEntity> near) {
        List<String> options = new ArrayList<>();

        // 1. A worker without its implement - ToolAlerts has already
        //    decided this is missing, we only phrase it.
        for (NpcEntity n : near) {
            Set<String> missing = ToolAlerts.missing(n, mgr);
            if (!missing.isEmpty()) {
                // Only the first missing tool per worker is phrased, but each nearby worker can
                // add its own candidate.
                String tool = missing.iterator().next();
                options.add(n.getUUID() + "|"
                        + "I can't do my work without " + article(tool) + tool + ". Could you leave one in Storage?");
            }
        }

        // 2. Food running low: less than three per villager.
        int villagers = mgr.getVillagers().size();
        int food = HungerAlerts.storedFood(mgr);
        // A negative count is skipped. For example, 4 villagers need at least 12 stored food
        // before this line stops being offered.
        if (food >= 0 && villagers > 0 && food < villagers * 3)
            options.add("|We're running low on food. Some bread, potatoes or meat"
                    + " in Storage would go a long way.");

        // 3. Someone with no bed at all.
        int homeless = Census.homeless(mgr);
        if (homeless > 0)
            options.add("|" + (homeless == 1 ? "One of us has" : homeless + " of us have")
                    + " nowhere to sleep. Another house with beds would help.");

        // 4. No valid Kitchen in a village of three or more.
        boolean kitchen = false;
        // A failure while reading buildings keeps whatever kitchen result was found up to that
        // point.
        try {
            for (Building b : mgr.getBuildings())
                if (b instanceof KitchenBuilding && b.isValid()) kitchen = true;
        } catch (RuntimeException ignored) {}
        if (!kitchen && villagers >= 3)
            options.add("|Where are we meant to eat? A Kitchen would make all the difference.");

        // 5. No Storage door.
        if (VillageStock.door(mgr) == null)
            options.add("|We've got nowhere to keep things. A Storage room would really help.");

        if (options.isEmpty()) return null;
        // Every candidate has the same chance, whatever its kind.
        return options.get(ThreadLocalRandom.current().nextInt(options.size()));
    }

    /** The worker the line was attributed to, if it is still here; else anyone near. */
    private static NpcEntity speakerFor(String line, List<NpcEntity> near) {
        // Village-wide lines begin with '|', so their id is empty and the speaker is random; a
        // tagged worker that is no longer in the list also falls back to a random speaker.
        String id = line.substring(0, line.indexOf('|'));
        if (!id.isEmpty())
            for (NpcEntity n : near)
                if (n.getUUID().toString().equals(id)) return n;
        return near.get(ThreadLocalRandom.current().nextInt(near.size()));
    }

    private static String article(String tool) {
        // For example, "shears" takes no article, "axe" takes "an " and "hoe" takes "a "; only
        // lowercase vowels count.
        if (tool.endsWith("s")) return ""; // plural names take no article
        return "aeiou".indexOf(tool.charAt(0)) >= 0 ? "an " : "a ";
    }

    static void onLogout(ServerPlayer p) {
        // Only the player's cooldown is cleared; village cooldowns stay.
        playerAt.remove(p.getUUID());
    }

    private VillagerRequests() {}
}
