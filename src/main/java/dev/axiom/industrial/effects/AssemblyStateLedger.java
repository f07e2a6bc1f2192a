package dev.axiom.industrial.effects;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/// Bounded, entity-independent retention for client presentation. One block position contributes
/// at most one state; older packets for a position are ignored. It never inspects or mutates
/// Minecraft blocks.
public final class AssemblyStateLedger{
 private record Entry(StructureVisualState state,long received){}
 private final int capacity,ttl;private final Map<BlockPos,Entry>states=new LinkedHashMap<>();private long revision;
 public AssemblyStateLedger(int capacity,int ttlTicks){if(capacity<1||ttlTicks<1)throw new IllegalArgumentException();this.capacity=capacity;this.ttl=ttlTicks;}

 /// True when both states present the same assembled structure; progress-only changes do not
 /// bump the revision.
 private static boolean sameAssembly(StructureVisualState previous,StructureVisualState next){
  boolean oldAssembled=previous!=null&&previous.assembled(),newAssembled=next!=null&&next.assembled();
  // Unassembled states always compare equal, so only assembled changes in facing, machine or
  // dimension bump the revision.
  return oldAssembled==newAssembled&&(!oldAssembled||previous.facing()==next.facing()
   &&previous.machineId().equals(next.machineId())&&previous.dimension().equals(next.dimension()));
 }
 private void changed(StructureVisualState previous,StructureVisualState next){if(!sameAssembly(previous,next))revision++;}
 public void accept(StructureVisualState state,long gameTick){
  // Equal server ticks replace the stored state; only strictly older packets are dropped.
  Entry old=states.get(state.pos());if(old!=null&&old.state.serverTick()>state.serverTick())return;
  // Only a new position can evict. The insertion-ordered map makes the first entry the oldest
  // inserted one; updates keep their original slot.
  if(old==null&&states.size()>=capacity){Iterator<Map.Entry<BlockPos,Entry>>it=states.entrySet().iterator();Entry eldest=it.next().getValue();changed(eldest.state,null);it.remove();}
  changed(old==null?null:old.state,state);states.put(state.pos(),new Entry(state,gameTick));
 }
 /// Drops entries older than the ttl and marks active or assembled states that no longer match
 /// their block as dismantled.
 public void prune(long gameTick,Predicate<StructureVisualState>blockStillMatches){
  Iterator<Map.Entry<BlockPos,Entry>>it=states.entrySet().iterator();
  // The ttl counts from receipt, so a dismantled replacement keeps the original receive time and
  // still expires on schedule.
  while(it.hasNext()){Map.Entry<BlockPos,Entry>e=it.next();Entry entry=e.getValue();StructureVisualState state=entry.state;if((gameTick-entry.received)>=ttl){changed(state,null);it.remove();continue;}if((state.active()||state.assembled())&&!blockStillMatches.test(state)){StructureVisualState dismantled=state.dismantled();changed(state,dismantled);e.setValue(new Entry(dismantled,entry.received));}}
 }
 /// Only states that are active or assembled are returned.
 public List<StructureVisualState> visible(){return states.values().stream().map(Entry::state).filter(s->s.active()||s.assembled()).toList();}
 public long revision(){return revision;}public int retainedCount(){return states.size();}
 /**
  * Clearing always bumps the revision, even when the ledger was already empty.
  */
 public void clear(){states.clear();revision++;}
}
