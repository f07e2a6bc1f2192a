// Stand-in for Forge net.minecraftforge.client.event.RenderLevelStageEvent: members this mod calls, plain behaviour.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraftforge.eventbus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f projectionMatrix;
    private final float partialTick;
    private final Camera camera;
    private final Frustum frustum;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f projectionMatrix,
                                 float partialTick, Camera camera, Frustum frustum) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.projectionMatrix = projectionMatrix;
        this.partialTick = partialTick;
        this.camera = camera;
        this.frustum = frustum;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public float getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }
    public Frustum getFrustum() { return frustum; }

    /** The world-render stages, in the order the host posts them each frame. */
    public enum Stage {
        /**
         * Only four stages exist here, as enum constants; Forge's Stage is a class with more, such
         * as sky, cutout blocks, entities and weather.
         */
        AFTER_SOLID_BLOCKS,
        AFTER_BLOCK_ENTITIES,
        AFTER_PARTICLES,
        AFTER_TRANSLUCENT_BLOCKS
    }
}
