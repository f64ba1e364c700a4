// Stand-in for the game server's API.
package com.hypixel.hytale.component;

import java.util.List;

/** A view of some live entities of a Store, by index. */
public final class ArchetypeChunk<ECS> {
    private final Store<ECS> store;
    private final List<Ref<ECS>> refs;

    ArchetypeChunk(Store<ECS> store, List<Ref<ECS>> refs) { this.store = store; this.refs = refs; }

    public Ref<ECS> getReferenceTo(int index) { return refs.get(index); }
    public <T> T getComponent(int index, ComponentType<ECS, T> type) { return store.getComponent(refs.get(index), type); }
}
