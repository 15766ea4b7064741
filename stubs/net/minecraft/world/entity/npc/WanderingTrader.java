// Stand-in for Minecraft: WanderingTrader (plain: despawn delay and wander target; a right-click opens his trades, shown
// as Menu Expander's trader menu, as the start has Menu Expander installed).
package net.minecraft.world.entity.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.zentetra.menuexpander.Screens;

public class WanderingTrader extends AbstractVillager {
    private int despawnDelay;
    private BlockPos wanderTarget;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    public void setDespawnDelay(int delay) { this.despawnDelay = delay; }
    public void setWanderTarget(BlockPos target) { this.wanderTarget = target; }

    /** A right-click opens his trades: Menu Expander's trader menu. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        Screens.trader(sp, this);
        return InteractionResult.SUCCESS;
    }
}
