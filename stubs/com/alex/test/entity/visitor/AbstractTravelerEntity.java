// Stand-in for the host villages mod: AbstractTravelerEntity, a visitor who comes to a village and leaves.
package com.alex.test.entity.visitor;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class AbstractTravelerEntity extends PathfinderMob {
    private UUID villageId;

    public AbstractTravelerEntity(EntityType<? extends AbstractTravelerEntity> type, Level level) {
        super(type, level);
    }

    public UUID getVillageId() { return villageId; }
    public void setVillageId(UUID id) { this.villageId = id; }
}
