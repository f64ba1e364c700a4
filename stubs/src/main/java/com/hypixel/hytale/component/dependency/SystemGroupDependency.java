// Stand-in for the game server's API.
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.SystemGroup;

public class SystemGroupDependency<ECS> extends Dependency<ECS> {
    public SystemGroupDependency(Order order, SystemGroup<ECS> group) { super(order); }
}
