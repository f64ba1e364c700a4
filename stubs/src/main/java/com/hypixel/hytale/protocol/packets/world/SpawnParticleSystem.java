// Stand-in for the game server's API.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.Position;

/** Spawns a particle system at a point for the client. */
public record SpawnParticleSystem(String particleSystemId, Position position, Direction rotation,
                                  float scale, Color color, float scaleY) implements Packet {
    @Override
    public String toLine() {
        return String.format("[particle] %s at %.2f %.2f %.2f color %s scale %.2f %.2f", particleSystemId,
                position.x(), position.y(), position.z(), color == null ? "none" : color.toHex(), scale, scaleY);
    }
}
