// Stand-in for the game's ItemEntity (class_1542): a dropped stack at a position.
package net.minecraft;

public final class class_1542 {
    public final class_1799 stack;
    public final double x;
    public final double y;
    public final double z;
    public boolean alive = true;

    public class_1542(class_1799 stack, double x, double y, double z) {
        this.stack = stack;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Is alive. */
    public boolean method_5805() {
        return alive;
    }

    /** Get stack. */
    public class_1799 method_6983() {
        return stack;
    }
}
