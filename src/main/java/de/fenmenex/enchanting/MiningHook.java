package de.fenmenex.enchanting;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tool-damage amplification. Every time a player hits a block, the held tool
 * is read: a Power enchant of level N scales the block damage the hit
 * deals by {@code 1 + N * toolPowerPerLevel}.
 */
public class MiningHook extends EntityEventSystem<EntityStore, DamageBlockEvent> {

    private final FenmenexEnchanting plugin;

    public MiningHook(FenmenexEnchanting plugin) {
        super(DamageBlockEvent.class);
        this.plugin = plugin;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> cb,
                       @Nonnull DamageBlockEvent event) {
        try {
            // A hit already cancelled by another handler is left untouched.
            if (event.isCancelled()) return;
            ItemStack held = event.getItemInHand();
            Enchants.Data data = Enchants.read(held);
            if (data == null || data.power <= 0) return;
            // Tools only: power amplifies mining, never combat damage.
            if (!Enchants.CAT_TOOL.equals(Enchants.category(held, plugin.config()))) return;

            // Linear in level: with toolPowerPerLevel 0.2 and Power 3 the factor is 1.6, so 10
            // damage becomes 16. A negative per-level value could shrink or reverse damage.
            float factor = (float) (1.0 + plugin.config().toolPowerPerLevel * data.power);
            event.setDamage(event.getDamage() * factor);
        } catch (Exception e) {
            // Amplification must never break block breaking; failures are ignored silently.
        }
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // An empty archetype matches every entity, so any entity that raises the event is handled.
        return Archetype.empty();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        // Runs after the root-level systems, so earlier handlers' cancellations and damage changes
        // are already visible.
        return RootDependency.lastSet();
    }
}
