// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.util.LinkedHashMap;
import java.util.Map;

/** The commands that plugins registered, by name. */
public class CommandRegistry {
    private final Map<String, AbstractPlayerCommand> commands = new LinkedHashMap<>();

    public void registerCommand(AbstractPlayerCommand command) { commands.put(command.getName(), command); }

    public AbstractPlayerCommand get(String name) { return commands.get(name); }
}
