/*
 * Once a minute, for each loaded village that has a living adult Cook, turns hay bales in Storage
 * into wheat when the wheat is under the HAY_WHEAT_BELOW floor. The number of bales is limited by
 * stock, by the per-minute setting and by the wheat shortfall. Bales are taken first, then the
 * wheat is stored, and any wheat that didn't fit is rolled back into whole bales. The Cook gives a
 * sound, an arm swing and a diary line, and a failure in one village is caught so the others still
 * run.
 */
package net.zentetra.additions;

/**
 * The Cook unpacks hay bales from Storage into wheat (one bale, nine wheat) when the village's own
 * wheat is below the configured floor, up to a configured number of bales each minute.
 */
final class HayUnpacking {

    private HayUnpacking() {}

    /**
     * A counter shared by every call; it advances on each server tick whether or not the feature
     * is on.
     */
    private static int ticks;

    /** Server tick; works once a minute (every 1200 ticks). */
    static void tick(net.minecraft.server.MinecraftServer s) {
        // Because the counter is incremented first, the first run falls on the 1200th tick.
        if (++ticks % 1200 != 0 || !Config.on(Config.HAY_ON)) return;
        for (com.alex.test.village.VillageManager mgr : com.alex.test.village.VillageManagerRegistry.get(s).all()) {
            try { village(mgr); } catch (RuntimeException | LinkageError ignored) {}
        }
    }

    private static void village(com.alex.test.village.VillageManager mgr) {
        if (!(mgr.getLevel() instanceof net.minecraft.server.level.ServerLevel level)
                || !VillageStock.loaded(level, mgr)) return;
        com.alex.test.entity.NpcEntity cook = null;
        // The first matching Cook in villager order is used; a village without one is skipped.
        for (com.alex.test.village.VillagerModel m : mgr.getVillagers()) {
            com.alex.test.entity.NpcEntity n = m.puppet();
            if (n == null || !n.isAlive() || n.isBaby()
                    || n.getProfession() != com.alex.test.village.villagers.core.Profession.COOK) continue;
            cook = n; break;
        }
        if (cook == null) return;

        int wheat = VillageStock.countOwn(level, mgr, net.minecraft.world.item.Items.WHEAT);
        int below = Config.HAY_WHEAT_BELOW.get();
        if (wheat >= below) return;
        int bales = Math.min(VillageStock.countOwn(level, mgr, net.minecraft.world.item.Items.HAY_BLOCK),
                Config.HAY_PER_MINUTE.get());
        // No more bales than it takes to reach the wheat floor, rounded up.
        bales = Math.min(bales, (below - wheat + 8) / 9);
        if (bales <= 0) return;

        net.minecraft.world.item.ItemStack taken = VillageStock.takeOwn(
                level, mgr, net.minecraft.world.item.Items.HAY_BLOCK, bales);
        // Only what takeOwn actually returned is converted, which may be fewer bales than asked
        // for.
        if (taken.isEmpty()) return;
        int n = taken.getCount();
        net.minecraft.world.item.ItemStack left = VillageStock.put(level, mgr,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.WHEAT, n * 9));
        if (!left.isEmpty()) {
            // Storage couldn't hold all the wheat: take back the extra wheat and put back whole bales.
            int back = (left.getCount() + 8) / 9;
            VillageStock.takeOwn(level, mgr, net.minecraft.world.item.Items.WHEAT, back * 9 - left.getCount());
            // Bales that still don't fit are dropped at the Cook.
            VillageStock.putOrDrop(level, mgr,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.HAY_BLOCK, back), cook);
            n -= back;
            // If every bale went back, there is no sound, diary line or log.
            if (n <= 0) return;
        }
        level.playSound(null, cook.blockPosition(), net.minecraft.sounds.SoundEvents.GRASS_BREAK,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.6F, 1.0F);
        cook.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        diary(mgr, cook, "unpacked " + n + " hay bale" + (n == 1 ? "" : "s") + " in Storage into "
                + n * 9 + " wheat (Storage had " + wheat + " wheat)");
        Log.info("Hay: " + VillageAudience.name(mgr) + "'s Cook unpacked " + n + " hay bale(s) into "
                + n * 9 + " wheat");
    }

    private static void diary(com.alex.test.village.VillageManager mgr,
                              com.alex.test.entity.NpcEntity npc, String what) {
        try {
            com.alex.test.village.VillagerModel m = mgr.getModel(npc.getNpcId());
            if (m != null && npc.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                // The line is timestamped from the server level and tagged COOK. A missing model
                // is skipped, and any failure is swallowed.
                m.brain().diary().log(com.alex.test.village.brain.VillagerDiary.ts(sl) + " COOK " + what);
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
