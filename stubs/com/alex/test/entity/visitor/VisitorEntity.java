// Stand-in for the host villages mod: VisitorEntity, the travelling merchant with a purse of coins.
package com.alex.test.entity.visitor;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class VisitorEntity extends AbstractTravelerEntity {
    private int purse;

    public VisitorEntity(EntityType<? extends VisitorEntity> type, Level level) {
        super(type, level);
    }

    /** Coins (cents) left to buy with. */
    public int purse() { return purse; }
    public boolean canPay(int cents) { return purse >= cents; }

    public boolean pay(int cents) {
        if (!canPay(cents)) return false;
        purse -= cents;
        return true;
    }
}
