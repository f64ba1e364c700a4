// Stand-in for the game server's API.
package com.hypixel.hytale.server.npc;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Map;
import java.util.UUID;

import org.joml.Vector3d;

/** Spawns NPCs of the roles that the loaded packs define. */
public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    public static NPCPlugin get() { return INSTANCE; }

    /** The index of a role, negative when no pack defines it. */
    public int getIndex(String roleName) { return AssetModule.get().roles.getIndex(roleName); }

    /** Spawns an NPC of the role; the last two arguments are unused by the host. */
    public Map.Entry<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                              Rotation3f rotation, Object unused1, Object unused2) {
        JsonObject role = AssetModule.get().roles.getAsset(roleIndex);
        if (role == null) return null;
        String roleName = AssetModule.get().roles.getKey(roleIndex);
        float max = role.has("MaxHealth") ? role.get("MaxHealth").getAsFloat() : 100;
        NPCEntity npc = new NPCEntity(roleName);
        EntityStatMap stats = new EntityStatMap();
        stats.put(EntityStatType.getAssetMap().getIndex("Health"), new EntityStatValue(max, max));
        Ref<EntityStore> ref = store.addEntity(new Holder<EntityStore>()
                .addComponent(NPCEntity.getComponentType(), npc)
                .addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()))
                .addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation))
                .addComponent(EntityStatMap.getComponentType(), stats), AddReason.SPAWN);
        return Map.entry(ref, npc);
    }
}
