// Stand-in for the game's Keyboard (class_309): keeps the clipboard.
package net.minecraft;

public final class class_309 {
    public String clipboard = "";

    /** Set clipboard. */
    public void method_1455(String text) {
        clipboard = text;
        System.out.println("[clipboard] " + text);
    }
}
