/*
 * Builds machine profiles and recipe specs from the bundled /axiom-engineering.json, with JSON
 * values layered over hard-coded per-family defaults. Class initialisation reads the resource
 * once. Each "machines" entry becomes a Profile whose missing fields come from fallback(id), with
 * its tolerances, heat capacity, loss and power clamped to minimums. Each "recipes" entry is kept
 * as raw JSON. Ids are matched with any "axiom:" prefix removed. A missing resource leaves both
 * maps empty, so every lookup uses the defaults; a parse error fails class loading with
 * ExceptionInInitializerError.
 */
package dev.axiom.industrial.engineering;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.axiom.industrial.ProcessRecipe;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Data-driven machine profiles and recipe requirements. */
public final class EngineeringDefinitions {
    /**
     * Operating envelope of one machine: the control variable with its labels, unit,
     * min/max/nominal values, allowed deviation and precision, plus its target temperature and
     * heat capacity, heat loss and power figures.
     */
    public record Profile(String id,String family,String controlRu,String controlEn,String unit,double minControl,double maxControl,double nominalControl,double tolerance,int precision,double temperatureC,double temperatureToleranceC,double heatCapacityJPerK,double heatLossWPerK,double powerW){
        /**
         * Maps a real control value onto 0..100, clamping values outside the range, and treats the
         * span as at least 1; 900 rpm on the 0..1800 range gives 50, and 2000 rpm gives 100.
         */
        public double normalized(double real){return Math.max(0,Math.min(100,100*(real-minControl)/Math.max(1,maxControl-minControl)));}
        /**
         * Inverse of normalized(): clamps the input to 0..100 and interpolates with the raw span,
         * so 50 on the 0..5 kg/s blast range gives 2.5.
         */
        public double real(double normalized){return minControl+(maxControl-minControl)*Math.max(0,Math.min(100,normalized))/100;}
    }
    /**
     * Requirements resolved by spec(); the three maps are unmodifiable, keep JSON order and hold
     * at most 3 extra items and 2 fluids each way.
     */
    public record Spec(double control,int precision,double temperatureC,double temperatureToleranceC,double massKg,double hardnessMPa,Map<String,Integer>extraItems,Map<String,Integer>fluidInputs,Map<String,Integer>fluidOutputs){}
    public static final Set<String>PROCESSORS=Set.of("primitive_kiln","coke_oven","blast_furnace","crusher","plate_press","wire_mill","mixer","centrifuge","chemical_reactor","electrolysis","bioreactor","precision_assembler");
    /**
     * Both maps are keyed by id without the "axiom:" prefix and are filled only during class
     * initialisation.
     */
    private static final Map<String,Profile>PROFILES=new LinkedHashMap<>();private static final Map<String,JsonObject>RECIPES=new LinkedHashMap<>();
    static{try(InputStream in=EngineeringDefinitions.class.getResourceAsStream("/axiom-engineering.json")){if(in!=null){var root=JsonParser.parseReader(new InputStreamReader(in,StandardCharsets.UTF_8)).getAsJsonObject();if(root.has("machines"))for(var e:root.getAsJsonArray("machines")){var o=e.getAsJsonObject();String id=text(o,"id","").replace("axiom:","");var fb=fallback(id);PROFILES.put(id,new Profile(id,text(o,"family",fb.family),text(o,"controlRu",fb.controlRu),text(o,"controlEn",fb.controlEn),text(o,"unit",fb.unit),number(o,"minControl",fb.minControl),number(o,"maxControl",fb.maxControl),number(o,"nominalControl",fb.nominalControl),Math.max(0.01,number(o,"tolerance",fb.tolerance)),(int)number(o,"precision",fb.precision),number(o,"temperatureC",fb.temperatureC),Math.max(1,number(o,"temperatureToleranceC",fb.temperatureToleranceC)),Math.max(1,number(o,"heatCapacityJPerK",fb.heatCapacityJPerK)),Math.max(0,number(o,"heatLossWPerK",fb.heatLossWPerK)),Math.max(1,number(o,"powerW",fb.powerW))));}if(root.has("recipes"))for(var e:root.getAsJsonArray("recipes")){var o=e.getAsJsonObject();RECIPES.put(text(o,"id","").replace("axiom:",""),o);}}}catch(Exception e){throw new ExceptionInInitializerError(e);}}
    /**
     * Returns the loaded profile if there is one, else the family defaults; the default profile is
     * still built on every call.
     */
    public static Profile profile(String id){return PROFILES.getOrDefault(id.replace("axiom:",""),fallback(id));}
    /**
     * Recipe JSON fields override the machine profile. Mass defaults to 1 kg (at least 0.001) and
     * hardness to the profile's nominal control. A null recipe uses the generic profile with no
     * overrides. For example, a crusher recipe with no JSON entry gives control 900, precision 40,
     * 20 °C ± 150, 1 kg and hardness 900.
     */
    public static Spec spec(ProcessRecipe r){return spec(r==null?"":r.machine(),r);}public static Spec spec(String machine,ProcessRecipe r){Profile p=profile(machine);var o=r==null?new JsonObject():RECIPES.getOrDefault(r.id().replace("axiom:",""),new JsonObject());return new Spec(number(o,"control",p.nominalControl),(int)number(o,"precision",p.precision),number(o,"temperatureC",p.temperatureC),Math.max(1,number(o,"temperatureToleranceC",p.temperatureToleranceC)),Math.max(.001,number(o,"massKg",1)),Math.max(1,number(o,"hardnessMPa",p.nominalControl)),amounts(o,"extraItems",3),amounts(o,"fluidInputs",2),amounts(o,"fluidOutputs",2));}
    /**
     * The size is checked before each insert, so the (max+1)th entry throws, as does any amount
     * outside 1..16000.
     */
    private static Map<String,Integer>amounts(JsonObject o,String key,int max){LinkedHashMap<String,Integer>r=new LinkedHashMap<>();if(o.has(key))for(var e:o.getAsJsonObject(key).entrySet()){if(r.size()>=max)throw new IllegalArgumentException(key+" supports only "+max+" outputs");int amount=e.getValue().getAsInt();if(amount<=0||amount>16000)throw new IllegalArgumentException("Invalid amount for "+e.getKey());r.put(e.getKey(),amount);}return Collections.unmodifiableMap(r);}
    /**
     * Absent keys and non-finite numbers return the fallback, so NaN or infinity never replaces a
     * default; values of the wrong JSON type throw from Gson.
     */
    private static double number(JsonObject o,String k,double fb){if(!o.has(k))return fb;double v=o.get(k).getAsDouble();return Double.isFinite(v)?v:fb;}private static String text(JsonObject o,String k,String fb){return o.has(k)?o.get(k).getAsString():fb;}
    /**
     * Works in two steps: the id picks a family, then the family picks fixed values. Unknown ids
     * containing "research" get precision 80; other unknown ids are generic with precision 60 on a
     * 0..100 % scale.
     */
    private static Profile fallback(String id){String f=switch(id.replace("axiom:","")){case"primitive_kiln"->"kiln";case"coke_oven"->"coking";case"blast_furnace"->"smelting";case"crusher"->"crushing";case"plate_press"->"pressing";case"wire_mill"->"drawing";case"mixer"->"mixing";case"centrifuge"->"separation";case"chemical_reactor"->"chemistry";case"electrolysis"->"electrolysis";case"bioreactor"->"biology";case"precision_assembler"->"assembly";case"steam_boiler"->"boiler";case"steam_turbine"->"turbine";case"steam_condenser"->"condenser";default->id.contains("research")?"research":"generic";};return switch(f){case"kiln"->create(id,f,"Воздух","Combustion air","%",0,100,65,20,25,650,120,2000,2,80000);case"coking"->create(id,f,"Воздух","Air leakage","%",0,100,5,10,35,850,100,4000,2,160000);case"smelting"->create(id,f,"Дутьё","Blast flow","kg/s",0,5,2.5,.8,50,1200,150,6000,4,300000);case"crushing"->create(id,f,"Обороты ротора","Rotor speed","rpm",0,1800,900,400,40,20,150,8000,4,40000);case"pressing"->create(id,f,"Давление","Tool pressure","MPa",0,500,200,70,65,20,150,8000,4,80000);case"drawing"->create(id,f,"Натяжение","Drawing stress","MPa",0,400,160,50,75,80,100,5000,3,40000);case"mixing"->create(id,f,"Обороты мешалки","Agitator speed","rpm",0,600,300,100,40,40,40,6000,4,16000);case"separation"->create(id,f,"Обороты ротора","Rotor speed","rpm",0,6000,3000,1000,65,25,70,8000,4,48000);case"chemistry"->create(id,f,"Давление","Process pressure","bar",0,20,5,2,70,100,30,6000,6,40000);case"electrolysis"->create(id,f,"Плотность тока","Current density","A/m²",0,1000,500,200,60,60,30,5000,5,80000);case"biology"->create(id,f,"Растворённый кислород","Dissolved oxygen","mg/L",0,12,6,2,65,37,5,5000,4,12000);case"assembly"->create(id,f,"Усилие инструмента","Tool force","N",0,100,40,15,85,25,30,4000,3,24000);case"boiler"->create(id,f,"Тепловая мощность","Heat power","kW",0,400,200,100,25,180,50,4000,4,400000);case"turbine"->create(id,f,"Расход пара","Steam mass rate","g/s",0,2000,1000,500,25,100,50,6000,8,1000000);case"condenser"->create(id,f,"Воздух охлаждения","Cooling air","%",0,100,100,40,25,40,50,20000,6000,40000);default->create(id,f,"Рабочий режим","Operating setting","%",0,100,50,15,f.equals("research")?80:60,20,100,6000,3,20000);};}
    /**
     * Arguments follow Profile component order, so the values in fallback() read as min, max,
     * nominal, tolerance, precision, temperature, temperature tolerance, heat capacity, heat loss
     * and power.
     */
    private static Profile create(String id,String f,String ru,String en,String unit,double min,double max,double nominal,double tol,int prec,double temp,double tt,double hc,double loss,double power){return new Profile(id,f,ru,en,unit,min,max,nominal,tol,prec,temp,tt,hc,loss,power);}}
