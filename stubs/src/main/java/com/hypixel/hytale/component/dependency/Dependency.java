// Stand-in for the game server's API.
package com.hypixel.hytale.component.dependency;

/** Where a system wants to run relative to others; the host runs systems in registration order. */
public abstract class Dependency<ECS> {
    private final Order order;

    protected Dependency(Order order) { this.order = order; }

    public Order getOrder() { return order; }
}
