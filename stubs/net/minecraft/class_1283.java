// Stand-in for the game's DamageTracker (class_1283): holds the death message the game set.
package net.minecraft;

public final class class_1283 {
    public class_2561 deathMessage;

    /** Get death message. */
    public class_2561 method_5548() {
        return deathMessage;
    }
}
