// Stand-in for Minecraft net.minecraft.client.model.geom.ModelPart: members this mod calls, plain behaviour.
package net.minecraft.client.model.geom;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A posed node of an entity model: cubes in model pixels plus named children. */
public final class ModelPart {
    public float f_104200_, f_104201_, f_104202_;
    public float f_104203_, f_104204_, f_104205_;
    public float f_233553_ = 1.0F, f_233554_ = 1.0F, f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = Collections.unmodifiableMap(new LinkedHashMap<>(children));
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void m_171322_(PartPose pose) {
        f_104200_ = pose.x;
        f_104201_ = pose.y;
        f_104202_ = pose.z;
        f_104203_ = pose.xRot;
        f_104204_ = pose.yRot;
        f_104205_ = pose.zRot;
    }

    public void m_233560_(PartPose pose) {
        initialPose = pose;
    }

    public void m_233569_() {
        m_171322_(initialPose);
    }

    public void m_104299_(PoseStack poses) {
        poses.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F)
            poses.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) poses.m_85841_(f_233553_, f_233554_, f_233555_);
    }

    public void m_104306_(PoseStack poses, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        if (!f_104207_ || cubes.isEmpty() && children.isEmpty()) return;
        poses.m_85836_();
        m_104299_(poses);
        for (Cube cube : cubes) cube.m_171332_(poses.m_85850_(), consumer, light, overlay, red, green, blue, alpha);
        for (ModelPart child : children.values()) child.m_104306_(poses, consumer, light, overlay, red, green, blue, alpha);
        poses.m_85849_();
    }

    /** Visits every cube with its pose and its slash path from this part ("", "/a", "/a/b"). */
    public void m_171309_(PoseStack poses, Visitor visitor) {
        visit(poses, visitor, "");
    }

    private void visit(PoseStack poses, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        poses.m_85836_();
        m_104299_(poses);
        for (int i = 0; i < cubes.size(); i++) visitor.m_171341_(poses.m_85850_(), path, i, cubes.get(i));
        children.forEach((name, child) -> child.visit(poses, visitor, path + "/" + name));
        poses.m_85849_();
    }

    @FunctionalInterface
    public interface Visitor {
        void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** An axis-aligned box in model pixels with the standard box texture unwrap. */
    public static final class Cube {
        public final float f_104335_, f_104336_, f_104337_, f_104338_, f_104339_, f_104340_;
        private final float[][] faces;

        /**
         * Unlike Minecraft's cube, this one takes no growth or mirroring, so the box is never
         * inflated and its texture never mirrored.
         */
        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float texWidth, float texHeight) {
            f_104335_ = x;
            f_104336_ = y;
            f_104337_ = z;
            f_104338_ = x + width;
            f_104339_ = y + height;
            f_104340_ = z + depth;
            float x0 = f_104335_, y0 = f_104336_, z0 = f_104337_, x1 = f_104338_, y1 = f_104339_, z1 = f_104340_;
            float u0 = texU, u1 = texU + depth, u2 = u1 + width, u3 = u2 + depth, u4 = u3 + width, v0 = texV, v1 = texV + depth,
                v2 = v1 + height;
            // each face: normal, then the u/v rectangle, then four corners
            faces = new float[][]{
                face(0, -1, 0, u1, v0, u2, v1, x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0),
                face(0, 1, 0, u2, v0, u2 + width, v1, x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1),
                face(-1, 0, 0, u0, v1, u1, v2, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0),
                face(0, 0, -1, u1, v1, u2, v2, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0),
                face(1, 0, 0, u2, v1, u3, v2, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1),
                face(0, 0, 1, u3, v1, u4, v2, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1)};
            for (float[] face : faces) {
                face[3] /= texWidth;
                face[5] /= texWidth;
                face[4] /= texHeight;
                face[6] /= texHeight;
            }
        }

        private static float[] face(float... values) {
            return values;
        }

        public void m_171332_(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                              float red, float green, float blue, float alpha) {
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normalMatrix = pose.m_252943_();
            for (float[] f : faces) {
                Vector3f normal = normalMatrix.transform(new Vector3f(f[0], f[1], f[2]));
                float[] us = {f[5], f[3], f[3], f[5]};
                float[] vs = {f[4], f[4], f[6], f[6]};
                for (int i = 0; i < 4; i++) {
                    int c = 7 + i * 3;
                    consumer.m_252986_(matrix, f[c] / 16.0F, f[c + 1] / 16.0F, f[c + 2] / 16.0F)
                        .m_85950_(red, green, blue, alpha).m_7421_(us[i], vs[i]).m_86008_(overlay).m_85969_(light)
                        .m_5601_(normal.x, normal.y, normal.z).m_5752_();
                }
            }
        }
    }
}
