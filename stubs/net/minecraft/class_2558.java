// Stand-in for the game's ClickEvent (class_2558) and its CopyToClipboard and RunCommand kinds.
package net.minecraft;

public interface class_2558 {
    /** CopyToClipboard. */
    record class_10606(String value) implements class_2558 {
    }

    /** RunCommand. */
    record class_10609(String command) implements class_2558 {
    }
}
