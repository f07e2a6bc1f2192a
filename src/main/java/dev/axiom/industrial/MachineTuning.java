/*
 * Holds one machine's tuning settings: speed, precision and regulation. It also holds
 * commissioning and calibration state and the processing progress counter. `check` is the
 * readiness gate before processing. It compares regulation with the recipe's target and tolerance,
 * and while commissioning it spends energy on each call until calibration completes. `button`
 * applies menu button IDs 17..23. `energyCost` and `advance` scale energy use and progress by
 * speed, and `save`/`load` persist the state with clamped values.
 */
package dev.axiom.industrial;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.engineering.EngineeringDefinitions;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/** Tuning settings and commissioning state of a machine; profiles are read from axiom-machine-profiles.json. */
public final class MachineTuning {
    /**
     * Gson fills each record from a JSON entry by component name.
     */
    public record Profile(String id, String controlRu, String controlEn, boolean commissioning) {}
    /**
     * Keys are ids with "axiom:" removed, to match `machineId()`. A later duplicate id replaces an
     * earlier one.
     */
    public static final Map<String, Profile> PROFILES = new HashMap<>();
    private final MachineEntity machine;
    /**
     * Ranges kept by `button` and `load`: speed 25..100 in steps of 25, precision 25..100 in steps
     * of 5, regulation 0..100 in steps of 5. Work stays in 0..99 between calls to `advance`.
     */
    public int speed=100, precision=100, regulation=50, calibrationTicks, status, work;
    public boolean manual, commissioned, calibrating;
    static { try(InputStream in=MachineTuning.class.getResourceAsStream("/axiom-machine-profiles.json")){ if(in!=null){
        JsonObject root=JsonParser.parseReader(new InputStreamReader(in,StandardCharsets.UTF_8)).getAsJsonObject();
        for(JsonElement e : root.getAsJsonArray("profiles")){ Profile p=new Gson().fromJson(e,Profile.class); PROFILES.put(p.id().replace("axiom:",""),p); }
    }} catch(Exception exception){ throw new ExceptionInInitializerError(exception); } }
    /**
     * Entries line up with the `status` codes set by `check`, 0 through 5.
     */
    public static final String[] STATES={ "Режим обработки готов","Уставка вне рабочего окна","Недостаточная точность","Требуется первичная наладка","Проверка и калибровка","Калибровка ждёт FE" };
    public MachineTuning(MachineEntity machine){ this.machine=machine; }
    public Profile profile(){ return PROFILES.get(machine.machineId()); }
    public String controlName(){ return EngineeringDefinitions.profile(machine.machineId()).controlRu(); }
    public boolean requiresCommissioning(){ return requiresCommissioning(Axiom.difficulty()); }
    /**
     * A machine with no profile never needs commissioning.
     */
    public boolean requiresCommissioning(Difficulty difficulty){ Profile p=profile(); return difficulty.commissioningRequired()&&p!=null&&p.commissioning(); }
    public static int target(ProcessRecipe recipe){
        return recipe==null ? 50 : (int)Math.round(EngineeringDefinitions.profile(recipe.machine()).normalized(EngineeringDefinitions.spec(recipe).control()));
    }
    public static int requiredPrecision(ProcessRecipe recipe){ return recipe==null ? 25 : EngineeringDefinitions.spec(recipe).precision(); }
    /**
     * Converts the profile's tolerance into percent of its control span, with the span floored at
     * 1. For example, tolerance 5 on a 0..200 span with factor 1 gives 2.5.
     */
    public static double tolerance(ProcessRecipe recipe){
        if(recipe==null) return 15;
        EngineeringDefinitions.Profile profile=EngineeringDefinitions.profile(recipe.machine());
        return 100D*profile.tolerance()/Math.max(1D,profile.maxControl()-profile.minControl())*Axiom.difficulty().engineeringTolerance;
    }
    public boolean window(ProcessRecipe recipe){ return Math.abs(regulation-target(recipe))<=tolerance(recipe)&&precision>=requiredPrecision(recipe); }
    /** Readiness gate; while commissioning it advances calibration and spends FE on each call. */
    public boolean check(ProcessRecipe recipe){
        // Auto-tuning snaps to the target with full precision, so the window checks below pass.
        if(!manual&&!requiresCommissioning()&&(!machine.engineering.enabled()||(machine.engineering.automatic&&Axiom.difficulty().automaticAssistance))){ regulation=target(recipe); precision=100; }
        // Continuous machines skip both window checks.
        boolean continuous=machine.engineering.enabled()&&(!requiresCommissioning()||commissioned);
        if(!continuous&&Math.abs(regulation-target(recipe))>tolerance(recipe)){ status=1; return false; }
        if(!continuous&&precision<requiredPrecision(recipe)){ status=2; return false; }
        if(requiresCommissioning()&&!commissioned){
            if(!calibrating){ status=3; return false; }
            // For example, an energy multiplier of 2 costs 16 energy per call.
            int calibrationCost=8*Axiom.difficulty().energyMultiplier;
            if(machine.energy<calibrationCost){ status=5; return false; }
            machine.energy-=calibrationCost; machine.lastEnergy=-calibrationCost; status=4;
            // Takes 200 paid calls; the machine is marked dirty once calibration completes.
            if(++calibrationTicks>=200){ commissioned=true; calibrating=false; machine.m_6596_(); }
            // Returns false even on the completing call; the next call reaches status 0.
            return false;
        }
        status=0; return true;
    }
    public void button(int id){
        if(id==17) speed=Math.max(25,speed-25); else if(id==18) speed=Math.min(100,speed+25);
        else if(id==19) precision=Math.max(25,precision-5); else if(id==20) precision=Math.min(100,precision+5);
        else if(id==21) regulation=Math.max(0,regulation-5); else if(id==22) regulation=Math.min(100,regulation+5);
        else if(id==23){
            // Calibration starts only when every condition holds and an input slot holds a
            // `calibration_chip`. It consumes one chip from the first matching slot and restarts
            // the tick count.
            if(requiresCommissioning()&&!commissioned&&!calibrating&&machine.inspectPlantNow()&&window(machine.recipe()))for(int slot=0;slot<MachineEntity.INPUTS;slot++)if(machine.inventory.getStackInSlot(slot).m_150930_(MachineEntity.stack("calibration_chip",1).m_41720_())){ machine.inventory.extractItem(slot,1,false); calibrating=true; calibrationTicks=0; break; }
            return;
        }
        else return;
        // Any adjustment sets `manual`, which turns off the auto-tuning in `check`.
        manual=true; machine.m_6596_();
    }
    /**
     * For example, base 40 at speed 25 and precision 25 gives 40*0.25*0.625=6.25, rounded up to 7.
     * A base of 0 or less costs nothing.
     */
    public int energyCost(int base){ return base<=0?0:Math.max(1,(int)Math.ceil(base*(speed/100D)*((100+precision)/200D))); }
    /** Accumulates speed; returns true each time a full 100 units of work have built up. */
    public boolean advance(){ work+=speed; if(work<100) return false; work-=100; return true; }
    /**
     * `status` is not saved; `check` recomputes it.
     */
    public void save(CompoundTag root){ CompoundTag tag=new CompoundTag(); tag.m_128405_("Speed",speed); tag.m_128405_("Precision",precision); tag.m_128405_("Regulation",regulation); tag.m_128379_("Manual",manual); tag.m_128379_("Commissioned",commissioned); tag.m_128379_("Calibrating",calibrating); tag.m_128405_("Calibration",calibrationTicks); tag.m_128405_("Work",work); root.m_128365_("MachineTuning",tag); }
    /**
     * A missing tag keeps the defaults. Values are clamped to the ranges used at runtime.
     */
    public void load(CompoundTag root){ if(!root.m_128441_("MachineTuning")) return; CompoundTag tag=root.m_128469_("MachineTuning"); speed=Mth.m_14045_(tag.m_128451_("Speed"),25,100); precision=Mth.m_14045_(tag.m_128451_("Precision"),25,100); regulation=Mth.m_14045_(tag.m_128451_("Regulation"),0,100); manual=tag.m_128471_("Manual"); commissioned=tag.m_128471_("Commissioned"); calibrating=tag.m_128471_("Calibrating"); calibrationTicks=Mth.m_14045_(tag.m_128451_("Calibration"),0,200); work=Mth.m_14045_(tag.m_128451_("Work"),0,99); }
}
