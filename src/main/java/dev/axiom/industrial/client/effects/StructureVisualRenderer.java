/*
 * Draws animated effect quads for nearby active structures after translucent blocks each frame,
 * and records per-frame statistics. render picks the closest eligible states from
 * StructureVisualCache, then for each one builds a Draw holding the remaining quad budget and
 * hands it to plant, which chooses fixed shapes by profile and/or modularParts driven by plant
 * layouts and process windows. Every shape ends in Draw.quad, which maps local coordinates to
 * world space, culls by distance and chunk, and writes camera-relative vertices into one buffer
 * per material. All material buffers are flushed together once per frame.
 */
package dev.axiom.industrial.client.effects;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.client.EngineeringRenderer;
import dev.axiom.industrial.effects.EffectsClientConfig;
import dev.axiom.industrial.effects.MachineWorkEffects;
import dev.axiom.industrial.effects.StructureProcessGeometry;
import dev.axiom.industrial.effects.StructureVisualState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "axiom", value = Dist.CLIENT)
public final class StructureVisualRenderer {
    /**
     * Nearest sources kept per frame; MAX_QUADS caps quads across all sources together, each Draw
     * getting what earlier sources left.
     */
    public static final int MAX_SOURCES = 24;
    public static final int MAX_QUADS = 4096;

    private static final String[] MATERIALS = {"coolant", "water", "fire", "plasma", "biology", "scan", "metal"};
    /**
     * One render type per material name, built once; metal uses a different factory from the
     * animated materials. A material name missing here would hand Draw.quad a null type.
     */
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    static {
        for (String material : MATERIALS) {
            ResourceLocation texture = new ResourceLocation("axiom", "textures/effects/" + material + ".png");
            TYPES.put(material, material.equals("metal")
                    ? RenderType.m_110458_(texture)
                    : RenderType.m_234338_(texture));
        }
    }

    /**
     * frames and quads are running totals since class load; sourceCount and both maps describe
     * only the latest frame, keyed by source position with quad and window counts.
     */
    public record Stats(long frames, long quads, int sourceCount,
                        Map<BlockPos, Integer> renderedSources,
                        Map<BlockPos, Integer> renderedWindows) {}
    private static Stats stats = new Stats(0, 0, 0, Map.of(), Map.of());
    private static final Map<String, List<PlantLayouts.Cell>> PARTS = new HashMap<>();

