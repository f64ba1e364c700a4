// Stand-in for the game server's API.
package com.hypixel.hytale.codec;

import org.bson.BsonValue;

import java.util.function.Function;

/** A metadata key and how its value is written as BSON. */
public final class KeyedCodec<T> {
    private final String key;
    private final Function<T, BsonValue> encoder;

    public KeyedCodec(String key, Function<T, BsonValue> encoder) { this.key = key; this.encoder = encoder; }

    public String getKey() { return key; }
    public BsonValue encode(T value) { return encoder.apply(value); }
}
