/*
 * Builds a named part tree for one anomaly kind from its geometry specs, then poses those parts
 * each frame from the walk cycle, idle time, head angles and an attack timeline. The constructor
 * walks the specs in order, attaching each part under its parent and recording slash-joined paths
 * for glowing parts. renderEmissive later matches those paths during a cube visit. animatePose
 * resets every part before adding offsets and stores charge and impact in fields that
 * renderEmissive reads, so glow brightness follows the last pose computed. geometryBounds and
 * poseSnapshot only read the current part state.
 */
package dev.axiom.industrial.client.adventure;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.axiom.industrial.adventure.AnomalyMob;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/** Code-authored hierarchical form graph. Attack frames are computed only while the windup/impact/
 *  recovery timeline is active; otherwise locomotion remains in control. */
public final class AnomalyModel<T extends AnomalyMob> extends HierarchicalModel<T> {
    /**
     * Translation, rotation and per-axis scale of one part, in the field order that poseSnapshot
     * copies.
     */
    public record Pose(float x, float y, float z, float xRot, float yRot, float zRot,
                       float xScale, float yScale, float zScale) {}
    private final AnomalyMob.Kind kind;
    private final ModelPart root;
    private final Map<String, ModelPart> parts;
    /**
     * Paths of parts whose material is GLOW, built from root: a spec "b" whose parent "a" sits
     * under root gives "/a/b". They are compared against the path string handed to the cube
     * visitor.
     */
    private final Set<String> luminousPaths;
    /**
     * Windup and impact levels from the latest animatePose call, each in 0..1 and zero outside an
     * attack; renderEmissive reads them.
     */
    private float charge;
    private float impact;

    public AnomalyModel(AnomalyMob.Kind kind, ModelPart root) {
        this.kind = kind;
        this.root = root;
        Map<String, ModelPart> byName = new LinkedHashMap<>();
        byName.put("root", root);
        Map<String, String> paths = new HashMap<>();
        paths.put("root", "");
        Set<String> glow = new HashSet<>();
        // Each parent must appear before its children, because the parent is looked up in byName
        // when the child is reached; an unknown parent yields null and the child lookup throws.
        for (AnomalyGeometry.PartSpec spec : AnomalyGeometry.parts(kind)) {
            ModelPart part = byName.get(spec.parent()).m_171324_(spec.name());
            byName.put(spec.name(), part);
            // The root path is empty, so a child of root gets "/name" and a grandchild gets
            // "/parent/name".
            String path = paths.get(spec.parent()) + "/" + spec.name();
            paths.put(spec.name(), path);
            if (spec.material() == AnomalyGeometry.Material.GLOW) glow.add(path);
        }
        parts = Collections.unmodifiableMap(byName);
        luminousPaths = Set.copyOf(glow);
    }

    @Override public ModelPart m_142109_() { return root; }
    public AnomalyMob.Kind kind() { return kind; }
    public Map<String, ModelPart> namedParts() { return parts; }
    /**
     * Counts specs flagged as cubes, recomputed from the geometry on every call rather than taken
     * from the built parts.
     */
    public int cubeCount() { return (int) AnomalyGeometry.parts(kind).stream().filter(AnomalyGeometry.PartSpec::cube).count(); }
    /**
     * Counts distinct glowing part paths, not the individual boxes inside those parts.
     */
    public int emissiveCubeCount() { return luminousPaths.size(); }
    public Map<String, Pose> poseSnapshot() {
        Map<String, Pose> result = new LinkedHashMap<>();
        // Captures position, rotation and scale of every named part in construction order, so a
        // pose can be inspected after it is applied.
        parts.forEach((name, part) -> result.put(name, new Pose(part.f_104200_, part.f_104201_, part.f_104202_,
                part.f_104203_, part.f_104204_, part.f_104205_, part.f_233553_, part.f_233554_, part.f_233555_)));
        return Collections.unmodifiableMap(result);
    }

