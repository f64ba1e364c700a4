// Stand-in for the game server's API.
package com.hypixel.hytale.component.query;

/** Which entities a system runs on; the host's queries all match every entity. */
public interface Query<ECS> {
    static <ECS> Query<ECS> any() { return new Query<>() { }; }
}
