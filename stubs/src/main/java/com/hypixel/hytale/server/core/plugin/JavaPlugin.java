// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

/** Base of a plugin: the host calls setup(), then start(), and shutdown() at the end. */
public abstract class JavaPlugin {
    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    protected void setup() { }
    protected void start() { }
    protected void shutdown() { }

    /** The host's way in to the lifecycle methods above. */
    public final void runSetup() { setup(); }
    public final void runStart() { start(); }
    public final void runShutdown() { shutdown(); }

    public Path getDataDirectory() { return init.dataDirectory(); }
    public PluginManifest getManifest() { return init.manifest(); }
    public Store<EntityStore> getEntityStoreRegistry() { return init.entityStore(); }
    public CommandRegistry getCommandRegistry() { return init.commandRegistry(); }
    public Logger getLogger() { return new Logger(); }

    /** Prints "[log] LEVEL text" lines. */
    public static final class Logger {
        public Level atInfo() { return new Level("INFO"); }
        public Level atWarning() { return new Level("WARN"); }
    }

    public record Level(String name) {
        public void log(String message) { HytaleServer.print("[log] " + name + " " + message); }
    }
}
