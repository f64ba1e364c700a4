// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import org.joml.Vector3d;

/** An item lying in the world as an entity. */
public class ItemComponent {
    private static final ComponentType<EntityStore, ItemComponent> TYPE = new ComponentType<>();
    private final ItemStack itemStack;

    public ItemComponent(ItemStack itemStack) { this.itemStack = itemStack; }

    public static ComponentType<EntityStore, ItemComponent> getComponentType() { return TYPE; }

    public ItemStack getItemStack() { return itemStack; }

    /** One dropped-item entity for each stack, at the position. */
    @SuppressWarnings("unchecked")
    public static Holder<EntityStore>[] generateItemDrops(ComponentAccessor<EntityStore> accessor, List<ItemStack> stacks,
                                                          Vector3d position, Rotation3f rotation) {
        Holder<EntityStore>[] holders = new Holder[stacks.size()];
        for (int i = 0; i < holders.length; i++) {
            holders[i] = new Holder<EntityStore>()
                    .addComponent(ItemComponent.getComponentType(), new ItemComponent(stacks.get(i)))
                    .addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position),
                            new Rotation3f(rotation.x, rotation.y, rotation.z)));
        }
        return holders;
    }
}
