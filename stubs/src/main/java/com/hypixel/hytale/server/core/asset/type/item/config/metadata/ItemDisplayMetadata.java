// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.asset.type.item.config.metadata;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.Message;

import org.bson.BsonDocument;
import org.bson.BsonString;

/** Item metadata that replaces the item's shown name and description. */
public class ItemDisplayMetadata {
    public static final KeyedCodec<ItemDisplayMetadata> KEYED_CODEC = new KeyedCodec<>("Display",
            d -> new BsonDocument("Name", new BsonString(d.name.getText()))
                    .append("Description", new BsonString(d.description.getText())));

    private final Message name;
    private final Message description;

    public ItemDisplayMetadata(Message name, Message description) { this.name = name; this.description = description; }
}
