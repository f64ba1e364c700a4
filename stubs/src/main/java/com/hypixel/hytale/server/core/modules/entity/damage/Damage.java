// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** One hit on an entity, raised on it as an event. */
public class Damage {
    private final Source source;
    private final DamageCause cause;
    private float amount;
    private boolean cancelled;

    public Damage(Source source, DamageCause cause, float amount) { this.source = source; this.cause = cause; this.amount = amount; }

    public Source getSource() { return source; }
    public DamageCause getCause() { return cause; }
    public float getAmount() { return amount; }
    public void setAmount(float amount) { this.amount = amount; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    /** Where a hit came from. */
    public interface Source { }

    /** A hit dealt by an entity. */
    public static class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) { this.ref = ref; }

        public Ref<EntityStore> getRef() { return ref; }
    }
}
