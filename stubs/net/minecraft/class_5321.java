// Stand-in for the game's RegistryKey (class_5321), here only of dimensions.
package net.minecraft;

public record class_5321(class_2960 value) {
    /** Get value. */
    public class_2960 method_29177() {
        return value;
    }
}
