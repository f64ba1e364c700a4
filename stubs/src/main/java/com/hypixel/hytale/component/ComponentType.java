// Stand-in for the game server's API.
package com.hypixel.hytale.component;

/** Key of one kind of component in a Store. */
public final class ComponentType<ECS, T> {
}
