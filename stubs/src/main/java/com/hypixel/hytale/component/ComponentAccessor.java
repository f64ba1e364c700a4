// Stand-in for the game server's API.
package com.hypixel.hytale.component;

public interface ComponentAccessor<ECS> {
    <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type);
}
