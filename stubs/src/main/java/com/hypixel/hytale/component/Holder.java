// Stand-in for the game server's API.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** The components of an entity that is not in a Store yet. */
public final class Holder<ECS> {
    final Map<ComponentType<ECS, ?>, Object> components = new LinkedHashMap<>();

    public <T> Holder<ECS> addComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
        return this;
    }
}
