// Stand-in for Minecraft ParticleStatus: members this mod calls, plain behaviour.
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
