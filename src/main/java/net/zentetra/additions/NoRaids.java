/*
 * Decides whether a raid should be kept from starting in a level. When the switch is off the
 * answer is always false. It is true on peaceful difficulty or with mob spawning off. Otherwise it
 * is true only for a listed dimension id or a namespace wildcard.
 */
package net.zentetra.additions;


import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

/**
 * Answers "should a raid be kept from starting here right now".
 *
 * When switched on, raids are blocked in the configured dimensions; an entry
 * ending in ":*" matches every dimension of that namespace. Where the game
 * would not start a raid anyway (peaceful, or mob spawning off) the answer is
 * also yes.
 */
public final class NoRaids {

    private NoRaids() {}

    public static boolean blocked(ServerLevel level) {
        if (!Config.on(Config.NO_RAIDS_ON)) return false;
        if (level.getDifficulty() == Difficulty.PEACEFUL
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
            // The game itself would not start a raid here.
            return true;
        }
        String dim = level.dimension().location().toString();
        for (Object o : Config.NO_RAID_DIMENSIONS.get()) {
            String d = String.valueOf(o).trim();
            if (d.equals(dim)) return true;
            // substring drops only the star, so "minecraft:*" becomes the prefix "minecraft:" and
            // matches every dimension in that namespace.
            if (d.endsWith(":*") && dim.startsWith(d.substring(0, d.length() - 1))) return true;
        }
        return false;
    }
}
