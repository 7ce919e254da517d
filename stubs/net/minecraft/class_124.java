// Stand-in for the game's Formatting (class_124): the eight formattings the mod uses.
package net.minecraft;

public enum class_124 {
    /** DARK_GRAY */
    field_1063,
    /** GOLD */
    field_1065,
    /** BOLD */
    field_1067,
    /** GRAY */
    field_1080,
    /** AQUA */
    field_1075,
    /** YELLOW */
    field_1054,
    /** GREEN */
    field_1060,
    /** RED */
    field_1061
}
