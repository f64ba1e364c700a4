// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.Map;

/** The parsed arguments of one run of a command. */
public class CommandContext {
    private final Map<RequiredArg<?>, Object> values;

    public CommandContext(Map<RequiredArg<?>, Object> values) { this.values = values; }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> arg) { return (T) values.get(arg); }
}
