// Stand-in for the game server's API.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Keeps entities as components by type, and runs the registered systems over them. */
public class Store<ECS> implements ComponentAccessor<ECS> {
    private final ECS externalData;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> entities = new LinkedHashMap<>();
    private final List<ISystem<ECS>> systems = new ArrayList<>();
    private int nextId = 1;

    public Store(ECS externalData) { this.externalData = externalData; }

    public ECS getExternalData() { return externalData; }

    public void registerSystem(ISystem<ECS> system) { systems.add(system); }

    public List<ISystem<ECS>> getSystems() { return systems; }

    /** The live entities, oldest first. */
    public List<Ref<ECS>> getRefs() { return new ArrayList<>(entities.keySet()); }

    public Ref<ECS> addEntity(Holder<ECS> holder, AddReason reason) {
        Ref<ECS> ref = new Ref<>(this, nextId++);
        entities.put(ref, new LinkedHashMap<>(holder.components));
        onAdded(ref);
        return ref;
    }

    public void addEntities(Holder<ECS>[] holders, AddReason reason) {
        for (Holder<ECS> holder : holders) addEntity(holder, reason);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> c = entities.get(ref);
        return c == null ? null : (T) c.get(type);
    }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Map<ComponentType<ECS, ?>, Object> c = entities.get(ref);
        if (c != null) c.put(type, component);
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        if (!ref.valid) return;
        onRemoved(ref);
        entities.remove(ref);
        ref.valid = false;
    }

    /** Called when an entity is added or about to be removed; the host prints these. */
    protected void onAdded(Ref<ECS> ref) { }
    protected void onRemoved(Ref<ECS> ref) { }

    /** Gives body a CommandBuffer and runs what it queued afterwards. */
    public void withBuffer(Consumer<CommandBuffer<ECS>> body) {
        CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
        body.accept(buffer);
        buffer.flush();
    }

    /** One tick of every ticking system, in registration order, over the live entities. */
    public void tick(float dt) {
        for (ISystem<ECS> system : new ArrayList<>(systems)) {
            if (!(system instanceof EntityTickingSystem)) continue;
            EntityTickingSystem<ECS> ticking = (EntityTickingSystem<ECS>) system;
            List<Ref<ECS>> refs = getRefs();
            ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(this, refs);
            withBuffer(buffer -> {
                for (int i = 0; i < refs.size(); i++) {
                    if (refs.get(i).valid) ticking.tick(dt, i, chunk, this, buffer);
                }
            });
        }
    }

    /** Raises an event on one entity: every registered EntityEventSystem of its class handles it. */
    @SuppressWarnings("unchecked")
    public <E> void invoke(Ref<ECS> ref, E event) {
        ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(this, List.of(ref));
        for (ISystem<ECS> system : new ArrayList<>(systems)) {
            if (system instanceof EntityEventSystem && ((EntityEventSystem<ECS, ?>) system).getEventType() == event.getClass()) {
                withBuffer(buffer -> ((EntityEventSystem<ECS, E>) system).handle(0, chunk, this, buffer, event));
            }
        }
    }
}
