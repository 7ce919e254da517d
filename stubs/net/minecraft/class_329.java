// Stand-in for the game's InGameHud (class_329).
package net.minecraft;

public final class class_329 {
    private final class_338 chatHud = new class_338();

    /** Get chat hud. */
    public class_338 method_1743() {
        return chatHud;
    }
}
