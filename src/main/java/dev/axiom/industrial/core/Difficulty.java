/*
 * Four difficulty presets, each holding fixed integer and double tuning values, plus tolerance,
 * wear and assistance values that the constructor picks by declaration position. Numeric ids map
 * to constants by ordinal through byId, which falls back to EXPERT for any id outside the range.
 */
package dev.axiom.industrial.core;

import java.util.Locale;

public enum Difficulty{
    /**
     * Order matters: the constructor chooses tolerance, wear and assistance by ordinal, so
     * ENGINEER must stay 0, EXPERT 1, BRUTAL 2 and CASUAL 3. Reordering would also change which
     * constant each numeric id resolves to.
     */
    ENGINEER(1,1,1,24000,1.0,5.0e-4),
    EXPERT(1,1,1,24000,1.0,3.5e-4),
    BRUTAL(1,1,1,24000,1.0,2.0e-4),
    CASUAL(1,1,1,24000,1.0,5.0e-4);
    public final int materialMultiplier, timeMultiplier, energyMultiplier, fuelTicks;
    public final double heatMultiplier, passiveCooling, engineeringTolerance, wearMultiplier;
    public final boolean automaticAssistance;
    // Enum constants cannot be referenced from the constructor, so ordinals stand in for them.
    Difficulty(int m,int t,int e,int f,double h,double c){materialMultiplier=m;timeMultiplier=t;energyMultiplier=e;fuelTicks=f;heatMultiplier=h;passiveCooling=c;engineeringTolerance=ordinal()==3?2.5:ordinal()==0?1.4:ordinal()==1?1.0:0.7;wearMultiplier=ordinal()==3?0.15:ordinal()==0?0.6:ordinal()==1?1.0:1.5;automaticAssistance=ordinal()==0||ordinal()==3;}
    public boolean constructionHints(){return this==CASUAL||this==ENGINEER;}
    public boolean commissioningRequired(){return this!=CASUAL;}
    public String translationKey(){return "difficulty.axiom."+name().toLowerCase(Locale.ROOT);}
    public static boolean validId(int id){return id>=0&&id<values().length;}
    public static Difficulty byId(int id){return validId(id)?values()[id]:EXPERT;}
    public int materialMultiplier(){return materialMultiplier;}
    /**
     * Only the assembly matrix, with or without the axiom namespace, gets the multiplier; every
     * other machine id, including null, gets 1.
     */
    public int materialMultiplierFor(String machine){return "assembly_matrix".equals(machine)||"axiom:assembly_matrix".equals(machine)?materialMultiplier:1;}
    public int timeMultiplier(){return timeMultiplier;}
    public int energyMultiplier(){return energyMultiplier;}
    public int fuelTicks(){return fuelTicks;}
    public double heatMultiplier(){return heatMultiplier;}
    public double passiveCooling(){return passiveCooling;}
}
