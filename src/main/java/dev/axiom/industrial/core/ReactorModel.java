/*
 * Simulates one reactor as mutable public state that step advances one tick at a time. Each step
 * clamps the fields, applies scram triggers, burns fuel, tracks lagging decay heat, cools toward
 * ambient, converts power to energy and wears integrity until a meltdown latches. Callers set
 * rods, flow and fuelRemaining directly, and resetScram and repair allow operator recovery only
 * under temperature and integrity thresholds.
 */
package dev.axiom.industrial.core;

import java.util.Objects;

public final class ReactorModel{public static final double AMBIENT=20,SCRAM_TEMPERATURE=900,DAMAGE_TEMPERATURE=1000,CRITICAL_TEMPERATURE=1100;public static final int CRITICAL_TICKS_TO_MELTDOWN=200,MAX_ENERGY_PER_TICK=65_536;
 public double temperature=AMBIENT,integrity=100;public int rods=100,flow=50;public boolean running,scrammed,melted;public int fuelRemaining;public long totalEnergy;public double decayHeat;
 public int severeTicks;
 public record Step(int energy,int coolantUnits,boolean fuelFinished,boolean meltdown){}
 /**
  * Demand is a quarter of flow rounded up: flow 50 gives 13 units and flow 100 gives 25. A cold,
  * idle reactor with negligible decay heat needs none.
  */
 public int getCoolantDemand(){int safeFlow=Math.max(0,Math.min(100,flow));if(melted||safeFlow==0)return 0;boolean fissionPossible=running&&!scrammed&&fuelRemaining>0&&rods<100;if(!fissionPossible&&temperature<=AMBIENT+5&&decayHeat<1.0e-3)return 0;return(safeFlow+3)/4;}
 public Step step(Difficulty d,boolean hull,boolean coolant,boolean waste){return step(d,hull,coolant,waste,true);}
 /**
  * With conversion false, coolant is still drawn but no energy is produced.
  */
 public Step step(Difficulty d,boolean hull,boolean coolant,boolean waste,boolean conversion){Objects.requireNonNull(d,"difficulty");normalize();if(melted){running=false;scrammed=true;return new Step(0,0,false,false);}
  if(integrity<=0)return melt(false);
  if(!hull||waste||temperature>=SCRAM_TEMPERATURE)scram();
  if(scrammed||fuelRemaining<=0)running=false;
  int demand=getCoolantDemand(),consumed=hull&&coolant?demand:0;
  // Rods at 30 give power 0.7, which means 4.9 heat per tick times the difficulty's heat
  // multiplier. Without consumed coolant, only passive cooling applies.
  double f=consumed>0?flow:0,power=running?(100.0-rods)/100.0:0,fission=7.0*power*d.heatMultiplier;
  boolean depleted=false;
  // Decay heat chases a fifth of fission heat, rising by 2% of the gap per tick but falling by
  // only 0.1%, so heat lingers after shutdown.
  if(power>0){fuelRemaining--;depleted=fuelRemaining==0;double targetDecay=fission*.2;decayHeat+=(targetDecay-decayHeat)*(targetDecay>decayHeat?.02:.001);}else decayHeat*=.999;
  // At 520 degrees, with cooling 5.0e-4 and flow 50 with coolant, cooling is 500 × 0.007 = 3.5 per
  // tick. Power 0.7 yields round(65536 × 0.7) = 45875 energy, and totalEnergy saturates instead of
  // overflowing.
  if(decayHeat<1.0e-6)decayHeat=0;double cooling=(temperature-AMBIENT)*(d.passiveCooling+f*.00013);temperature=Math.max(AMBIENT,temperature+fission+decayHeat-cooling);int energy=conversion&&consumed>0?(int)Math.round(MAX_ENERGY_PER_TICK*power):0;long previousEnergy=totalEnergy;totalEnergy=totalEnergy>Long.MAX_VALUE-energy?Long.MAX_VALUE:totalEnergy+energy;boolean externalSevere=!hull&&temperature>=300;if(temperature>DAMAGE_TEMPERATURE)integrity-=(temperature-DAMAGE_TEMPERATURE)*.0006;if(externalSevere)integrity-=.45;severeTicks=temperature>=CRITICAL_TEMPERATURE||externalSevere?severeTicks+1:0;integrity=Math.max(0,integrity);if(temperature>=SCRAM_TEMPERATURE)scram();if(depleted)running=false;
  // A meltdown rolls back this tick's energy but still reports the coolant drawn.
  if(integrity<=0||severeTicks>=CRITICAL_TICKS_TO_MELTDOWN){totalEnergy=previousEnergy;return melt(depleted,consumed);}
  return new Step(energy,consumed,depleted,false);}
 public void scram(){running=false;scrammed=true;}
 public boolean resetScram(){if(melted||running||!Double.isFinite(temperature)||!Double.isFinite(decayHeat)||!Double.isFinite(integrity)||temperature>250||decayHeat>.25||integrity<25)return false;scrammed=false;return true;}
 public boolean repair(){if(melted||running||!Double.isFinite(temperature)||temperature>80)return false;integrity=100;severeTicks=0;return true;}
 private Step melt(boolean depleted){return melt(depleted,0);}
 private Step melt(boolean depleted,int units){melted=true;scram();integrity=0;return new Step(0,units,depleted,true);}
 /**
  * Non-finite temperature becomes 2000, which forces a scram; non-finite integrity becomes 0,
  * which melts the core on this same step.
  */
 private void normalize(){rods=Math.max(0,Math.min(100,rods));flow=Math.max(0,Math.min(100,flow));fuelRemaining=Math.max(0,fuelRemaining);totalEnergy=Math.max(0,totalEnergy);severeTicks=Math.max(0,Math.min(CRITICAL_TICKS_TO_MELTDOWN,severeTicks));temperature=Double.isFinite(temperature)?Math.max(AMBIENT,temperature):2000;integrity=Double.isFinite(integrity)?Math.max(0,Math.min(100,integrity)):0;decayHeat=Double.isFinite(decayHeat)?Math.max(0,Math.min(100,decayHeat)):0;}}
