/*
 * Server-side helpers for machine presentation. assembled probes each chunk column covered by a
 * machine's layout bounds before reporting whether the reactor or plant is complete.
 * observePaidTick advances a persisted turn counter once per game tick of paid work, and
 * motionTurns reads that counter back. Two weak maps keyed by machine cache the last inspected
 * facing and the last observed tick, and removed clears both.
 */
package dev.axiom.industrial.effects;

import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.ReactorStructure;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/// Server-side assembly and motion bookkeeping for machine presentation.
public final class AssemblyPresentation{
 private static final String TURNS_KEY="AxiomPresentationTurns";
 private static final Map<MachineEntity,Direction> INSPECTED_FACING=new WeakHashMap<>();
 private static final Map<MachineEntity,Long> OBSERVED_TICK=new WeakHashMap<>();

 public static boolean assembled(MachineEntity machine){
  Level level=machine.m_58904_();PlantLayouts.Plant plant=PlantLayouts.get(machine.machineId());
  if(level==null||level.f_46443_||machine.m_58901_()||plant==null)return false;
  Direction facing=machine.m_58900_().m_61143_(MachineBlock.FACING);int[]b=plant.bounds();
  BlockPos first=ReactorStructure.at(machine.m_58899_(),facing,b[0],b[1],b[2]),second=ReactorStructure.at(machine.m_58899_(),facing,b[3],b[4],b[5]);
  // Shifting by 4 turns block coordinates into chunk indices, so x from -3 to 20 probes chunk
  // columns -1, 0 and 1 at their origin corners.
  for(int cx=Math.min(first.m_123341_(),second.m_123341_())>>4;cx<=Math.max(first.m_123341_(),second.m_123341_())>>4;cx++)
   for(int cz=Math.min(first.m_123343_(),second.m_123343_())>>4;cz<=Math.max(first.m_123343_(),second.m_123343_())>>4;cz++)
    if(!level.m_46805_(new BlockPos(cx<<4,machine.m_58899_().m_123342_(),cz<<4)))return false;
  Direction old=INSPECTED_FACING.put(machine,facing);
  // The first call finds no previous facing, so the structure is inspected once. After that, only
  // a facing change triggers reinspection.
  if(old!=facing){if(machine.isReactor())machine.validateStructure();else machine.inspectPlantNow();}
  return machine.isReactor()?machine.structureLoaded&&machine.structureValid:machine.assembledPlant();
 }

 /**
  * Non-reactors pay whenever they are working. Reactors pay only if they produced energy, or if
  * they heat external machinery with rods partly out and coolant drawn.
  */
 public static boolean paidWork(MachineEntity machine){return MachineWorkEffects.working(machine)&&(!machine.isReactor()||machine.lastEnergy>0||machine.engineering.externalHeat&&machine.reactor.rods<100&&machine.coolantUsed>0);}

 /// Engineered drives track their own motion; other machines accumulate fixed 1/60-turn steps
 /// once per server tick that performed paid work.
 public static void observePaidTick(MachineEntity machine){
  Level level=machine.m_58904_();if(level==null||level.f_46443_||machine.m_58901_())return;
  // The tick is recorded before the engineered-drive check, so a second call in the same game time
  // returns at once.
  long gameTime=level.m_46467_();Long seen=OBSERVED_TICK.put(machine,gameTime);if(seen!=null&&seen==gameTime||machine.engineering.enabled())return;
  if(!paidWork(machine))return;
  // Sixty paid ticks add one full turn.
  machine.getPersistentData().m_128347_(TURNS_KEY,motionTurns(machine)+1d/60d);machine.m_6596_();
 }

 /**
  * A stored value that is missing, negative or non-finite reads as 0.
  */
 public static double motionTurns(MachineEntity machine){double turns=machine.engineering.enabled()?machine.engineering.motionTurns:machine.getPersistentData().m_128459_(TURNS_KEY);return Double.isFinite(turns)&&turns>=0?turns:0;}

 public static void removed(MachineEntity machine){INSPECTED_FACING.remove(machine);OBSERVED_TICK.remove(machine);}
 private AssemblyPresentation(){}
}
