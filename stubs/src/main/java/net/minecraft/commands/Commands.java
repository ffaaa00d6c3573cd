// Stand-in for Minecraft's Commands: owns the command dispatcher (with vanilla op/deop and time set), fires Fabric's registration callback and runs typed command lines.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

public class Commands {
    public static final Permission LEVEL_GAMEMASTERS = new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS);
    public static final Permission LEVEL_ADMINS = new Permission.HasCommandLevel(PermissionLevel.ADMINS);
    public static final Permission LEVEL_OWNERS = new Permission.HasCommandLevel(PermissionLevel.OWNERS);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Registers the vanilla op/deop, then lets the mods register theirs (what Fabric API hooks in here). */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        // Only op, deop and time set are registered here, while Minecraft registers its full
        // vanilla command set in this constructor.
        dispatcher.register(literal("op").requires(hasPermission(LEVEL_ADMINS))
                .then(argument("targets", GameProfileArgument.gameProfile())
                        .executes(c -> setOp(c.getSource(), GameProfileArgument.getGameProfiles(c, "targets"), true))));
        dispatcher.register(literal("deop").requires(hasPermission(LEVEL_ADMINS))
                .then(argument("targets", GameProfileArgument.gameProfile())
                        .executes(c -> setOp(c.getSource(), GameProfileArgument.getGameProfiles(c, "targets"), false))));
        dispatcher.register(literal("time").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("set").then(argument("time", IntegerArgumentType.integer(0)).executes(c -> {
                    int time = IntegerArgumentType.getInteger(c, "time");
                    c.getSource().getServer().getAllLevels().forEach(level -> level.setDayTime(time));
                    c.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
                    // Returns the requested value, whereas Minecraft returns the resulting time of
                    // day modulo 24000, so 30000 gives 6000 there.
                    return time;
                }))));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    private static int setOp(CommandSourceStack source, Collection<NameAndId> targets, boolean op) {
        PlayerList players = source.getServer().getPlayerList();
        int changed = 0;
        for (NameAndId target : targets) {
            if ((players.getOps().get(target) != null) == op) continue;
            if (op) players.op(target, Optional.of(LevelBasedPermissionSet.OWNER), Optional.of(false));
            else players.deop(target);
            changed++;
            source.sendSuccess(() -> Component.literal(op ? "Made " + target.name() + " a server operator"
                    : "Made " + target.name() + " no longer a server operator"), true);
        }
        if (changed == 0) {
            source.sendFailure(Component.literal(op ? "Nothing changed. The player already is an operator"
                    : "Nothing changed. The player is not an operator"));
        }
        return changed;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a typed line (leading "/" optional); failures go to the source with the position marked. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                // The pointer line is plain text here, without the gray, red-underlined and
                // click-to-suggest styling Minecraft gives it.
                source.sendFailure(Component.literal((at > 10 ? "..." : "")
                        + e.getInput().substring(Math.max(0, at - 10)) + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            System.out.println("[server] log: Command exception: /" + line + ": " + e);
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(Permission permission) {
        return source -> source.permissions().hasPermission(permission);
    }

    public enum CommandSelection {
        ALL(true), DEDICATED(true), INTEGRATED(false);

        public final boolean includeDedicated;

        CommandSelection(boolean includeDedicated) {
            this.includeDedicated = includeDedicated;
        }
    }
}
