// Stand-in for the host villages mod: ClientConfig, the host's client options (plain fields), and the join tip that the
// host shows a player who logs in, when those options say so.
package com.alex.test;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ClientConfig {
    private static boolean tips = true;

    /** Whether the host shows its join tips. */
    public static boolean showTips() { return tips; }

    /** A player logged in (the login event on the game bus): the host's join tip, when showTips() says so. */
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent e) {
        if (showTips()) e.getEntity().sendSystemMessage(Component.literal("ZenteTra tip: right-click your village's Mayor to open his shop."));
    }
}
