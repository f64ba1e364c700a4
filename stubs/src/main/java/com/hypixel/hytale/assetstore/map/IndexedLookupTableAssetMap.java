// Stand-in for the game server's API.
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Assets by key, each with a stable index in the order they were loaded. */
public class IndexedLookupTableAssetMap<K, T> {
    private final Map<K, Integer> indexes = new HashMap<>();
    private final List<K> keys = new ArrayList<>();
    private final List<T> assets = new ArrayList<>();

    public void put(K key, T asset) {
        Integer i = indexes.get(key);
        if (i != null) { assets.set(i, asset); return; }
        indexes.put(key, assets.size());
        keys.add(key);
        assets.add(asset);
    }

    public int getIndex(K key) { return getIndexOrDefault(key, Integer.MIN_VALUE); }

    public int getIndexOrDefault(K key, int def) { return indexes.getOrDefault(key, def); }

    public T getAsset(int index) { return index >= 0 && index < assets.size() ? assets.get(index) : null; }

    public T getAsset(K key) { return getAsset(getIndex(key)); }

    public K getKey(int index) { return index >= 0 && index < keys.size() ? keys.get(index) : null; }
}
