// Stand-in for the game's RenderTickCounter (class_9779): passed to HUD elements only.
package net.minecraft;

public interface class_9779 {
}
