/*
 * Keeps a short-lived record of which monster each fighting villager chose, so targeting code can
 * count how many others are already on one and look for another. note writes one claim per
 * villager UUID, replacing the last; others counts live claims on a target and deletes expired
 * ones as it goes; crowded and freeNear compare that count with PER_MONSTER. A claim older than 40
 * ticks is ignored and removed. The map is a plain static HashMap.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;

/**
 * Spreads fighters over monsters: each fighter notes the monster it picked, and a monster
 * that enough others are already on is passed over for a free one nearby, unless it is close.
 *
 * There is nothing to load or save. Claims live in memory and expire after 40 ticks.
 */
public final class TargetSpread {
    private TargetSpread() {}

    /** How many other fighters one monster may have before the next one looks elsewhere. */
    public static final int PER_MONSTER = 3;

    /**
     * target is the monster's UUID; at is the tick the claim was made or renewed.
     */
    private record Claim(UUID target, long at) {}

    // Who is on what, for as long as the fight lasts.
    private static final Map<UUID, Claim> CLAIMS = new HashMap<>();

    /** Mark that this villager has chosen this monster, so the next one counts it. */
    public static void note(NpcEntity npc, LivingEntity target, long now) {
        if (npc == null || target == null) return;
        // A new pick replaces the villager's old claim, so each villager is on at most one
        // monster.
        CLAIMS.put(npc.getUUID(), new Claim(target.getUUID(), now));
        // Once the map grows large, drop claims older than 40 ticks.
        if (CLAIMS.size() > 256) CLAIMS.values().removeIf(c -> now - c.at() > 40);
    }

    /** How many OTHER villagers are already on this monster, recently? */
    public static int others(NpcEntity npc, LivingEntity target, long now) {
        // Counts live claims by other villagers on this target, e.g. three of them give 3, which
        // equals PER_MONSTER and makes the monster crowded.
        int n = 0;
        Iterator<Map.Entry<UUID, Claim>> it = CLAIMS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Claim> c = it.next();
            // A claim not renewed for 40 ticks has expired.
            if (now - c.getValue().at() > 40) { it.remove(); continue; }
            // The villager's own claim is left out, so choosing the same monster again does not
            // count against it.
            if (!c.getKey().equals(npc.getUUID()) && c.getValue().target().equals(target.getUUID())) {
                n++;
            }
        }
        return n;
    }

    /** Is this one already carrying enough villagers? */
    public static boolean crowded(NpcEntity npc, LivingEntity target, long now) {
        // A monster within 3 blocks is fought however many others are on it.
        return target.distanceToSqr(npc) > 3.0 * 3.0 && others(npc, target, now) >= PER_MONSTER;
    }

    /**
     * The nearest hostile mob within 16 blocks that still has room for another fighter and
     * passes {@code ok}, or null if there is none.
     */
    public static LivingEntity freeNear(NpcEntity npc, long now,
            Predicate<LivingEntity> ok) {
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        // The box reaches 16 blocks on each side, so corners lie further than 16 away; a neutral
        // mob counts only while angry.
        for (Mob m : npc.level().getEntitiesOfClass(Mob.class,
                npc.getBoundingBox().inflate(16.0),
                m -> m.isAlive() && m instanceof Enemy
                        && !(m instanceof NeutralMob nm && !nm.isAngry()))) {
            // Full monsters are skipped whatever their distance, unlike in crowded.
            if (others(npc, m, now) >= PER_MONSTER) continue;
            if (!ok.test(m)) continue;
            double d = m.distanceToSqr(npc);
            // Squared distances are compared; the strict test keeps the first mob found on a tie.
            if (d < bd) { bd = d; best = m; }
        }
        return best;
    }
}
