// Stand-in for the game server's API.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** A system registered on a Store. */
public interface ISystem<ECS> {
    default Query<ECS> getQuery() { return Query.any(); }

    default Set<Dependency<ECS>> getDependencies() { return Set.of(); }
}
