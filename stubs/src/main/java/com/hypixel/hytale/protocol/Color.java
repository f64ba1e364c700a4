// Stand-in for the game server's API.
package com.hypixel.hytale.protocol;

public record Color(byte red, byte green, byte blue) {
    public String toHex() { return String.format("#%02x%02x%02x", red & 0xff, green & 0xff, blue & 0xff); }
}
