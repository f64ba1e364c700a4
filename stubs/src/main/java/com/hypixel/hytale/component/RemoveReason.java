// Stand-in for the game server's API.
package com.hypixel.hytale.component;

public enum RemoveReason { REMOVE }