    /** Bounds of the rendered cube set in gameplay space. */
    public AABB geometryBounds() {
        // Running min x, y, z followed by max x, y, z. The values start inverted so the first
        // corner sets both; with no cubes the box stays inverted and infinite.
        double[] b = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        // Visits every cube with the accumulated part transforms on a fresh stack, so the result
        // reflects whatever pose is currently applied.
        root.m_171309_(new PoseStack(), (pose, path, index, cube) -> {
            for (int mask = 0; mask < 8; mask++) {
                // Each mask bit picks the min or max along one axis, covering all 8 corners.
                // Coordinates are scaled by 1/16 from model pixels to blocks before the part
                // matrix is applied.
                Vector3f point = new Vector3f((mask & 1) == 0 ? cube.f_104335_ : cube.f_104338_,
                    (mask & 2) == 0 ? cube.f_104336_ : cube.f_104339_,
                    (mask & 4) == 0 ? cube.f_104337_ : cube.f_104340_).mul(0.0625F).mulPosition(pose.m_252922_());
                double x = point.x;
                double y = 1.5D - point.y;     // downward model Y to upward gameplay Y
                double z = -point.z;           // entity-space Z mirror to gameplay Z
                b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.min(b[2], z);
                b[3] = Math.max(b[3], x); b[4] = Math.max(b[4], y); b[5] = Math.max(b[5], z);
            }
        });
        return new AABB(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    /**
     * Recovers the partial tick, turns the aim vector into a pitch and a yaw relative to the
     * attack yaw, and passes everything to the full animatePose.
     */
    @Override public void m_6973_(T mob, float walk, float amount, float age, float headYaw, float headPitch) {
        // age carries the partial tick on top of the mob's tick counter, so the difference,
        // clamped to 0..1, is this frame's fraction of a tick.
        float partial = Mth.m_14036_(age - mob.f_19797_, 0.0F, 1.0F);
        // Negated arcsine of the aim's y component; the clamp keeps rounding from producing NaN.
        // An aim straight up gives -pi/2.
        float pitch = (float) -Math.asin(Mth.m_14008_(mob.aimDirection().f_82480_, -1.0D, 1.0D));
        // Heading in degrees from atan2 of -x and z, minus attackYaw, wrapped to -180..180 and
        // converted to radians. For example, heading 100 with attackYaw 90 gives 10 degrees, about
        // 0.175 rad.
        float relativeYaw = Mth.m_14177_((float) (Mth.m_14136_(-mob.aimDirection().f_82479_, mob.aimDirection().f_82481_)
            * 57.2957763671875D) - mob.attackYaw()) * 0.017453292F;
        animatePose(age, walk, amount, headYaw, headPitch, mob.attackTick(partial),
            mob.attackWindup(), mob.attackDuration(), pitch, relativeYaw);
    }

    /**
     * For callers without an aim yaw; the emitter yaw is then held at zero during attacks.
     */
    public void animatePose(float age, float walk, float amount, float headYaw, float headPitch,
                            float attackTick, int windup, int duration, float aimPitch) {
        animatePose(age, walk, amount, headYaw, headPitch, attackTick, windup, duration, aimPitch, 0.0F);
    }

    /**
     * Rebuilds the pose from scratch on each call. An attackTick outside 0..duration means no
     * attack; otherwise the strike lands at windup, followed by a 3-tick impact pulse and then
     * recovery until duration.
     */
    public void animatePose(float age, float walk, float amount, float headYaw, float headPitch,
                            float attackTick, int windup, int duration, float aimPitch, float aimYaw) {
        parts.values().forEach(part -> {
            // Restores the initial pose and forces unit scale, because most offsets below are
            // added with += and would otherwise pile up across frames.
            part.m_233569_();
            part.f_233553_ = part.f_233554_ = part.f_233555_ = 1.0F;
        });
        boolean attacking = attackTick >= 0.0F && attackTick < duration;
        float tick = attacking ? attackTick : -1.0F;
        // Locomotion swing drops to 12% during an attack so the attack arcs dominate.
        float movement = Mth.m_14036_(amount, 0.0F, 1.0F) * (attacking ? 0.12F : 1.0F);
        // Eases from 0 to 1 across the windup, and Math.max guards against a zero windup. With
        // windup 10 at tick 5, smooth(0.5) gives 0.5.
        charge = attacking ? smooth(tick / Math.max(1, windup)) : 0.0F;
        // 1 on the strike tick, easing to 0 over the next 3 ticks.
        impact = attacking ? pulse(tick - windup, 3.0F) : 0.0F;
        // Eases from 0 to 1 starting 3 ticks after the strike and ending at duration. With windup
        // 10 and duration 23, tick 18 gives smooth(5/10) = 0.5.
        float recovery = attacking ? smooth((tick - windup - 3.0F) / Math.max(1, duration - windup - 3)) : 0.0F;
        // Rises with charge and falls away as recovery completes; charge 1 with recovery 0.5 gives
        // 0.5.
        float load = attacking ? charge * (1.0F - recovery) : 0.0F;
        ModelPart head = part("head");
        // Head yaw is clamped to ±45 degrees and damped to 30% while attacking; pitch below is
        // clamped to ±30 degrees at 70%.
        head.f_104204_ += Mth.m_14036_(headYaw, -45.0F, 45.0F) * 0.017453292F * (attacking ? 0.30F : 1.0F);
        head.f_104203_ += Mth.m_14036_(headPitch, -30.0F, 30.0F) * 0.017453292F * 0.70F;

        // Every branch looks parts up by name, so the geometry for that kind must define each name
        // used here, or part() returns null and the update throws.
        switch (kind) {
            case LAB_MUTANT -> {
                gait(walk, movement, 0.64F);
                part("torso").f_104203_ += Mth.m_14031_(age * 0.07F) * 0.018F;
                part("torso").f_104204_ += Mth.m_14036_(headYaw, -35.0F, 35.0F) * 0.002F;
                part("small_arm").f_104203_ += Mth.m_14089_(walk * 0.64F + 3.1415927F) * movement * 0.45F;
                part("claw_upper").f_104203_ += Mth.m_14089_(walk * 0.64F) * movement * 0.15F;
                part("claw_hand").f_104205_ += Mth.m_14031_(age * 0.055F) * 0.035F;
                for (int i = 0; i < 3; i++) {
                    // Sawtooth rise: the fractional part of age*0.035 plus a 0.31 offset per
                    // bubble lifts each bubble up to 2.7 units and then snaps it back, once about
                    // every 28.6 ticks.
                    part("bubble_" + i).f_104201_ -= ((age * 0.035F + i * 0.31F) % 1.0F) * 2.7F;
                }
                part("jaw").f_104203_ += 0.08F + Mth.m_14031_(age * 0.085F) * 0.045F;
                if (attacking) {
                    part("torso").f_104204_ -= load * 0.27F;
                    part("torso").f_104203_ -= charge * 0.12F * (1.0F - recovery);
                    // The claw swings from rest to -2.15 rad during windup, reaches -0.95 at the
                    // strike, holds, then returns to rest through recovery.
                    part("claw_upper").f_104203_ += attackArc(tick, windup, duration, 0.0F, -2.15F, -0.95F, 0.0F);
                    part("claw_upper").f_104205_ += attackArc(tick, windup, duration, 0.0F, -0.55F, 0.16F, 0.0F);
                    part("claw_forearm").f_104203_ += attackArc(tick, windup, duration, 0.0F, -0.80F, 0.32F, 0.0F);
                    part("jaw").f_104203_ += load * 0.24F;
                    for (int i = 0; i < 3; i++) part("finger_" + i).f_104203_ += load * 0.30F;
                }
            }
            case SECURITY_SENTINEL -> {
                gait(walk, movement, 0.70F);
                part("left_arm").f_104203_ += Mth.m_14089_(walk * 0.70F) * movement * 0.45F;
                // While attacking, the emitter takes the aim angles directly; otherwise it follows
                // a clamped fraction of head pitch. These are plain assignments, so the part's
                // initial rotation is replaced.
                part("emitter").f_104203_ = attacking ? aimPitch : Mth.m_14036_(headPitch, -20.0F, 25.0F)
                    * 0.017453292F * 0.30F;
                part("emitter").f_104204_ = attacking ? aimYaw : 0.0F;
                if (!attacking) part("torso").f_104203_ += Mth.m_14031_(age * 0.055F) * 0.009F;
                // Pushes the emitter back only during the impact pulse, since impact is zero at
                // every other time.
                part("emitter_recoil").f_104202_ += impact * 1.15F;
                part("left_elbow").f_104203_ -= load * 0.40F;
            }
            case SCRAP_CRAWLER -> {
                hexapod(walk, movement, 0.90F, 0.34F);
                part("body").f_104203_ += Mth.m_14031_(age * 0.07F) * 0.008F;
                // Passing windup+6 delays the bite. With windup 10, release is 4 and ready is 12,
                // so the jaws open to 0.62 by tick 12 and close to -0.35 at tick 16.
                float bite = attacking ? attackArc(tick, windup + 6, duration, 0.0F, 0.62F, -0.35F, 0.0F) : 0.0F;
                // Opposite signs mirror the two jaws about the body's centre line.
                part("jaw_left").f_104204_ -= bite;
                part("jaw_right").f_104204_ += bite;
                if (attacking) part("body").f_104203_ += attackArc(tick, windup, duration, 0.0F, -0.09F, 0.10F, 0.0F);
            }
            case SPORE_CARRIER -> {
                hexapod(walk, movement, 0.65F, 0.25F);
                for (int i = 0; i < 3; i++) {
                    float swell = 1.0F + Mth.m_14031_(age * 0.095F + i * 0.8F) * 0.035F + load * 0.11F;
                    // Sacs pulse by ±3.5%, offset 0.8 rad from one another, and swell a further
                    // 11% at full load. Assigning is enough because scale was reset to 1 above.
                    part("sac_" + i).f_233553_ = part("sac_" + i).f_233554_ = part("sac_" + i).f_233555_ = swell;
                }
                for (int i = 0; i < 8; i++) {
                    // Petals open by up to 1.15 rad with load, on top of a small staggered idle
                    // wave.
                    part("petal_" + i).f_104203_ -= 0.035F * Mth.m_14031_(age * 0.055F + i * 0.5F) + load * 1.15F;
                }
                part("head").f_104203_ -= load * 0.22F;
            }
            case ARC_WARDEN -> {
                gait(walk, movement, 0.50F);
                part("left_arm").f_104203_ += Mth.m_14089_(walk * 0.50F) * movement * 0.24F;
                part("torso").f_104204_ += Mth.m_14036_(headYaw, -25.0F, 25.0F) * 0.002F;
                part("hammer_upper").f_104203_ += Mth.m_14089_(walk * 0.50F + 3.1415927F) * movement * 0.10F;
                if (attacking) {
                    part("hammer_upper").f_104203_ += attackArc(tick, windup, duration, 0.0F, -2.50F, -0.18F, 0.0F);
                    part("hammer_elbow").f_104203_ += attackArc(tick, windup, duration, 0.0F, -0.65F, 0.12F, 0.0F);
                    // The torso drops by up to 2.2 model units on impact, because model Y points
                    // downward.
                    part("torso").f_104201_ += impact * 2.20F;
                    part("torso").f_104204_ -= attackArc(tick, windup, duration, 0.0F, 0.24F, -0.06F, 0.0F);
                    part("left_arm").f_104203_ -= load * 0.80F;
                    part("left_elbow").f_104203_ -= load * 0.25F;
                }
            }
        }
    }

    /**
     * Two-leg walk with the legs half a cycle apart. The hip follows a cosine, while the knee
     * bends only on the positive half of the sine, so each knee flexes during one half of its
     * stride.
     */
    private void gait(float walk, float amount, float frequency) {
        for (int i = 0; i < 2; i++) {
            String leg = i == 0 ? "right_leg" : "left_leg";
            float phase = walk * frequency + i * 3.1415927F;
            part(leg).f_104203_ += Mth.m_14089_(phase) * amount * 0.52F;
            part(leg + "_knee").f_104203_ += Math.max(0.0F, Mth.m_14031_(phase)) * amount * 0.42F;
        }
    }

    /**
     * Six legs in two alternating tripods: r0, r2 and l1 share one phase, and r1, l0 and l2 are
     * offset by pi. side is -1 for right and +1 for left, which mirrors the lift roll.
     */
    private void hexapod(float walk, float amount, float frequency, float sweep) {
        for (int side = -1; side <= 1; side += 2)
            for (int i = 0; i < 3; i++) {
                String legName = "leg_" + (side < 0 ? "r" : "l") + i;
                float phase = walk * frequency + ((i + (side < 0 ? 0 : 1)) % 2) * 3.1415927F;
                part(legName).f_104204_ += Mth.m_14089_(phase) * amount * sweep;
                float lift = Math.max(0.0F, Mth.m_14031_(phase)) * amount * 0.18F;
                // The leg and its knee get equal and opposite roll from the same lift value.
                part(legName).f_104205_ -= side * lift;
                part(legName + "_knee").f_104205_ += side * lift;
            }
    }

    private ModelPart part(String name) { return parts.get(name); }
    /**
     * Smoothstep on the input clamped to 0..1; for example, 0.25 gives 0.15625.
     */
    private static float smooth(float value) { float t = Mth.m_14036_(value, 0.0F, 1.0F); return t * t * (3.0F - 2.0F * t); }
    /**
     * Returns 1 at elapsed 0, falling to 0 at ticks, and 0 before and after that window. With
     * ticks 3, elapsed 1.5 gives 0.5.
     */
    private static float pulse(float elapsed, float ticks) { return elapsed < 0.0F || elapsed >= ticks ? 0.0F : 1.0F - smooth(elapsed / ticks); }
    /**
     * Four stages: ease from rest to prepared until ready, from prepared to hit over the last
     * release ticks of windup, hold hit for 2 ticks, then ease to finish by duration. release is a
     * quarter of windup capped at 4, so windup 10 gives release 2.5 and ready 7.5.
     */
    private static float attackArc(float t, int windup, int duration, float rest, float prepared, float hit, float finish) {
        float release = Math.min(4.0F, windup * 0.25F);
        float ready = windup - release;
        if (t < ready) return Mth.m_14179_(smooth(t / Math.max(1.0F, ready)), rest, prepared);
        if (t <= windup) return Mth.m_14179_(smooth((t - ready) / Math.max(1.0F, release)), prepared, hit);
        if (t < windup + 2) return hit;
        // Math.max keeps the divisor at least 1 when duration lies within 2 ticks of windup.
        return Mth.m_14179_(smooth((t - windup - 2.0F) / Math.max(1, duration - windup - 2)), hit, finish);
    }

    /** Draws only the glowing cubes at full light, brighter while charging and on impact. */
    public void renderEmissive(PoseStack poses, VertexConsumer vertices) {
        // Ranges from 0.52 at rest to 0.96 on the strike tick, where charge and impact both reach
        // 1.
        float brightness = 0.52F + charge * 0.22F + impact * 0.22F;
        root.m_171309_(poses, (pose, path, index, cube) -> {
            // Matching depends on the visitor's path string using the same slash-joined form that
            // the constructor builds.
            if (luminousPaths.contains(path)) {
                // Brightness is applied as an equal RGB tint with full alpha.
                cube.m_171332_(pose, vertices, 15728880, OverlayTexture.f_118083_,
                    brightness, brightness, brightness, 1.0F);
            }
        });
    }

}
