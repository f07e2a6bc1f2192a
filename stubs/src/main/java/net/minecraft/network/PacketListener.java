// Stand-in for Minecraft net.minecraft.network.PacketListener: members this mod calls, plain behaviour.
package net.minecraft.network;

public interface PacketListener {
}
