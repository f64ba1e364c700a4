// Stand-in for the game server's API.
package com.hypixel.hytale.component;

/** Names one entity of a Store; invalid once the entity is removed. */
public final class Ref<ECS> {
    private final Store<ECS> store;
    private final int id;
    boolean valid = true;

    Ref(Store<ECS> store, int id) { this.store = store; this.id = id; }

    public Store<ECS> getStore() { return store; }
    public int getId() { return id; }
    public boolean isValid() { return valid; }
}
