// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;

/** An argument a command must be given. */
public record RequiredArg<T>(String name, String description, ArgTypes.ArgType<T> type) {
    public T get(CommandContext context) { return context.get(this); }

    @Override public boolean equals(Object o) { return this == o; }
    @Override public int hashCode() { return System.identityHashCode(this); }
}
