/*
 * Increases the drops of an animal a butcher NPC kills, handled from the drops event. onDrops()
 * finds the killer and reads the Looting level on the butcher's sword. It then adds a share of
 * every drop through add(): first the configured yield above 100 percent, then a share per Looting
 * level. Both passes work on the event's drop list in turn.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.butcher.ButcherSword;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.tools.ToolSelectionHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Extra drops from animals a butcher kills: {@code butcher_yield} scales every drop, and
 * {@code butcher_yield.looting_percent} adds more per Looting level on the butcher's sword.
 */
final class ButcherYield {
    static void onDrops(LivingDropsEvent e) {
        // Only animals dying on the server side are handled.
        if (!(e.getEntity() instanceof Animal animal) || !(animal.level() instanceof ServerLevel level)) return;
        if (e.getDrops().isEmpty()) return;

        NpcEntity npc = killer(e);
        if (npc == null || npc.getProfession() != Profession.BUTCHER) return;

        ItemStack sword = sword(npc);
        double lootingLevel = lootingLevel(sword);

        // Any Looting at all picks the enchanted yield setting instead of the plain one.
        int pct = lootingLevel > 0 ? Config.BUTCHER_YIELD_ENCHANTED.get() : Config.BUTCHER_YIELD.get();
        // Only the part above 100 is extra: a setting of 150 adds half of each drop.
        if (pct > 100 && add(e, level, (pct - 100) / 100.0)) {
            FixLog.once("Butchers get more from each animal (butcher_yield)");
        }

        // Looting 3 at 10 percent gives a share of 0.3; this pass runs after the yield pass, so
        // the extras that pass added are scaled too.
        double looting = lootingLevel * Config.BUTCHER_LOOTING.get() / 100.0;
        if (looting > 0 && add(e, level, looting)) {
            FixLog.once("Butcher's Looting sword brings extra drops (butcher_yield.looting_percent)");
        }
    }

    /** The sword the butcher carries, or empty. */
    private static ItemStack sword(NpcEntity npc) {
        try {
            int slot = ButcherSword.slot(npc);
            // A negative slot means there is no sword.
            return slot < 0 ? ItemStack.EMPTY : npc.getInventory().getSlot(slot);
        } catch (RuntimeException | LinkageError ex) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * The effective Looting level on the blade.
     */
    private static double lootingLevel(ItemStack sword) {
        if (sword == null || sword.isEmpty()) return 0;
        try { return ToolSelectionHelper.effectiveEnchantmentLevel(sword, Enchantments.LOOTING); }
        catch (RuntimeException | LinkageError ex) { return 0; }
    }

    /** Adds this share of each drop as extra drops, with the fractional part granted by chance. */
    private static boolean add(LivingDropsEvent e, ServerLevel level, double share) {
        List<ItemEntity> extra = new ArrayList<>();
        for (ItemEntity drop : e.getDrops()) {
            ItemStack st = drop.getItem();
            if (st.isEmpty()) continue;
            // For a stack of 3 at share 0.5, want is 1.5: one extra item is always added, and a
            // second with a chance of 0.5.
            double want = st.getCount() * share;
            int n = (int) want;
            if (level.random.nextDouble() < want - n) n++;
            while (n > 0) {
                // Extras beyond the max stack size are split across several item entities.
                int c = Math.min(n, st.getMaxStackSize());
                n -= c;
                ItemEntity copy = new ItemEntity(level, drop.getX(), drop.getY(), drop.getZ(), st.copyWithCount(c));
                // The drop's persistent data is copied onto the extra, so it carries the same
                // tags.
                copy.getPersistentData().merge(drop.getPersistentData().copy());
                copy.setDefaultPickUpDelay();
                extra.add(copy);
            }
        }
        if (extra.isEmpty()) return false;
        // Extras are added after the loop so the list is not changed while it is iterated.
        e.getDrops().addAll(extra);
        return true;
    }

    /** The NPC that did it: the damage's own entity, then the projectile's shooter, then the credited kill. */
    private static NpcEntity killer(LivingDropsEvent e) {
        Entity by = e.getSource().getEntity();
        // With no causing entity, a projectile's owner is tried.
        if (by == null && e.getSource().getDirectEntity() instanceof Projectile p) by = p.getOwner();
        if (by instanceof NpcEntity n) return n;
        if (e.getEntity().getKillCredit() instanceof NpcEntity n) return n;
        return null;
    }

    private ButcherYield() {}
}
