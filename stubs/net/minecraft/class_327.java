// Stand-in for the game's TextRenderer (class_327): 6 pixels a code point.
package net.minecraft;

public final class class_327 {
    /** Get width. */
    public int method_1727(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }
}
