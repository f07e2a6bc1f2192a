/*
 * Builds each vehicle's model every frame from coloured boxes, cylinders, flat panels and wing
 * slabs, all emitted through one Draw helper that counts the quads it writes. The render entry
 * turns the pose by yaw (plus pitch and bank for aircraft) and lifts the model so its lowest point
 * sits on the origin. It then hands a body-scaled Draw to the boat, aircraft or truck builder,
 * followed by the shared detail, weapon, large-detail and exhaust passes. Wheels are drawn
 * afterwards without the body scale. Wheel poses, quad totals and gun state are kept in weak
 * per-entity maps for frame and gunFrame to read. windowProbe recomputes the windscreen numbers
 * that truck and the cockpit profile use, so the two must change together.
 */
package dev.axiom.industrial.client.vehicle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.axiom.industrial.vehicle.VehicleArmament;
import dev.axiom.industrial.vehicle.VehicleEntity;
import dev.axiom.industrial.vehicle.VehicleGeometry;
import dev.axiom.industrial.vehicle.VehicleKind;
import dev.axiom.industrial.vehicle.VehicleMarineProfile;
import dev.axiom.industrial.vehicle.VehicleWheelMotion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders every vehicle kind from box, cylinder and panel primitives on one
 * shared skin, recording the last wheel and gun frame per entity.
 */
public final class VehicleRenderer extends EntityRenderer<VehicleEntity>
{
    /**
     * Result of windowProbe: centre, facing direction and half sizes of the patch, in the same
     * coordinates as the body geometry below.
     */
    public record WindowProbe(Vec3 center, Vec3 normal, double halfWidth, double halfHeight)
    {
    }

    /**
     * Centre, facing normal and half extents of a small patch on the front
     * windscreen, or null for tracked vehicles.
     */
    public static WindowProbe windowProbe(VehicleKind kind)
    {
        // The base kind decides the branch, so variants of one base share a probe shape. Boats
        // then read the full kind's marine profile, aircraft take the cockpit front directly, and
        // road vehicles repeat the cab numbers used in truck.
        var base = kind.base();
        // Tracked bases have no windscreen patch, so callers must handle a null result.
        if (base.tracked()) return null;
        double glassY;
        double glassHeight;
        double glassFront;
        double glassWidth;
        if (base.boat())
        {
            var marine = VehicleMarineProfile.of(kind);
            // Glass height and centre come straight from the marine glass band, and the patch sits
            // on the cabin front plane.
            glassHeight = marine.glassTop() - marine.glassBottom();
            glassY = marine.glassBottom() + glassHeight / 2.0;
            glassFront = marine.cabinFront();
            // Width leaves 0.04 on each side of the cabin for framing; a cabin half width of 0.6
            // gives 1.12.
            glassWidth = marine.cabinHalfWidth() * 2.0F - 0.08D;
        }
        else if (base.aircraft())
        {
            // Aircraft return early with a fixed 0.14 by 0.12 patch, because the cockpit profile
            // already supplies a tilted front centre and normal.
            var cockpit = VehicleAircraftGeometry.profile(kind).cockpit();
            var center = cockpit.frontCenter();
            var normal = cockpit.frontNormal();
            return new WindowProbe(new Vec3(center.x(), center.y(), center.z()),
                    new Vec3(normal.x(), normal.y(), normal.z()), 0.14D, 0.12D);
        }
        else
        {
            // Matches frontal in truck and cabinZ in details: 0.94 for the tractor, 1.77
            // otherwise.
            double cabinZ = base == VehicleKind.TRACTOR ? 0.94D : 1.77D;
            // Equals truck's cabinTop minus 0.105, so glassTop minus 0.02 below is truck's
            // windowTop and 1.44 is its windowBottom. With a seat height of 0.5 the glass runs
            // from 1.44 to 2.05: 0.61 high, centred at 1.745.
            double glassTop = base.seat().height() + 1.8D - 0.35D + 0.12D;
            glassHeight = glassTop - 0.02D - 1.44D;
            glassY = 1.44D + glassHeight / 2.0D;
            // The front pane sits half a cab run ahead, matching truck's windowHalfRun: 0.94 +
            // 0.53 = 1.47 for the tractor, 1.77 + 0.76 = 2.53 otherwise. The 1.645 width is the
            // pane width drawn there.
            glassFront = cabinZ + (base == VehicleKind.TRACTOR ? 0.53D : 0.76D);
            glassWidth = 1.645D;
        }
        // The patch is offset 0.32 to one side of centre and faces +z, with capped halves. For the
        // seat 0.5 example, width gives min(0.17, 0.329) = 0.17 and height gives min(0.14, 0.61 ×
        // 0.22 ≈ 0.134) ≈ 0.134.
        return new WindowProbe(new Vec3(0.32D, glassY, glassFront), new Vec3(0.0D, 0.0D, 1.0D),
                Math.min(0.17D, glassWidth / 5.0D), Math.min(0.14D, glassHeight * 0.22D));
    }

    /** Wheel poses and quad count recorded for the last rendered frame. */
    public record WheelFrame(int tick, List<VehicleWheelMotion.WheelPose> wheels, int quads)
    {
    }

    /** Barrel motion and emitted quads for a visible gun. */
    public record GunFrame(int tick, Vec3 muzzle, float recoil, int quads, boolean flash)
    {
    }

    /**
     * One texture serves every kind; Draw.vertex maps each colour to one of four atlas cells, so
     * materials are told apart by colour.
     */
    private static final ResourceLocation SKIN =
            new ResourceLocation("axiom", "textures/entity/transport_engineering.png");

    /**
     * Besides tinting, these values are compared in Draw.vertex to pick an atlas cell, and GLASS
     * also flags its vertices. Any colour not listed here, such as a kind's paint, falls into cell
     * 0.
     */
    private static final int DARK = -14402746, BLACK = -15392726, METAL = -5325116, GLASS = -10700085, WHITE = -2038052, RED = -2004403;

    /**
     * Weak keys let entries vanish once an entity is no longer referenced elsewhere. They are
     * written only by the render path here, so frame and gunFrame return null for an entity not
     * yet drawn, and gun entries exist only for armed kinds.
     */
    private static final Map<VehicleEntity, WheelFrame> FRAMES = new WeakHashMap<>();
    private static final Map<VehicleEntity, GunFrame> GUN_FRAMES = new WeakHashMap<>();

    /** Latest render-time wheel geometry. */
    public static WheelFrame frame(VehicleEntity v) { return FRAMES.get(v); }
    /** Latest render-time geometry for the mounted barrel. */
    public static GunFrame gunFrame(VehicleEntity v) { return GUN_FRAMES.get(v); }

    public VehicleRenderer(EntityRendererProvider.Context c)
    {
        super(c);
        f_114477_ = 2.4F;
    }

    @Override
    public ResourceLocation m_5478_(VehicleEntity e)
    {
        // Every entity gets the same skin regardless of kind.
        return SKIN;
    }

