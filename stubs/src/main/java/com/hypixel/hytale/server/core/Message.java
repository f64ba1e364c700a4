// Stand-in for the game server's API.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.server.core.asset.AssetModule;

import java.util.List;

/** Chat or item text: raw text, a lang key, or several joined. */
public final class Message {
    private final String text;
    private final boolean translation;
    private final List<Message> parts;

    private Message(String text, boolean translation, List<Message> parts) {
        this.text = text; this.translation = translation; this.parts = parts;
    }

    public static Message raw(String text) { return new Message(text, false, List.of()); }

    public static Message translation(String key) { return new Message(key, true, List.of()); }

    public static Message join(Message... parts) { return new Message("", false, List.of(parts)); }

    /** The text as a player reads it, lang keys resolved. */
    public String getText() {
        StringBuilder sb = new StringBuilder(translation ? AssetModule.get().translate(text) : text);
        for (Message m : parts) sb.append(m.getText());
        return sb.toString();
    }
}
