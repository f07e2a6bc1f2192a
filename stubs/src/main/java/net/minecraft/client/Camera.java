// Stand-in for Minecraft net.minecraft.client.Camera: members this mod calls, plain behaviour.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private Entity entity;

    public Vec3 m_90583_() {
        return position;
    }

    public Entity m_90592_() {
        return entity;
    }

    /** Host: the first-person camera at the entity's eyes. */
    public void follow(Entity entity) {
        this.entity = entity;
        m_90584_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
    }

    protected void m_90584_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }
}
