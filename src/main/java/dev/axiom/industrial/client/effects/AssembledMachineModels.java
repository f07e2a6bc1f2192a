/*
 * Loads machine geometry plans once, from a bundled JSON resource, when the class initialises,
 * checks each against PlantLayouts, and serves them to the client renderer and to queries. Each
 * plan holds support parts plus modules whose parts are shapes or explicit quads in unit space.
 * emit turns a part into four-corner faces, animate moves each corner by its rig for the phase,
 * and transform scales it into the module's render bounds. draw sends those faces through a Draw,
 * which maps them to world space, lights and tints them, and writes them in three material passes;
 * debugVertices feeds the same faces into a list instead. Most phase inputs are wrapped to their
 * fractional part, so one cycle spans 0 to 1.
 */
package dev.axiom.industrial.client.effects;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.effects.StructureVisualState;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AssembledMachineModels {
    /**
     * Part materials are looked up in TYPES by these names, so every material a plan uses has to
     * appear here to get a render type.
     */
    private static final String[] MATERIALS = {
            "steel", "dark", "accent", "copper", "ceramic", "rubber", "polymer", "leaf",
            "brick", "display", "warning", "emission", "ember", "liquid", "glass"
    };
    /**
     * Filled by the static block below in MATERIALS order, which is also the order flush walks the
     * render types in.
     */
    private static final Map<String, RenderType> TYPES = new LinkedHashMap<>();
    /**
     * Static initialisers run in textual order, so load runs before the render types are built; a
     * load failure is rethrown as ExceptionInInitializerError and the class cannot be used.
     */
    private static final Map<String, Plan> PLANS = load();

    static {
        // Each material reads texture axiom:textures/assembled/<material>.png.
        for (String material : MATERIALS) {
            ResourceLocation texture = new ResourceLocation(
                    "axiom", "textures/assembled/" + material + ".png");
            // Glass and liquid take one render type factory and every other material takes the
            // other, matching the split that pass() uses.
            TYPES.put(material, isTransparent(material)
                    ? RenderType.m_110473_(texture) : RenderType.m_110458_(texture));
        }
    }

    /**
     * Ids are matched after clean, so axiom:x and x find the same plan.
     */
    public static boolean supports(String id) {
        return PLANS.containsKey(clean(id));
    }

    /**
     * Unknown ids give an empty string, not null.
     */
    public static String family(String id) {
        Plan plan = PLANS.get(clean(id));
        return plan == null ? "" : plan.family();
    }

    /**
     * Returns the key view of the unmodifiable plan map, in the order the JSON lists the machines.
     */
    public static Set<String> ids() {
        return PLANS.keySet();
    }

    /**
     * Counts plans per family in first-seen order; for example, three furnace plans followed by
     * one robot plan give {furnace=3, robot=1}.
     */
    public static Map<String, Long> familyCounts() {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Plan plan : PLANS.values()) {
            counts.merge(plan.family(), 1L, Long::sum);
        }
        return Collections.unmodifiableMap(counts);
    }

    /**
     * Returns a copy so callers cannot change the plan's list; unknown ids give an empty list.
     */
    public static List<PlantLayouts.Cell> maskedCells(String id) {
        Plan plan = PLANS.get(clean(id));
        return plan == null ? List.of() : List.copyOf(plan.maskedCells());
    }

    /**
     * Collects the distinct cell ids of the masked cells, in first-seen order.
     */
    public static Set<String> maskedMaterials(String id) {
        Set<String> out = new LinkedHashSet<>();
        for (PlantLayouts.Cell cell : maskedCells(id)) out.add(cell.id());
        return Collections.unmodifiableSet(out);
    }

    /**
     * Each six-number volume becomes an AABB read as min x, y, z then max x, y, z.
     */
    public static List<AABB> protectedVolumes(String id) {
        Plan plan = PLANS.get(clean(id));
        return plan == null ? List.of() : plan.protectedVolumes().stream()
                .map(AssembledMachineModels::box).toList();
    }

    /**
     * Integer plan bounds are widened by half a block on x and z and by one block on top; for
     * example, {0,0,0,2,1,2} gives AABB(-.5, 0, -.5, 2.5, 2, 2.5). Unknown ids get a unit cube.
     */
    public static AABB bounds(String id) {
        Plan plan = PLANS.get(clean(id));
        if (plan == null) return new AABB(0, 0, 0, 1, 1, 1);
        int[] b = plan.bounds();
        return new AABB(b[0] - .5, b[1], b[2] - .5, b[3] + .5, b[4] + 1, b[5] + .5);
    }

    public record GeometryInfo(String family, int modules, int shapes,
            int movingShapes, int quads, int maskedCells, AABB bounds) {}

    public static GeometryInfo geometryInfo(String id) {
        Plan plan = PLANS.get(clean(id));
        if (plan == null) return new GeometryInfo("", 0, 0, 0, 0, 0, bounds(id));
        // Supports count as shapes but never as moving, because only module parts with a non-empty
        // rig are counted as moving.
        int shapes = plan.supports().size();
        int moving = 0;
        int quads = 0;
        // quads() gives the exact number of faces emit produces per part, so this total is the
        // most that draw can return; draw skips hidden rigs and degenerate faces.
        for (Part part : plan.supports()) quads += quads(part);
        for (Module module : plan.modules()) {
            for (Part part : module.parts()) {
                shapes++;
                quads += quads(part);
                if (!part.rig().isEmpty()) moving++;
            }
        }
        return new GeometryInfo(plan.family(), plan.modules().size(), shapes, moving,
                quads, plan.maskedCells().size(), bounds(id));
    }

    public record WorkEffect(Vec3 local, String kind) {}

    /**
     * Returns a point in model space and an effect kind for the given phase, or null when no
     * effect applies.
     */
    public static WorkEffect workEffect(String id, double paidPhase) {
        Plan plan = PLANS.get(clean(id));
        if (plan == null || plan.modules().isEmpty()) return null;
        // If any module has a unique: style, only the per-module Effect windows are used. The
        // first module whose [start, end) window contains the phase fraction wins, and its unit
        // position is scaled into that module's render bounds.
        if (plan.modules().stream().anyMatch(candidate ->
                candidate.style() != null && candidate.style().startsWith("unique:"))) {
            for (Module module : plan.modules()) {
                Effect unique = module.effect();
                if (unique == null) continue;
                double u = fraction(paidPhase);
                if (u < unique.start() || u >= unique.end()) continue;
                double[] bounds = renderBounds(module);
                double[] source = unique.position();
                return new WorkEffect(new Vec3(
                        bounds[0] + source[0] * (bounds[3] - bounds[0]),
                        bounds[1] + source[1] * (bounds[4] - bounds[1]),
                        bounds[2] + source[2] * (bounds[5] - bounds[2])), unique.kind());
            }
            // No open window means no effect; the family rules below are not tried as a fallback.
            return null;
        }
        // Otherwise the first module stands for the whole plan, and its style chooses the variant
        // within a family.
        Module representative = plan.modules().get(0);
        String style = representative.style();
        double phase = fraction(paidPhase);
        // Default kind; the furnace and robot cases override it inside the switch.
        String kind = "chips";
        // Sources are unit coordinates inside the representative module; for example, a machining
        // plan that is neither mill nor crusher sweeps x between .36 and .64 once per cycle.
        Vec3 source = switch (plan.family()) {
            case "furnace" -> {
                kind = "smoke"; yield new Vec3(.72, .995, .65);
            }
            case "machining" -> {
                if ("mill".equals(style)) yield new Vec3(.43, .395, .5);
                if ("crusher".equals(style)) yield new Vec3(.5, .62, .5);
                yield new Vec3(.5 + .14 * Math.sin(paidPhase * Math.PI * 2), .55, .56);
            }
            case "robot" -> {
                // Welding robots spark only in the grip window [.15, .24) and the release window
                // [.75, .84), the same windows in which visible shows the weld_tip rig.
                if (!"welding".equals(style) || !((phase >= .15 && phase < .24)
                        || (phase >= .75 && phase < .84))) yield null;
                kind = "spark";
                // The spark point is derived from the wrist of armPose at the same phase.
                yield armPose(paidPhase).wrist().m_82520_(0, -.175, 0);
            }
            case "press" -> {
                // Hydraulic presses give an effect only while the phase is in [.45, .62), the span
                // where pressStroke holds at full stroke.
                if (!"hydraulic".equals(style) || phase < .45 || phase >= .62) yield null;
                yield new Vec3(.5, .265, .5);
            }
        // Families not listed here never produce an effect.
        default -> null;
        };
        if (source == null) return null;
        // Scales the unit source into render bounds; for example, bounds {0,0,0,2,1,2} and source
        // (.5, .265, .5) give (1, .265, 1).
        double[] bounds = renderBounds(representative);
        return new WorkEffect(new Vec3(
                bounds[0] + source.f_82479_ * (bounds[3] - bounds[0]),
                bounds[1] + source.f_82480_ * (bounds[4] - bounds[1]),
                bounds[2] + source.f_82481_ * (bounds[5] - bounds[2])), kind);
    }

    /**
     * Same total as geometryInfo, and so an upper bound on what draw returns.
     */
    public static int maxQuads(String id) {
        return geometryInfo(id).quads();
    }

    /**
     * Hands every material render type to the buffer source's batch call, in MATERIALS order.
     */
    public static void flush(MultiBufferSource.BufferSource buffers) {
        for (RenderType type : TYPES.values()) buffers.m_109912_(type);
    }

    /**
     * Passes a null translucent flag, so all three passes are drawn.
     */
    public static int draw(StructureVisualState state, PoseStack pose,
            MultiBufferSource buffers, Vec3 camera, double paidPhase, boolean active) {
        return draw(state, pose, buffers, camera, paidPhase, active, null);
    }

    public static int draw(StructureVisualState state, PoseStack pose,
            MultiBufferSource buffers, Vec3 camera, double paidPhase, boolean active,
            Boolean translucent) {
        // Draws nothing and returns zero when the id has no plan, no client level is loaded, or
        // state.dimension() differs from the identifier taken from the level.
        Plan plan = PLANS.get(clean(state.machineId()));
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (plan == null || level == null
                || !state.dimension().equals(level.m_46472_().m_135782_())) {
            return 0;
        }
        // NaN or infinite phases fall back to 0, so the fraction and trigonometry calls below stay
        // finite.
        double phase = Double.isFinite(paidPhase) ? paidPhase : 0;
        Draw draw = new Draw(state, pose, buffers, camera, phase, active, plan.palette());
        // Pass 0 holds the opaque materials, pass 1 liquid and pass 2 glass, so the translucent
        // layers are written after the geometry they cover. translucent=false keeps only pass 0,
        // and true keeps passes 1 and 2.
        for (int pass = 0; pass < 3; pass++) {
            if (translucent != null && translucent != pass > 0) continue;
            // Supports skip the rig visibility check and get no module, so their animated
            // coordinates are not scaled by any module bounds.
            for (Part part : plan.supports()) {
                if (pass(part.material()) == pass) emit(part, null, phase, draw::quad);
            }
            for (Module module : plan.modules()) {
                for (Part part : module.parts()) {
                    if (pass(part.material()) == pass && visible(part.rig(), phase)) {
                        emit(part, module, phase, draw::quad);
                    }
                }
            }
        }
        // Counts only the faces that passed the degenerate-normal check in Draw.quad.
        return draw.quads;
    }

    /**
     * Runs the same emission as draw, collecting four transformed corners per face, without the
     * level, dimension or pass checks, and uses paidPhase as given.
     */
    public static List<Vec3> debugVertices(String id, double paidPhase) {
        Plan plan = PLANS.get(clean(id));
        if (plan == null) return List.of();
        ArrayList<Vec3> out = new ArrayList<>();
        Face collect = (part, vertices) -> Collections.addAll(out, vertices);
        for (Part part : plan.supports()) emit(part, null, paidPhase, collect);
        for (Module module : plan.modules()) {
            for (Part part : module.parts()) {
                if (visible(part.rig(), paidPhase)) emit(part, module, paidPhase, collect);
            }
        }
        return List.copyOf(out);
    }

    public record ArmPose(Vec3 shoulder, Vec3 elbow, Vec3 wrist, double yaw,
            double upperAngle, double forearmAngle, double grip, String stage) {}

    /**
     * Interpolates a tip target through keyframes, then solves two-link inverse kinematics from a
     * fixed shoulder to place the elbow and wrist.
     */
    public static ArmPose armPose(double paidPhase) {
        double phase = fraction(paidPhase);
        // Each row is {phase, tip x, tip y, tip z} in unit module space; x stays at .65 while y
        // and z move the tip between two sides of the module.
        double[][] k = {
                {0.00,.65,.49,.24}, {.15,.65,.38,.24}, {.24,.65,.38,.24},
                {.38,.65,.64,.24}, {.62,.65,.64,.76}, {.75,.65,.38,.76},
                {.84,.65,.38,.76}, {.93,.65,.64,.76}, {1,.65,.49,.24}
        };
        // Walks to the segment containing phase and stops at the last segment, so i + 1 always
        // stays in range; phase 0 stays in segment 0.
        int i = 0;
        while (i < k.length - 2 && phase > k[i + 1][0]) i++;
        // Both ends of the last keyframe have the same tip as phase 0, so the arm loops without a
        // jump. Example: phase .30 is in segment .24–.38, giving u = smooth(.06 / .14) ≈ .39.
        double u = smooth((phase - k[i][0]) / (k[i + 1][0] - k[i][0]));
        Vec3 tip = new Vec3(lerp(k[i][1], k[i + 1][1], u), lerp(k[i][2], k[i + 1][2], u),
                lerp(k[i][3], k[i + 1][3], u));
        Vec3 shoulder = new Vec3(.22, .36, .5);
        Vec3 delta = tip.m_82546_(shoulder);
        // horizontal is the shoulder-to-tip distance in the xz plane and span is the full
        // distance.
        double horizontal = Math.hypot(delta.f_82479_, delta.f_82481_);
        double span = Math.sqrt(horizontal * horizontal + delta.f_82480_ * delta.f_82480_);
        // The links sum to .72, so reach is capped at .719 and floored at .041, just above their
        // difference of .04.
        double upper = .38, fore = .34;
        double yaw = Math.atan2(delta.f_82481_, delta.f_82479_);
        // Two-link inverse kinematics: clamp the reach so both law-of-cosines terms stay defined.
        double reach = Math.max(.041,
                Math.min(upper + fore - .001, span));
        double elevation = Math.atan2(delta.f_82480_, horizontal);
        // The shoulder angle is the elevation toward the tip plus the law-of-cosines angle between
        // the upper arm and the reach line.
        double upperAngle = elevation + Math.acos(clamp((upper * upper + reach * reach - fore * fore)
                / (2 * upper * reach), -1, 1));
        // The forearm bends down from the upper angle by the exterior angle at the elbow. At full
        // reach .719 the cosine term is about .994, so the forearm angle is only about .11 rad
        // below the upper angle.
        double forearmAngle = upperAngle - Math.acos(clamp((reach * reach - upper * upper - fore * fore)
                / (2 * upper * fore), -1, 1));
        Vec3 elbow = shoulder.m_82549_(link(upper, upperAngle, yaw));
        Vec3 wrist = elbow.m_82549_(link(fore, forearmAngle, yaw));
        // Grip stays at 1 before .15, eases to 0 across the grip window, stays at 0 until .75,
        // then eases back to 1 across the release window; finger offsets in animate scale with it.
        double grip = phase < .15 ? 1 : phase < .24 ? 1 - smooth((phase - .15) / .09)
                : phase < .75 ? 0 : phase < .84 ? smooth((phase - .75) / .09) : 1;
        // Stage labels use the same thresholds as the keyframes and grip windows, so a label
        // always matches the motion segment.
        String stage = phase < .15 ? "approach" : phase < .24 ? "grip"
                : phase < .38 ? "lift" : phase < .62 ? "transfer"
                : phase < .75 ? "lower" : phase < .84 ? "release" : "return";
        return new ArmPose(shoulder, elbow, wrist, yaw, upperAngle, forearmAngle, grip, stage);
    }

    /**
     * Turns a link length, elevation and yaw into an offset: yaw sets the x and z direction and
     * the elevation sets the y part.
     */
    private static Vec3 link(double length, double elevation, double yaw) {
        return new Vec3(length * Math.cos(elevation) * Math.cos(yaw),
                length * Math.sin(elevation),
                length * Math.cos(elevation) * Math.sin(yaw));
    }

    /**
     * A 0-to-1 stroke that rests until .12, eases up until .45, holds until .62, eases back down
     * by .92, then rests to the end of the cycle; for example, phase .285 gives smooth(.5) = .5.
     */
    public static double pressStroke(double phase) {
        double p = fraction(phase);
        if (p < .12) return 0.0;
        if (p < .45) return smooth((p - .12) / .33);
        if (p < .62) return 1.0;
        if (p < .92) return 1.0 - smooth((p - .62) / .30);
        return 0.0;
    }

    /**
     * Rotates a link-local point by lift in the xy plane, then by yaw about the vertical, and
     * places the result relative to origin.
     */
    private static Vec3 armTransform(Vec3 point, Vec3 origin, double lift, double yaw) {
        double x = point.f_82479_ * Math.cos(lift) - point.f_82480_ * Math.sin(lift);
        double y = point.f_82479_ * Math.sin(lift) + point.f_82480_ * Math.cos(lift);
        return origin.m_82520_(x * Math.cos(yaw) - point.f_82481_ * Math.sin(yaw), y,
                x * Math.sin(yaw) + point.f_82481_ * Math.cos(yaw));
    }

    /**
     * Moves a unit-space point by its rig at this phase; roller and unknown rigs leave the point
     * unchanged. a is one full turn per cycle.
     */
    private static Vec3 animate(Part part, Vec3 point, double phase) {
        double p = fraction(phase);
        double a = p * Math.PI * 2;
        return switch (part.rig()) {
            // Arm rigs call armPose for every vertex. upper and forearm rotate with their own
            // link, while tool, finger, payload and weld_tip follow only the wrist and the yaw,
            // and fingers also get an offset scaled by side, .025 and grip.
            case "upper", "forearm", "tool", "finger", "payload", "weld_tip" -> {
                ArmPose pose = armPose(phase);
                if (part.rig().equals("upper")) {
                    yield armTransform(point, pose.shoulder(), pose.upperAngle(), pose.yaw());
                }
                if (part.rig().equals("forearm")) {
                    yield armTransform(point, pose.elbow(), pose.forearmAngle(), pose.yaw());
                }
                Vec3 tip = point;
                if (part.rig().equals("finger")) {
                    tip = tip.m_82520_(0, 0, part.side() * .025 * pose.grip());
                }
                yield armTransform(tip, pose.wrist(), 0, pose.yaw());
            }
            // Press parts follow pressStroke with a travel of .185.
            case "press" -> point.m_82520_(0, -.185 * pressStroke(p), 0);
            case "stir" -> rotate(point, new Vec3(.5, .5, .5), a, 1);
            case "spin_z" -> rotate(point, new Vec3(.5, .52, .5), a, 2);
            case "print_bridge" -> point.m_82520_(0, 0, .5 + .22 * Math.sin(a));
            case "print_head" -> point.m_82520_(.5 + .22 * Math.cos(a * 2), 0, .5 + .22 * Math.sin(a));
            case "carriage" -> point.m_82520_(.14 * Math.sin(a), 0, 0);
            case "scan" -> point.m_82520_(0, .025 * Math.sin(a), 0);
            case "analysis_scan" -> point.m_82520_(0, 0, .12 * Math.sin(a));
            case "roller" -> point;
            case "gantry" -> point.m_82520_(0, 0, .5 + .27 * Math.sin(a));
            // conveyor moves linearly with p, so it restarts at each wrap of the cycle instead of
            // following a sine.
            case "conveyor" -> point.m_82520_(0, 0, .13 + .48 * p);
            case "lathe" -> rotate(point, new Vec3(.5, .5, .5), a, 0);
            // The mill spindle turns three times per cycle about a pivot at x .43 and shares the
            // mill feed's press-stroke travel of .10.
            case "mill_spindle" -> rotate(point, new Vec3(.43, .5, .5), a * 3, 1)
                    .m_82520_(0, -.10 * pressStroke(p), 0);
            case "mill_feed" -> point.m_82520_(0, -.10 * pressStroke(p), 0);
            // Uses the part's pivot when one is given, otherwise the unit centre.
            case "crusher_roll", "roll_x" -> rotate(point, part.pivot() == null
                    ? new Vec3(.5, .5, .5) : new Vec3(part.pivot()[0], part.pivot()[1], part.pivot()[2]), a, 0);
            case "furnace_door" -> point.m_82520_(0, .085 * (1 - pressStroke(p)), 0);
            case "bubble_lift" -> point.m_82520_(0, .018 * Math.sin(a), 0);
            // A speed of 0 is treated as 1, so parts with no speed still turn once per cycle;
            // phaseOffset is in cycles.
            case "axis_rotation" -> axisRotation(point, part.pivot(), part.axis(),
                    (phase * (part.speed() == 0 ? 1 : part.speed()) + part.phaseOffset()) * Math.PI * 2);
            // Strokes along the normalised axis by amplitude times pressStroke, with the same
            // speed default.
            case "axis_stroke" -> point.m_82549_(vector(part.axis()).m_82541_().m_82490_(part.amplitude()
                    * pressStroke(phase * (part.speed() == 0 ? 1 : part.speed()) + part.phaseOffset())));
        default -> point;
        };
    }

    /**
     * Hides feed, payload and finished parts outside their windows, so the item passes from feed
     * to payload at .24 and from payload to finished at .80; weld_tip shows only in the two weld
     * windows.
     */
    private static boolean visible(String rig, double phase) {
        double p = fraction(phase);
        return switch (rig) {
            case "feed" -> p < .24;
            case "payload" -> p >= .24 && p < .80;
            case "finished" -> p >= .80;
            case "weld_tip" -> (p >= .15 && p < .24) || (p >= .75 && p < .84);
        default -> true;
        };
    }

    /**
     * Rotates about origin around x for axis 0, y for axis 1, and z for any other value.
     */
    private static Vec3 rotate(Vec3 value, Vec3 origin, double angle, int axis) {
        Vec3 p = value.m_82546_(origin);
        double c = Math.cos(angle), s = Math.sin(angle);
        Vec3 out = switch (axis) {
            case 0 -> new Vec3(p.f_82479_, p.f_82480_ * c - p.f_82481_ * s,
                    p.f_82480_ * s + p.f_82481_ * c);
            case 1 -> new Vec3(p.f_82479_ * c - p.f_82481_ * s, p.f_82480_,
                    p.f_82479_ * s + p.f_82481_ * c);
            default -> new Vec3(p.f_82479_ * c - p.f_82480_ * s,
                    p.f_82479_ * s + p.f_82480_ * c, p.f_82481_);
        };
        return origin.m_82549_(out);
    }

    private static Vec3 vector(double[] values) {
        return values == null ? Vec3.f_82478_ : new Vec3(values[0], values[1], values[2]);
    }

    /**
     * Rodrigues' rotation: turns point by radians about the normalised axis through pivot.
     */
    private static Vec3 axisRotation(Vec3 point, double[] pivot, double[] axis, double radians) {
        Vec3 o = vector(pivot), k = vector(axis).m_82541_(), p = point.m_82546_(o);
        double c = Math.cos(radians), s = Math.sin(radians);
        return o.m_82549_(p.m_82490_(c)).m_82549_(k.m_82537_(p).m_82490_(s))
                .m_82549_(k.m_82490_(k.m_82526_(p) * (1 - c)));
    }

    /**
     * Animation runs in the part's unit space first, and the result is then scaled into the
     * module's render bounds; a null module leaves the animated point unscaled.
     */
    private static Vec3 transform(Part part, Vec3 point, Module module, double phase) {
        Vec3 value = animate(part, point, phase);
        if (module == null) return value;
        double[] b = renderBounds(module);
        return new Vec3(b[0] + value.f_82479_ * (b[3] - b[0]),
                b[1] + value.f_82480_ * (b[4] - b[1]),
                b[2] + value.f_82481_ * (b[5] - b[2]));
    }

    /**
     * renderBounds, when present, replaces bounds both for drawing and for placing effects.
     */
    private static double[] renderBounds(Module module) {
        return module.renderBounds() == null ? module.bounds() : module.renderBounds();
    }

    /**
     * Each corner is animated and scaled on its own before the four are handed to the consumer in
     * a, b, c, d order.
     */
    private static void face(Part part, Module module, double phase, Face consumer,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        consumer.emit(part, new Vec3[] {
                transform(part, a, module, phase), transform(part, b, module, phase),
                transform(part, c, module, phase), transform(part, d, module, phase)});
    }

    /**
     * Explicit surfaces take priority: each 12-number row holds four xyz corners, and shape, a and
     * b are not read.
     */
    private static void emit(Part part, Module module, double phase, Face consumer) {
        if (part.surfaces() != null) {
            for (double[] quad : part.surfaces()) {
                face(part, module, phase, consumer,
                        new Vec3(quad[0], quad[1], quad[2]), new Vec3(quad[3], quad[4], quad[5]),
                        new Vec3(quad[6], quad[7], quad[8]), new Vec3(quad[9], quad[10], quad[11]));
            }
            return;
        }
        Vec3 s = new Vec3(part.a()[0], part.a()[1], part.a()[2]);
        Vec3 e = new Vec3(part.b()[0], part.b()[1], part.b()[2]);
        // A box gives six faces from the eight corners spanned by s and e.
        if (part.shape().equals("box")) {
            Vec3 a = s, b = new Vec3(e.f_82479_, s.f_82480_, s.f_82481_),
                    c = new Vec3(e.f_82479_, e.f_82480_, s.f_82481_),
                    dd = new Vec3(s.f_82479_, e.f_82480_, s.f_82481_),
                    ee = new Vec3(s.f_82479_, s.f_82480_, e.f_82481_),
                    f = new Vec3(e.f_82479_, s.f_82480_, e.f_82481_),
                    g = e, h = new Vec3(s.f_82479_, e.f_82480_, e.f_82481_);
            face(part, module, phase, consumer, a, b, f, ee);
            face(part, module, phase, consumer, dd, h, g, c);
            face(part, module, phase, consumer, a, dd, c, b);
            face(part, module, phase, consumer, ee, f, g, h);
            face(part, module, phase, consumer, a, ee, h, dd);
            face(part, module, phase, consumer, b, c, g, f);
            return;
        }
        // Any other shape is a prism of sides segments around the s-to-e axis; the helper vector
        // is swapped when the axis is near vertical, so the cross product does not collapse.
        Vec3 axis = e.m_82546_(s).m_82541_();
        Vec3 helper = Math.abs(axis.f_82480_) < .9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = axis.m_82537_(helper).m_82541_().m_82490_(part.radius());
        Vec3 v = axis.m_82537_(u).m_82541_().m_82490_(part.radius());
        // Uses at least four sides. Each side adds one wall plus two end-cap faces whose repeated
        // centre vertex makes them triangles, giving the 3 × sides count that quads() reports.
        int sides = Math.max(4, part.sides());
        for (int i = 0; i < sides; i++) {
            double a1 = i * Math.PI * 2 / sides;
            double a2 = (i + 1) * Math.PI * 2 / sides;
            Vec3 p1 = u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));
            Vec3 p2 = u.m_82490_(Math.cos(a2)).m_82549_(v.m_82490_(Math.sin(a2)));
            face(part, module, phase, consumer, s.m_82549_(p1), s.m_82549_(p2),
                    e.m_82549_(p2), e.m_82549_(p1));
            face(part, module, phase, consumer, s, s.m_82549_(p2), s.m_82549_(p1), s);
            face(part, module, phase, consumer, e, e.m_82549_(p1), e.m_82549_(p2), e);
        }
    }

    @FunctionalInterface
    private interface Face {
        void emit(Part part, Vec3[] vertices);
    }

    /**
     * Holds the context for one draw call; quads counts the faces written and is read back by draw
     * after all passes.
     */
    private static final class Draw {
        final StructureVisualState state;
        final PoseStack pose;
        final MultiBufferSource buffers;
        final Vec3 camera;
        final double phase;
        final boolean active;
        final int palette;
        int quads;
        final AssemblyModelLighting lighting;

        Draw(StructureVisualState state, PoseStack pose, MultiBufferSource buffers,
                Vec3 camera, double phase, boolean active, int palette) {
            this.state = state;
            this.pose = pose;
            this.buffers = buffers;
            this.camera = camera;
            this.phase = phase;
            this.active = active;
            this.palette = palette;
            // Lighting is built once per draw from the state and sampled for each face.
            this.lighting = new AssemblyModelLighting(state);
        }

        void quad(Part part, Vec3[] local) {
            Vec3[] world = new Vec3[4];
            Vec3 center = Vec3.f_82478_;
            // The corners are taken in reverse order 0, 3, 2, 1 before mapping to world space,
            // which flips the winding and therefore the normal computed below.
            int[] order = {0, 3, 2, 1};
            for (int i = 0; i < 4; i++) {
                Vec3 p = local[order[i]];
                world[i] = StructureVisualState.world(
                        state, p.f_82479_, p.f_82480_, p.f_82481_);
                center = center.m_82549_(world[i]);
            }
            center = center.m_82490_(.25);
            // For an end-cap face, the first two reordered corners are the same centre point, so
            // the first cross product is zero and the second triangle supplies the normal.
            Vec3 normal = world[1].m_82546_(world[0]).m_82537_(world[2].m_82546_(world[0])).m_82541_();
            if (normal.m_82556_() < 1e-6) {
                normal = world[2].m_82546_(world[0]).m_82537_(world[3].m_82546_(world[0])).m_82541_();
            }
            // Faces that are degenerate in both triangles are dropped and not counted.
            if (normal.m_82556_() < 1e-6) return;
            int light = lighting.sample(center, normal);
            // Active emission and ember parts use the fixed packed light 0x00F000F0 instead of the
            // sampled light.
            if (active && (part.material().equals("emission") || part.material().equals("ember"))) {
                light = 0x00F000F0;
            }
            float red = 1, green = 1, blue = 1, alpha = 1;
            // Accent reads the plan palette as 0xRRGGBB; for example, 0x3366CC gives red .2, green
            // .4 and blue .8.
            if (part.material().equals("accent")) {
                red = ((palette >> 16) & 255) / 255f;
                green = ((palette >> 8) & 255) / 255f;
                blue = (palette & 255) / 255f;
            }
            // Inactive emission and ember parts are tinted to a uniform .32 grey instead.
            if (!active && (part.material().equals("emission") || part.material().equals("ember"))) {
                red = green = blue = .32f;
            }
            VertexConsumer consumer = buffers.m_6299_(TYPES.get(part.material()));
            PoseStack.Pose entry = pose.m_85850_();
            // Texture coordinates grow with the face's world size, floored at .0625, while display
            // faces always map the texture exactly once.
            float width = (float) Math.max(.0625, world[3].m_82554_(world[0]));
            float height = (float) Math.max(.0625, world[1].m_82554_(world[0]));
            if (part.material().equals("display")) {
                width = 1; height = 1;
            }
            float[][] uv = {{0, height}, {0, 0}, {width, 0}, {width, height}};
            for (int i = 0; i < 4; i++) {
                // Vertices are written relative to camera.
                Vec3 vertex = world[i].m_82546_(camera);
                consumer.m_252986_(entry.m_252922_(), (float) vertex.f_82479_,
                        (float) vertex.f_82480_, (float) vertex.f_82481_)
                        .m_85950_(red, green, blue, alpha).m_7421_(uv[i][0], uv[i][1])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                        .m_252939_(entry.m_252943_(), (float) normal.f_82479_,
                                (float) normal.f_82480_, (float) normal.f_82481_).m_5752_();
            }
            quads++;
        }
    }

    /**
     * Chooses which of draw's three passes a material belongs to.
     */
    private static int pass(String material) {
        return material.equals("glass") ? 2 : material.equals("liquid") ? 1 : 0;
    }

    private static boolean isTransparent(String material) {
        return material.equals("glass") || material.equals("liquid");
    }

    /**
     * Has to match the number of faces emit produces for the same part, since geometryInfo and
     * maxQuads depend on it.
     */
    private static int quads(Part part) {
        return part.surfaces() != null ? part.surfaces().length
                : part.shape().equals("box") ? 6 : 3 * Math.max(4, part.sides());
    }

    private static AABB box(double[] values) {
        return new AABB(values[0], values[1], values[2], values[3], values[4], values[5]);
    }

    /**
     * Removes every occurrence of axiom:, not only a leading prefix.
     */
    private static String clean(String id) {
        return id.replace("axiom:", "");
    }

    /**
     * Wraps into [0, 1) for negative values too; for example, -.25 gives .75.
     */
    private static double fraction(double value) {
        return value - Math.floor(value);
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Smoothstep on the clamped input: 0 maps to 0, .5 to .5 and 1 to 1, with zero slope at both
     * ends.
     */
    private static double smooth(double value) {
        value = clamp(value, 0, 1);
        return value * value * (3 - 2 * value);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Reads the bundled JSON, accepts only version 1, and wraps any failure in
     * ExceptionInInitializerError.
     */
    private static Map<String, Plan> load() {
        try (InputStream stream = AssembledMachineModels.class
                .getResourceAsStream("/axiom-assembled-machines.json")) {
            if (stream == null) throw new IllegalStateException("Missing assembled-machine geometry");
            Data data = new Gson().fromJson(
                    new InputStreamReader(stream, StandardCharsets.UTF_8), Data.class);
            if (data.version() != 1) {
                throw new IllegalStateException("Unknown assembled-machine geometry version");
            }
            Map<String, Plan> result = new LinkedHashMap<>();
            for (Plan plan : data.machines()) {
                // Every plan must name a known layout and appear only once. Plans with no modules
                // are rejected, so workEffect and draw can rely on module 0.
                if (PlantLayouts.get(plan.id()) == null
                        || result.put(plan.id(), plan) != null) {
                    throw new IllegalStateException("Unknown or duplicate assembly: " + plan.id());
                }
                if (plan.modules().isEmpty()) {
                    throw new IllegalStateException("Empty assembled model: " + plan.id());
                }
            }
            return Collections.unmodifiableMap(result);
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    private AssembledMachineModels() {}

    /**
     * JSON root: a format version and the list of machine plans.
     */
    private record Data(int version, List<Plan> machines) {}

    /**
     * bounds holds six integers, min then max, as read by bounds(); palette is the 0xRRGGBB tint
     * used for accent parts.
     */
    private record Plan(String id, String family, String branch, int palette,
            int[] bounds, List<PlantLayouts.Cell> maskedCells,
            List<double[]> protectedVolumes, List<Module> modules, List<Part> supports) {}

    /**
     * bounds and renderBounds are six numbers, min x, y, z then max x, y, z, into which unit
     * module coordinates are scaled.
     */
    private record Module(double[] bounds, int variant, String style, List<Part> parts,
            Effect effect, double[] renderBounds) {}

    /**
     * position is in the module's unit space, and the effect is active for phase fractions in
     * [start, end).
     */
    private record Effect(double[] position, String kind, double start, double end) {}

    // a and b are the box corners, or the end centres of a cylinder.
    private record Part(String shape, double[] a, double[] b, String material,
            String rig, double radius, int sides, int side, double[] pivot,
            double[][] surfaces, double[] axis, double amplitude, double speed,
            double phaseOffset) {}
}
