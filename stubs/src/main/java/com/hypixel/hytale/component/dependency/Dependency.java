// Stand-in for the game server's API.
package com.hypixel.hytale.component.dependency;

/** Where a system wants to run relative to others; the host runs systems in registration order. */
public abstract class Dependency<ECS> {
    protected Dependency(Order order) { }
}
