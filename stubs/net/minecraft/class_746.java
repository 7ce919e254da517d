// Stand-in for the game's ClientPlayerEntity (class_746): position, yaw, health, name and death message.
package net.minecraft;

public final class class_746 {
    public final String name;
    public double x = 0.5;
    public double y = 64;
    public double z = 0.5;
    public float yaw;
    public float health = 20.0f;
    public final class_1283 damageTracker = new class_1283();

    public class_746(String name) {
        this.name = name;
    }

    /** Is dead. */
    public boolean method_29504() {
        return health <= 0.0f;
    }

    /** Get health. */
    public float method_6032() {
        return health;
    }

    /** Get block pos. */
    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** Get damage tracker. */
    public class_1283 method_6066() {
        return damageTracker;
    }

    /** Get name. */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    /** Get yaw. */
    public float method_36454() {
        return yaw;
    }
}
