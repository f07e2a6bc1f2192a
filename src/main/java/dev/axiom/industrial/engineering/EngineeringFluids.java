/*
 * Registers three Forge fluids, steam, exhaust_steam and wastewater, each as a FluidType plus a
 * source and a flowing fluid, drawn with the vanilla water textures in a per-fluid tint. Class
 * initialisation only queues the entries, and register(bus) must be called on the mod event bus to
 * attach them. enthalpy() gives per-millibucket energy for the two steam fluids. Steam minus
 * exhaust steam, 2590.72 − 1943.04, equals the 647.68 J/mB of TURBINE_J_PER_MB.
 */
package dev.axiom.industrial.engineering;

import java.util.LinkedHashMap;
import java.util.List;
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

/** Steam fluid types and their specific enthalpies. */
public final class EngineeringFluids {
    /** Specific enthalpies in joules per millibucket. */
    public static final double STEAM_J_PER_MB=2_590.72,EXHAUST_J_PER_MB=1_943.04,TURBINE_J_PER_MB=647.68;
    /**
     * Both registers use the "axiom" namespace, which gives ids such as axiom:steam and
     * axiom:flowing_steam.
     */
    private static final DeferredRegister<FluidType>TYPES=DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES,"axiom");
    private static final DeferredRegister<Fluid>FLUIDS=DeferredRegister.create(ForgeRegistries.FLUIDS,"axiom");
    /**
     * Keyed by bare id. The fluid properties read these maps lazily through suppliers, so a source
     * and its flowing fluid can refer to each other before either exists.
     */
    public static final Map<String,RegistryObject<Fluid>>SOURCES=new LinkedHashMap<>(),FLOWING=new LinkedHashMap<>();
    static{for(String id:List.of("steam","exhaust_steam","wastewater")){int color=id.equals("steam")?0xFFE6F9FF:id.equals("exhaust_steam")?0xFFB6CBDD:0xFF857442;var type=TYPES.register(id,()->new FluidType(FluidType.Properties.create().descriptionId("fluid_type.axiom."+id).density(id.equals("wastewater")?1000:1).viscosity(100).temperature(id.equals("wastewater")?293:373)){@Override public void initializeClient(Consumer<IClientFluidTypeExtensions> c){c.accept(new IClientFluidTypeExtensions(){@Override public ResourceLocation getStillTexture(){return new ResourceLocation("minecraft","block/water_still");}@Override public ResourceLocation getFlowingTexture(){return new ResourceLocation("minecraft","block/water_flow");}@Override public int getTintColor(){return color;}});}});SOURCES.put(id,FLUIDS.register(id,()->new ForgeFlowingFluid.Source(new ForgeFlowingFluid.Properties(type,()->SOURCES.get(id).get(),()->FLOWING.get(id).get()))));FLOWING.put(id,FLUIDS.register("flowing_"+id,()->new ForgeFlowingFluid.Flowing(new ForgeFlowingFluid.Properties(type,()->SOURCES.get(id).get(),()->FLOWING.get(id).get()))));}}
    /**
     * fluid() adds "axiom:" only when the id has no namespace. id() scans source fluids alone, in
     * steam, exhaust_steam, wastewater order, and returns null when m_6212_ matches none. So
     * enthalpy() is 0 for wastewater and unknown fluids. cell() matches names such as
     * "steam_fluid_cell".
     */
    public static void register(IEventBus bus){TYPES.register(bus);FLUIDS.register(bus);}public static Fluid fluid(String id){return ForgeRegistries.FLUIDS.getValue(new ResourceLocation(id.contains(":")?id:"axiom:"+id));}public static String id(Fluid f){for(var e:SOURCES.entrySet())if(e.getValue().isPresent()&&e.getValue().get().m_6212_(f))return e.getKey();return null;}public static double enthalpy(Fluid f){String id=id(f);return "steam".equals(id)?STEAM_J_PER_MB:"exhaust_steam".equals(id)?EXHAUST_J_PER_MB:0;}public static boolean cell(String item){return SOURCES.keySet().stream().anyMatch(id->item.equals(id+"_fluid_cell"));}
}
