// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.modules.entitystats;

/** The current and maximum value of one stat. */
public class EntityStatValue {
    private float value;
    private float max;

    public EntityStatValue(float value, float max) { this.value = value; this.max = max; }

    public float get() { return value; }
    public void set(float value) { this.value = value; }
    public float getMax() { return max; }
}
