/*
 * Lets a main-hand right-click by a server player on a bed reach the villager sleeping in it. Both
 * halves of the bed are worked out from whichever half was clicked. A nearby living, sleeping
 * NpcEntity whose sleeping position matches either half is looked for. If one is found, the block
 * interaction is cancelled with a SUCCESS result and the player interacts with that villager
 * instead.
 */
package net.zentetra.additions;

/**
 * Right-clicking a bed that a villager is sleeping in interacts with that
 * villager, as if the player had clicked the villager directly.
 */
final class SleeperTalk {

    static void onRightClickBlock(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock e) {
        // Only server players qualify, so the redirect runs once, on the server side.
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // The main hand only, so the off-hand event for the same click does nothing.
        if (e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND || !Config.on(Config.SLEEPER_TALK_ON)) return;
        net.minecraft.world.level.block.state.BlockState state =
                e.getLevel().getBlockState(e.getPos());
        if (!(state.getBlock() instanceof net.minecraft.world.level.block.BedBlock)) return;
        // find both halves of the bed: the sleeper's position may be either one
        net.minecraft.core.BlockPos head = state.getValue(net.minecraft.world.level.block.BedBlock.PART)
                        == net.minecraft.world.level.block.state.properties.BedPart.HEAD
                ? e.getPos()
                : e.getPos().relative(
                        state.getValue(net.minecraft.world.level.block.BedBlock.FACING));
        // FACING points from foot toward head, so the foot lies in the opposite direction from a
        // clicked head.
        net.minecraft.core.BlockPos foot = state.getValue(net.minecraft.world.level.block.BedBlock.PART)
                        == net.minecraft.world.level.block.state.properties.BedPart.HEAD
                ? e.getPos().relative(state.getValue(net.minecraft.world.level.block.BedBlock.FACING).getOpposite())
                : e.getPos();
        com.alex.test.entity.NpcEntity sleeper = null;
        // A box around the head block inflated by 2 reaches both halves and anyone standing near
        // them.
        for (com.alex.test.entity.NpcEntity n : e.getLevel().getEntitiesOfClass(
                com.alex.test.entity.NpcEntity.class,
                new net.minecraft.world.phys.AABB(head).inflate(2.0))) {
            if (!n.isAlive() || !n.isSleeping()) continue;
            net.minecraft.core.BlockPos at = n.getSleepingPos().orElse(null);
            // The first sleeper found on either half is used.
            if (at != null && (at.equals(head) || at.equals(foot))) { sleeper = n; break; }
        }
        if (sleeper == null) return;
        // The cancelled event with a SUCCESS result stops the bed's own use from running as well.
        e.setCanceled(true);
        e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        // interact with the sleeper as if it had been clicked directly
        p.interactOn(sleeper, net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    private SleeperTalk() {}
}
