/*
 * Periodically tells each village which villagers lack a tool their profession needs for work,
 * found by searching their equipment and inventory. tick builds this check's missing sets, reports
 * only names that were also missing at the last check through LAST_MISSING, and rate-limits each
 * village through SENT. missing and missingTags share the same requirement filter; missing with a
 * manager adds a lead check.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.villagers.butcher.ButcherSword;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.supplies.ProfessionSupplyRules;
import com.alex.test.village.villagers.tools.ProfessionToolRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Tells a village about villagers who cannot work because a tool is missing.<p>
 *
 * Checks every configured number of minutes, and only reports a tool once it has been missing
 * for two checks in a row. The same warning is repeated at most once an hour, unless more
 * villagers are short than last time.
 */
final class ToolAlerts {
    private ToolAlerts() {}

    /**
     * Counts calls since the last check; the threshold is read from config on every call.
     */
    private static int ticks;
    // Last known missing tools per villager, so a tool is only reported once it was missing at the previous check too.
    private static final Map<UUID, Set<String>> LAST_MISSING = new HashMap<>();
    // When we last told anyone, so the same warning is not spammed
    private record Sent(long at, int count) {}
    private static final Map<UUID, Sent> SENT = new HashMap<>();

    static void tick(MinecraftServer server) {
        if (!Config.on(Config.TOOLS_ON)) return;
        // Minutes to ticks: 10 minutes gives 10 × 20 × 60 = 12000 calls.
        if (++ticks < Config.TOOLS_MINUTES.get() * 20 * 60) return;
        ticks = 0;
        long now = server.getTickCount();

        // Every villager who is currently short something, and what.
        Map<UUID, Set<String>> missingNow = new HashMap<>();
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            List<String> lines = new ArrayList<>();
            boolean leadMissing = false;
            for (VillagerModel model : mgr.getVillagers()) {
                NpcEntity npc = model.puppet();
                // Absent or dead villagers are left out of missingNow, so after they return a tool
                // must again be missing for two checks.
                if (npc == null || !npc.isAlive()) continue;
                Set<String> missing = missing(npc, mgr);
                if (missing.isEmpty()) continue;
                missingNow.put(model.npcId, missing);
                // Only warn once something has been missing two checks running.
                Set<String> before = LAST_MISSING.getOrDefault(model.npcId, Set.of());
                List<String> still = new ArrayList<>();
                // Only names in both sets are kept, e.g. {axe, hoe} now and {hoe} before reports
                // hoe alone.
                for (String m : missing) if (before.contains(m)) still.add(m);
                if (still.isEmpty()) continue;
                if (still.contains("lead")) leadMissing = true;
                // One line per villager: profession, name, then the tools still missing.
                lines.add(npc.getProfession().displayName() + " " + npc.getName().getString()
                        + " (" + String.join(", ", still) + ")");
            }

            UUID id = mgr.getVillageId();
            // A village with nothing to report forgets its last warning, so its next one goes out
            // at once.
            if (lines.isEmpty()) { SENT.remove(id); continue; }
            // Within 72000 ticks, one hour, a warning repeats only with more lines than last time,
            // e.g. 2 then 3 villagers sends again, 3 then 2 waits.
            Sent last = SENT.get(id);
            // Once an hour, unless more villagers are short than last time.
            if (last != null && lines.size() <= last.count() && now - last.at() < 20L * 60 * 60) continue;
            // Nobody to tell: stay quiet.
            if (!VillageAudience.anyone(server, mgr)) continue;
            // Recorded only once someone can hear it, so an unheard warning does not start the
            // hour.
            SENT.put(id, new Sent(now, lines.size()));

            int n = lines.size();
            // The lead hint is added when a reported villager is still missing a lead.
            MutableComponent msg =
                    Component
                            .literal("Tool warning: ")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                            .append(Component.literal(
                                    VillageAudience.startName(mgr) + " has " + n
                                            + " villager" + (n == 1 ? "" : "s")
                                            + " who can't work without " + (n == 1 ? "a tool" : "tools") + ": "
                                            + String.join("; ", lines) + ". ")
                                    .withStyle(s -> s.withColor(ChatFormatting.YELLOW).withBold(false)))
                            .append(Component.literal(
                                    "Put the tools in the village's Storage, and check that kind is allowed on"
                                            + " the villager's Equipment tab."
                                            + (leadMissing
                                                ? " A Rancher needs a lead to bring animals back to the pen"
                                                  + " (4 string and a slime ball make 2)."
                                                : ""))
                                    .withStyle(s -> s.withColor(ChatFormatting.GRAY).withBold(false)));
            VillageAudience.routine(server, mgr, msg);
        }
        // Replaced whole after all villages, so the next check compares only with this one.
        LAST_MISSING.clear();
        LAST_MISSING.putAll(missingNow);
    }

    /** Which of this villager's work tools they do not have on them or in their pockets. */
    static Set<String> missing(NpcEntity npc) {
        Profession job = npc.getProfession();
        Set<String> out = new HashSet<>();
        // With no profession, NONE or CHILD nothing is required.
        if (job == null || job == Profession.NONE || job == Profession.CHILD) return out;
        for (ProfessionToolRequirement req : ProfessionSupplyRules.toolRequirements(job)) {
            // Only flag what the job genuinely cannot work without.
            boolean needed = req.requiredForWork() || req == ButcherSword.REQUIREMENT;
            // Kept are requirements marked required for work, plus the butcher sword requirement
            // matched by identity.
            if (!needed) continue;
            // Labels go into a set, so two requirements with the same label show once.
            if (!has(npc, req.toolTag())) out.add(label(req));
        }
        return out;
    }

    /**
     * Like {@link #missing(NpcEntity)}, plus "lead" for a villager that uses a lead, carries
     * none, and whose village's loaded storage holds none either.
     */
    static Set<String> missing(NpcEntity npc, VillageManager mgr) {
        Set<String> out = missing(npc);
        try {
            // Storage is only counted for a lead user carrying none whose village storage is
            // loaded; any condition failing leaves out the lead.
            if (Config.on(Config.LEADS_ALERT) && Ranching.usesLead(npc)
                    && !Ranching.carriesLead(npc)
                    && mgr.getLevel() instanceof ServerLevel level
                    && VillageStock.loaded(level, mgr)
                    && Ranching.leadsInStorage(level, mgr) == 0) {
                out.add("lead");
            }
        } catch (RuntimeException | LinkageError ignored) {
            // An error here only skips the lead check
        }
        return out;
    }

    /** The label of each missing work tool, and the tag it is matched by. */
    static Map<String, TagKey<Item>> missingTags(NpcEntity npc) {
        // Insertion order follows the requirement list.
        Map<String, TagKey<Item>> out = new LinkedHashMap<>();
        Profession job = npc.getProfession();
        if (job == null || job == Profession.NONE || job == Profession.CHILD) return out;
        for (ProfessionToolRequirement req : ProfessionSupplyRules.toolRequirements(job)) {
            boolean needed = req.requiredForWork() || req == ButcherSword.REQUIREMENT;
            if (!needed) continue;
            // When two requirements share a label, the later one's tag is kept.
            if (!has(npc, req.toolTag())) out.put(label(req), req.toolTag());
        }
        return out;
    }

    private static boolean has(NpcEntity npc, TagKey<Item> tag) {
        // Equipment slots are searched first, then each inventory slot, stopping at the first item
        // in the tag.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (npc.getItemBySlot(slot).is(tag)) return true;
        }
        for (ItemStack stack : npc.getInventory().getSlots()) {
            if (stack != null && stack.is(tag)) return true;
        }
        return false;
    }

    private static String label(ProfessionToolRequirement req) {
        String name = req.activityName();
        // get_ is stripped before butcher_, then underscores become spaces, e.g. get_butcher_sword
        // gives sword.
        if (name.startsWith("get_")) name = name.substring(4);
        if (name.startsWith("butcher_")) name = name.substring(8);
        return name.replace('_', ' ');
    }
}
