// Stand-in for NeoForge: FinalizeSpawnEvent, a mob being finalized at a spot; its spawn can be cancelled.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's FinalizeSpawnEvent, which is also cancellable so that the mob's own
 * finalizeSpawn is skipped, this stub can only mark the spawn cancelled through setSpawnCancelled.
 */
public class FinalizeSpawnEvent extends Event {
    private final Mob entity;
    private final ServerLevel level;
    private final double x;
    private final double y;
    private final double z;
    private final MobSpawnType spawnType;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob entity, ServerLevel level, double x, double y, double z, MobSpawnType spawnType) {
        this.entity = entity;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.spawnType = spawnType;
    }

    public Mob getEntity() {
        return entity;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public MobSpawnType getSpawnType() {
        return spawnType;
    }

    public void setSpawnCancelled(boolean cancel) {
        spawnCancelled = cancel;
    }

    /** The mob is not to be added to the level. */
    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }
}
