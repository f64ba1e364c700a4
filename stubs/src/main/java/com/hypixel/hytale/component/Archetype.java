// Stand-in for the game server's API.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

/** The empty archetype: as a query it matches every entity. */
public final class Archetype<ECS> implements Query<ECS> {
    public static <ECS> Archetype<ECS> empty() { return new Archetype<>(); }
}
