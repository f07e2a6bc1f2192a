/*
 * Stateless formulas for machine processing. rate() gives a speed multiplier by family. load()
 * gives a load multiplier from the control-to-nominal ratio: cubed for mixing and separation,
 * squared for crushing, linear for drawing, pressing and electrolysis, and clamped to 0.05..8. The
 * other helpers give minimum electrolysis and heating energies.
 */
package dev.axiom.industrial.engineering;

public final class ProcessPhysics {
    public static final double FARADAY_C_PER_MOL=96485.33212,WATER_KG_PER_MOL=.01801528;
    /** Relative process speed per machine family (chemistry follows an Arrhenius factor), clamped to 0.02..2. */
    public static double rate(String family,double control,double nominal,double actualC,double targetC,double massKg){double ratio=Math.max(.01,control/Math.max(.01,nominal));double value=switch(family){case"crushing","separation"->ratio*ratio;case"drawing"->ratio;case"mixing"->Math.sqrt(ratio);case"chemistry"->Math.exp(4810.894201797709*(1/(targetC+273.15)-1/(actualC+273.15)));case"biology"->Math.exp(-Math.pow((actualC-targetC)/8,2));case"electrolysis"->ratio;case"kiln","coking","smelting"->Math.max(.05,(actualC-HeatBody.AMBIENT_C)/Math.max(1,targetC-HeatBody.AMBIENT_C));default->1;};return clamp(value,.02,2);}    public static double load(String family,double control,double nominal){double r=Math.max(.05,control/Math.max(.01,nominal));return clamp(switch(family){case"mixing","separation"->r*r*r;case"crushing"->r*r;case"drawing","pressing","electrolysis"->r;default->1;},.05,8);}
    /**
     * Converts millibuckets to kilograms, then to moles of water, then multiplies by 2 Faraday per
     * mole and by 1.8. For example, 1000 mB is about 55.51 mol and about 19.28 MJ.
     */
    public static double electrolysisMinimumJ(int waterMb){double moles=waterMb/1000.0/WATER_KG_PER_MOL;return moles*2*FARADAY_C_PER_MOL*1.8;}
    /**
     * Sensible heat up to the target plus a fixed per-kilogram term: 1 kg smelted at 1200 °C needs
     * 500·1180 + 240000 = 830000 J. Families other than kiln, coking and smelting need none.
     */
    public static double materialHeatJ(String family,double massKg,double targetC){return switch(family){case"kiln"->massKg*800*Math.max(0,targetC-HeatBody.AMBIENT_C);case"coking"->massKg*(1300*Math.max(0,targetC-HeatBody.AMBIENT_C)+200_000);case"smelting"->massKg*(500*Math.max(0,targetC-HeatBody.AMBIENT_C)+240_000);default->0;};}
    private static double clamp(double v,double lo,double hi){return Math.max(lo,Math.min(hi,v));}private ProcessPhysics(){}
}