    public static Stats stats() { return stats; }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft client = Minecraft.m_91087_();
        Map<BlockPos, Integer> rendered = new LinkedHashMap<>();
        Map<BlockPos, Integer> windows = new LinkedHashMap<>();
        int quads = 0;
        // Stats are still replaced below when there is no level or animations are off, so frames
        // keeps counting while the maps are empty.
        if (client.f_91073_ != null && EffectsClientConfig.ANIMATIONS.get()) {
            Vec3 camera = event.getCamera().m_90583_();
            double maxDistance = EffectsClientConfig.EFFECT_DISTANCE.get();
            // Structures shown by AssembledStructureRenderer are skipped; squared distances avoid
            // a square root, and sorting before limit keeps the 24 nearest.
            List<StructureVisualState> sources = StructureVisualCache.entries().stream()
                    .filter(s -> !AssembledStructureRenderer.displaying(s.pos())
                            && s.distanceToSqr(camera) <= maxDistance * maxDistance)
                    .sorted(Comparator.comparingDouble(s -> s.distanceToSqr(camera)))
                    .limit(MAX_SOURCES).toList();
            MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
            double time = client.f_91073_.m_46467_() + event.getPartialTick();
            for (StructureVisualState source : sources) {
                // The frustum test uses the bounds grown by one block on every side.
                if (!event.getFrustum().m_113029_(source.bounds().m_82400_(1.0))) continue;
                Draw draw = new Draw(source, event.getPoseStack(), buffers, camera, time, maxDistance,
                        MAX_QUADS - quads);
                plant(draw);
                quads += draw.quads;
                // Sources that were culled or drew nothing stay out of the stats maps.
                if (draw.quads > 0) rendered.put(source.pos(), draw.quads);
                if (draw.windows > 0) windows.put(source.pos(), draw.windows);
                if (quads >= MAX_QUADS) break;
            }
            // Flushing after the loop submits each material once for all sources.
            for (RenderType type : TYPES.values()) buffers.m_109912_(type);
        }
        stats = new Stats(stats.frames + 1, stats.quads + quads, rendered.size(),
                Map.copyOf(rendered), Map.copyOf(windows));
    }

    private static void plant(Draw d) {
        // Machines listed in EngineeringRenderer.PARTS get only windows and part cells, with no
        // profile shapes.
        if (EngineeringRenderer.PARTS.containsKey(d.state.machineId())) {
            modularParts(d);
            return;
        }
        switch (d.state.profile()) {
            case REACTOR -> reactor(d);
            case HYDRO -> hydro(d);
            case GEOTHERMAL -> geothermal(d);
            case THERMAL -> {
                if (d.state.machineId().equals("commercial_power_station")) {
                    // Three bays along z, each with a fire panel on the +x side and a rotor
                    // turning in the YZ plane on the -x side.
                    for (int z : new int[] {-8, 2, 12}) {
                        d.vertical("fire", 3.49, 1.20, z - 1.30, 3.49, 4.40, z + 1.30);
                        d.rotor(-3.42, 3.00, z, 1.60, 2);
                    }
                }
                else {
                    d.vertical("fire", -0.27, 0.46, -0.321, 0.27, 0.82, -0.321);
                    d.vertical("fire", -0.27, 0.46, -0.319, 0.27, 0.82, -0.319);
                }
            }
            case METAL -> {
                // Press offset swings between 0 and 0.11 blocks.
                double stroke = 0.055 + 0.055 * Math.sin(d.time * 0.17);
                d.box("metal", -0.23, 0.26 + stroke, -0.09, 0.23, 0.36 + stroke, 0.33);
                d.horizontal("plasma", -0.18, 0.257, -0.05, 0.18, 0.29);
            }
            case FLUID -> {
                d.box("coolant", -0.19, 0.48, -0.32, 0.19, 0.76, -0.30);
                d.rotor(0.0, 0.77, 0.08, 0.23, true);
            }
            case BIOLOGY -> {
                d.horizontal("biology", -0.26, 0.47, -0.24, 0.26, 0.30);
                d.vertical("scan", -0.24, 0.50, -0.301, 0.24, 0.85, -0.301);
            }
            case PRECISION -> {
                d.vertical("scan", -0.28, 0.48, -0.321, 0.28, 0.85, -0.321);
                d.box("metal", -0.05 + Math.sin(d.time * 0.08) * 0.17, 0.70, 0.0,
                        0.05 + Math.sin(d.time * 0.08) * 0.17, 0.78, 0.23);
            }
            default -> {}
        }
        // Reactor, hydro and geothermal stop after their fixed shapes; every other profile,
        // including ones without a case above, also gets modularParts.
        if (d.state.profile() != MachineWorkEffects.Profile.REACTOR
                && d.state.profile() != MachineWorkEffects.Profile.HYDRO
                && d.state.profile() != MachineWorkEffects.Profile.GEOTHERMAL) modularParts(d);
    }

    // Up to 12 rotor and free press-head cells per plant, spaced at least 3 blocks apart.
    private static List<PlantLayouts.Cell> parts(String id) {
        // Cached per machine id for the class lifetime, including the empty list for an id with no
        // plant layout.
        return PARTS.computeIfAbsent(id, key -> {
            PlantLayouts.Plant plant = PlantLayouts.get(key);
            if (plant == null) return List.of();
            List<PlantLayouts.Cell> selected = new ArrayList<>();
            for (PlantLayouts.Cell cell : plant.cells()) {
                boolean rotor = cell.id().equals("turbine_blade_block");
                // A press head qualifies only when the layout has air directly below it, where its
                // animated box extends.
                boolean press = cell.id().equals("industrial_press_head")
                        && "air".equals(plant.at(cell.x(), cell.y() - 1, cell.z()));
                // Greedy pick in layout order by Manhattan distance: with (0,0,0) chosen, a cell
                // at (1,1,0) (distance 2) is skipped and one at (2,1,0) (distance 3) is taken.
                if ((rotor || press) && selected.stream().noneMatch(c -> Math.abs(c.x() - cell.x())
                        + Math.abs(c.y() - cell.y()) + Math.abs(c.z() - cell.z()) < 3)) {
                    selected.add(cell);
                    if (selected.size() == 12) break;
                }
            }
            return List.copyOf(selected);
        });
    }

    private static void modularParts(Draw d) {
        // Profiles without a case here use the scan material.
        String material = switch (d.state.profile()) {
            case THERMAL -> "fire"; case FLUID -> "coolant"; case BIOLOGY -> "biology";
            default -> "scan"; };
        for (StructureProcessGeometry.Window window : StructureProcessGeometry.windows(d.state.machineId())) {
            // The budget is checked before each window and cell, but a shape can still be cut
            // partway because quad itself stops at the limit.
            if (d.quads >= d.limit) break;
            d.window(material, window);
        }
        for (PlantLayouts.Cell cell : parts(d.state.machineId())) {
            if (d.quads >= d.limit) break;
            double x = cell.x(), y = cell.y(), z = cell.z();
            if (cell.id().equals("turbine_blade_block")) {
                // Rotor hub sits just above the blade cell and turns in the XZ plane.
                d.rotor(x, y + 1.035, z, 0.43, true);
            }
            else if (cell.id().equals("industrial_press_head")) {
                // The head box reaches between 0.02 and 0.38 below the cell origin as the sine
                // swings.
                double stroke = 0.20 + 0.18 * Math.sin(d.time * 0.15);
                d.box("metal", x - 0.33, y - stroke, z - 0.33, x + 0.33, y + 0.02, z + 0.33);
            }
        }
    }

    private static void reactor(Draw d) {
        for (int x = -2; x <= 2; x++) {
            // The centre column of each wall sits one block further out than the others at both
            // ends.
            double front = x == 0 ? 3.54 : 4.54, rear = x == 0 ? 18.46 : 17.46;
            d.vertical("coolant", x - 0.43, 3.08, front, x + 0.43, 5.91, front);
            d.vertical("coolant", x - 0.43, 3.08, rear, x + 0.43, 5.91, rear);
            d.vertical("plasma", x - 0.045, 3.15, front + 0.012, x + 0.045, 5.84, front + 0.012);
        }
        for (int side : new int[] {-1, 1}) for (int z = 9; z <= 13; z++) {
            double x = side * (z == 11 ? 7.46 : 6.46);
            d.vertical("coolant", x, 3.08, z - 0.43, x, 5.91, z + 0.43);
        }
        // Floor ring of full-block quads whose cell centres lie strictly between 4 and 6.4 blocks
        // from (0, 11): (5, 11) at 5 is drawn; (3, 11) at 3 and (5, 15) at about 6.403 are not.
        for (int x = -5; x <= 5; x++) for (int z = 6; z <= 16; z++) if (Math.hypot(x, z - 11) > 4 && Math.hypot(x, z - 11) < 6.4)
            d.horizontal("coolant", x - 0.5, 2.12, z - 0.5, x + 0.5, z + 0.5);
        for (int x = -1; x <= 1; x++) for (int z = 10; z <= 12; z++)
            d.box("plasma", x - 0.11, 10.02, z - 0.11, x + 0.11, 10.65, z + 0.11);
    }

    private static void hydro(Draw d) {
        for (int x : new int[] {-14, 14}) for (int z = 2; z <= 14; z++) {
            // Integer division makes the surface climb one block every two z: z 2 and 3 at y 1, z
            // 4 and 5 at y 2, up to z 14 at y 7.
            double y = 1 + (z - 2) / 2;
            d.horizontal("water", x - 0.46, y + 0.025, z - 0.5, x + 0.46, z + 0.5);
            // At each even z past 2, where y has just risen, a one-block riser closes the step
            // just before the cell edge.
            if (z % 2 == 0 && z > 2) d.vertical("water", x - 0.46, y - 1 + 0.025, z - 0.51, x + 0.46, y + 0.025, z - 0.51);
        }
        for (int x : new int[] {-8, 0, 8}) d.rotor(x, 6.85, 7, 2.15, true);
        d.horizontal("water", 7.55, 1.91, -0.5, 8.45, 1.48);
        d.vertical("water", 7.57, 1.05, 0.49, 8.43, 1.9, 0.49);
    }

    private static void geothermal(Draw d) {
        // Six horizontal rotors in two rows of three.
        for (int x : new int[] {-8, 0, 8}) for (int z : new int[] {27, 33}) d.rotor(x, 6.18, z, 1.62, true);
        d.vertical("coolant", -0.44, 2.10, 7.54, 0.44, 10.85, 7.54);
        // Two rotors turning in the XY plane.
        for (int z : new int[] {13, 24}) d.rotor(-6, 3, z - 0.52, 1.90, false);
    }

    /**
     * Holds one source's drawing context and its running quad and window counts; render reads both
     * counts after plant returns.
     */
    private static final class Draw {
        final StructureVisualState state; final PoseStack pose; final MultiBufferSource.BufferSource buffers;
        final Vec3 camera; final double time, distance; final int limit; int quads; int windows;
        Draw(StructureVisualState state, PoseStack pose, MultiBufferSource.BufferSource buffers,
             Vec3 camera, double time, double distance, int limit){this.state=state;this.pose=pose;this.buffers=buffers;this.camera=camera;this.time=time;this.distance=distance;this.limit=limit;}
        void horizontal(String material, double x1, double y, double z1, double x2, double z2){
            quad(material, new double[] {x1,y,z1,x2,y,z1,x2,y,z2,x1,y,z2});
        }
        /**
         * The bottom edge runs from (x1,z1) to (x2,z2), so one call makes walls along x (equal z)
         * or along z (equal x).
         */
        void vertical(String material, double x1, double y1, double z1, double x2, double y2, double z2){
            quad(material, new double[] {x1,y1,z1,x2,y1,z2,x2,y2,z2,x1,y2,z1});
        }
        /**
         * Six faces, so up to six quads of the budget.
         */
        void box(String mat, double x1, double y1, double z1, double x2, double y2, double z2){
            horizontal(mat,x1,y1,z1,x2,z2); horizontal(mat,x1,y2,z1,x2,z2);
            vertical(mat,x1,y1,z1,x2,y2,z1); vertical(mat,x1,y1,z2,x2,y2,z2);
            vertical(mat,x1,y1,z1,x1,y2,z2); vertical(mat,x2,y1,z1,x2,y2,z2);
        }

        // Draws only the exposed faces, and only while the window block is actually in place.
        void window(String material, StructureProcessGeometry.Window window) {
            PlantLayouts.Cell cell = window.cell();
            BlockPos pos = PlantLayouts.world(state.pos(), state.facing(), cell);
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Nothing is drawn unless the chunk is loaded and the world block at the window's
            // transformed position matches the block of the layout state for that cell.
            if (level == null || !StructureVisualCache.loaded(pos) || !level.m_8055_(pos)
                    .m_60713_(PlantLayouts.state(cell.id()).m_60734_())) return;
            AABB b = window.bounds();
            int before = quads;
            if (window.exposed(Direction.DOWN)) horizontal(material, b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82293_);
            if (window.exposed(Direction.UP)) horizontal(material, b.f_82288_, b.f_82292_, b.f_82290_, b.f_82291_, b.f_82293_);
            if (window.exposed(Direction.NORTH)) vertical(material, b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82290_);
            if (window.exposed(Direction.SOUTH)) vertical(material, b.f_82288_, b.f_82289_, b.f_82293_, b.f_82291_, b.f_82292_, b.f_82293_);
            if (window.exposed(Direction.WEST)) vertical(material, b.f_82288_, b.f_82289_, b.f_82290_, b.f_82288_, b.f_82292_, b.f_82293_);
            if (window.exposed(Direction.EAST)) vertical(material, b.f_82291_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
            // The window counts once if at least one face passed quad's culling and budget.
            if (quads > before) windows++;
        }

        /**
         * true selects axis 1, the XZ plane; false selects axis 0.
         */
        void rotor(double x, double y, double z, double r, boolean horizontal) { rotor(x,y,z,r,horizontal?1:0); }

        // axis 0: blades in the XY plane, 1: XZ plane, 2: YZ plane.
        void rotor(double x, double y, double z, double r, int axis) {
            // All rotors share one angle from time; eight blades sit 45 degrees apart, each a
            // four-point outline reaching from 0.14r to 0.97r, rotated by a.
            double angle = time * 0.085;
            for (int blade = 0; blade < 8; blade++) {
                double a = angle + blade * Math.PI / 4.0;
                double[] coords = new double[12];
                double[][] points = {{r*0.14,-r*0.09}, {r*0.86,-r*0.19}, {r*0.97,r*0.13}, {r*0.20,r*0.15}};
                for (int i = 0; i < 4; i++) {
                    double u = points[i][0] * Math.cos(a) - points[i][1] * Math.sin(a);
                    double v = points[i][0] * Math.sin(a) + points[i][1] * Math.cos(a);
                    // Axis 2 keeps x and puts u on y and v on z; axis 1 keeps y and puts v on z;
                    // axis 0 keeps z.
                    coords[i*3] = axis == 2 ? x : x + u;
                    coords[i*3+1] = axis == 1 ? y : y + (axis == 2 ? u : v);
                    coords[i*3+2] = axis == 1 ? z + v : (axis == 2 ? z + v : z);
                }
                quad("metal", coords);
            }
            // Hub box 0.32r wide, so each rotor costs eight blade quads plus six hub quads.
            box("metal", x-r*0.16, y-0.08, z-r*0.16, x+r*0.16, y+0.10, z+r*0.16);
        }

        void quad(String material, double[] points) {
            // Once the budget is spent, later shapes are dropped without notice.
            if (quads >= limit) return;
            Vec3[] world = new Vec3[4]; Vec3 center = Vec3.f_82478_;
            for (int i = 0; i < 4; i++) {
                world[i] = StructureVisualState.world(state, points[i*3], points[i*3+1], points[i*3+2]);
                center = center.m_82549_(world[i]);
            }
            // The quad is culled by the distance and chunk of its averaged centre, and culled
            // quads use no budget.
            center = center.m_82490_(0.25);
            Minecraft client = Minecraft.m_91087_();
            if (camera.m_82557_(center) > distance * distance || !StructureVisualCache.loaded(BlockPos.m_274446_(center))) return;
            VertexConsumer consumer = buffers.m_6299_(TYPES.get(material)); PoseStack.Pose transform = pose.m_85850_();
            // Animated materials step through a 16-frame vertical strip and are drawn full-bright.
            int frame = material.equals("metal") ? 0 : Math.floorMod((int)(time * 0.6), 16);
            // Worked example: time 100 gives (int)60, frame 12, so v runs from 0.75 to 0.8125.
            float v0 = frame / 16f, v1 = (frame + 1) / 16f;
            // Metal takes the level light at the quad centre; other materials use a fixed packed
            // value.
            int light = material.equals("metal") ? LevelRenderer.m_109541_(client.f_91073_, BlockPos.m_274446_(center)) : 0xF000F0;
            float[][] uv = {{0,v1}, {1,v1}, {1,v0}, {0,v0}};
            for (int i = 0; i < 4; i++) {
                // Positions are written relative to the camera, and every vertex carries an up
                // normal whatever the face direction.
                Vec3 point = world[i].m_82546_(camera);
                consumer.m_252986_(transform.m_252922_(), (float)point.f_82479_, (float)point.f_82480_, (float)point.f_82481_)
                        .m_6122_(255,255,255,255).m_7421_(uv[i][0], uv[i][1]).m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(light).m_252939_(transform.m_252943_(), 0, 1, 0).m_5752_();
            }
            quads++;
        }
    }

    private StructureVisualRenderer() {}
}
