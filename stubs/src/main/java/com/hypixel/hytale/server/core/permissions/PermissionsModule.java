// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Permissions given to players; "*" grants every permission. */
public class PermissionsModule {
    private static PermissionsModule instance;
    private final Map<UUID, Set<String>> granted = new HashMap<>();

    /** The host makes one at start; it is then the current module. */
    public PermissionsModule() { instance = this; }

    public static PermissionsModule get() { return instance; }

    public void addPermission(UUID uuid, String permission) { granted.computeIfAbsent(uuid, u -> new HashSet<>()).add(permission); }

    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> p = granted.getOrDefault(uuid, Set.of());
        return p.contains("*") || p.contains(permission);
    }
}
