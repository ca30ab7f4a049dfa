// Stands in for Minecraft's GameProfileArgument: an online player by name, else an offline profile.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public final class GameProfileArgument implements ArgumentType<String> {
    private GameProfileArgument() {}

    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // Reads one bare name; Minecraft's argument also accepts entity selectors.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw new CommandSyntaxException("Expected a player name");
        return name;
    }

    public static Collection<NameAndId> getGameProfiles(CommandContext<CommandSourceStack> context, String name) {
        String player = context.getArgument(name, String.class);
        ServerPlayer online = context.getSource().getServer().getPlayerList().getPlayerByName(player);
        // Unknown names become offline profiles; Minecraft reports an unknown player instead.
        return List.of(online != null ? new NameAndId(online.getUUID(), online.getGameProfile().name())
                : new NameAndId(UUIDUtil.createOfflinePlayerUUID(player), player));
    }
}
