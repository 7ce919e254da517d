// Stand-in for the game's ItemStack (class_1799): an item name and a count.
package net.minecraft;

public final class class_1799 {
    public final String name;
    public final int count;

    public class_1799(String name, int count) {
        this.name = name;
        this.count = count;
    }

    /** Is empty. */
    public boolean method_7960() {
        return count <= 0;
    }

    /** Get name. */
    public class_2561 method_7964() {
        return class_2561.method_43470(name);
    }

    /** Get count. */
    public int method_7947() {
        return count;
    }

    /** Copy. */
    public class_1799 method_7972() {
        return new class_1799(name, count);
    }
}
