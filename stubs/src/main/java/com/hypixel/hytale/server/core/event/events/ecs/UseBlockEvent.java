// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import org.joml.Vector3i;

/** Raised on an entity that uses a block. */
public abstract class UseBlockEvent {
    private final BlockType blockType;
    private final Vector3i targetBlock;

    protected UseBlockEvent(BlockType blockType, Vector3i targetBlock) { this.blockType = blockType; this.targetBlock = targetBlock; }

    public BlockType getBlockType() { return blockType; }
    public Vector3i getTargetBlock() { return targetBlock; }

    /** Raised after the use. */
    public static class Post extends UseBlockEvent {
        public Post(BlockType blockType, Vector3i targetBlock) { super(blockType, targetBlock); }
    }
}
