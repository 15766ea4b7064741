/*
 * Runs from the server tick and, every 600 calls, walks every village that is not alarmed,
 * offering each living, awake Cleric a Guard armour activity. The first empty armour slot is
 * filled when there is one; otherwise an upgrade to worn armour is looked for, and the chosen
 * activity is forced onto the Cleric's brain.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.villagers.cleric.behavior.ClericActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.behavior.GetArmorActivity;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EquipmentSlot;

/** Sends idle Clerics to fetch armour, using the Guard's armour activity, while the village is
 *  not under alarm. */
final class ClericArmor {
    private static int ticks;
    static void tick(MinecraftServer server) {   // every half-minute
        // The counter advances on every call, whether or not the options are on, so the pass keeps
        // its half-minute cadence.
        if (++ticks < 600) return;
        ticks = 0;
        if (!Config.on(Config.CLERIC_ARMOR) || !Config.on(Config.CLERIC_ARMOR_FETCH)) return;
        // Off entirely while the ranged kits are on.
        if (Config.on(Config.RANGED_KIT_ON)) return;
        for (var mgr : VillageManagerRegistry.get(server).all()) {
            if (mgr.getLevel() == null) continue;
            // If the alarm check throws, the village is skipped as if it were alarmed.
            try { if (GuardAlertSystem.isVillageAlarmed(mgr, mgr.getLevel())) continue; } catch (RuntimeException | LinkageError e) { continue; }
            for (var model : mgr.getVillagers()) {
                NpcEntity npc = model.puppet();
                VillagerBrain brain = model.brain();
                if (npc == null || brain == null || !npc.isAlive() || npc.isSleeping()) continue;
                if (npc.getProfession() != Profession.CLERIC) continue;
                // Fetch only when the current activity allows its routine to be interrupted.
                if (!(brain.currentActivity() instanceof ClericActivity c)) continue;
                // Clerics already taken up by DefenderSquads are left alone.
                if (!c.allowsRoutineInterruption() || DefenderSquads.busy(npc)) continue;
                // Errors from the guard code for one Cleric are swallowed, so the rest of the
                // village is still processed.
                try {
                    Activity.Context ctx = new Activity.Context(brain, model, mgr, mgr.getLevel(), npc);
                    EquipmentSlot slot = GetArmorActivity.firstFillableSlot(ctx);
                    if (slot != null) { brain.forceActivity(GetArmorActivity.forSlot(slot)); continue; }
                    // No empty slot to fill: look for an upgrade to armour already worn.
                    GetArmorActivity.Upgrade up = GetArmorActivity.findUpgrade(ctx);
                    if (up != null) brain.forceActivity(GetArmorActivity.forUpgrade(up.slot(), up.storage()));
                } catch (RuntimeException | LinkageError ignored) {}
            }
        }
    }
    private ClericArmor() {}
}
