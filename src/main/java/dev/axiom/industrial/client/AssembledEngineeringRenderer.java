/*
 * Draws extra part models on a machine whose plant is fully built. Part lists per machine id are
 * read from a bundled JSON resource when the class loads, and registerModels hands every part
 * model to the model event so it can be fetched by location later. render asks assembled, which
 * needs every plant cell loaded in StructureVisualCache and a valid PlantLayouts.inspect result,
 * and caches that answer per machine for 20 ticks. Each part is then placed relative to the block,
 * turned by facing, optionally animated, and counted in renderedInstances.
 */
package dev.axiom.industrial.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.client.effects.StructureVisualCache;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.data.ModelData;

public final class AssembledEngineeringRenderer
{
    /**
     * The anchor is a block-space offset, and scale applies per axis. render acts only on the
     * motion "reciprocate", for which amplitude is the vertical travel.
     */
    private record Part(ResourceLocation model, double x, double y, double z, float sx, float sy, float sz, String motion, double amplitude)
    {}

    /**
     * Facing is kept so that rotating the block forces a recheck before the entry expires.
     */
    private record Cached(long expires, Direction facing, boolean assembled)
    {}

    /**
     * If the resource is missing, the map is empty and supports is false for every machine. A
     * parse failure makes the class fail to initialise.
     */
    private static final Map<String, List<Part>> PARTS = load();
    /**
     * Weak keys let entries for machines that are no longer referenced be collected.
     */
    private static final Map<MachineEntity, Cached> CACHE = new WeakHashMap<>();
    private static long renderedInstances;

    public static long renderedInstances()
    {
        return renderedInstances;
    }

    public static boolean supports(MachineEntity machine)
    {
        return PARTS.containsKey(machine.machineId());
    }

    public static void registerModels(ModelEvent.RegisterAdditional event)
    {
        for (List<Part> parts : PARTS.values()) {
            for (Part part : parts) {
                event.register(part.model);
            }
        }
    }

    private static Map<String, List<Part>> load()
    {
        LinkedHashMap<String, List<Part>> result = new LinkedHashMap<>();
        try (InputStream input = AssembledEngineeringRenderer.class.getResourceAsStream("/axiom-engineering-assemblies.json")) {
            if (input == null) {
                return Map.of();
            }
            // The expected shape is
            // {"machines":[{"id","parts":[{"model","anchor":[x,y,z],"scale":[x,y,z],"motion","amplitude"}]}]}.
            // A missing field throws. A repeated id replaces the earlier list but keeps its place
            // in the order.
            for (JsonElement value : JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("machines")) {
                JsonObject row = value.getAsJsonObject();
                ArrayList<Part> parts = new ArrayList<>();
                for (JsonElement entry : row.getAsJsonArray("parts")) {
                    JsonObject p = entry.getAsJsonObject();
                    JsonArray a = p.getAsJsonArray("anchor");
                    JsonArray s = p.getAsJsonArray("scale");
                    parts.add(new Part(new ResourceLocation(p.get("model").getAsString()), a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(), s.get(0).getAsFloat(), s.get(1).getAsFloat(), s.get(2).getAsFloat(), p.get("motion").getAsString(), p.get("amplitude").getAsDouble()));
                }
                result.put(row.get("id").getAsString(), List.copyOf(parts));
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        return Collections.unmodifiableMap(result);
    }

    public static boolean assembled(MachineEntity machine)
    {
        Level level = machine.m_58904_();
        // Machines outside the client's current level, removed machines and unsupported machines
        // are never treated as assembled.
        if (level == null || level != Minecraft.m_91087_().f_91073_ || machine.m_58901_() || !supports(machine)) {
            return false;
        }
        long tick = level.m_46467_();
        Direction facing = machine.m_58900_().m_61143_(MachineBlock.FACING);
        Cached cached = CACHE.get(machine);
        // A result computed at tick 100 is reused up to tick 119 and recomputed at tick 120.
        if (cached != null && cached.facing == facing && tick < cached.expires) {
            return cached.assembled;
        }
        PlantLayouts.Plant plant = PlantLayouts.get(machine.machineId());
        // An unknown plant, or any unloaded cell, counts as not assembled without calling inspect,
        // and that false is cached as well.
        boolean loaded = plant != null;
        if (plant != null) {
            for (PlantLayouts.Cell cell : plant.cells()) {
                if (!StructureVisualCache.loaded(PlantLayouts.world(machine.m_58899_(), facing, cell))) {
                    loaded = false;
                    break;
                }
            }
        }
        boolean valid = loaded && PlantLayouts.inspect(level, machine.m_58899_(), facing, machine.machineId()).valid();
        CACHE.put(machine, new Cached(tick + 20L, facing, valid));
        return valid;
    }

    public static void render(MachineEntity machine, double turns, PoseStack pose, MultiBufferSource buffers, int light, int overlay)
    {
        if (!assembled(machine)) {
            return;
        }
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        RenderType type = RenderType.m_110463_();
        // Shifts to the block centre, rotates by 180 minus the facing angle, and shifts back, so
        // the parts turn about the block's centre column.
        pose.m_85836_();
        pose.m_85837_(0.5D, 0.0D, 0.5D);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - machine.m_58900_().m_61143_(MachineBlock.FACING).m_122435_()));
        pose.m_85837_(-0.5D, 0.0D, -0.5D);
        for (Part p : PARTS.get(machine.machineId())) {
            // Each part gets its own push and pop, so one part's transforms do not carry over to
            // the next.
            pose.m_85836_();
            pose.m_85837_(p.x, p.y, p.z);
            if (p.motion.equals("reciprocate")) {
                // The offset is amplitude × (1 − cos 2π·turns) / 2: 0 at turns 0, the full
                // amplitude at 0.5, and 0 again at 1.
                pose.m_85837_(0.0D, p.amplitude * (1.0D - Math.cos(turns * Math.PI * 2.0D)) * 0.5D, 0.0D);
            }
            pose.m_85841_(p.sx, p.sy, p.sz);
            // A model point m ends at anchor + scale × (m − 0.5), so anchor 0.5 with scale 0.5
            // spans 0.25 to 0.75.
            pose.m_85837_(-0.5D, -0.5D, -0.5D);
            BakedModel baked = Minecraft.m_91087_().m_91304_().getModel(p.model);
            dispatcher.m_110937_().renderModel(pose.m_85850_(), buffers.m_6299_(type), machine.m_58900_(), baked, 1.0F, 1.0F, 1.0F, light, overlay, ModelData.EMPTY, type);
            pose.m_85849_();
            renderedInstances++;
        }
        pose.m_85849_();
    }

    private AssembledEngineeringRenderer()
    {
    }
}
