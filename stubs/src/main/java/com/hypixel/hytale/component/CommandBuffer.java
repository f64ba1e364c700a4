// Stand-in for the game server's API.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Store changes queued during a system call, run by the Store right after it. */
public final class CommandBuffer<ECS> implements ComponentAccessor<ECS> {
    private final Store<ECS> store;
    private final List<Consumer<Store<ECS>>> queued = new ArrayList<>();

    CommandBuffer(Store<ECS> store) { this.store = store; }

    public void run(Consumer<Store<ECS>> action) { queued.add(action); }

    @Override
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) { return store.getComponent(ref, type); }

    void flush() {
        for (int i = 0; i < queued.size(); i++) queued.get(i).accept(store);
        queued.clear();
    }
}
