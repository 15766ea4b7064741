/*
 * Shows chat panels when an op, or an owner or officer of the village's claim, sneaks and
 * right-clicks an NPC with an empty main hand. A mayor shows a siege on/off toggle, and any other
 * worker shows one clickable button for each job it already holds a saved level in. The buttons
 * run the /villager job and /village sieges commands registered here, so every click goes back
 * through switchJob or setSieges, which repeat the village lookup and the permission check
 * themselves. switchJob commits the new profession and then moves the tools that only the old job
 * used into village Storage. onInteract cancels the normal interaction only when a panel was
 * actually shown.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.claims.VillageClaim;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.core.ProfessionSkill;
import com.alex.test.village.villagers.guard.CaptainAssignmentHandler;
import com.alex.test.village.villagers.registry.VillagerJobManager;
import com.alex.test.village.villagers.supplies.ProfessionSupplyRules;
import com.alex.test.village.villagers.tools.ProfessionToolRequirement;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.zentetra.additions.mixin.JobManagerAccess;

/**
 * Two small things you do *to* a worker instead of asking for:
 *
 *  - shift-right-click a villager to switch it to a job it already has a
 *    saved level in. It keeps that level, and no token is needed.
 *  - shift-right-click your mayor to turn sieges on or off for the village.
 *
 * Only ops and the owner or officers of the village's claim may do either.
 */
final class VillagerPanels {

    static void onInteract(PlayerInteractEvent.EntityInteract e) {
        // On the client the player is not a ServerPlayer, so only the server side builds panels;
        // sneak-clicks while holding any item fall through untouched.
        if (!(e.getEntity() instanceof ServerPlayer p) || !p.isShiftKeyDown()) return;
        if (!p.getMainHandItem().isEmpty()) return;
        if (!(e.getTarget() instanceof NpcEntity npc)) return;

        VillageManager mgr = village(p.serverLevel(), npc);
        if (mgr == null) return;
        // A refused player gets no reply except at the mayor of an unclaimed village, and the
        // event is not cancelled, so the normal interaction still happens.
        if (!mayManage(p, mgr)) {
            // Still say why at an unclaimed village's mayor, rather than doing nothing.
            VillageClaim claim = mgr.claim();
            if (npc instanceof MayorEntity && (claim == null || !claim.hasOwner())) {
                p.displayClientMessage(Component.literal(
                        "Claim this village to change its settings.").withStyle(ChatFormatting.YELLOW), true);
            }
            return;
        }

        // Mayors never get the job picker; every other NpcEntity goes to jobPanel, which itself
        // rejects children.
        boolean handled = npc instanceof MayorEntity
                ? mayorPanel(p, mgr)
                : jobPanel(p, npc);
        // A panel that returns false (its feature is switched off) leaves the click uncancelled
        // for other handlers.
        if (handled) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** The village a mayor or worker serves, or null if it has none left. */
    static VillageManager village(ServerLevel level, NpcEntity npc) {
        // Ask the mayor for its manager first.
        if (npc instanceof MayorEntity mayor) {
            // Any RuntimeException or LinkageError from resolveManager is swallowed, so a mayor
            // still falls back to the registry lookup through its village link.
            try {
                VillageManager m = mayor.resolveManager();
                if (m != null) return m;
            } catch (RuntimeException | LinkageError ignored) {
                // no live manager to ask; fall through to the registry
            }
        }
        VillagerVillageLink link = npc.getVillageLink();
        // An NPC with no village link has no village; callers treat a null result from here as "no
        // village" and stop.
        if (link == null) return null;
        VillageManagerRegistry registry = VillageManagerRegistry.get(level.getServer());
        return registry.get(link.villageId());
    }

    /** Ops, or the owner and officers of the village's claim. */
    static boolean mayManage(ServerPlayer p, VillageManager mgr) {
        // Permission level 2 (operators) skips the claim check entirely, so ops can manage even
        // unclaimed villages.
        if (p.hasPermissions(2)) return true;
        VillageClaim claim = mgr.claim();
        // With no claim, or a claim without an owner, nobody but ops may manage; rankOf is
        // consulted only for owned claims.
        if (claim == null || !claim.hasOwner()) return false;
        var r = claim.rankOf(p.getUUID());
        return r == ClaimRank.OWNER || r == ClaimRank.OFFICER;
    }

    /** The line we say to whoever can't, rather than doing nothing. */
    static String whyNot(VillageManager mgr) {
        VillageClaim claim = mgr.claim();
        return claim != null && claim.hasOwner()
                ? "Only the village's owner and its officers can change this."
                : "This village is unclaimed: claim it before changing its settings.";
    }

    // --- job picker ---------------------------------------------------------

    private static boolean jobPanel(ServerPlayer p, NpcEntity npc) {
        // Returning false when disabled keeps onInteract from cancelling the click.
        if (!Config.on(Config.JOB_SWITCH_ON)) return false;
        Profession now = npc.getProfession();
        if (now == Profession.CHILD) return false; // nobody puts a child on a job
        List<ProfessionSkill> skills = npc.getProfessionSkills();

        MutableComponent line = Component.literal("Change " + npc.getName().getString() + "'s job: ")
                .withStyle(ChatFormatting.GOLD);
        // Counts only the clickable entries; the current job is listed but not counted.
        int options = 0;
        for (ProfessionSkill s : skills) {
            // NONE and CHILD entries are never offered, which matches what switchJob refuses as a
            // target.
            if (s.profession() == Profession.NONE || s.profession() == Profession.CHILD) continue;
            boolean current = s.profession() == now;
            String label = "[" + s.profession().displayName() + " " + s.level() + "]";
            var b = Component.literal(label + " ");
            if (current) {
                // The current job is green with a hover note and has no click action.
                b.withStyle(s2 -> s2.withColor(ChatFormatting.GREEN)
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Its job now"))));
            } else {
                options++;
                // The click runs "/villager job <uuid> <lowercased enum name>". A UUID as the
                // first word is the spelling that jobCommand passes straight to switchJob.
                b.withStyle(s2 -> s2.withColor(ChatFormatting.AQUA)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/villager job " + npc.getUUID() + " " + s.profession().name().toLowerCase(Locale.ROOT)))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Switch to " + s.profession().displayName()
                                        + " (level " + s.level() + "), no token needed"))));
            }
            line.append(b);
        }

