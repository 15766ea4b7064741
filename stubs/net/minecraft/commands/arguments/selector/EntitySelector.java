// Stand-in for Minecraft: EntitySelector (a parsed player target: a name, a UUID, or @p/@a/@r/@s; resolved when the
// command runs, against the online players).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) { this.text = text; }

    public boolean isSelector() { return text.startsWith("@"); }

    /** The players this selector names, in player-list order (nearest first for @p). */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        switch (text) {
            case "@a" -> out.addAll(online);
            case "@s" -> { if (source.getEntity() instanceof ServerPlayer p) out.add(p); }
            case "@p" -> online.stream()
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                    .ifPresent(out::add);
            case "@r" -> { if (!online.isEmpty()) out.add(online.get(new java.util.Random().nextInt(online.size()))); }
            // Only the bare forms @a, @s, @p and @r are matched here, so @e or any selector with
            // arguments, such as @a[limit=1], throws "Unknown selector type", whereas Minecraft
            // parses and resolves them.
            default -> {
                if (isSelector()) throw new CommandSyntaxException("Unknown selector type '" + text + "'");
                UUID id = null;
                try {
                    id = UUID.fromString(text);
                } catch (IllegalArgumentException e) {
                    // not a UUID: a name
                }
                for (ServerPlayer p : online)
                    if (id != null ? p.getUUID().equals(id) : p.getGameProfile().getName().equalsIgnoreCase(text)) out.add(p);
            }
        }
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    @Override
    public String toString() { return text; }
}
