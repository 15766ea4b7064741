// Stand-in for Minecraft: GameProfileArgument (a command argument naming players by name, UUID or selector,
// online or known to the server's profile cache).
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Result.class).getNames(ctx.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) throw new CommandSyntaxException("Expected a player", reader.getString(), start);
        // No check is made for selectors that can include entities other than players, such as
        // "@e", which Minecraft refuses.
        EntitySelector selector = new EntitySelector(text);
        return source -> {
            List<GameProfile> out = new ArrayList<>();
            for (ServerPlayer p : selector.findPlayers(source)) out.add(p.getGameProfile());
            if (out.isEmpty() && !selector.isSelector() && source.getServer().getProfileCache() != null)
                source.getServer().getProfileCache().get(text).ifPresent(out::add);
            // A selector that finds nobody also gets "Unknown player" here, where Minecraft
            // reports that no player was found.
            if (out.isEmpty()) throw new CommandSyntaxException("Unknown player");
            return out;
        };
    }
}
