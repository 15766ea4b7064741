// Stand-in for the host villages mod: NomadEntity, a wanderer who stays a while and leaves on schedule.
package com.alex.test.entity.visitor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class NomadEntity extends AbstractTravelerEntity {
    private long leaveAt;
    private int warnTicks;
    private long arrivalDay;
    private BlockPos spawnOrigin;

    public NomadEntity(EntityType<? extends NomadEntity> type, Level level) {
        super(type, level);
    }

    /** When to leave (game time), how long before to start packing, and the day of arrival. */
    public void setDepartureSchedule(long leaveAt, int warnTicks, long arrivalDay) {
        this.leaveAt = leaveAt;
        this.warnTicks = warnTicks;
        this.arrivalDay = arrivalDay;
    }

    /** When the nomad leaves (game time). */
    public long leaveAt() { return leaveAt; }

    /** Where the nomad came from (it walks back there to leave). */
    public void setSpawnOrigin(ServerLevel level, BlockPos pos) { this.spawnOrigin = pos.immutable(); }
}
