/*
 * Public entry that stamps RangedKit.lowMana, opening a Mage's 100-tick sword window in melee.
 */
package net.zentetra.additions;

import java.util.UUID;

/**
 * Lets code outside this package record when an NPC ran low on mana.
 */
public final class RangedKitAccess {
    public static void lowMana(UUID npc, long now) { RangedKit.lowMana.put(npc, now); }
    private RangedKitAccess() {}
}
