/*
 * Passes the object to Aussies.naming when it is an NpcEntity and ignores anything else.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;

public final class AussieHook {

    private AussieHook() {}

    public static void naming(Object npc) {
        if (npc instanceof NpcEntity n) Aussies.naming(n);
    }
}
