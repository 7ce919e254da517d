// Stand-in for the game's DrawContext (class_332): not a renderer; it prints each draw call as a line.
package net.minecraft;

import java.util.Locale;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public final class class_332 {
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    /** Fill. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        System.out.printf("fill %d %d %d %d #%08X%n", x1, y1, x2, y2, color);
    }

    /** Draw text with shadow; while the matrix is not the identity, where the matrix puts the text. */
    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        String line = String.format("text %d %d #%08X \"%s\"", x, y, color, text);

        if (!new Matrix3x2f(matrices).equals(new Matrix3x2f())) {
            Vector2f at = matrices.transformPosition(new Vector2f(x, y));
            line += String.format(Locale.ROOT, " at %.1f %.1f rotated %.1f scaled %.2f", at.x, at.y,
                    Math.toDegrees(Math.atan2(matrices.m01(), matrices.m00())),
                    Math.hypot(matrices.m00(), matrices.m01()));
        }

        System.out.println(line);
    }

    /** Get matrices. */
    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    /** Draw item. */
    public void method_51427(class_1799 stack, int x, int y) {
        System.out.printf("item %s %d %d%n", stack.name, x, y);
    }

    /** Draw stack overlay. */
    public void method_51432(class_327 textRenderer, class_1799 stack, int x, int y, String countText) {
        System.out.printf("count %s %d %d \"%s\"%n", stack.name, x, y, countText == null ? "" : countText);
    }

    /** Draw item tooltip. */
    public void method_51446(class_327 textRenderer, class_1799 stack, int x, int y) {
        System.out.printf("tooltip %s %d %d%n", stack.name, x, y);
    }
}
