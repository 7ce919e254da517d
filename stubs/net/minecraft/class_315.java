// Stand-in for the game's GameOptions (class_315).
package net.minecraft;

public final class class_315 {
    /** hudHidden, toggled by F1. */
    public boolean field_1842;
}
