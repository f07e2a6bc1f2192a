/*
 * Loads a set of prebuilt power-plant meshes from a bundled JSON resource once, when the class
 * initialises, and renders them as camera-relative quads. load() parses materials first so that
 * each model part can refer to one by key. It checks every masked cell against the PlantLayouts
 * blueprint and checks each model's quad total, so stale or oversized data stops initialisation
 * instead of drawing wrongly. At draw time each part may spin around an axis, and animated
 * textures step through frames driven by the same paidPhase. flush() then ends the batches for
 * every render type that the materials created.
 */
package dev.axiom.industrial.client.effects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.effects.StructureVisualState;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class AssembledPowerModels {
    /**
     * Upper bound on the summed quads of one model; load() rejects any model above it.
     */
    public static final int MAX_MODEL_QUADS = 24_000;

    /**
     * Render type plus flags; emissive skips light sampling and also picks the render type ahead
     * of translucent.
     */
    private record Material(RenderType type, boolean emissive, boolean animated,
                            boolean translucent) {}

    /**
     * Rotation about a line through origin parallel to axis "x", "y" or anything else (treated as
     * z); rate is turns per unit of paidPhase.
     */
    private record Motion(String axis, Vec3 origin, double rate) {}

    private record Part(Material material, boolean activeOnly, Motion motion,
                        List<Vec3[]> quads) {}

    /**
     * quads caches the total over all parts, as validated against the JSON "quads" field.
     */
    private record Model(List<PlantLayouts.Cell> mask, List<Part> parts, int quads) {}

    private record Data(Map<String, Model> models, Set<RenderType> types) {}

    /**
     * Built in the static initialiser, so any load() failure surfaces as
     * ExceptionInInitializerError and leaves the class unusable.
     */
    private static final Data DATA = load();

    /**
     * Ids may carry the "axiom:" namespace; it is stripped because models are keyed by the bare
     * id.
     */
    public static boolean supports(String machineId) {
        return DATA.models.containsKey(machineId.replace("axiom:", ""));
    }

    /**
     * Returns an empty list for unknown ids; known masks are immutable copies made in load().
     */
    public static List<PlantLayouts.Cell> maskedCells(String machineId) {
        Model model = DATA.models.get(machineId.replace("axiom:", ""));
        return model == null ? List.of() : model.mask;
    }

    public static int quadCount(String machineId) {
        Model model = DATA.models.get(machineId.replace("axiom:", ""));
        return model == null ? 0 : model.quads;
    }

    public static int maxQuads(String machineId) {
        return quadCount(machineId);
    }

    /**
     * Returns every vertex in stored order and in model-local space (no world transform, no
     * winding change), rotated for the given phase; a non-finite phase yields an empty list.
     */
    public static List<Vec3> debugVertices(String machineId, double paidPhase) {
        Model model = DATA.models.get(machineId.replace("axiom:", ""));
        if (model == null || !Double.isFinite(paidPhase)) return List.of();
        List<Vec3> points = new ArrayList<>();
        for (Part part : model.parts) {
            // Example: rate 0.5 and phase 1.0 give an angle of pi, a half turn.
            double angle = part.motion == null ? 0.0
                    : paidPhase * part.motion.rate * Math.PI * 2.0;
            for (Vec3[] quad : part.quads) {
                for (Vec3 point : quad) {
                    points.add(part.motion == null ? point
                            : rotate(point, part.motion, Math.sin(angle),
                            Math.cos(angle)));
                }
            }
        }
        return List.copyOf(points);
    }

    /**
     * Draws parts in both passes, because a null translucentPass disables the pass filter.
     */
    public static int draw(StructureVisualState state, PoseStack pose,
                           MultiBufferSource buffers, Vec3 camera, double paidPhase,
                           boolean emitterActive) {
        return draw(state, pose, buffers, camera, paidPhase, emitterActive, null);
    }

    /**
     * Returns the number of quads written; it is 0 when there is no model, minecraft.f_91073_ is
     * null or the phase is not finite.
     */
    public static int draw(StructureVisualState state, PoseStack pose,
                           MultiBufferSource buffers, Vec3 camera, double paidPhase,
                           boolean emitterActive, Boolean translucentPass) {
        Model model = DATA.models.get(state.machineId());
        Minecraft minecraft = Minecraft.m_91087_();
        if (model == null || minecraft.f_91073_ == null || !Double.isFinite(paidPhase)) {
            return 0;
        }
        int drawn = 0;
        PoseStack.Pose transform = pose.m_85850_();
        AssemblyModelLighting lighting = new AssemblyModelLighting(state);
        // Stored quads are emitted with reversed winding.
        int[] order = {0, 3, 2, 1};
        for (Part part : model.parts) {
            // activeOnly parts appear only while the emitter is active.
            if (part.activeOnly && !emitterActive) continue;
            // true keeps translucent or emissive parts, false keeps the rest, so two passes
            // together cover each part once.
            if (translucentPass != null) {
                boolean transmissive =
                        part.material.translucent || part.material.emissive;
                if (translucentPass != transmissive) continue;
            }
            Material material = part.material;
            VertexConsumer consumer = buffers.m_6299_(material.type);
            // Sine and cosine are computed once per part and shared by all of its quads.
            double angle = part.motion == null ? 0.0
                    : paidPhase * part.motion.rate * Math.PI * 2.0;
            double sin = Math.sin(angle);
            double cos = Math.cos(angle);
            // Sixteen vertical frames are stacked in the texture; phase 2.3 gives floor(36.8)=36,
            // frame 4, v from 0.25 to 0.3125, and floorMod keeps negative phases in range (-0.1
            // gives frame 14).
            int frame = material.animated
                    ? Math.floorMod((int) Math.floor(paidPhase * 16.0), 16)
                    : 0;
            float v0 = material.animated ? frame / 16.0F : 0.0F;
            float v1 = material.animated ? (frame + 1) / 16.0F : 1.0F;
            for (Vec3[] quad : part.quads) {
                Vec3[] points = new Vec3[4];
                // Accumulates the world-space corners so that their average can be used as the
                // light sample point.
                Vec3 centre = Vec3.f_82478_;
                for (int index = 0; index < 4; index++) {
                    Vec3 local = quad[order[index]];
                    if (part.motion != null) local = rotate(local, part.motion, sin, cos);
                    Vec3 world = StructureVisualState.world(
                            state, local.f_82479_, local.f_82480_, local.f_82481_);
                    points[index] = world;
                    centre = centre.m_82549_(world);
                }
                centre = centre.m_82490_(0.25);
                // Normal from edges of corners 0-1 and 0-2; a degenerate first triangle normalises
                // to a near-zero vector, so the squared-length check falls back to corners 0, 2
                // and 3.
                Vec3 normal = points[1].m_82546_(points[0])
                        .m_82537_(points[2].m_82546_(points[0]))
                        .m_82541_();
                if (normal.m_82556_() < 0.1) {
                    normal = points[2].m_82546_(points[0])
                            .m_82537_(points[3].m_82546_(points[0]))
                            .m_82541_();
                }
                // Emissive parts use a fixed packed light value instead of sampling the
                // structure's lighting.
                int light = material.emissive ? 0xF000F0
                        : lighting.sample(centre, normal);
                // Non-animated textures tile by edge length: a 2-block edge gives u = 2.0, with
                // 0.0625 as the floor so tiny edges still map a sliver of texture.
                float u = material.animated ? 1.0F
                        : (float) Math.max(0.0625, points[3].m_82554_(points[0]));
                float v = material.animated ? v1
                        : (float) Math.max(0.0625, points[1].m_82554_(points[0]));
                // Listed per emitted corner in winding order, so corner 0 sits at the far v and
                // corners 1 and 2 sit at v0.
                float[][] uv = {{0.0F, v}, {0.0F, v0}, {u, v0}, {u, v}};
                for (int index = 0; index < 4; index++) {
                    // Positions are sent relative to the camera, which keeps the float values
                    // small near the viewer.
                    Vec3 relative = points[index].m_82546_(camera);
                    consumer.m_252986_(transform.m_252922_(),
                                    (float) relative.f_82479_, (float) relative.f_82480_,
                                    (float) relative.f_82481_)
                            .m_6122_(255, 255, 255, 255)
                            .m_7421_(uv[index][0], uv[index][1])
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(light)
                            .m_252939_(transform.m_252943_(), (float) normal.f_82479_,
                                    (float) normal.f_82480_, (float) normal.f_82481_)
                            .m_5752_();
                }
                drawn++;
            }
        }
        return drawn;
    }

    /**
     * Standard right-handed rotation about the motion origin; about x, offset (0,1,0) at a quarter
     * turn (sin 1, cos 0) becomes (0,0,1).
     */
    private static Vec3 rotate(Vec3 point, Motion motion, double sin, double cos) {
        Vec3 offset = point.m_82546_(motion.origin);
        Vec3 rotated = switch (motion.axis) {
            case "x" -> new Vec3(offset.f_82479_, offset.f_82480_ * cos - offset.f_82481_ * sin,
                    offset.f_82480_ * sin + offset.f_82481_ * cos);
            case "y" -> new Vec3(offset.f_82479_ * cos + offset.f_82481_ * sin, offset.f_82480_,
                    -offset.f_82479_ * sin + offset.f_82481_ * cos);
            // Any axis string other than "x" or "y" rotates about z.
            default -> new Vec3(offset.f_82479_ * cos - offset.f_82480_ * sin,
                    offset.f_82479_ * sin + offset.f_82480_ * cos, offset.f_82481_);
        };
        return motion.origin.m_82549_(rotated);
    }

    /**
     * Ends the batch of each render type that load() collected from the materials, so buffered
     * model quads are submitted.
     */
    public static void flush(MultiBufferSource.BufferSource buffers) {
        for (RenderType type : DATA.types) buffers.m_109912_(type);
    }

    /**
     * Materials are parsed before models because each part looks up its material by key and fails
     * via requireNonNull if the key is unknown.
     */
    private static Data load() {
        try (InputStream stream = AssembledPowerModels.class
                .getResourceAsStream("/axiom-assembled-power.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing complete power assembly resource");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                    stream, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Material> materials = new HashMap<>();
            Set<RenderType> types = new LinkedHashSet<>();
            for (Map.Entry<String, JsonElement> entry :
                    root.getAsJsonObject("materials").entrySet()) {
                JsonObject json = entry.getValue().getAsJsonObject();
                ResourceLocation texture =
                        new ResourceLocation(json.get("texture").getAsString());
                boolean emissive = json.get("emissive").getAsBoolean();
                boolean translucent = json.get("translucent").getAsBoolean();
                // A material flagged both emissive and translucent gets the emissive render type.
                RenderType type = emissive ? RenderType.m_234338_(texture)
                        : translucent ? RenderType.m_110473_(texture)
                        : RenderType.m_110458_(texture);
                types.add(type);
                materials.put(entry.getKey(), new Material(type, emissive,
                        json.get("animated").getAsBoolean(), translucent));
            }
            Map<String, Model> models = new LinkedHashMap<>();
            for (JsonElement value : root.getAsJsonArray("models")) {
                JsonObject row = value.getAsJsonObject();
                String id = row.get("id").getAsString();
                List<PlantLayouts.Cell> mask = new ArrayList<>();
                List<Part> parts = new ArrayList<>();
                int count = 0;
                PlantLayouts.Plant source = PlantLayouts.get(id);
                // Each model id must match a PlantLayouts plant so that its mask can be checked
                // against real cells.
                if (source == null) throw new IllegalStateException("Missing power blueprint " + id);
                Set<PlantLayouts.Cell> actual = new HashSet<>(source.cells());
                for (JsonElement entry : row.getAsJsonArray("maskedCells")) {
                    JsonObject c = entry.getAsJsonObject();
                    PlantLayouts.Cell cell = new PlantLayouts.Cell(c.get("x").getAsInt(),
                            c.get("y").getAsInt(), c.get("z").getAsInt(), c.get("id").getAsString());
                    // Every masked cell must match a blueprint cell in position and id; otherwise
                    // the resource is out of date and loading stops.
                    if (!actual.contains(cell)) {
                        throw new IllegalStateException("Stale power mask " + id + " " + cell);
                    }
                    mask.add(cell);
                }
                for (JsonElement entry : row.getAsJsonArray("parts")) {
                    JsonObject p = entry.getAsJsonObject();
                    Material material = Objects.requireNonNull(
                            materials.get(p.get("material").getAsString()));
                    Motion motion = null;
                    if (p.has("motion")) {
                        JsonObject m = p.getAsJsonObject("motion");
                        motion = new Motion(m.get("axis").getAsString(),
                                point(m.getAsJsonArray("origin"), 0),
                                m.get("rate").getAsDouble());
                    }
                    List<Vec3[]> quads = new ArrayList<>();
                    for (JsonElement q : p.getAsJsonArray("quads")) {
                        JsonArray c = q.getAsJsonArray();
                        // Each quad is twelve numbers, four xyz corners read at offsets 0, 3, 6
                        // and 9.
                        if (c.size() != 12) throw new IllegalStateException("Malformed power quad");
                        quads.add(new Vec3[] {point(c, 0), point(c, 3),
                                point(c, 6), point(c, 9)});
                    }
                    count += quads.size();
                    parts.add(new Part(material, p.get("activeOnly").getAsBoolean(),
                            motion, List.copyOf(quads)));
                }
                // The total must not exceed the budget and must equal the declared count, which
                // catches truncated or edited part lists.
                if (count > MAX_MODEL_QUADS || count != row.get("quads").getAsInt()) {
                    throw new IllegalStateException("Power mesh exceeds instance budget " + id);
                }
                models.put(id, new Model(List.copyOf(mask), List.copyOf(parts), count));
            }
            return new Data(Map.copyOf(models), Set.copyOf(types));
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    /**
     * Reads three consecutive numbers starting at offset as x, y and z.
     */
    private static Vec3 point(JsonArray coords, int offset) {
        return new Vec3(coords.get(offset).getAsDouble(),
                coords.get(offset + 1).getAsDouble(), coords.get(offset + 2).getAsDouble());
    }

    private AssembledPowerModels() {}
}
