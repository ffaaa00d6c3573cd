// Stand-in for Minecraft's EntitySelector (with its parser): a player name or an @a/@p/@s selector with tag/name/limit options, resolved against the online players.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String playerName;
    private final char kind;
    private final List<Predicate<ServerPlayer>> filters;
    private final int limit;

    private EntitySelector(String playerName, char kind, List<Predicate<ServerPlayer>> filters, int limit) {
        this.playerName = playerName;
        this.kind = kind;
        this.filters = filters;
        this.limit = limit;
    }

    private static CommandSyntaxException error(StringReader reader, int at, String message) {
        return new CommandSyntaxException(() -> message, reader.getString(), at);
    }

    /** Reads a player name, or "@a", "@p", "@s" with optional [tag=..,name=..,limit=..]; only players are allowed. */
    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            // Unlike Minecraft, a UUID is not recognised and the 16-character name limit is not
            // checked; the text is used only as a player name.
            String name = reader.readUnquotedString();
            if (name.isEmpty()) throw error(reader, start, "Invalid name or UUID");
            return new EntitySelector(name, ' ', List.of(), 1);
        }
        reader.skip();
        char kind = reader.canRead() ? reader.read() : ' ';
        if (kind == 'e') {
            throw error(reader, start,
                    "Only players may be affected by this command, but the provided selector includes entities");
        }
        // Minecraft's @r selector is reported here as an unknown selector type.
        if ("aps".indexOf(kind) < 0) throw error(reader, start, "Unknown selector type '@" + kind + "'");
        List<Predicate<ServerPlayer>> filters = new ArrayList<>();
        int limit = kind == 'a' ? Integer.MAX_VALUE : 1;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                int optionStart = reader.getCursor();
                String key = reader.readUnquotedString();
                if (!reader.canRead() || reader.read() != '=') {
                    throw error(reader, optionStart, "Expected value for option '" + key + "'");
                }
                boolean negate = reader.canRead() && reader.peek() == '!';
                if (negate) reader.skip();
                String value = reader.readString();
                // Only tag, name and limit are understood; Minecraft's other options, such as
                // distance, sort, gamemode and team, are rejected here as unknown.
                switch (key) {
                    case "tag" -> filters.add(p -> (value.isEmpty() ? p.entityTags().isEmpty()
                            : p.entityTags().contains(value)) != negate);
                    case "name" -> filters.add(p -> p.getName().getString().equals(value) != negate);
                    case "limit" -> {
                        try {
                            // No lower bound is checked, unlike Minecraft, which rejects a limit
                            // below 1.
                            limit = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            throw error(reader, optionStart, "Invalid integer '" + value + "'");
                        }
                    }
                    default -> throw error(reader, optionStart, "Unknown option '" + key + "'");
                }
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            if (!reader.canRead()) throw error(reader, reader.getCursor(), "Expected end of options");
            reader.skip();
        }
        return new EntitySelector(null, kind, filters, limit);
    }

    /** The plain player name typed, or null for an @ selector. */
    public String name() {
        return playerName;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        Stream<ServerPlayer> players = kind == 's' ? Stream.ofNullable(source.getPlayer())
                : source.getServer().getPlayerList().getPlayers().stream();
        for (Predicate<ServerPlayer> filter : filters) players = players.filter(filter);
        if (kind == 'p') {
            players = players.sorted(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())));
        }
        return players.limit(limit).toList();
    }

    /** Completes online player names and the selectors. */
    public static CompletableFuture<Suggestions> suggest(Object source, SuggestionsBuilder builder) {
        if (!(source instanceof CommandSourceStack stack)) return Suggestions.empty();
        List<String> names = new ArrayList<>(List.of("@a", "@p", "@s"));
        for (ServerPlayer player : stack.getServer().getPlayerList().getPlayers()) names.add(player.getName().getString());
        return SharedSuggestionProvider.suggest(names, builder);
    }
}
