/*
 * Models a lumped thermal mass holding energy above a 20 °C ambient, read as temperature = ambient
 * + energy / capacity. conduct() moves heat between two bodies and reject() loses heat to the
 * surroundings. Stored energy never goes negative, so temperature never falls below ambient.
 */
package dev.axiom.industrial.engineering;

/** Thermal mass storing energy in joules. Temperature is derived from stored energy. */
public final class HeatBody {
    public static final double AMBIENT_C=20.0; private double capacity,energy;
    public HeatBody(double capacityJPerK){capacity=Math.max(1,capacityJPerK);}
    public double capacityJPerK(){return capacity;} public double energyJ(){return energy;}
    /**
     * For example, 2000 J/K with 100000 J stored reads 70 °C.
     */
    public double temperatureC(){return AMBIENT_C+energy/capacity;}
    /**
     * Stored energy is kept, so changing the capacity rescales the temperature.
     */
    public void capacity(double jPerK){capacity=Double.isFinite(jPerK)?Math.max(1,jPerK):1;}
    public void restore(double joules){energy=Double.isFinite(joules)?Math.max(0,joules):0;}
    public double add(double joules){double accepted=Double.isFinite(joules)?Math.max(0,joules):0;energy+=accepted;return accepted;}
    public double remove(double joules){double removed=Math.min(energy,Double.isFinite(joules)?Math.max(0,joules):0);energy-=removed;return removed;}
    public double reject(double conductanceWPerK,double seconds){return remove(Math.max(0,temperatureC()-AMBIENT_C)*Math.max(0,conductanceWPerK)*Math.max(0,seconds));}
    /**
     * Transfer is capped where both temperatures meet: hot 100 °C and cold 20 °C, each 1000 J/K,
     * move at most 80/0.002 = 40000 J, leaving both at 60 °C.
     */
    public static double conduct(HeatBody hot,HeatBody cold,double conductanceWPerK,double seconds){double delta=hot.temperatureC()-cold.temperatureC();if(delta<=0)return 0;double maxTransfer=delta/(1/hot.capacity+1/cold.capacity);double requested=Math.min(maxTransfer,delta*Math.max(0,conductanceWPerK)*Math.max(0,seconds));double moved=hot.remove(requested);cold.add(moved);return moved;}
}
