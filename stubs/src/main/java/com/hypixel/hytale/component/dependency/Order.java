// Stand-in for the game server's API.
package com.hypixel.hytale.component.dependency;

public enum Order { BEFORE, AFTER }
