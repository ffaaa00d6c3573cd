// Stand-in for Minecraft's GameProfileArgument: player accounts from a selector, an online name or the server's name cache.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public class GameProfileArgument implements ArgumentType<EntitySelector> {
    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    public static Collection<NameAndId> getGameProfiles(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        EntitySelector selector = context.getArgument(name, EntitySelector.class);
        List<NameAndId> result = new ArrayList<>();
        for (ServerPlayer player : selector.findPlayers(context.getSource())) {
            result.add(new NameAndId(player.getGameProfile()));
        }
        if (result.isEmpty() && selector.name() != null) {
            context.getSource().getServer().services().nameToIdCache().get(selector.name()).ifPresent(result::add);
        }
        if (result.isEmpty()) {
            String message = selector.name() != null ? "That player does not exist" : "No player was found";
            throw new CommandSyntaxException(() -> message);
        }
        return result;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        // Unlike Minecraft, which sends only @ input to the selector parser and otherwise reads a
        // name up to the next space, a plain name here is read as an unquoted string.
        return EntitySelector.parse(reader);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return EntitySelector.suggest(context.getSource(), builder);
    }
}
