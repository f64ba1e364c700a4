// Stand-in for the game server's API.
package com.hypixel.hytale.math.vector;

/** Pitch (x), yaw (y) and roll (z), in radians. */
public class Rotation3f {
    public float x;
    public float y;
    public float z;

    public Rotation3f(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
}
