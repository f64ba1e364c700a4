// Stand-in for the game server's API.
package com.hypixel.hytale.server.core.modules.entity.damage;

/** One resistance of an armor piece against a damage cause. */
public class ResistanceModifier {
    private final ResistanceCalculationType calculationType;
    private final float amount;

    public ResistanceModifier(ResistanceCalculationType calculationType, float amount) {
        this.calculationType = calculationType; this.amount = amount;
    }

    public ResistanceCalculationType getCalculationType() { return calculationType; }
    public float getAmount() { return amount; }

    public enum ResistanceCalculationType { FLAT, MULTIPLICATIVE }
}
