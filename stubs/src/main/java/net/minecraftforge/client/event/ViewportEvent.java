// Stand-in for Forge net.minecraftforge.client.event.ViewportEvent: members this mod calls, plain behaviour.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

public abstract class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;

    protected ViewportEvent(Camera camera, double partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Camera getCamera() { return camera; }
    public double getPartialTick() { return partialTick; }

    public static class ComputeCameraAngles extends ViewportEvent {
        /**
         * Yaw is final and roll is absent here; Forge's event also lets handlers set yaw and roll.
         */
        private final float yaw;
        private float pitch;

        public ComputeCameraAngles(Camera camera, double partialTick, float yaw, float pitch) {
            super(camera, partialTick);
            this.yaw = yaw;
            this.pitch = pitch;
        }

        public float getYaw() { return yaw; }
        public float getPitch() { return pitch; }
        public void setPitch(float pitch) { this.pitch = pitch; }
    }
}
