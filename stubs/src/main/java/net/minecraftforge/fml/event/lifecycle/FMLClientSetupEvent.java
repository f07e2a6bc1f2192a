// Stand-in for Forge FMLClientSetupEvent: members this mod calls, plain behaviour.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
