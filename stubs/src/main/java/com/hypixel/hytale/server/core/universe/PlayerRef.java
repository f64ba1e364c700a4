// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** A connected player: name, uuid and connection. */
public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();
    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler = new PacketHandler();

    public PlayerRef(UUID uuid, String username) { this.uuid = uuid; this.username = username; }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public PacketHandler getPacketHandler() { return packetHandler; }

    public void sendMessage(Message message) { HytaleServer.print("[chat] " + message.getText()); }

    /** The connection: the host prints each packet written to it. */
    public static class PacketHandler {
        public void writeNoCache(Packet packet) { HytaleServer.print(packet.toLine()); }
    }
}
