// Stand-in for the host villages mod: VisitorEntity, the travelling merchant with a purse of coins (a right-click opens his
// trader menu, as Menu Expander shows it).
package com.alex.test.entity.visitor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.zentetra.menuexpander.Screens;

public class VisitorEntity extends AbstractTravelerEntity {
    private int purse;

    public VisitorEntity(EntityType<? extends VisitorEntity> type, Level level) {
        super(type, level);
    }

    /** Coins (cents) left to buy with. */
    public int purse() { return purse; }
    public boolean canPay(int cents) { return purse >= cents; }
    public void setPurse(int cents) { purse = Math.max(0, cents); }

    public boolean pay(int cents) {
        if (!canPay(cents)) return false;
        purse -= cents;
        return true;
    }

    /** A right-click opens his trader menu. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        Screens.trader(sp, this);
        return InteractionResult.SUCCESS;
    }
}
