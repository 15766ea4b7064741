/*
 * Marks the drops of a mob that a village's villager kills as the village's property, and first
 * adds extra feathers for adult chickens. The killer comes from the damage source, then the
 * projectile's owner, then the mob's last attacker. The mayor and villagers with no village
 * manager are left out.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.tokens.VillageItemOwnership;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

final class KillLoot {
    static void onDrops(LivingDropsEvent e) {
        if (!Config.on(Config.KILL_LOOT_ON)) return;
        // Empty drops end the handler early, so extra feathers are never added on their own.
        if (!(e.getEntity().level() instanceof ServerLevel level) || e.getDrops().isEmpty()) return;
        NpcEntity npc = killer(e);
        if (npc == null || npc instanceof MayorEntity) return;
        VillagerVillageLink link = npc.getVillageLink();
        VillageManager mgr = link == null ? null : VillageManagerRegistry.get(level.getServer())
                .get(link.villageId());
        if (mgr == null) return;
        // Extra feathers are added first so they are marked as the village's too.
        if (Config.on(Config.RANCH_FEATHERS_ON)
                && e.getEntity() instanceof Chicken c && !c.isBaby()
                && Config.BUTCHER_FEATHERS.get() > 0) {
            // Spawned slightly above the chicken, as a single stack of the configured feather
            // count.
            e.getDrops().add(new ItemEntity(level, c.getX(), c.getY() + 0.3, c.getZ(),
                    new ItemStack(Items.FEATHER, Config.BUTCHER_FEATHERS.get())));
            FixLog.once("Butchers get extra feathers from chickens");
        }
        int n = 0;
        for (ItemEntity drop : e.getDrops()) {
            ItemStack st = drop.getItem();
            if (st.isEmpty()) continue;
            // Each stack is replaced by what produce returns for this village; n counts the
            // replaced stacks.
            drop.setItem(VillageItemOwnership.produce(st, mgr));
            n++;
        }
        if (n > 0) FixLog.once(
                "Drops from mobs the village's villagers kill belong to the village");
    }

    private static NpcEntity killer(LivingDropsEvent e) {
        Entity by = e.getSource().getEntity();
        if (by == null && e.getSource().getDirectEntity() instanceof Projectile p)
            by = p.getOwner();
        if (by instanceof NpcEntity npc) return npc;
        // Falls back to the last mob that hurt the victim when the source names no villager.
        if (e.getEntity().getLastHurtByMob() instanceof NpcEntity hurter) return hurter;
        return null;
    }

    private KillLoot() {}
}