        // Even with nothing to offer, the method returns true, so the click is consumed and the
        // player sees the gray hint instead of the normal interaction.
        if (options == 0) {
            // Only its current job has a saved level, so there's nothing to switch to yet.
            p.sendSystemMessage(Component.literal(npc.getName().getString()
                            + " has no other job saved. A profession token adds one.")
                    .withStyle(ChatFormatting.GRAY));
            return true;
        }
        p.sendSystemMessage(line);
        return true;
    }

    /** /villager job <npc-uuid> <profession> - the click from the job picker. */
    static int switchJob(ServerPlayer p, String npcId, String jobName) {
        // Checks run in order and each failure returns 0 through fail; nothing on the villager
        // changes until commitSwitch, so any early refusal leaves it as it was.
        if (!Config.on(Config.JOB_SWITCH_ON))
            return fail(p, "Switching jobs is turned off on this server.");
        UUID id;
        Profession target;
        try {
            id = UUID.fromString(npcId);
            // Both a malformed UUID and an unmatched profession name throw
            // IllegalArgumentException. The name is uppercased so the lowercase form sent by the
            // picker matches the enum constant.
            target = Profession.valueOf(jobName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fail(p, "Unknown villager or job.");
        }

        // The villager has to be within 16 blocks of the player.
        var e = p.serverLevel().getEntity(id);
        // getEntity searches only the player's current level, so a villager in another dimension
        // fails here too. Mayors, dead NPCs and anything more than 16 blocks away are rejected
        // with the same message.
        if (!(e instanceof NpcEntity npc) || npc instanceof MayorEntity
                || !npc.isAlive() || npc.distanceTo(p) > 16.0f)
            return fail(p, "Stand near the villager to change its job.");
        VillageManager mgr = village(p.serverLevel(), npc);
        if (mgr == null) return fail(p, "That villager doesn't belong to a village.");
        // Checked again here because the command can be typed by hand, not only clicked from a
        // panel.
        if (!mayManage(p, mgr)) return fail(p, whyNot(mgr));

        Profession before = npc.getProfession();
        if (before == target) return fail(p, npc.getName().getString() + " already works as a "
                + target.displayName() + ".");
        // Mirrors the picker: a child can't be given a job, and NONE or CHILD can never be
        // targets.
        if (before == Profession.CHILD || target == Profession.NONE || target == Profession.CHILD)
            return fail(p, "That job can't be picked.");

        // Only jobs this villager already has a saved level in can be picked here.
        ProfessionSkill saved = null;
        // If the same profession appears twice in the skill list, the last entry wins, and its
        // level is the one the success message reports.
        for (ProfessionSkill s : npc.getProfessionSkills())
            if (s.profession() == target) saved = s;
        if (saved == null)
            return fail(p, npc.getName().getString() + " has no saved level as a " + target.displayName()
                    + ". Use a profession token for a new job.");

        // Captain needs a free Barracks before anything is touched.
        if (target == Profession.CAPTAIN
                && !CaptainAssignmentHandler.hasOpenBarracks(mgr, npc))
            return fail(p, "A Captain needs a Barracks without a captain.");

        // Capture the tool requirements of the profession they are LEAVING
        // now, before the switch replaces it.
        Set<TagKey<Item>> oldTags = toolTags(before);

        boolean ok;
        try {
            // commitSwitch receives the villager, the target, -1 and a callback that runs
            // applyFirstTime for the target; its boolean says whether the switch happened. A
            // thrown RuntimeException is logged and treated as false, so the player still gets a
            // reply.
            ok = JobManagerAccess.zentetraAdditions$commitSwitch(npc, target, -1,
                    n -> VillagerJobManager.applyFirstTime(n, target));
        } catch (RuntimeException ex) {
            Log.info("Job switch failed: " + ex);
            ok = false;
        }
        // On failure nothing below runs, so the villager keeps its old tools.
        if (!ok) return fail(p, npc.getName().getString() + " can't switch jobs right now.");

        // Put the old job's tools into the village's Storage.
        VillagerJobManager.requestImmediateWorkStart(npc);
        // oldTags were read before the switch, so this compares the old job's tools with the new
        // job's. For example, moving between two jobs that both require the same axe tag leaves
        // the axe with the worker.
        List<String> stored = stowOldTools(p.serverLevel(), mgr, npc, oldTags, target);
        p.sendSystemMessage(Component.literal(npc.getName().getString() + " is now a "
                        + target.displayName() + " (level " + saved.level() + ").")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(stored.isEmpty() ? ""
                        : " Took to Storage: " + String.join(", ", stored) + ".")
                        .withStyle(ChatFormatting.GRAY)));
        // Logged only after a successful switch, with both profession names.
        Log.info(p.getGameProfile().getName() + " switched " + npc.getName().getString()
                + " from " + before.displayName() + " to " + target.displayName());
        // 1 is the Brigadier success count; the failure paths return 0 through fail.
        return 1;
    }

    /** The tool tags a job requires. */
    private static Set<TagKey<Item>> toolTags(Profession job) {
        // A set, so the same tag required twice collapses to one. A RuntimeException while reading
        // keeps whatever was collected so far, possibly nothing, and an empty set makes
        // stowOldTools move nothing.
        Set<TagKey<Item>> out = new HashSet<>();
        try {
            for (ProfessionToolRequirement r : ProfessionSupplyRules.toolRequirements(job))
                out.add(r.toolTag());
        } catch (RuntimeException ignored) {
            // no requirements to read: nothing to return
        }
        return out;
    }

    /**
     * Takes the old job's tools that the new job doesn't need from the
     * worker's inventory and hands, and puts them into Storage. Returns
     * what was taken, for the chat line.
     */
    private static List<String> stowOldTools(ServerLevel level, VillageManager mgr,
                                             NpcEntity npc, Set<TagKey<Item>> oldTags,
                                             Profession now) {
        // The new job's tags decide which of the old tools must stay with the worker.
        Set<TagKey<Item>> newTags = toolTags(now);
        List<String> names = new ArrayList<>();
        // If the old job required no tools, there is nothing to hand back, and the inventory and
        // hand scans are skipped.
        if (oldTags.isEmpty()) return names;
        // A stack is unneeded when it matches an old tool tag and no new one.
        Predicate<ItemStack> unneeded = s -> {
            // Null and empty stacks never qualify. A stack must match at least one old tag and
            // none of the new job's tags.
            if (s == null || s.isEmpty()) return false;
            boolean old = false, still = false;
            for (TagKey<Item> t : oldTags) if (s.is(t)) old = true;
            for (TagKey<Item> t : newTags) if (s.is(t)) still = true;
            return old && !still;
        };

        InventoryManager inv = npc.getInventory();
        ItemStack[] slots = inv.getSlots();
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = slots[i];
            if (unneeded.test(s)) {
                // The copy is taken before reduceSlot, so the stack sent to Storage has the full
                // count whatever reduceSlot does to the slot's own stack.
                ItemStack moved = s.copy();
                // The whole stack is removed, not just one item.
                inv.reduceSlot(i, s.getCount());
                store(level, mgr, npc, moved, names);
            }
        }
        // Only the two hands are checked; armour slots are never touched.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            ItemStack s = npc.getItemBySlot(slot);
            if (unneeded.test(s)) {
                // The hand is emptied first; s still refers to the old stack, so its copy carries
                // the tool into Storage.
                npc.setItemSlot(slot, ItemStack.EMPTY);
                store(level, mgr, npc, s.copy(), names);
            }
        }
        return names;
    }

    /** Into the village's Storage; what it won't hold is dropped at the worker's feet. */
    private static void store(ServerLevel level, VillageManager mgr, NpcEntity npc,
                              ItemStack s, List<String> names) {
        // The name is recorded before put, so the chat line lists the full stack even when part of
        // it is dropped instead of stored; for example, a stack of 3 shears reads "Shears x3",
        // while a single item has no count.
        names.add(s.getHoverName().getString() + (s.getCount() > 1 ? " x" + s.getCount() : ""));
        // put returns whatever Storage could not hold; a non-empty remainder is spawned as an item
        // entity at the worker's position.
        ItemStack left = VillageStock.put(level, mgr, s);
        if (!left.isEmpty()) npc.spawnAtLocation(left);
    }

    // --- mayor panel: sieges ------------------------------------------------

    private static boolean mayorPanel(ServerPlayer p, VillageManager mgr) {
        // Returning false when sieges are disabled leaves the click uncancelled.
        if (!Config.on(Config.SIEGES_ON)) return false;
        // Step out when MenuExpander already shows this switch.
        if (MenuExpanderBridge.hasRule("additions.sieges")) return false;
        // The button always offers the opposite of the current state; when sieges are on, it runs
        // "/village sieges <id> off".
        boolean on = Sieges.isOn(p.server, mgr.getVillageId());
        // The hover text reads SIEGE_EMERALDS each time the panel is built, so a config change
        // shows on the next click.
        MutableComponent line = Component.literal("Village sieges: ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(on ? "ON " : "OFF ")
                        .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED))
                .append(Component.literal(on ? "[Turn off]" : "[Turn on]").withStyle(s -> s
                        .withColor(ChatFormatting.AQUA)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/village sieges " + mgr.getVillageId() + " " + (on ? "off" : "on")))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Sometimes a pillager raid becomes a siege: far more raiders, led by the Warlord,\n"
                                        + "with " + Config.SIEGE_EMERALDS.get() + " extra emeralds and more fame when you beat it.")))));
        p.sendSystemMessage(line);
        return true;
    }

    /** /village sieges <id> on|off */
    static int setSieges(ServerPlayer p, String villageId, boolean on) {
        // The village is looked up by id in the registry rather than through an NPC, so the
        // command works wherever the player stands; permission is checked again because the
        // command can be typed by hand.
        UUID id;
        try { id = UUID.fromString(villageId); }
        catch (IllegalArgumentException ex) { return fail(p, "Unknown village."); }
        VillageManager mgr = VillageManagerRegistry.get(p.server).get(id);
        if (mgr == null) return fail(p, "Unknown village.");
        if (!mayManage(p, mgr)) return fail(p, whyNot(mgr));

        // Applied before the confirmation, and only after both the id and the permission checks
        // pass.
        Sieges.set(p.server, id, on);
        p.sendSystemMessage(Component.literal("Village sieges are now " + (on ? "ON" : "OFF")
                        + " for " + VillageAudience.inName(mgr) + ".")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        Log.info(p.getGameProfile().getName() + " turned sieges " + (on ? "on" : "off")
                + " for " + VillageAudience.inName(mgr));
        return 1;
    }

    /**
     * Sends the reason in red and returns 0, the Brigadier result for a command that did nothing,
     * so callers can write "return fail(...)".
     */
    private static int fail(ServerPlayer p, String why) {
        p.sendSystemMessage(Component.literal(why).withStyle(ChatFormatting.RED));
        return 0;
    }

    // --- commands -----------------------------------------------------------

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // getPlayerOrException makes both branches fail for non-player sources such as the
        // console.
        d.register(Commands.literal("village")
                .then(Commands.literal("sieges")
                        .then(Commands.argument("village", StringArgumentType.word())
                                .then(Commands.literal("on").executes(c -> setSieges(
                                        c.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(c, "village"), true)))
                                .then(Commands.literal("off").executes(c -> setSieges(
                                        c.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(c, "village"), false))))));
    }

    /**
     * Adds "job <first> <rest>" under a villager literal built by the caller; rest is a greedy
     * string, so villager names with spaces are kept whole.
     */
    static void addTo(LiteralArgumentBuilder<CommandSourceStack> villager) {
        villager.then(Commands.literal("job")
                .then(Commands.argument("first", StringArgumentType.word()).suggests(JOB_NAMES)
                        .then(Commands.argument("rest", StringArgumentType.greedyString())
                                .suggests(NEARBY_NAMES)
                                .executes(c -> jobCommand(c.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(c, "first"),
                                        StringArgumentType.getString(c, "rest"))))));
    }

    /**
     * Two spellings share /villager job. If the first word is a villager's
     * id it's the click from the panel (`job <uuid> <profession>`).
     * Otherwise it's `job <profession> <villager name>`, typed by hand.
     */
    private static int jobCommand(ServerPlayer p, String first, String rest) {
        // Parsing first as a UUID only decides which spelling this is; the parsed value is thrown
        // away and switchJob parses the string again.
        try {
            UUID.fromString(first);
            return switchJob(p, first, rest.trim());
        } catch (IllegalArgumentException notAnId) {
            // Fall through: first is a profession name, rest names the worker.
        }
        Profession target;
        try {
            // Uppercasing lets "courier" match the constant, just as switchJob does.
            target = Profession.valueOf(first.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fail(p, "Unknown job \"" + first + "\". Try /villager job courier <villager name>.");
        }
        // Exact names first; only when none match, names that start with it.
        String want = rest.trim().toLowerCase(Locale.ROOT);
        List<NpcEntity> matches = new ArrayList<>();
        for (NpcEntity npc : nearby(p)) {
            // The exact pass trims and lowercases the villager's name; the prefix pass below only
            // lowercases it.
            if (npc.getName().getString().trim().toLowerCase(Locale.ROOT).equals(want))
                matches.add(npc);
        }
        if (matches.isEmpty()) {
            for (NpcEntity npc : nearby(p)) {
                if (npc.getName().getString().toLowerCase(Locale.ROOT).startsWith(want))
                    matches.add(npc);
            }
        }
        // Example: with "Bob" and "Bobby" nearby, "bob" matches Bob exactly and the prefix pass
        // never runs, while "bo" matches both by prefix and is refused as ambiguous.
        if (matches.isEmpty())
            return fail(p, "No villager called \"" + rest.trim() + "\" within 16 blocks."
                    + " Stand near it and try again.");
        if (matches.size() > 1)
            return fail(p, matches.size() + " villagers near you match \"" + rest.trim()
                    + "\". Type the full name.");
        // Passes the UUID string and enum name, so switchJob repeats its own 16-block, mayor,
        // child and permission checks on the chosen villager.
        return switchJob(p, matches.get(0).getUUID().toString(), target.name());
    }

    private static List<NpcEntity> nearby(ServerPlayer p) {
        // The box is grown by 16 and then filtered by true distance, so NPCs in the box's corners
        // beyond 16 blocks are dropped. Mayors and children are left out, the same NPCs switchJob
        // would refuse.
        return p.serverLevel().getEntitiesOfClass(NpcEntity.class,
                p.getBoundingBox().inflate(16.0), n ->
                n.isAlive() && !(n instanceof MayorEntity)
                        && n.getProfession() != Profession.CHILD && n.distanceTo(p) <= 16.0f);
    }

    /**
     * Suggests every profession except NONE and CHILD in lowercase, whether or not any nearby
     * villager has a saved level in it.
     */
    private static final SuggestionProvider<CommandSourceStack> JOB_NAMES = (c, b) -> {
        List<String> jobs = new ArrayList<>();
        for (Profession j : Profession.values())
            if (j != Profession.NONE && j != Profession.CHILD)
                jobs.add(j.name().toLowerCase(Locale.ROOT));
        return SharedSuggestionProvider.suggest(jobs, b);
    };

    private static final SuggestionProvider<CommandSourceStack> NEARBY_NAMES = (c, b) -> {
        List<String> names = new ArrayList<>();
        // getPlayer returns null for non-player sources, which then get an empty suggestion list.
        ServerPlayer p = c.getSource().getPlayer();
        if (p != null) for (NpcEntity npc : nearby(p)) names.add(npc.getName().getString());
        return SharedSuggestionProvider.suggest(names, b);
    };

    private VillagerPanels() {}
}
