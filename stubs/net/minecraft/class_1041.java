// Stand-in for the game's Window (class_1041): an 854 x 480 window at GUI scale 2.
package net.minecraft;

public final class class_1041 {
    /** Get scaled width. */
    public int method_4486() {
        return 427;
    }

    /** Get scaled height. */
    public int method_4502() {
        return 240;
    }
}
