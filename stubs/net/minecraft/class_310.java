// Stand-in for the game's MinecraftClient (class_310): the one client, with its player, world, screen and HUD.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;

public final class class_310 {
    private static class_310 instance;

    /** currentScreen */
    public class_437 field_1755;
    /** player */
    public class_746 field_1724;
    /** world */
    public class_638 field_1687;
    /** keyboard */
    public final class_309 field_1774 = new class_309();
    /** options */
    public final class_315 field_1690 = new class_315();
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** inGameHud */
    public final class_329 field_1705 = new class_329();
    private final class_1041 window = new class_1041();
    /** Tasks passed to execute, run at the start of the next tick. */
    public final Queue<Runnable> tasks = new ArrayDeque<>();

    public class_310() {
        instance = this;
    }

    /** Get instance. */
    public static class_310 method_1551() {
        return instance;
    }

    /** Get window. */
    public class_1041 method_22683() {
        return window;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Set screen. */
    public void method_1507(class_437 screen) {
        boolean wasOpen = field_1755 != null;
        field_1755 = screen;

        if (screen != null) {
            System.out.println("[screen] " + screen.title.getString());
            screen.init(this, window.method_4486(), window.method_4502());
        } else if (wasOpen) {
            System.out.println("[screen] closed");
        }
    }
}
