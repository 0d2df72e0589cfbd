// Stand-in for Minecraft's PoseStack (see README): a stack of translations; nothing is drawn by it.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new float[3]); }

    public void pushPose() { poses.push(poses.peek().clone()); }

    public void popPose() { poses.pop(); }

    public void translate(float x, float y, float z) {
        float[] pose = poses.peek();
        pose[0] += x; pose[1] += y; pose[2] += z;
    }
}
