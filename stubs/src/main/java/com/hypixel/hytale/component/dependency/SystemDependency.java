// Stand-in for the game server's API.
package com.hypixel.hytale.component.dependency;

public class SystemDependency<ECS> extends Dependency<ECS> {
    public SystemDependency(Order order, Class<?> system) { super(order); }
}
