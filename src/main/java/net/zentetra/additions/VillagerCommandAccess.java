/*
 * Changes who may run /villager once it is registered: the root accepts any source, while the
 * subcommands that VillagerCommands.register itself adds also need permission level 2. open learns
 * those names by registering into a throwaway dispatcher, then rewrites requirements on the live
 * nodes through setRequirement. It must run after /villager exists in d; otherwise it returns
 * without change.
 */
package net.zentetra.additions;

import com.alex.test.command.VillagerCommands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;

/** Who may use `/villager`: the root is opened to every player, while
 *  ZenteTra's own subcommands additionally need permission level 2.
 *  Subcommands registered by anyone else keep only their own
 *  requirement. */
final class VillagerCommandAccess {

    /** Reads ZenteTra's own `/villager <sub>` names off a dry run of
     *  `VillagerCommands.register` into a scratch dispatcher, matches the
     *  live root's children against them by name and gates those behind
     *  permission level 2, then opens the root to everyone. If the dry run
     *  fails, `/villager` is left as it is; if a requirement can't be
     *  changed, it stops there. */
    static void open(CommandDispatcher<CommandSourceStack> d) {
        // No /villager node yet means nothing to change.
        CommandNode<CommandSourceStack> root = d.getRoot().getChild("villager");
        if (root == null) return;

        Set<String> zentetra = new HashSet<>();
        try {
            CommandDispatcher<CommandSourceStack> scratch = new CommandDispatcher<>();
            // A dry run: nodes land only in scratch and are read for their names.
            VillagerCommands.register(scratch);
            CommandNode<CommandSourceStack> theirs = scratch.getRoot().getChild("villager");
            if (theirs != null) {
                for (CommandNode<CommandSourceStack> c : theirs.getChildren()) {
                    zentetra.add(c.getName());
                }
            }
        } catch (RuntimeException | LinkageError e) {
            Log.info("/villager: couldn't read ZenteTra's own subcommands (" + e
                    + "); leaving /villager as it is");
            // Returns before any live node is touched.
            return;
        }

        int locked = 0;
        for (CommandNode<CommandSourceStack> c : root.getChildren()) {
            // Not ZenteTra's: left with its own requirement.
            if (!zentetra.contains(c.getName())) continue;
            // The old requirement is captured so the new one still demands it as well as level 2.
            Predicate<CommandSourceStack> before = c.getRequirement();
            // On failure, open stops before the root is opened, so the root is never opened while
            // a matched child is left ungated.
            if (!setRequirement(c, s -> s.hasPermission(2) && before.test(s))) return;
            locked++;
        }
        // The root is opened last, after every matched child is gated.
        if (!setRequirement(root, s -> true)) return;
        Log.info("/villager is open to players again; ZenteTra's " + locked
                + " own /villager subcommands stay admin-only");
    }

    /** Replaces a node's requirement through reflection, since brigadier
     *  keeps it private; logs and returns false when that fails. */
    private static boolean setRequirement(CommandNode<CommandSourceStack> node,
            Predicate<CommandSourceStack> p) {
        try {
            // Looked up on CommandNode itself, where the field is declared, so it works for any
            // node subclass.
            Field f = CommandNode.class.getDeclaredField("requirement");
            f.setAccessible(true);
            f.set(node, p);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.info("/villager: couldn't change who may use it (" + e + ")");
            return false;
        }
    }

    private VillagerCommandAccess() {
    }
}
