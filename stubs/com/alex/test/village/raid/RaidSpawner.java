// Stand-in for the host villages mod: RaidSpawner, marks the raiders it spawns with their village
// and raid (plain: the tag lives in the mob's persistent data).
package com.alex.test.village.raid;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;

public final class RaidSpawner {
    public static final String TAG = "zentetra:raid";

    /** A raider's mark: its village, its raid and what kind of raider it is. */
    public record Tagged(UUID villageId, UUID raidId, RaiderKind kind) {}

    private RaidSpawner() {}

    /** Marks a raider the raid spawned with its village, its raid and its kind. */
    public static void tag(Mob mob, UUID villageId, UUID raidId, RaiderKind kind) {
        CompoundTag t = new CompoundTag();
        t.putUUID("village", villageId);
        t.putUUID("raid", raidId);
        t.putString("kind", kind.name());
        mob.getPersistentData().put(TAG, t);
    }

    /** The mark of a raider, or null for a mob no raid spawned. */
    public static Tagged tagOf(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        if (!data.contains(TAG)) return null;
        CompoundTag t = data.getCompound(TAG);
        if (!t.hasUUID("village") || !t.hasUUID("raid")) return null;
        RaiderKind kind;
        try {
            kind = RaiderKind.valueOf(t.getString("kind"));
        } catch (IllegalArgumentException e) {
            kind = RaiderKind.PILLAGER;
        }
        return new Tagged(t.getUUID("village"), t.getUUID("raid"), kind);
    }
}
