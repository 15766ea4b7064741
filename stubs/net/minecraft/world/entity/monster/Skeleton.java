// Stand-in for Minecraft: Skeleton (plain: its loot, 0 to 2 bones and 0 to 2 arrows).
package net.minecraft.world.entity.monster;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Skeleton extends AbstractSkeleton {
    public Skeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
    }

    /**
     * Fixed drops that ignore the source and looting, unlike the game's loot table.
     */
    @Override
    protected void dropFromLootTable(DamageSource source, boolean byPlayer) {
        spawnAtLocation(new ItemStack(Items.BONE, random.nextInt(3)));
        spawnAtLocation(new ItemStack(Items.ARROW, random.nextInt(3)));
    }
}
