// Stand-in for the game server's API.
package com.hypixel.hytale.component;

/** A named group of systems, used only to order systems. */
public final class SystemGroup<ECS> {
}
