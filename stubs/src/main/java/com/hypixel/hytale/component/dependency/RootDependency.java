// Stand-in for the game server's API.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

/** Runs a system after the root-level systems. */
public class RootDependency<ECS> extends Dependency<ECS> {
    private RootDependency(Order order) { super(order); }

    public static <ECS> Set<Dependency<ECS>> lastSet() { return Set.of(new RootDependency<>(Order.AFTER)); }
}
