// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

/** The argument types commands declare, each with its parser. */
public final class ArgTypes {
    public static final ArgType<Integer> INTEGER = new ArgType<>("integer", Integer::parseInt);
    public static final ArgType<String> STRING = new ArgType<>("string", s -> s);

    private ArgTypes() { }

    public record ArgType<T>(String name, Function<String, T> parser) { }
}
