// Stand-in for the game server's API.
package com.hypixel.hytale.protocol;

/** Something sent to a client; the host prints it as one line. */
public interface Packet {
    String toLine();
}
