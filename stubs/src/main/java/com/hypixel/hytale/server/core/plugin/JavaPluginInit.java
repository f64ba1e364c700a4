// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

/** What the host hands a plugin's constructor. */
public record JavaPluginInit(PluginManifest manifest, Path dataDirectory, Store<EntityStore> entityStore,
                             CommandRegistry commandRegistry) { }
