// Stand-in for the game server's API.
package com.hypixel.hytale.protocol;

public record Position(double x, double y, double z) { }
