/*
 * Gives operators a per-player switch that makes village claim checks treat them as the owner.
 * register adds /village bypass, which needs permission level 2. The command flips the state kept
 * by ClaimLock, then reports and logs the new state. on requires both level 2 and the stored flag,
 * so a player who loses level 2 also loses the bypass without toggling it.
 */
package net.zentetra.additions;

import com.alex.test.village.claims.ClaimLock;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * One command that lets an operator act as the owner of every village, and
 * switches that off again when run a second time.
 *
 * It is off until a level-2 player asks for it, and the log says who switched
 * it on or off.
 */
public final class OpBypass {

    /** The player whose permission is being checked on the current thread. */
    public static final ThreadLocal<ServerPlayer> VIEWER = new ThreadLocal<>();

    private OpBypass() {}

    /**
     * May this player act as the village owner right now? Needs permission
     * level two and the bypass switched on.
     */
    public static boolean on(ServerPlayer p) {
        try {
            return p != null && p.hasPermissions(2) && ClaimLock.hasBypass(p.getUUID());
        } catch (RuntimeException | LinkageError e) {
            return false; // off is the default on any doubt
        }
    }

    /**
     * /village bypass. Toggles it, tells the player, and logs it.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("village").then(Commands.literal("bypass")
                .requires(s -> s.hasPermission(2))
                .executes(c -> {
                    // getPlayerOrException fails the command when it comes from a source that is
                    // not a player, because the flag is stored per player UUID.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    boolean now = ClaimLock.toggleBypass(p);
                    // Passing true also sends the message to other operators, as the vanilla
                    // broadcast flag does.
                    c.getSource().sendSuccess(() -> Component.literal(now
                            ? "Village bypass ON: you can build, break, open and change everything in every village, as its owner. Run /village bypass again to switch it off."
                            : "Village bypass OFF: villages treat you by your rank again.")
                            .withStyle(now ? ChatFormatting.GOLD : ChatFormatting.GREEN), true);
                    Log.info("Village bypass " + (now ? "on" : "off")
                            + " for " + p.getGameProfile().getName());
                    return 1;
                })));
    }
}
