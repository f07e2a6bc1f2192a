// Stand-in for Forge IModBusEvent: members this mod calls, plain behaviour.
package net.minecraftforge.fml.event;

public interface IModBusEvent {
}
