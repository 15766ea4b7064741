/*
 * Intercepts commands as they are issued. When rewrite maps the typed text to a /villager form,
 * onCommand cancels the original event and runs the new command with the same source. rewrite is a
 * pure string mapping: it matches prefixes case-insensitively but keeps the arguments in their
 * original case.
 */
package net.zentetra.additions;

import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.CommandEvent;

/** Keeps old /village command forms working by running them as their /villager
 *  counterparts. */
final class CommandAliases {

    /** Sub-commands of /village find that are left alone. */
    private static final Set<String> VILLAGE_FIND = Set.of("bed", "building", "stop");

    static void onCommand(CommandEvent e) {
        CommandSourceStack src = e.getParseResults().getContext().getSource();
        // The leading slash is stripped so rewrite sees the same text whether or not one was
        // typed.
        String cmd = e.getParseResults().getReader().getString().trim();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        String now = rewrite(cmd);
        if (now == null) return;
        // Cancel the old command and run the new one instead.
        e.setCanceled(true);
        if (src.getEntity() instanceof ServerPlayer p)
            Log.info("Old command /" + cmd + " from " + p.getGameProfile().getName() + " ran as /" + now);
        // Passing the original source means the new command runs with the permissions and position
        // of whoever typed the old one.
        src.getServer().getCommands().performPrefixedCommand(src, now);
    }

    /** Given what was typed (without the slash), the command to run instead, or null
     *  to leave it be. */
    static String rewrite(String cmd) {
        String lower = cmd.toLowerCase(Locale.ROOT);
        // Checked before the general find branch, so "village find villager Bob" becomes "villager
        // find Bob" without going through the sub-command test.
        if (lower.startsWith("village find villager "))
            return "villager find " + cmd.substring("village find villager ".length());
        if (lower.startsWith("village find ")) {
            String rest = cmd.substring("village find ".length()).trim();
            // Only the first word decides: "village find bed 3" is left alone and "village find
            // Steve" becomes "villager find Steve". An empty rest returns null.
            String first = rest.split(" ", 2)[0].toLowerCase(Locale.ROOT);
            // Real /village find sub-commands stay as they are.
            if (rest.isEmpty() || VILLAGE_FIND.contains(first)) return null;
            return "villager find " + rest;
        }
        if (lower.startsWith("village job ")) return "villager job " + cmd.substring("village job ".length());
        if (lower.startsWith("village villager "))
            return "villager " + cmd.substring("village villager ".length());
        return null;
    }

    private CommandAliases() {}
}
