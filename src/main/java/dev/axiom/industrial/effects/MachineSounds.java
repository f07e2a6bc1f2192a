/*
 * Creates a sound event for each work profile and each transport type in a static block, all
 * queued on one deferred register under the axiom namespace. register attaches that register to
 * the given event bus, and loop and transport then resolve the registered events by key.
 */
package dev.axiom.industrial.effects;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/// Registers one looping sound event per machine work profile and per transport type.
public final class MachineSounds{
 private static final DeferredRegister<SoundEvent>EVENTS=DeferredRegister.create(ForgeRegistries.SOUND_EVENTS,"axiom");
 private static final Map<MachineWorkEffects.Profile,RegistryObject<SoundEvent>>LOOPS=new EnumMap<>(MachineWorkEffects.Profile.class);
 public enum Transport{DIESEL,MARINE,PROPELLER,JET,RAIL}
 private static final Map<Transport,RegistryObject<SoundEvent>>TRANSPORT=new EnumMap<>(Transport.class);
 static{for(var p:MachineWorkEffects.Profile.values()){String id="machine."+p.name().toLowerCase(Locale.ROOT)+"_loop";LOOPS.put(p,EVENTS.register(id,()->SoundEvent.m_262824_(new ResourceLocation("axiom",id))));}
  for(var p:Transport.values()){String id="transport."+p.name().toLowerCase(Locale.ROOT)+"_loop";TRANSPORT.put(p,EVENTS.register(id,()->SoundEvent.m_262824_(new ResourceLocation("axiom",id))));}}
 /**
  * count reports machine profiles only, not transport sounds.
  */
 public static void register(IEventBus bus){EVENTS.register(bus);}public static SoundEvent loop(MachineWorkEffects.Profile p){return LOOPS.get(p).get();}public static int count(){return LOOPS.size();}public static SoundEvent transport(Transport t){return TRANSPORT.get(t).get();}private MachineSounds(){}
}