    @Override
    public void m_7392_(VehicleEntity v, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light)
    {
        // These outer transforms stay in effect for everything drawn in this method, wheels
        // included.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        if (v.kind().aircraft())
        {
            // Aircraft also pitch and bank.
            pose.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(partial, v.f_19860_, v.m_146909_())));
            // Bank is applied after pitch and, unlike pitch, is not interpolated with partial.
            pose.m_252781_(Axis.f_252403_.m_252977_(v.bank()));
        }
        // Move the model's lowest point to the entity origin.
        pose.m_85837_(0.0, -VehicleGeometry.modelBottom(v.kind()), 0.0);

        // The layer wrapper and Draw live for this one call; textures.finish is called only after
        // every primitive, wheels included.
        var textures = new TransportRenderLayers(buffers, SKIN);
        // Draw carries the packed light for every quad. The phase computed next mixes wheel path
        // and engine phase and wraps it, so 3700.5 becomes 100.5, while a negative sum stays
        // negative because Java's % keeps the dividend's sign; propellers turn by phase × 170
        // degrees.
        var draw = new Draw(pose, textures, light);
        // Animation phase from wheel travel plus engine phase, wrapped at 3600.
        float phase = (float) ((v.wheelMotion.path(partial) + v.enginePhase(partial)) % 3600.0);
        pose.m_85836_();
        // The body scale covers every part through the exhausts, including tracks, turret and gun,
        // but not the wheels.
        double bodyScale = v.kind().modelScale();
        pose.m_85841_((float) bodyScale, (float) bodyScale, (float) bodyScale);
        // Boats test the full kind, while truck and details switch on the base kind; the branches
        // are exclusive, so a kind gets exactly one body builder.
        if (v.kind().boat())
        {
            VehicleMarineRenderer.draw(draw, v, phase);
        }
        else if (v.kind().aircraft()) plane(draw, v, phase);
        else truck(draw, v, phase, partial);
        // Shared passes run after the body in this order. Each returns early or adds nothing for
        // kinds it does not handle: details skips boats and aircraft, and weapon skips unarmed
        // kinds.
        details(draw, v);
        weapon(draw, v, partial);
        largeDetails(draw, v);
        // Boats pass their full kind because exhausts reads the marine profile for them; other
        // kinds pass the base, so exhaust positions are shared per base.
        exhausts(draw, v.kind().boat() ? v.kind() : v.kind().base());
        pose.m_85849_();

        // Wheels are drawn outside the body scale.
        var poses = v.wheelMotion.poses(partial);
        // Each wheel is moved to its pivot, steered, and rolled by its rotation reduced modulo
        // 360, so 725 degrees draws as 5.
        for (var pivot : poses)
        {
            var wheel = pivot.wheel();
            draw.pose.m_85836_();
            draw.pose.m_252880_(wheel.x(), wheel.y(), wheel.z());
            draw.pose.m_252781_(Axis.f_252436_.m_252977_(pivot.steerDegrees()));
            draw.wheel(0, 0, 0, wheel.radius(), wheel.width(), (float) (pivot.rotationDegrees() % 360.0D));
            draw.pose.m_85849_();
        }
        // draw.quads here counts every body, detail, weapon, flash, exhaust and wheel quad of the
        // frame, so WheelFrame.quads is the whole model's total, not only the wheels'.
        FRAMES.put(v, new WheelFrame(v.f_19797_, poses, draw.quads));

        // Layers are flushed before the outer transforms close and before the base renderer runs.
        textures.finish();
        pose.m_85849_();
        super.m_7392_(v, yaw, partial, pose, buffers, light);
    }

    private void plane(Draw draw, VehicleEntity vehicle, float phase)
    {
        var kind = vehicle.kind();
        var base = kind.base();
        // largePlane selects the cargo layout (white skin, wing engine pods, roof strakes) instead
        // of the single-engine fighter parts.
        boolean cargo = base.largePlane();
        int paint = kind.color;
        var profile = VehicleAircraftGeometry.profile(kind);
        float neckY = profile.centerY();

        // Fuselage and airframe panels.
        var fuselage = VehicleFuselageGeometry.panels(kind);
        // Cargo planes ignore the kind colour for the skin but still use it for pods and pylons
        // through paint.
        int skin = cargo ? WHITE : paint;
        for (var panel : fuselage)
        {
            // Each panel's surface picks its colour, with body and door sharing the skin; the
            // switch expression must cover every Surface constant.
            draw.panel(panel, switch (panel.surface())
            {
                case BODY, DOOR -> skin;
                case GLASS -> GLASS;
                case FRAME -> DARK;
            });
        }
        // Airframe panels from the aircraft profile use the same colour mapping as the fuselage
        // panels.
        for (var panel : VehicleAircraftGeometry.panels(kind))
        {
            draw.panel(panel, switch (panel.surface())
            {
                case BODY, DOOR -> skin;
                case GLASS -> GLASS;
                case FRAME -> DARK;
            });
        }

        // Wingtips, ailerons, engines and main gear on each side.
        for (int side : new int[]{-1, 1})
        {
            // Tip height follows the wing rise: cargo tips sit 0.28 above wingY and fighter tips
            // 0.12, the same rise aircraftAileron scales by its 58% and 90% fractions.
            float tipY = profile.wingY() + (cargo ? 0.28F : 0.12F);
            float tipZ = cargo ? -1.45F : -2.23F;
            draw.box(side * (profile.span() / 2.0F - 0.04F), tipY, tipZ, 0.12F, 0.09F, 0.19F, DARK);
            // A light sits just past the tip, RED on the −x side and a different fixed colour on
            // +x.
            draw.box(side * (profile.span() / 2.0F + 0.023F), tipY, tipZ, 0.02F, 0.065F, 0.12F, side < 0 ? RED : -8719435);
            aircraftAileron(draw, kind, side, vehicle.bank());

            if (cargo)
            {
                // The inner pod sits 2.08 from centre with three blades; heavy transports add an
                // outer four-blade pod at 3.67, slung 0.15 higher.
                propellerEngine(draw, side * 2.08F, 1.37F, 0.65F, 1.85F, 0.31F, profile.wingY(), phase, paint, 3);
                if (kind == VehicleKind.HEAVY_TRANSPORT_PLANE)
                {
                    propellerEngine(draw, side * 3.67F, 1.30F, 0.15F, 1.65F, 0.27F, profile.wingY() + 0.15F, phase, paint, 4);
                }
            }
            else
            {
                // Fighter engine: a long dark nacelle along z with a metal ring and a black disc
                // stacked at its −z end, then a paint box and paint-and-dark boxes further out.
                draw.cylinder(side * 0.40F, 1.07F, -2.10F, 0.29F, 1.42F, DARK, 2);
                draw.cylinder(side * 0.40F, 1.07F, -2.86F, 0.25F, 0.12F, METAL, 2);
                draw.cylinder(side * 0.40F, 1.07F, -2.925F, 0.18F, 0.016F, BLACK, 2);
                draw.box(side * 0.67F, 1.04F, -1.65F, 0.15F, 0.28F, 0.65F, paint);
                draw.box(side * 1.35F, 1.00F, 0.10F, 0.12F, 0.14F, 0.55F, paint);
                draw.box(side * 1.35F, 0.87F, 0.10F, 0.12F, 0.20F, 1.50F, DARK);
            }

            // Main landing gear.
            float gearRoot = Math.max(0.995F, neckY - 0.16F);
            // The strut runs from 0.085 up to gearRoot, so its centre is the midpoint and its
            // height the span. gearRoot is at least 0.995; a centerY of 1.3 gives 1.14.
            draw.box(side * 0.67F, (0.085F + gearRoot) / 2F, -0.70F, 0.09F, gearRoot - 0.085F, 0.09F, METAL);
            draw.box(side * 0.50F, neckY - 0.20F, -0.70F, 0.42F, 0.08F, 0.12F, METAL);
            draw.cylinder(side * 0.67F, 0.59F, -0.70F, 0.085F, 0.38F, WHITE, 1);
            draw.box(side * 0.76F, 0.65F, -0.70F, 0.11F, 0.13F, 0.34F, DARK);
            draw.box(side * 0.755F, 0.85F, -0.72F, 0.21F, 0.06F, 0.12F, METAL);
            draw.box(side * 0.80F, 1.00F, -0.72F, 0.055F, 0.50F, 0.57F, skin);
        }

        // The nose strut root follows the fuselage underside at z 1.75: centre minus 0.8 of the
        // local radius plus 0.05, floored at 0.96. With centerY 1.3 and radius 0.4 that is 1.3 −
        // 0.32 + 0.05 = 1.03.
        float noseGearRoot = Math.max(0.96F, neckY - 0.80F * VehicleAircraftGeometry.radiusAt(kind, 1.75F) + 0.05F);
        draw.box(0, (0.14F + noseGearRoot) / 2F, 1.75F, 0.08F, noseGearRoot - 0.14F, 0.08F, METAL);
        draw.cylinder(0, 0.60F, 1.75F, 0.068F, 0.52F, WHITE, 1);
        draw.box(0.12F, 0.82F, 1.75F, 0.025F, 0.25F, 0.32F, skin);

        var cockpit = profile.cockpit();
        // Cockpit panel below the glazing.
        draw.box(0, cockpit.bottom() + 0.035F, cockpit.front() - 0.36F, 0.71F, 0.10F, 0.22F, DARK);
        // The screen sits 0.065 above the panel's centre and slightly further aft, both measured
        // from the cockpit bounds.
        draw.box(0, cockpit.bottom() + 0.10F, cockpit.front() - 0.41F, 0.25F, 0.06F, 0.025F, GLASS);

        if (cargo)
        {
            // Three roof strakes at z −2.90, −3.20 and −3.50, each lifted onto the 0.8-squashed
            // fuselage top at its own station.
            for (int index = 0; index < 3; index++)
            {
                float z = -2.90F - index * 0.30F;
                float top = VehicleAircraftGeometry.radiusAt(kind, z);
                draw.box(0, neckY + 0.8F * top + 0.025F, z, 0.28F, 0.04F, 0.10F, paint);
            }
        }
        // The expedition plane adds parts at the nose (z 2.40 to 2.59), plus a white cylinder with
        // a metal box above it at x ±1.24 on each side.
        if (kind == VehicleKind.EXPEDITION_PLANE)
        {
            draw.box(0, 0.95F, 2.40F, 0.28F, 0.30F, 0.32F, DARK);
            draw.cylinder(0, 0.78F, 2.43F, 0.18F, 0.30F, METAL, 2);
            draw.cylinder(0, 0.78F, 2.59F, 0.115F, 0.018F, GLASS, 2);
            for (int side : new int[]{-1, 1})
            {
                draw.cylinder(side * 1.24F, 1.18F, -0.12F, 0.17F, 1.70F, WHITE, 2);
                draw.box(side * 1.24F, 1.60F, -0.12F, 0.14F, 0.65F, 0.45F, METAL);
            }
        }
    }

    /**
     * Draws a nacelle along z, a spinner ring and cap at its +z end, a pylon up to the wing, and
     * the spinning blade set. The pylon spans from 0.75 radius above the axis to 0.035 above
     * pylonBottomY, centred between them. With y 1.37, radius 0.31 and wingY 1.9 it runs from
     * 1.6025 to 1.935, 0.3325 high.
     */
    private static void propellerEngine(Draw draw, float x, float y, float z, float length, float radius,
            float pylonBottomY, float phase, int paint, int blades)
    {
        draw.cylinder(x, y, z, radius, length, DARK, 2);
        draw.cylinder(x, y, z + length / 2.0F + 0.055F, radius * 0.89F, 0.12F, METAL, 2);
        draw.cylinder(x, y, z + length / 2.0F + 0.135F, radius * 0.36F, 0.09F, METAL, 2);
        float top = y + radius * 0.75F;
        float pylonTop = pylonBottomY + 0.035F;
        draw.box(x, (top + pylonTop) / 2F, z - 0.24F, 0.21F, pylonTop - top, 0.59F, paint);
        draw.pose.m_85836_();
        // The blade hub sits 0.175 past the nacelle's front end.
        draw.pose.m_252880_(x, y, z + length / 2.0F + 0.175F);
        draw.pose.m_252781_(Axis.f_252403_.m_252977_(phase * 170.0F));
        // Each 360/blades turn builds on the previous one, because nothing is undone between
        // blades. Three blades therefore sit at 120, 240 and 360 degrees past the spin angle.
        for (int blade = 0; blade < blades; blade++)
        {
            draw.pose.m_252781_(Axis.f_252403_.m_252977_(360.0F / blades));
            // A blade is a black bar from 0.02 to 0.84 off the hub, with a white band near its
            // tip.
            draw.box(0, 0.43F, 0, 0.11F, 0.82F, 0.045F, BLACK);
            draw.box(0, 0.81F, 0, 0.13F, 0.08F, 0.045F, WHITE);
        }
        draw.pose.m_85849_();
    }

    /**
     * Places a flap on the trailing edge between 58% and 90% of the way from x 0.53 to the tip,
     * hinged by a fraction of the bank. With a span of 10, the inner end is at 0.53 + 4.47 × 0.58
     * ≈ 3.12 and the outer at ≈ 4.55, times side.
     */
    private static void aircraftAileron(Draw draw, VehicleKind kind, int side, float bank)
    {
        var profile = VehicleAircraftGeometry.profile(kind);
        boolean fighter = !kind.largePlane();
        float innerT = 0.58F;
        float outerT = 0.90F;
        float innerX = side * (0.53F + (profile.span() / 2.0F - 0.53F) * innerT);
        float outerX = side * (0.53F + (profile.span() / 2.0F - 0.53F) * outerT);
        // Trailing-edge z and rise are interpolated at the same fractions, using fighter or
        // large-plane edge values, so the flap follows the swept, raised edge.
        float innerZ = Mth.m_14179_(innerT, fighter ? -1.65F : -1.38F, fighter ? -2.76F : -1.94F);
        float outerZ = Mth.m_14179_(outerT, fighter ? -1.65F : -1.38F, fighter ? -2.76F : -1.94F);
        float innerY = profile.wingY() + innerT * (fighter ? 0.12F : 0.28F);
        float outerY = profile.wingY() + outerT * (fighter ? 0.12F : 0.28F);
        // The hinge axis runs from the inner to the outer flap end. The flap turns about it by
        // side × bank × 0.6 degrees after being moved to the inner end.
        var hinge = new Vector3f(outerX - innerX, outerY - innerY, outerZ - innerZ).normalize();
        draw.pose.m_85836_();
        draw.pose.m_252880_(innerX, innerY, innerZ);
        draw.pose.m_252781_(new Quaternionf().rotationAxis((float) Math.toRadians(side * bank * 0.6F), hinge));
        // Far corners are relative to the inner end, so the sheet's front edge lies on the hinge
        // line, 0.018 above it, and the sheet reaches 0.22 rearward.
        float dx = outerX - innerX;
        float dy = outerY - innerY;
        float dz = outerZ - innerZ;
        // A thin flap sheet, drawn once facing each way.
        var top = new VehicleFuselageGeometry.Panel(List.of(
                new VehicleFuselageGeometry.Point(0.0F, 0.018F, 0.0F),
                new VehicleFuselageGeometry.Point(0.0F, 0.018F, -0.22F),
                new VehicleFuselageGeometry.Point(dx, dy + 0.018F, dz - 0.22F),
                new VehicleFuselageGeometry.Point(dx, dy + 0.018F, dz)), VehicleFuselageGeometry.Surface.FRAME);
        draw.panel(top, DARK);
        // Reversing a copy of the vertices reverses the winding, so panel computes the opposite
        // normal for the second sheet.
        ArrayList<VehicleFuselageGeometry.Point> reverse = new ArrayList<>(top.vertices());
        Collections.reverse(reverse);
        draw.panel(new VehicleFuselageGeometry.Panel(reverse, top.surface()), DARK);
        draw.pose.m_85849_();
    }

    /**
     * Piecewise-linear radius along z through five stations from tail to nose. For length 4 and
     * width 1 the stations are −2, −1.12, 0.76, 1.52 and 2, and z 0 falls in the second segment: f
     * = 1.12 / 1.88 ≈ 0.596, so the radius is 0.78 + 0.22 × 0.596 ≈ 0.911.
     */
    private static float fuselageRadius(float length, float width, float z)
    {
        float[] z0 = { -length * 0.50F, -length * 0.28F, length * 0.19F, length * 0.38F, length * 0.50F };
        float[] r = { width * 0.22F, width * 0.78F, width, width * 0.63F, 0.018F };
        // The first segment whose upper station reaches z wins; z behind the tail clamps to the
        // first radius, and anything past the nose returns the fixed 0.018 tip radius.
        for (int i = 0; i < 4; i++)
        {
            if (z <= z0[i + 1])
            {
                float f = Mth.m_14036_((z - z0[i]) / (z0[i + 1] - z0[i]), 0.0F, 1.0F);
                return Mth.m_14179_(f, r[i], r[i + 1]);
            }
        }
        return r[4];
    }

    /**
     * Draws both track belts, end caps, fender shelves and inner beams for the tracked base; truck
     * calls it inside the body scale.
     */
    private void tracks(Draw draw, VehicleEntity vehicle, float partial)
    {
        for (int side : new int[]{-1, 1})
        {
            // Average rolled arc length of this side's wheels: angle in radians times radius,
            // divided by the body scale because links are drawn inside it while wheels are not.
            // Wheels at x exactly 0 match neither side, and a side with no wheels gets 0. Two
            // wheels at 90° with radius 0.4 and scale 1 give π/2 × 0.4 ≈ 0.628.
            double travel = vehicle.wheelMotion.poses(partial).stream()
                    .filter(pose -> Math.signum(pose.wheel().x()) == side)
                    .mapToDouble(pose -> Math.toRadians(pose.rotationDegrees())
                            * pose.wheel().radius() / vehicle.kind().modelScale())
                    .average().orElse(0.0D);
            int count = 0;

            // Track links around the loop, shifted by this side's average wheel travel.
            for (var link : VehicleTrackGeometry.links(travel))
            {
                // Each link is placed at x ±1.12 and at its own y and z on the loop, then pitched
                // to follow it.
                draw.pose.m_85836_();
                draw.pose.m_85837_(side * 1.12, link.y(), link.z());
                draw.pose.m_252781_(Axis.f_252529_.m_252977_(link.pitch()));
                draw.box(0, 0, 0, 0.54F, 0.06F, 0.181F, -10918809);
                draw.box(0, -0.038F, 0, 0.49F, 0.018F, 0.047F, -7892853);
                draw.box(side * 0.285F, 0, 0, 0.032F, 0.052F, 0.065F, METAL);
                // Every other link, counting per side from the first one returned, gets a raised
                // dark block.
                if (count++ % 2 == 0)
                {
                    draw.box(0, 0.055F, 0, 0.06F, 0.06F, 0.08F, DARK);
                }
                draw.pose.m_85849_();
            }
            for (int end : new int[]{-1, 1})
            {
                // Metal caps at z ±1.66 on the outer face of each belt, in the same axis-0
                // orientation as the wheel discs.
                draw.cylinder(side * 1.38F, VehicleGeometry.TRACK_Y, end * 1.66F, 0.16F, 0.035F, METAL, 0);
            }
            // A 3.48-long shelf over the belt in the kind colour.
            draw.box(side * 1.12F, 0.84F, 0.00F, 0.61F, 0.07F, 3.48F, vehicle.kind().color);
            for (int beam = 0; beam < 3; beam++)
            {
                draw.box(side * 0.86F, 0.65F, -1.15F + beam * 1.15F, 0.20F, 0.10F, 0.13F, DARK);
            }
        }
    }

    /**
     * Builds road vehicles and the tracked base from the base kind. A shared chassis comes first,
     * then either the tracked hull with its turret or a cab followed by the kind's rear body, and
     * last the rear lamps on every branch. Length sets chassis and lamp positions: 3.70 for the
     * tractor, 4.70 for the tracked base, 6.20 for the others.
     */
    private void truck(Draw draw, VehicleEntity vehicle, float phase, float partial)
    {
        var kind = vehicle.kind().base();
        int paint = vehicle.kind().color;
        boolean tractor = kind == VehicleKind.TRACTOR;
        boolean armored = kind == VehicleKind.ARMORED;
        float length = tractor ? 3.70F : armored ? 4.70F : 6.20F;
        // Chassis parts scale with length: 6.20 gives a 5.518-long frame and a 5.146-long centre
        // beam.
        draw.box(0, 0.62F, 0, 1.75F, 0.25F, length * 0.89F, DARK);
        draw.box(0, 0.45F, 0, 0.65F, 0.18F, length * 0.83F, METAL);
        if (armored)
        {
            // Tracks are drawn before the hull, so they use the body transform without the turret
            // rotation.
            tracks(draw, vehicle, partial);
            draw.box(0, 1.03F, 0, 2.08F, 0.64F, 3.92F, paint);
            draw.box(0, 1.40F, -0.14F, 1.73F, 0.15F, 2.95F, paint);
            draw.pose.m_85836_();
            draw.pose.m_85837_(0.0, 1.49, -0.3);
            // The turret follows the aim yaw.
            float turretDegrees = vehicle.aimYaw();
            // Aim yaw is negated like the entity yaw at the top of render; weapon applies the same
            // negated yaw again at its own pivot, so turret and gun turn together.
            draw.pose.m_252781_(Axis.f_252436_.m_252977_(-turretDegrees));
            draw.cylinder(0, 0.03F, 0, 0.81F, 0.20F, DARK, 1);
            draw.box(0, 0.30F, 0, 1.35F, 0.57F, 1.35F, paint);
            draw.box(0.48F, 0.53F, -0.05F, 0.26F, 0.12F, 0.35F, GLASS);
            draw.box(-0.52F, 0.81F, -0.42F, 0.035F, 1.10F, 0.035F, METAL);
            draw.pose.m_85849_();
        }
        else
        {
            float frontal = tractor ? 0.94F : 1.77F;
            // Roof height is the same seat-based expression windowProbe uses, plus 0.105.
            // cabinLift is how far the roof sits above 1.98: a seat height of 0.5 gives 2.175 and
            // a lift of 0.195.
            float cabinTop = (float) (kind.seat().height() + 1.8D - 0.35D + 0.12D + 0.105D);
            float cabinLift = cabinTop - 1.98F;
            draw.box(0, 1.02F, frontal, 1.80F, 0.66F, tractor ? 1.15F : 1.65F, paint);
            // The roof slab sits 0.10 behind the cab centre and is slightly wider and longer than
            // the lower cab.
            draw.box(0, cabinTop, frontal - 0.10F, 1.87F, 0.21F,
                    tractor ? 1.26F : 1.83F, paint);

            // Cab window glass, pillars and sills.
            float windowBottom = 1.44F;
            // The window top stops 0.125 below the roof centre. With the seat 0.5 example it is
            // 2.05, giving a 0.61-high pane centred at 1.745, the values windowProbe reports.
            float windowTop = cabinTop - 0.125F;
            float windowY = (windowBottom + windowTop) / 2.0F;
            float windowHeight = windowTop - windowBottom;
            // Half the cab length along z; the rear and front panes sit at frontal minus and plus
            // this value.
            float windowHalfRun = tractor ? 0.53F : 0.76F;
            for (int side : new int[]{-1, 1})
            {
                for (int corner : new int[]{-1, 1})
                {
                    // Four corner pillars run from 1.35 up to the roof slab's underside and are
                    // centred on their midpoint.
                    draw.box(side * 0.86F, (1.35F + cabinTop - 0.105F) / 2F,
                            frontal + corner * windowHalfRun,
                            0.075F, cabinTop - 0.105F - 1.35F, 0.07F, paint);
                }
            }
            for (int corner : new int[]{-1, 1})
            {
                // Corner −1 is the rear pane and +1 the front; each gets a sill below.
                draw.box(0.00F, windowY, frontal + corner * windowHalfRun, 1.645F, windowHeight, 0.02F,
                        GLASS);
                draw.box(0.00F, 1.395F, frontal + corner * windowHalfRun, 1.80F, 0.09F, 0.07F, paint);
            }
            // A dark divider sits just ahead of the front pane.
            draw.box(0.00F, windowY, frontal + windowHalfRun + 0.016F, 0.04F, windowHeight, 0.03F,
                    DARK);
            for (int side : new int[]{-1, 1})
            {
                // Side glass runs the cab length less 0.07, so it stops inside the corner pillars.
                draw.box(side * 0.86F, windowY, frontal, 0.02F, windowHeight,
                        windowHalfRun * 2.0F - 0.07F, GLASS);
                draw.box(side * 0.86F, 1.395F, frontal, 0.075F, 0.09F, windowHalfRun * 2.0F,
                        paint);
                // A dark box outside each front corner at x ±1.06, with two metal arms above and
                // below its centre reaching back to the cab side.
                draw.box(side * 1.06F, windowY, frontal + windowHalfRun - 0.04F, 0.22F, 0.25F,
                        0.08F, DARK);
                for (float offset : new float[]{-0.085F, 0.085F})
                {
                    draw.box(side * 0.949F, windowY + offset, frontal + windowHalfRun - 0.04F,
                            0.19F, 0.035F, 0.035F, METAL);
                }

                // Housings sit 0.08 ahead of the front pane; the lens is a further 0.105 forward,
                // so it stands out of the housing's front face.
                float headlight = frontal + (tractor ? 0.61F : 0.84F);
                draw.box(side * 0.69F, 0.93F, headlight, 0.36F, 0.24F, 0.19F, DARK);
                draw.box(side * 0.69F, 0.93F, headlight + 0.105F, 0.28F, 0.15F, 0.035F, -4680);
                draw.box(side * 0.94F, 0.70F, frontal, 0.16F, 0.10F, 1.48F, METAL);
            }
            // A metal bar across the front at 47% of length, 2.914 for the 6.20 length.
            draw.box(0, 0.67F, length * 0.47F, 1.90F, 0.20F, 0.16F, METAL);
            // Dark grille backing, then five bars from x −0.37 to 0.35 in 0.18 steps, 0.03 in
            // front of it.
            draw.box(0, 1.05F, frontal + (tractor ? 0.60F : 0.85F), 0.92F, 0.43F, 0.04F, DARK);
            for (int bar = 0; bar < 5; bar++)
            {
                draw.box(-0.37F + bar * 0.18F, 1.05F, frontal + (tractor ? 0.63F : 0.88F), 0.04F, 0.36F, 0.04F, METAL);
            }

            // Roof lamp, raised with the cab roof.
            float lampRest = 2.16F;
            // The lamp keeps its 2.16 rest height relative to a 1.98 roof, so it rides up by
            // cabinLift.
            draw.box(0, lampRest + cabinLift, frontal - 0.08F, 0.41F, 0.16F, 0.23F, -1662402);
            for (int side : new int[]{-1, 1})
            {
                draw.box(side * 0.84F, 0.53F, 0, 0.36F, 0.28F, 0.71F, DARK);
            }
            // The tanker and the tractor are tested against the base kind; the heavy hauler is
            // tested against the full kind. Anything else gets the box body.
            if (kind == VehicleKind.TANKER_TRUCK)
            {
                // A tank along z with three paint bands, a top hatch and rail, and on the +x side
                // two upright posts with rails and six rungs.
                draw.cylinder(0, 1.64F, -1.12F, 0.86F, 3.44F, METAL, 2);
                for (float z : new float[] { -2.46F, -1.16F, 0.12F })
                {
                    draw.cylinder(0, 1.64F, z, 0.875F, 0.10F, paint, 2);
                }
                draw.box(0, 2.54F, -1.10F, 0.36F, 0.15F, 0.65F, DARK);
                draw.box(0, 2.45F, -1.10F, 0.045F, 0.05F, 2.90F, paint);
                for (float z : new float[] { -1.48F, -1.02F })
                {
                    draw.box(0.98F, 1.76F, z, 0.045F, 1.47F, 0.045F, METAL);
                    for (float y : new float[] { 1.25F, 2.00F })
                    {
                        draw.box(0.815F, y, z, 0.37F, 0.045F, 0.045F, DARK);
                    }
                }
                for (int rung = 0; rung < 6; rung++)
                {
                    draw.box(0.98F, 1.09F + rung * 0.26F, -1.25F, 0.055F, 0.045F, 0.48F, METAL);
                }
            }
            else if (tractor)
            {
                // Tractor: a rear hood and a wide metal bar with seven dark tines from x −1.05 to
                // 1.05.
                draw.box(0, 1.12F, -0.90F, 1.65F, 0.65F, 1.35F, paint);
                draw.box(0, 0.78F, -1.94F, 2.50F, 0.16F, 0.55F, METAL);
                for (int tooth = 0; tooth < 7; tooth++)
                {
                    draw.box(-1.05F + tooth * 0.35F, 0.53F, -2.10F, 0.06F, 0.52F, 0.31F, DARK);
                }
            }
            else if (vehicle.kind() == VehicleKind.HEAVY_HAULER)
            {
                // Because this test uses the full kind, other kinds on this base fall to the box
                // body. Here the bed is open, with ribbed side walls and end walls at z −2.98 and
                // 0.66.
                draw.box(0, 1.13F, -1.15F, 2.08F, 0.17F, 3.70F, DARK);
                for (int side : new int[] { -1, 1 })
                {
                    draw.box(side * 1.00F, 1.72F, -1.15F, 0.13F, 1.12F, 3.70F, paint);
                    for (int rib = 0; rib < 6; rib++)
                    {
                        draw.box(side * 1.08F, 1.73F, -2.65F + rib * 0.58F, 0.09F, 1.07F, 0.09F, METAL);
                    }
                }
                draw.box(0, 1.72F, -2.98F, 2.05F, 1.12F, 0.13F, paint);
                draw.box(0, 1.72F, 0.66F, 2.05F, 1.12F, 0.13F, paint);
            }
            else
            {
                // Default box body: a white roof, nine white ribs per side, and dark and metal
                // vertical strips on the rear face.
                draw.box(0, 1.58F, -1.25F, 1.95F, 1.63F, 3.33F, paint);
                draw.box(0, 2.43F, -1.25F, 2.02F, 0.11F, 3.41F, WHITE);
                for (int side : new int[] { -1, 1 })
                {
                    for (int rib = 0; rib < 9; rib++)
                    {
                        draw.box(side * 0.99F, 1.57F, -2.72F + rib * 0.37F, 0.04F, 1.50F, 0.035F, WHITE);
                    }
                }
                draw.box(0, 1.57F, -2.94F, 0.045F, 1.47F, 0.04F, DARK);
                draw.box(-0.38F, 1.52F, -2.96F, 0.04F, 1.28F, 0.05F, METAL);
                draw.box(0.38F, 1.52F, -2.96F, 0.04F, 1.28F, 0.05F, METAL);
            }
        }
        // Lamp housings with red lenses sit 46% of length behind centre on every branch, the
        // tracked base included.
        for (int side : new int[]{-1, 1})
        {
            draw.box(side * 0.82F, 0.74F, -length * 0.46F, 0.26F, 0.32F, 0.30F, DARK);
            draw.box(side * 0.82F, 0.83F, -length * 0.46F - 0.16F, 0.20F, 0.16F, 0.035F, RED);
        }
    }

    /**
     * Draws the mounted gun for armed kinds and stores its GunFrame. The gun is moved to the mount
     * pivot and yawed by aim; boats then get a yaw-only mount, and pitch and recoil come last, so
     * the barrel follows both aim angles.
     */
    private void weapon(Draw draw, VehicleEntity vehicle, float partial)
    {
        if (!vehicle.kind().armed) return;
        // The count taken before the gun lets the frame report just the gun's quads.
        int quadsBeforeWeapon = draw.quads;
        var mount = VehicleArmament.mount(vehicle.kind());
        var pivot = mount.pivot();
        draw.pose.m_85836_();
        draw.pose.m_85837_(pivot.f_82479_, pivot.f_82480_, pivot.f_82481_);
        draw.pose.m_252781_(Axis.f_252436_.m_252977_(-vehicle.aimYaw()));
        if (vehicle.kind().boat())
        {
            draw.cylinder(0, -0.13F, 0, 0.23F, 0.09F, DARK, 1);
            for (int side : new int[] { -1, 1 })
            {
                draw.box(side * 0.14F, -0.055F, 0, 0.07F, 0.21F, 0.18F, vehicle.kind().color);
            }
            draw.cylinder(0, 0, 0, 0.07F, 0.38F, METAL, 0);
        }
        // Pitch comes after the boat mount is drawn, so the mount stays level.
        draw.pose.m_252781_(Axis.f_252529_.m_252977_(vehicle.aimPitch()));
        // Recoil moves the barrel back along its axis after the aim rotations.
        float recoil = vehicle.recoil(partial) * 0.24F;
        // A recoil value of 0.5 becomes 0.12 along −z in the pitched frame.
        draw.pose.m_252880_(0, 0, -recoil);
        float barrelLength = (float) mount.length();
        float barrelRadius = (float) mount.barrelRadius();
        // The barrel runs from the pivot at z 0 to barrelLength, so its centre is at half its
        // length.
        draw.cylinder(0, 0, barrelLength / 2.0F, barrelRadius, barrelLength, DARK, 2);
        // Muzzle brake and bore.
        draw.cylinder(0, 0, barrelLength - 0.14F, barrelRadius * 1.45F, 0.28F, BLACK, 2);
        draw.cylinder(0, 0, barrelLength + 0.005F, barrelRadius * 0.72F, 0.012F, BLACK, 2);
        // A metal block under the barrel, three barrel radii wide.
        draw.box(0, -barrelRadius * 1.35F, 0.22F, barrelRadius * 3.0F, barrelRadius, 0.48F, METAL);

        if (vehicle.muzzleFlash())
        {
            // The flash is drawn at full brightness.
            var hot = new Draw(draw.pose, draw.layers, 15728880);
            // The flash Draw shares the pose and layers but has its own counter, so its quads are
            // added back below; without that, WheelFrame and GunFrame totals would miss them.
            hot.cylinder(0, 0, barrelLength + 0.09F, barrelRadius * 2.4F, 0.17F, -9852, 2);
            hot.cylinder(0, 0, barrelLength + 0.22F, barrelRadius * 1.3F, 0.19F, -2609, 2);
            draw.quads += hot.quads;
        }
        // The muzzle comes from VehicleArmament.pose, not from these render transforms, and the
        // recorded recoil is already scaled by 0.24.
        GUN_FRAMES.put(vehicle, new GunFrame(vehicle.f_19797_,
                VehicleArmament.pose(vehicle).muzzle(), recoil,
                draw.quads - quadsBeforeWeapon, vehicle.muzzleFlash()));
        draw.pose.m_85849_();
    }

    /** Height of the fuselage surface at lateral offset x and position z. */
    private static float fuselageTop(float length, float width, float y, float z, float x)
    {
        // Approximates the 0.8-squashed top by three 30-degree chords from the side (0°) to the
        // crown (90°), using the lateral distance clamped to the radius. For x = 0.9r the first
        // chord, from r to r·cos30 ≈ 0.866r, matches: fraction 0.1 / 0.134 ≈ 0.746, so the height
        // is y + 0.8r × 0.373 ≈ y + 0.298r.
        float radius = fuselageRadius(length, width, z);
        float distance = Math.min(Math.abs(x), radius);
        for (int strip = 0; strip < 3; strip++)
        {
            double startAngle = strip * Math.PI / 6.0D;
            double endAngle = (strip + 1) * Math.PI / 6.0D;
            float startX = radius * (float) Math.cos(startAngle);
            float endX = radius * (float) Math.cos(endAngle);
            if (distance >= endX)
            {
                float fraction = (startX - distance) / (startX - endX);
                return y + 0.8F * radius * Mth.m_14179_(fraction,
                        (float) Math.sin(startAngle),
                        (float) Math.sin(endAngle));
            }
        }
        // Reached when the distance is inside the last chord's end, on or near the centre line,
        // giving the full crown height.
        return y + 0.8F * radius;
    }

    /**
     * Places a flap between 23% and 46% of the span, with its trailing-edge z interpolated from
     * −0.10 at x 0.45 toward −1.48 at the tip. It turns by side × bank × 0.6 degrees about the
     * line joining its ends. For span 8 the inner end at 1.84 gives t ≈ 0.391 and z ≈ −0.64.
     */
    private static void controlSurface(Draw draw, int side, float span, float hingeY, float bank)
    {
        float inner = side * span * 0.23F;
        float outer = side * span * 0.46F;
        float innerBack = Mth.m_14179_((Math.abs(inner) - 0.45F) / (span * 0.50F - 0.45F), -0.10F, -1.48F);
        float outerBack = Mth.m_14179_((Math.abs(outer) - 0.45F) / (span * 0.50F - 0.45F), -0.10F, -1.48F);
        var hinge = new Vector3f(outer - inner, 0.0F, outerBack - innerBack).normalize();
        draw.pose.m_85836_();
        draw.pose.m_252880_(inner, hingeY + 0.06F, innerBack + 0.10F);
        draw.pose.m_252781_(new Quaternionf().rotationAxis(
                (float) Math.toRadians(side * bank * 0.6F), hinge));
        // A wing slab from 0 to the outer offset, its chord 0.14 behind to 0.12 ahead of the hinge
        // line at each end.
        draw.wing(0, outer - inner, 0, -0.14F, 0.12F, outerBack - innerBack - 0.14F,
                outerBack - innerBack + 0.12F, 0.035F, DARK);
        draw.pose.m_85849_();
    }

    /**
     * Adds extra parts keyed on the full kind, after details and weapon; kinds other than the two
     * listed get nothing.
     */
    private void largeDetails(Draw draw, VehicleEntity vehicle)
    {
        int paint = vehicle.kind().color;
        switch (vehicle.kind())
        {
            // Heavy hauler: a centre shaft with housing, two side cylinders and paint boxes, a
            // roof plate and a low dark rear block.
            case HEAVY_HAULER ->
            {
                draw.cylinder(0, 0.50F, 0.68F, 0.075F, 2.06F, METAL, 0);
                draw.cylinder(0, 0.50F, 0.68F, 0.17F, 0.28F, DARK, 0);
                for (int side : new int[] { -1, 1 })
                {
                    draw.cylinder(side * 0.62F, 0.97F, -0.60F, 0.12F, 1.45F, METAL, 2);
                    draw.box(side * 1.09F, 0.89F, 0.67F, 0.24F, 0.10F, 0.74F, paint);
                }
                draw.box(0, 2.35F, 0.60F, 2.18F, 0.10F, 0.57F, paint);
                draw.box(0, 0.45F, -2.90F, 0.60F, 0.16F, 0.31F, DARK);
            }
            // Heavy tank: five armour pads per side from z −1.53 to 1.07 in 0.65 steps, a dark
            // rear block each side, and a deck plate with six grooves.
            case HEAVY_TANK ->
            {
                for (int side : new int[] { -1, 1 })
                {
                    for (int pad = 0; pad < 5; pad++)
                    {
                        draw.box(side * 1.18F, 1.03F, -1.53F + pad * 0.65F, 0.20F, 0.48F, 0.56F, paint);
                    }
                    draw.box(side * 0.90F, 1.15F, -2.08F, 0.32F, 0.45F, 0.19F, DARK);
                }
                draw.box(0, 1.46F, -1.45F, 1.40F, 0.11F, 0.70F, METAL);
                for (int groove = 0; groove < 6; groove++)
                {
                    draw.box(-0.57F + groove * 0.23F, 1.54F, -1.45F, 0.10F, 0.045F, 0.60F, DARK);
                }
            }
            default ->
            {
            }
        }
    }

    /**
     * Each exhaust is a pipe between base and tip, a wider metal lip and a thin black disc at the
     * tip. A pipe counts as vertical when its ends differ by more than 0.01 in y; that sets the
     * cylinder axis and how the disc is nudged, 0.021 up for stacks and 0.021 toward −z otherwise.
     */
    private void exhausts(Draw draw, VehicleKind rendered)
    {
        for (var exhaust : rendered.boat()
                ? List.of(VehicleMarineProfile.of(rendered).exhaust())
                : VehicleGeometry.exhausts(rendered))
        {
            var base = exhaust.base();
            var tip = exhaust.tip();
            // The pipe centre is the midpoint and its length the distance between the ends: base
            // (0.8, 1.0, 1.5) and tip (0.8, 2.2, 1.5) give centre y 1.6 and length 1.2.
            var midpoint = base.m_82549_(tip).m_82490_(0.5D);
            boolean vertical = Math.abs(tip.f_82480_ - base.f_82480_) > 0.01D;
            draw.cylinder((float) midpoint.f_82479_, (float) midpoint.f_82480_, (float) midpoint.f_82481_,
                    exhaust.radius(), (float) base.m_82554_(tip), DARK, vertical ? 1 : 2);
            draw.cylinder((float) tip.f_82479_, (float) tip.f_82480_, (float) tip.f_82481_,
                    exhaust.radius() * 1.22F, 0.035F, METAL, vertical ? 1 : 2);
            draw.cylinder((float) tip.f_82479_, (float) (tip.f_82480_ + (vertical ? 0.021D : 0.0D)),
                    (float) (tip.f_82481_ + (vertical ? 0.0D : -0.021D)),
                    exhaust.radius() * 0.80F, 0.012F, BLACK, vertical ? 1 : 2);

            // Only upright stacks on kinds that are neither boats nor the tractor get two brackets
            // and a metal sleeve at fixed heights 1.28 and 1.62.
            if (!vertical || rendered.boat() || rendered == VehicleKind.TRACTOR) continue;
            draw.box((float) base.f_82479_ * 0.86F, (float) base.f_82480_, (float) base.f_82481_,
                    0.34F, 0.14F, 0.16F, METAL);
            draw.box((float) base.f_82479_ * 0.90F, 1.28F, (float) base.f_82481_, 0.25F, 0.08F, 0.18F, METAL);
            draw.cylinder((float) base.f_82479_, 1.62F, (float) base.f_82481_, exhaust.radius() * 1.40F, 0.48F, METAL, 1);
        }
    }

    /**
     * Adds axles, fenders and cab interior for road vehicles, or side armour and a deck grille for
     * the tracked base, using the base kind; boats and aircraft return at once.
     */
    private void details(Draw draw, VehicleEntity vehicle)
    {
        var kind = vehicle.kind().base();
        int paint = vehicle.kind().color;
        if (kind.boat() || kind.aircraft()) return;

        for (var wheel : VehicleGeometry.wheels(kind))
        {
            // Each wheel at negative x is taken to have a mirror partner: the axle spans 2|x|
            // centred on x 0.
            if (wheel.x() < 0)
            {
                // Axle and its centre housing, once per left/right pair.
                draw.cylinder(0, wheel.y(), wheel.z(), 0.075F, Math.abs(wheel.x()) * 2, METAL, 0);
                draw.cylinder(0, wheel.y(), wheel.z(), 0.17F, 0.28F, DARK, 0);
            }
            // Per wheel: a metal bar over it. Non-tracked bases also get a three-leaf stack that
            // shortens by 0.09 per leaf and a paint fender 0.09 above the tyre, 1.8 radii long.
            draw.box(Math.signum(wheel.x()) * 0.70F, wheel.y() + 0.14F, wheel.z(), 0.15F, 0.06F, 0.63F, METAL);
            if (kind != VehicleKind.ARMORED)
            {
                for (int brake = 0; brake < 3; brake++)
                {
                    draw.box(Math.signum(wheel.x()) * 0.72F, wheel.y() + 0.16F + brake * 0.04F,
                            wheel.z(), 0.11F, 0.025F, 0.50F - brake * 0.09F, DARK);
                }
                draw.box(wheel.x(), wheel.y() + wheel.radius() + 0.09F, wheel.z(),
                        wheel.width() + 0.11F, 0.085F, wheel.radius() * 1.80F, paint);
            }
        }

        if (kind != VehicleKind.ARMORED)
        {
            // Same cab z as truck and windowProbe; seats, dashboard and side fittings are placed
            // from it.
            float cabinZ = kind == VehicleKind.TRACTOR ? 0.94F : 1.77F;

            // Two seats, each a cushion and a backrest.
            draw.box(-0.36F, 1.06F, cabinZ - 0.12F, 0.43F, 0.18F, 0.45F, DARK);
            draw.box(-0.36F, 1.34F, cabinZ - 0.38F, 0.43F, 0.51F, 0.12F, BLACK);
            draw.box(0.40F, 1.09F, cabinZ - 0.12F, 0.42F, 0.17F, 0.45F, DARK);
            draw.box(0.40F, 1.34F, cabinZ - 0.38F, 0.42F, 0.51F, 0.12F, BLACK);

            // Dashboard, steering wheel and display.
            draw.box(0, 1.37F, cabinZ + 0.38F, 1.43F, 0.14F, 0.25F, DARK);
            draw.cylinder(-0.37F, 1.49F, cabinZ + 0.20F, 0.16F, 0.045F, METAL, 2);
            draw.box(0.14F, 1.47F, cabinZ + 0.33F, 0.24F, 0.08F, 0.025F, GLASS);

            // Per side: a small metal strip near the door and a three-part fitting just ahead of
            // the front pane; every non-tractor base also gets a red marker at z −2.55.
            for (int side : new int[] { -1, 1 })
            {
                draw.box(side * 0.902F, 1.35F, cabinZ - 0.15F, 0.025F, 0.035F, 0.24F, METAL);
                float windowZ = cabinZ + (kind == VehicleKind.TRACTOR ? 0.53F : 0.76F);
                draw.box(side * 0.54F, 1.46F, windowZ + 0.025F, 0.06F, 0.07F, 0.05F, DARK);
                draw.box(side * 0.54F, 1.625F, windowZ + 0.025F, 0.025F, 0.30F, 0.025F, METAL);
                draw.box(side * 0.54F, 1.79F, windowZ + 0.025F, 0.045F, 0.22F, 0.025F, DARK);

                if (kind != VehicleKind.TRACTOR) draw.box(side * 0.90F, 0.93F, -2.55F, 0.09F, 0.045F, 0.20F, RED);
            }
        }
        else
        {
            // Tracked base: dark side skirts with four paint blocks per side, and a finned deck
            // plate.
            for (int side : new int[] { -1, 1 })
            {
                draw.box(side * 0.91F, 1.22F, 0.70F, 0.12F, 0.22F, 1.60F, DARK);
                for (int port = 0; port < 4; port++)
                {
                    draw.box(side * 0.97F, 1.17F, -1.00F + port * 0.38F, 0.15F, 0.25F, 0.30F, paint);
                }
            }
            draw.box(0, 1.48F, -1.35F, 0.98F, 0.035F, 0.48F, DARK);
            for (int finBar = 0; finBar < 6; finBar++)
            {
                draw.box(-0.40F + finBar * 0.16F, 1.505F, -1.35F, 0.04F, 0.03F, 0.42F, METAL);
            }
        }

    }

    /** Emits coloured quads into the transport render layers and counts them. */
    static final class Draw
    {
        /**
         * The caller's pose; every primitive draws relative to whatever transform it holds.
         */
        final PoseStack pose;
        final TransportRenderLayers layers;
        final int light;
        /**
         * Running count of emitted quads, including the degenerate ones used for triangles and
         * caps; callers read it and may add to it.
         */
        int quads;

        Draw(PoseStack pose, TransportRenderLayers layers, int light)
        {
            this.pose = pose;
            this.layers = layers;
            this.light = light;
        }

        /**
         * Maps the local 0–1 corner coordinates into the chosen cell: column cell % 2, row cell /
         * 2. The 0.016 inset and 0.468 span keep samples inside the cell, so GLASS (cell 3) with u
         * 1 gives 0.5 + 0.016 + 0.468 = 0.984.
         */
        void vertex(float x, float y, float z, float u, float v, int color, float nx, float ny, float nz)
        {
            // Pick one of four inset atlas cells by colour.
            int cell = color == GLASS ? 3 : color == BLACK || color == DARK ? 2 : color == METAL || color == WHITE ? 1 : 0;
            float atlasU = (cell % 2) * 0.5F + 0.016F + u * 0.468F;
            float atlasV = (cell / 2) * 0.5F + 0.016F + v * 0.468F;
            // Only GLASS vertices are passed with the final flag set.
            layers.vertex(pose, x, y, z, atlasU, atlasV, color,
                    nx, ny, nz, light, color == GLASS);
        }

        void quad(float[] a, float[] b, float[] c, float[] d, int color, float nx, float ny, float nz)
        {
            // The same four corner coordinates are used every time, so each face spans its whole
            // atlas cell; the normal is per face, not per vertex.
            quads++;
            vertex(a[0], a[1], a[2], 0, 0, color, nx, ny, nz);
            vertex(b[0], b[1], b[2], 0, 1, color, nx, ny, nz);
            vertex(c[0], c[1], c[2], 1, 1, color, nx, ny, nz);
            vertex(d[0], d[1], d[2], 1, 0, color, nx, ny, nz);
        }

        /**
         * Draws a four-point panel as one quad and any other outline as a
         * triangle fan; degenerate faces are skipped.
         */
        void panel(VehicleFuselageGeometry.Panel panel, int color)
        {
            var vertices = panel.vertices();
            if (vertices.size() == 4)
            {
                var a = vertices.get(0);
                var b = vertices.get(1);
                var c = vertices.get(2);
                var d = vertices.get(3);
                // The normal comes from the first three vertices, so a four-point panel is treated
                // as planar. A squared length under 1e-12 means collinear points, and the face is
                // dropped.
                var normal = new Vector3f(b.x() - a.x(), b.y() - a.y(), b.z() - a.z())
                        .cross(c.x() - a.x(), c.y() - a.y(), c.z() - a.z());
                if (normal.lengthSquared() < 1.0e-12F) return;
                normal.normalize();
                quad(v(a.x(), a.y(), a.z()), v(b.x(), b.y(), b.z()),
                        v(c.x(), c.y(), c.z()), v(d.x(), d.y(), d.z()),
                        color, normal.x, normal.y, normal.z);
                return;
            }
            // Other outlines become a fan around vertex 0, each triangle sent as a quad with its
            // last vertex repeated; fewer than three vertices draw nothing.
            for (int i = 1; i < vertices.size() - 1; i++)
            {
                var a = vertices.get(0);
                var b = vertices.get(i);
                var c = vertices.get(i + 1);
                var normal = new Vector3f(b.x() - a.x(), b.y() - a.y(), b.z() - a.z())
                        .cross(c.x() - a.x(), c.y() - a.y(), c.z() - a.z());
                if (normal.lengthSquared() < 1.0e-12F) continue;
                normal.normalize();
                quad(v(a.x(), a.y(), a.z()), v(b.x(), b.y(), b.z()),
                        v(c.x(), c.y(), c.z()), v(c.x(), c.y(), c.z()),
                        color, normal.x, normal.y, normal.z);
            }
        }

        float[] v(float x, float y, float z)
        {
            return new float[]{x, y, z};
        }

        void box(float cx, float cy, float cz, float sx, float sy, float sz, int color)
        {
            // A box from centre and full sizes, as six outward-wound quads: box(0, 1, 0, 2, 0.5,
            // 4) spans x −1 to 1, y 0.75 to 1.25, z −2 to 2.
            float x0 = cx - sx / 2, x1 = cx + sx / 2, y0 = cy - sy / 2, y1 = cy + sy / 2, z0 = cz - sz / 2, z1 = cz + sz / 2;
            quad(v(x0, y0, z0), v(x0, y1, z0), v(x1, y1, z0), v(x1, y0, z0), color, 0, 0, -1);
            quad(v(x1, y0, z1), v(x1, y1, z1), v(x0, y1, z1), v(x0, y0, z1), color, 0, 0, 1);
            quad(v(x0, y0, z1), v(x0, y1, z1), v(x0, y1, z0), v(x0, y0, z0), color,-1,0,0);
            quad(v(x1, y0, z0), v(x1, y1, z0), v(x1, y1, z1), v(x1, y0, z1), color,1,0,0);
            quad(v(x0, y1, z0), v(x0, y1, z1), v(x1, y1, z1), v(x1, y1, z0), color,0,1,0);
            quad(v(x0, y0, z1), v(x0, y0, z0), v(x1, y0, z0), v(x1, y0, z1), color,0,-1,0);
        }

        /**
         * A 12-facet cylinder centred on the point with its length along local z. Axis 0 and axis
         * 1 first turn it 90 degrees about two different axes, and any other value keeps z. Each
         * facet emits a side quad and a degenerate quad in each cap, 36 quads in all.
         */
        void cylinder(float cx, float cy, float cz, float radius, float length, int color, int axis)
        {
            pose.m_85836_();
            pose.m_252880_(cx, cy, cz);
            if (axis == 0) pose.m_252781_(Axis.f_252436_.m_252977_(90.0F));
            if (axis == 1) pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            for (int facet = 0; facet < 12; facet++)
            {
                double a0 = facet * Math.PI / 6.0;
                double a1 = (facet + 1) * Math.PI / 6.0;
                float x0 = (float) Math.cos(a0) * radius, y0 = (float) Math.sin(a0) * radius, x1 = (float) Math.cos(a1) * radius, y1 = (float)Math.sin(a1) * radius;
                // The side normal is the mean of the facet's two edge directions, pointing out
                // through the facet middle.
                quad(v(x0, y0, -length/2), v(x1, y1, -length/2), v(x1, y1, length/2), v(x0, y0, length/2), color, (x0+x1)/(2*radius), (y0+y1)/(2*radius),0);
                quad(v(0, 0, length/2), v(x0, y0, length/2), v(x1, y1, length/2), v(0, 0, length/2), color,0,0,1);
                quad(v(0, 0, -length/2), v(x1, y1, -length/2), v(x0, y0, -length/2), v(0, 0, -length/2), color,0,0,-1);
            }
            pose.m_85849_();
        }

        /**
         * A full wheel at the given centre. The discs ignore roll; six spokes and sixteen lugs are
         * each turned by roll plus their own fixed angle, set separately from the rolled frame.
         * That makes 3 × 36 + 12 × 6 + 16 × 6 = 276 quads per wheel.
         */
        void wheel(float cx, float cy, float cz, float radius, float width, float roll)
        {
            // Tyre, rim and hub discs, then six spokes and sixteen tread lugs.
            cylinder(cx, cy, cz, radius, width, BLACK, 0);
            cylinder(cx, cy, cz, radius * 0.62F, width + 0.025F, METAL, 0);
            cylinder(cx, cy, cz, radius * 0.25F, width + 0.045F, DARK, 0);
            pose.m_85836_();
            pose.m_252880_(cx, cy, cz);
            pose.m_252781_(Axis.f_252529_.m_252977_(roll));
            for (int rib = 0; rib < 6; rib++)
            {
                pose.m_85836_();
                pose.m_252781_(Axis.f_252529_.m_252977_(rib * 60));
                box(0, radius * 0.36F, 0, width + 0.045F, radius * 0.42F, 0.045F, DARK);
                box(0, radius * 0.47F, 0, width + 0.060F, 0.043F, 0.043F, WHITE);
                pose.m_85849_();
            }
            for (int lug = 0; lug < 16; lug++)
            {
                pose.m_85836_();
                pose.m_252781_(Axis.f_252529_.m_252977_(lug * 22.5F));
                box(0, radius * 0.95F, 0, width * 0.92F, radius * 0.065F, radius * 0.17F, DARK);
                pose.m_85849_();
            }
            pose.m_85849_();
        }

        /**
         * Boat hull through four z stations: three bands, each with two sloping sides, a deck face
         * at y 0.72 and a dark keel face at 0.02 whose half width is 0.64 of the deck's, then a
         * transom box. Normals are fixed values, not computed.
         */
        void hull(float width, float length, int color)
        {
            float[] z = { -length * 0.50F, -length * 0.15F, length * 0.26F, length * 0.50F };
            float[] halfWidth = { width * 0.39F, width * 0.50F, width * 0.43F, 0.025F };
            for (int band = 0; band < 3; band++)
            {
                float aftZ = z[band];
                float foreZ = z[band + 1];
                float aftWidth = halfWidth[band];
                float foreWidth = halfWidth[band + 1];
                quad(v(-aftWidth, 0.72F, aftZ), v(-aftWidth * 0.64F, 0.02F, aftZ),
                        v(-foreWidth * 0.64F, 0.02F, foreZ), v(-foreWidth, 0.72F, foreZ), color, -1, 0.15F, 0);
                quad(v(foreWidth, 0.72F, foreZ), v(foreWidth * 0.64F, 0.02F, foreZ),
                        v(aftWidth * 0.64F, 0.02F, aftZ), v(aftWidth, 0.72F, aftZ), color, 1, 0.15F, 0);
                quad(v(-foreWidth, 0.72F, foreZ), v(foreWidth, 0.72F, foreZ),
                        v(aftWidth, 0.72F, aftZ), v(-aftWidth, 0.72F, aftZ), color, 0, 1, 0);
                quad(v(foreWidth * 0.64F, 0.02F, foreZ), v(-foreWidth * 0.64F, 0.02F, foreZ),
                        v(-aftWidth * 0.64F, 0.02F, aftZ), v(aftWidth * 0.64F, 0.02F, aftZ),
                        DARK, 0, -1, 0);
            }
            // Transom across the rear end.
            box(0, 0.37F, -length * 0.50F, width * 0.77F, 0.70F, 0.04F, color);
        }

        /**
         * A 12-facet fuselage lofted through the same five stations and radii as fuselageRadius,
         * squashed to 0.8 in y like fuselageTop: 4 bands × 12 facets = 48 quads.
         */
        void fuselage(float length, float width, float y, int color)
        {
            float[] z = { -length * 0.50F, -length * 0.28F, length * 0.19F, length * 0.38F, length * 0.50F };
            float[] r = { width * 0.22F, width * 0.78F, width, width * 0.63F, 0.018F };
            for (int band = 0; band < 4; band++) for (int facet = 0; facet < 12; facet++)
            {
                double a0 = facet * Math.PI / 6.0, a1 = (facet + 1) * Math.PI / 6.0;
                float c0 = (float)Math.cos(a0), s0 = (float)Math.sin(a0), c1 = (float)Math.cos(a1), s1 = (float)Math.sin(a1);
                quad(v(c0*r[band], y+s0*r[band]*0.8F, z[band]),v(c1*r[band], y+s1*r[band]*0.8F, z[band]),
                     v(c1*r[band+1], y+s1*r[band+1]*0.8F, z[band+1]),v(c0*r[band+1], y+s0*r[band+1]*0.8F, z[band+1]), color,(c0+c1)/2,(s0+s1)/2,0);
            }
        }

        /** A flat slab between an inner and an outer chord; the underside is drawn dark. */
        void wing(float inner, float outer, float y, float innerBack, float innerFront,
                float outerBack, float outerFront, float height, int color)
        {
            // The top-face winding flips with the sign of outer, so a slab on either side of the
            // hinge still faces up.
            var topBack = v(inner, y + height / 2.0F, innerBack);
            var topFront = v(inner, y + height / 2.0F, innerFront);
            var tipFront = v(outer, y + height / 2.0F, outerFront);
            var tipBack = v(outer, y + height / 2.0F, outerBack);
            if (outer < 0) quad(tipBack, tipFront, topFront, topBack, color, 0, 1, 0);
            else quad(topBack, topFront, tipFront, tipBack, color, 0, 1, 0);

            var bottomBack = v(inner, y - height / 2.0F, innerBack);
            var bottomFront = v(inner, y - height / 2.0F, innerFront);
            var tipBottomFront = v(outer, y - height / 2.0F, outerFront);
            var tipBottomBack = v(outer, y - height / 2.0F, outerBack);
            // The underside always uses DARK, whatever colour is passed.
            if (outer < 0) quad(bottomBack, bottomFront, tipBottomFront, tipBottomBack, DARK, 0, -1, 0);
            else quad(tipBottomBack, tipBottomFront, bottomFront, bottomBack, DARK, 0, -1, 0);

            // Back and front edge faces, then one tip face whose normal follows the side; the
            // inner end gets no face.
            quad(topBack, bottomBack, tipBottomBack, tipBack, color, 0, 0, -1);
            quad(tipFront, tipBottomFront, bottomFront, topFront, color, 0, 0, 1);
            quad(tipBack, tipBottomBack, tipBottomFront, tipFront, color, outer > 0 ? 1 : -1, 0, 0);
        }
    }
}
