/*
 * Registers eight fluids in the "axiom" namespace, each with a fluid type, a source fluid and a
 * flowing fluid, through two deferred registers. A static block walks IDS and COLORS by shared
 * index, builds a water-textured, tinted type for each id, and stores the source and flowing
 * registry objects in SOURCES and FLOWING under that id. register must attach both registers to
 * the mod event bus before anything reads the registry objects. id maps a fluid back to its key,
 * and cell recognises the fluid cell item names.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.engineering.EngineeringFluids;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class IndustrialFluids {
    public static final DeferredRegister<FluidType> TYPES=DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES,"axiom");
    public static final DeferredRegister<Fluid> FLUIDS=DeferredRegister.create(ForgeRegistries.FLUIDS,"axiom");
    /**
     * Insertion order follows IDS, so id() scans sources in registration order and returns the
     * first match.
     */
    public static final Map<String,RegistryObject<Fluid>> SOURCES=new LinkedHashMap<>(),FLOWING=new LinkedHashMap<>();
    /**
     * IDS and RU are parallel arrays, with RU holding the Russian display name at the same index
     * as its id; COLORS must have at least as many entries as IDS, or the static block fails with
     * an index error.
     */
    public static final String[] IDS={"oxygen","hydrogen","nitrogen","carbon_dioxide","ammonia","brine",
            "nutrient_solution","lubricant"},RU={"Кислород","Водород","Азот","Углекислый газ","Аммиак",
            "Рассол","Питательный раствор","Смазочная жидкость"};
    /**
     * Tint for each fluid, read by the same index and returned unchanged from getTintColor.
     */
    private static final int[] COLORS={-6565910,-1658391,-5850384,-4799794,-2824293,-9588807,-7608954,-4879035};

    // The first five entries are gases: lighter than air and thin.
    static { for(int i=0;i<IDS.length;i++){String id=IDS[i]; int color=COLORS[i]; boolean gas=i<5;
        // Gases get density -100 and viscosity 50, liquids 1100 and 1200, and every type is at
        // 300; for example brine at index 5 fails i<5 and so gets 1100.
        var type=TYPES.register(id,()->new FluidType(FluidType.Properties.create()
                .descriptionId("fluid_type.axiom."+id).density(gas?-100:1100).viscosity(gas?50:1200).temperature(300)){
            @Override public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer){
                consumer.accept(new IClientFluidTypeExtensions(){
                    @Override public ResourceLocation getStillTexture(){return new ResourceLocation("minecraft","block/water_still");}
                    @Override public ResourceLocation getFlowingTexture(){return new ResourceLocation("minecraft","block/water_flow");}
                    @Override public int getTintColor(){return color;}});}});
        // The properties look up SOURCES and FLOWING through lambdas, so the lookup runs only when
        // the fluid is built, by which time both entries for this id exist; the flowing fluid's id
        // gets a "flowing_" prefix, as in "flowing_oxygen".
        SOURCES.put(id,FLUIDS.register(id,()->new ForgeFlowingFluid.Source(new ForgeFlowingFluid.Properties(type,
                ()->SOURCES.get(id).get(),()->FLOWING.get(id).get())))); FLOWING.put(id,FLUIDS.register("flowing_"+id,
                ()->new ForgeFlowingFluid.Flowing(new ForgeFlowingFluid.Properties(type,()->SOURCES.get(id).get(),
                ()->FLOWING.get(id).get()))));}}
    public static void register(IEventBus bus){TYPES.register(bus);FLUIDS.register(bus);}
    /**
     * Calls get() on each registry object, so it is usable only after registration; returns null
     * when no source matches.
     */
    public static String id(Fluid fluid){for(var e:SOURCES.entrySet()) if(e.getValue().get().m_6212_(fluid)) return e.getKey(); return null;}
    /**
     * Accepts "empty_fluid_cell" or names such as "oxygen_fluid_cell", and otherwise defers to
     * EngineeringFluids.cell; item must not be null.
     */
    public static boolean cell(String item){return item.equals("empty_fluid_cell")||SOURCES.keySet().stream().anyMatch(s->item.equals(s+"_fluid_cell"))
            || EngineeringFluids.cell(item);}
}
