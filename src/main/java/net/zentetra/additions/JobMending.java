/*
 * Turns the experience villagers earn from work into durability repairs on their Mending gear. Job
 * hooks for logs, harvests, breeding feeds and kills each roll some experience and call give with
 * a predicate naming the tool that did the work. give orders the damaged Mending stacks so that
 * tool comes first, spends experience stack by stack, copies new damage onto held copies and adds
 * a throttled diary line. Ore mining takes two calls on one thread: metalOre stores experience in
 * a thread-local slot and takeMetalOreXp reads and clears it.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.villagers.miner.PickaxeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class JobMending {
    private JobMending() {}

    /**
     * Tool predicates passed to give so the tool used for a job is repaired before other gear;
     * they match by item tag only.
     */
    public static final Predicate<ItemStack> AXES = s -> s.is(ItemTags.AXES);
    public static final Predicate<ItemStack> HOES = s -> s.is(ItemTags.HOES);
    public static final Predicate<ItemStack> SHEARS = s -> s.is(Tags.Items.TOOLS_SHEAR);
    public static final Predicate<ItemStack> FISHING_RODS = s -> s.is(Tags.Items.TOOLS_FISHING_ROD);

    /**
     * True only when both the master Mending switch and the given per-source switch are on.
     */
    static boolean on(ModConfigSpec.BooleanValue source) {
        return Config.on(Config.MENDING_ON) && Config.on(source);
    }

    /**
     * Inclusive random range: roll(r, 0, 2) returns 0, 1 or 2, and when max is not above min the
     * result is just min, so roll(r, 5, 3) gives 5 without touching the random source.
     */
    static int roll(RandomSource r, int min, int max) {
        return max <= min ? min : min + r.nextInt(max - min + 1);
    }

    /**
     * Spends up to xp over the targets in order and returns the total durability restored, or 0
     * when a guard fails. Example: a stack with 10 damage and 2 durability per point gets spend =
     * min(xp, (10 + 1) / 2) = 5; with xp 3 only 3 is spent and the loop then stops. Experience is
     * deducted by what was offered, not by what was repaired.
     */
    public static int give(NpcEntity npc, ServerLevel level, int xp,
                           Predicate<ItemStack> used, String why) {
        if (xp <= 0 || npc == null || level == null || !Config.on(Config.MENDING_ON)
                || !FoodHooks.ok(FoodHooks.Group.MENDING)) return 0;
        InventoryManager inv = npc.getInventory();
        int repaired = 0;
        for (ItemStack s : targets(npc, inv, used)) {
            if (xp <= 0) break;
            int before = s.getDamageValue();
            // Durability that one point of experience restores for this stack, floored at 1 so the
            // ceiling division below never divides by zero.
            int per = Math.max(1, EnchantmentHelper
                    .modifyDurabilityToRepairFromXp(level, s, 1));
            // Ceiling of damage over per, the fewest points that fully repair the stack, so no
            // experience goes to over-repair.
            int spend = Math.min(xp, (before + per - 1) / per);
            int done = PickaxeUtils.repairFromExperience(level, s, spend);
            xp -= spend;
            if (done > 0) {
                repaired += done;
                // A held item may be a separate stack equal to a pack stack; this keeps it in step
                // with the one just repaired.
                syncHeld(npc, s, before);
            }
        }
        if (repaired > 0) note(npc, level, repaired, why);
        return repaired;
    }

    /**
     * Builds the repair order: stacks matching used first, then worn equipment, then the other
     * pack stacks. Equipment that is already in the pack as the same object is skipped so nothing
     * is counted twice, and the body slot is ignored.
     */
    private static List<ItemStack> targets(NpcEntity npc, InventoryManager inv,
                                           Predicate<ItemStack> used) {
        List<ItemStack> first = new ArrayList<>();
        List<ItemStack> worn = new ArrayList<>();
        List<ItemStack> rest = new ArrayList<>();
        if (inv != null) {
            for (ItemStack s : inv.getSlots()) {
                if (mendable(s)) (used != null && used.test(s) ? first : rest).add(s);
            }
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.BODY) continue;
            ItemStack s = npc.getItemBySlot(slot);
            if (!mendable(s) || inPack(inv, s)) continue;
            // A held item with a pack stack of the same item and damage is treated as a copy; only
            // the pack stack is repaired and syncHeld updates the held one.
            if ((slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND)
                    && hasPackTwin(inv, s)) continue;
            (used != null && used.test(s) ? first : worn).add(s);
        }
        List<ItemStack> all = new ArrayList<>(first);
        all.addAll(worn);
        all.addAll(rest);
        return all;
    }

    private static boolean mendable(ItemStack s) {
        return s != null && !s.isEmpty() && s.isDamaged()
                && EnchantmentHelper.has(s, EnchantmentEffectComponents.REPAIR_WITH_XP);
    }

    /**
     * Compares by identity, so only the very same stack object counts, not an equal one.
     */
    private static boolean inPack(InventoryManager inv, ItemStack s) {
        if (inv == null) return false;
        for (ItemStack p : inv.getSlots()) if (p == s) return true;
        return false;
    }

    private static boolean hasPackTwin(InventoryManager inv, ItemStack held) {
        if (inv == null) return false;
        for (ItemStack p : inv.getSlots()) {
            if (mendable(p) && p.getItem() == held.getItem()
                    && p.getDamageValue() == held.getDamageValue()) return true;
        }
        return false;
    }

    /**
     * Gives held stacks that still show the repaired item's old damage its new damage; the
     * repaired stack itself is skipped by identity.
     */
    private static void syncHeld(NpcEntity npc, ItemStack repaired, int damageBefore) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            ItemStack h = npc.getItemBySlot(slot);
            if (h != repaired && !h.isEmpty() && h.getItem() == repaired.getItem()
                    && h.getDamageValue() == damageBefore) {
                h.setDamageValue(repaired.getDamageValue());
            }
        }
    }

    /**
     * Per villager: the game tick of the last diary line and the durability repaired since then.
     * Weak keys let removed entities drop out.
     */
    private static final Map<NpcEntity, long[]> lastNote = new WeakHashMap<>();

    private static void note(NpcEntity npc, ServerLevel level, int repaired, String why) {
        long now = level.getGameTime();
        // The starting tick is far in the past but halved, so now minus it cannot overflow and the
        // first repair writes a line at once.
        long[] n = lastNote.computeIfAbsent(npc, k -> new long[]{Long.MIN_VALUE / 2, 0L});
        n[1] += repaired;
        // Within 1200 game ticks of the last line, repairs only add to the running total; the next
        // line after that reports the whole sum.
        if (now - n[0] < 1200L) return;
        long total = n[1];
        n[0] = now;
        n[1] = 0;
        try {
            VillagerVillageLink link = npc.getVillageLink();
            VillageManager mgr = link == null ? null : VillageManagerRegistry
                    .get(level.getServer()).get(link.villageId());
            // The counters are already reset at this point, so a villager with no village manager
            // loses that total.
            if (mgr == null) return;
            UUID id = npc.getUUID();
            for (VillagerModel v : mgr.getVillagers()) {
                // A model matches by its live entity or by its stored UUID.
                if (v.puppet() != npc && !id.equals(v.npcId)) continue;
                v.brain().diary().log(VillagerDiary.ts(level) + " MENDING repaired "
                        + total + " durability (" + why + ")");
                break;
            }
        } catch (RuntimeException | LinkageError ignored) {}
        FixLog.once("Villagers' Mending gear repairs from the experience their work earns");
    }

    private static final ThreadLocal<int[]> METAL_XP =
            ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Clears the slot first so a rejected or non-metal block never leaves an old value. Each raw
     * gold item rolls 2 to 5 on its own, so two raw gold give 4 to 10; any raw iron or copper adds
     * one 0 to 2 roll for the whole block.
     */
    public static void metalOre(ServerLevel level, BlockState mined, List<ItemStack> drops) {
        METAL_XP.get()[0] = 0;
        if (mined == null || drops == null || !on(Config.MENDING_METAL_ORES)
                || !FoodHooks.ok(FoodHooks.Group.MENDING_ORES)) return;
        boolean iron = mined.is(Tags.Blocks.ORES_IRON);
        boolean copper = mined.is(Tags.Blocks.ORES_COPPER);
        boolean gold = mined.is(Tags.Blocks.ORES_GOLD);
        if (!iron && !copper && !gold) return;
        int xp = 0;
        boolean raw = false;
        for (ItemStack d : drops) {
            if (d == null || d.isEmpty()) continue;
            if (gold && d.is(Tags.Items.RAW_MATERIALS_GOLD)) {
                for (int i = 0; i < d.getCount(); i++)
                    xp += roll(level.random, 2, 5);
            }
            if ((iron && d.is(Tags.Items.RAW_MATERIALS_IRON))
                    || (copper && d.is(Tags.Items.RAW_MATERIALS_COPPER))) raw = true;
        }
        if (raw) xp += roll(level.random, 0, 2);
        METAL_XP.get()[0] = xp;
    }

    /**
     * Read and clear: a second call with no new metalOre between returns 0.
     */
    public static int takeMetalOreXp() {
        int[] x = METAL_XP.get();
        int v = x[0];
        x[0] = 0;
        return v;
    }

    /**
     * Each log yields 0 to 2 experience. With an owning villager, give repairs axes first and
     * writes the diary; otherwise only the stack in the given slot is repaired, with no note.
     */
    public static void onLog(ServerLevel level, InventoryManager inv, int slot) {
        if (!on(Config.MENDING_LOGS) || !FoodHooks.ok(FoodHooks.Group.MENDING_LOGS)) return;
        NpcEntity npc = owner(level, inv);
        int xp = roll(level.random, 0, 2);
        if (npc != null) {
            give(npc, level, xp, AXES, "logs");
        } else if (xp > 0 && FoodHooks.ok(FoodHooks.Group.MENDING)) {
            // No villager owns this inventory: repair the axe in the given slot directly.
            ItemStack axe = inv.getSlot(slot);
            if (mendable(axe)) {
                int per = Math.max(1, EnchantmentHelper.modifyDurabilityToRepairFromXp(level, axe, 1));
                PickaxeUtils.repairFromExperience(level, axe, Math.min(xp, (axe.getDamageValue() + per - 1) / per));
            }
        }
    }

    /**
     * Scans every villager of every village for the one whose inventory is this exact object; any
     * failure counts as no owner.
     */
    private static NpcEntity owner(ServerLevel level, InventoryManager inv) {
        try {
            for (VillageManager m : VillageManagerRegistry.get(level.getServer()).all()) {
                for (VillagerModel v : m.getVillagers()) {
                    NpcEntity n = v.puppet();
                    if (n != null && n.getInventory() == inv) return n;
                }
            }
        } catch (RuntimeException | LinkageError ignored) {}
        return null;
    }

    /**
     * Maps the farmer job type to the tool it wears; null and unknown types repair nothing.
     */
    public static void onFarmerJob(NpcEntity npc, ServerLevel level, String jobType) {
        if (!on(Config.MENDING_CROPS) || !FoodHooks.ok(FoodHooks.Group.MENDING_CROPS)
                || jobType == null) return;
        Predicate<ItemStack> tool = switch (jobType) {
            case "HARVEST", "HARVEST_CANE" -> HOES;
            case "HARVEST_FRUIT" -> AXES;
            case "HARVEST_POD", "PICK_BERRIES", "PICK_GLOW_BERRIES" -> SHEARS;
            default -> null;
        };
        if (tool == null) return;
        give(npc, level, roll(level.random, 0, 2), tool, "harvests");
    }

    /**
     * Breeding feeds roll 0 to 3, one more than logs and harvests, with shears repaired first.
     */
    public static void onBreedFeed(NpcEntity npc, ServerLevel level) {
        if (!on(Config.MENDING_BREEDING)
                || !FoodHooks.ok(FoodHooks.Group.MENDING_BREEDING)) return;
        give(npc, level, roll(level.random, 0, 3), SHEARS, "breeding");
    }

    static void onDeath(LivingDeathEvent e) {
        if (e.isCanceled() || !on(Config.MENDING_KILLS)
                || !(e.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity dead = e.getEntity();
        // Deaths of villagers and players never pay out.
        if (dead instanceof NpcEntity || dead instanceof Player) return;
        Entity by = e.getSource().getEntity();
        // For a projectile kill with no source entity, the shooter is credited.
        if (by == null && e.getSource().getDirectEntity() instanceof Projectile p) by = p.getOwner();
        if (!(by instanceof NpcEntity npc)) return;
        // Repair by the experience the killed mob is worth.
        int xp = dead.getExperienceReward(level, npc);
        if (xp <= 0) return;
        ItemStack held = npc.getMainHandItem();
        // Stacks of the same item as the main hand are repaired first; with an empty hand the
        // order falls back to worn gear, then the pack.
        Predicate<ItemStack> weapon = held.isEmpty() ? null
                : s -> s.getItem() == held.getItem();
        give(npc, level, xp, weapon, "kills");
    }
}
