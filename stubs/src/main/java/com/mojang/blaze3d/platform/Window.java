// Stand-in for Minecraft's Window (see README): a real GLFW window, with the gui scale the game would use.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class Window {
    private final long handle;
    private final int height;
    private final double guiScale;

    public Window(int width, int height, double guiScale) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: no display (run under xvfb-run -a)");
        // The window here gets no OpenGL context, unlike Minecraft's, which renders through one.
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(width, height, "Minecraft 1.21.1 (stand-in)", 0, 0);
        if (handle == 0) throw new IllegalStateException("GLFW could not open a window");
        this.height = height;
        this.guiScale = guiScale;
    }

    public long getWindow() { return handle; }

    public double getGuiScale() { return guiScale; }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
