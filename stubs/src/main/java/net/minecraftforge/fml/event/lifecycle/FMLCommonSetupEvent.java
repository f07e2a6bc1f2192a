// Stand-in for Forge FMLCommonSetupEvent: members this mod calls, plain behaviour.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
