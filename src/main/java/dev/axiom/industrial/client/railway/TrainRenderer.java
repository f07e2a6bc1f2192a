/*
 * Draws a train entity each frame from colored boxes and 12-sided cylinders rather than a loaded
 * model. The render method interpolates the position, aligns the pose to the rail when the train
 * reports one, then lays down the shared undercarriage, a kind-specific body and the details pass,
 * in that order. A nested helper wraps the pose stack and a TransportRenderLayers buffer, turning
 * each box or cylinder into textured quads whose texture quadrant is chosen from the color. Every
 * pose push must be matched by a pop before the helper is finished and the outer pose is popped.
 */
package dev.axiom.industrial.client.railway;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.axiom.industrial.client.vehicle.TransportRenderLayers;
import dev.axiom.industrial.railway.RailwayGeometry;
import dev.axiom.industrial.railway.RailwayKind;
import dev.axiom.industrial.railway.TrainEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders trains as locomotive, freight or passenger models built from colored boxes
 * and cylinders; the body color comes from the train's kind.
 */
public final class TrainRenderer extends EntityRenderer<TrainEntity> {
    /**
     * Texture sheet returned by the texture getter and used for every quad; Draw.vertex picks one
     * of its four quadrants by color.
     */
    private static final ResourceLocation SKIN = new ResourceLocation("axiom",
            "textures/entity/transport_engineering.png");
    /**
     * Palette colors are ARGB and also select the texture quadrant: GLASS alone decides
     * translucency, DARK and BLACK share one quadrant, and METAL and CREAM share another.
     */
    private static final int DARK = 0xFF20333E;
    private static final int BLACK = 0xFF15212A;
    private static final int METAL = 0xFFA3B7C0;
    private static final int GLASS = 0xFF67BED0;
    private static final int CREAM = 0xFFDEDDD0;

    public TrainRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Sets an inherited renderer field to 1.4 at construction; nothing else here changes it.
        f_114477_ = 1.4F;
    }

    @Override
    public ResourceLocation m_5478_(TrainEntity entity) {
        return SKIN;
    }

    @Override
    public void m_7392_(TrainEntity train, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Opens the pose level closed by the pop after draw.finish, so the track offset and
        // rotations below do not carry over to the nametag or other entities.
        pose.m_85836_();
        // Each axis blends the previous-tick coordinate toward the current one by partialTick, so
        // 0.5 gives the halfway point; the result is only used to look up and offset to the rail
        // pose.
        double renderX = Mth.m_14139_(partialTick, train.f_19790_, train.m_20185_());
        double renderY = Mth.m_14139_(partialTick, train.f_19791_, train.m_20186_());
        double renderZ = Mth.m_14139_(partialTick, train.f_19792_, train.m_20189_());
        // The rail pose is queried at the interpolated point so the model follows the track
        // smoothly between ticks; null falls back to the train's own heading with no offset or
        // pitch.
        TrainEntity.RailPose track = train.railPose(renderX, renderY, renderZ);
        if (track != null) {
            // Move from the interpolated entity position to the rail pose center and align with the track.
            pose.m_85837_(track.center().f_82479_ - renderX, track.center().f_82480_ - renderY,
                    track.center().f_82481_ - renderZ);
            // Yaw is negated here as in the fallback branch, and it is applied before pitch so the
            // tilt turns about the already-yawed model's cross axis.
            pose.m_252781_(Axis.f_252436_.m_252977_(-track.yaw()));
            pose.m_252781_(Axis.f_252529_.m_252977_(track.pitch()));
        } else {
            pose.m_252781_(Axis.f_252436_.m_252977_(-train.heading()));
        }
        Draw draw = new Draw(pose, buffers, light);
        // The remainder keeps the angle within one turn, with negatives staying negative, so float
        // precision holds; the same angle drives the crank arms and, for locomotives, the side rod
        // in details.
        float wheel = (float) (train.wheelRotation(partialTick) % 360.0);
        // The kind color tints the main body panels; any color not in the palette falls into
        // texture quadrant 0.
        int color = train.kind().color;

        // Center sill and wheelsets with rotating crank arms.
        draw.box(0, 0.43F, 0, 1.46F, 0.23F, 3.10F, DARK);
        draw.box(0, 0.59F, 0, 1.58F, 0.10F, 3.13F, METAL);
        // Four wheelsets, two per bogie at ±0.70 and ±1.07 along the train, each with an axle and
        // wheels on both rails.
        for (float z : new float[]{-1.07F, -0.70F, 0.70F, 1.07F}) {
            draw.box(0, 0.24F, z, 0.53125F, 0.075F, 0.075F, METAL);
            for (int side : new int[]{-1, 1}) {
                draw.cylinder(side * RailwayGeometry.HALF_GAUGE, RailwayGeometry.WHEEL_Y, z,
                        RailwayGeometry.WHEEL_RADIUS, RailwayGeometry.WHEEL_WIDTH, BLACK, 0);
                draw.cylinder(side * 0.356625F, 0.24F, z, 0.130F, 0.032F, METAL, 0);
                // The push and pop isolate the crank rotation so only the arm turns; the arm is
                // centered on its pivot at height 0.24, so it spins like a bar about the hub.
                draw.pose.m_85836_();
                draw.pose.m_252880_(side * 0.377625F, 0.24F, z);
                draw.pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(wheel));
                draw.box(0, 0, 0, 0.016F, 0.042F, 0.34F, DARK);
                draw.pose.m_85849_();
            }
        }
        // Couplers and buffers at both ends, mirrored through end = -1 and 1.
        for (int end : new int[]{-1, 1}) {
            draw.box(0, 0.43F, end * 1.67F, 0.130F, 0.110F, 0.260F, BLACK);
            draw.box(0, 0.43F, end * 1.82F, 0.370F, 0.160F, 0.120F, METAL);
            for (int side : new int[]{-1, 1}) {
                draw.cylinder(side * 0.510F, 0.54F, end * 1.58F, 0.095F, 0.180F, BLACK, 2);
            }
        }
        // Only locomotives get the boiler, cab and smokestack; the else after FREIGHT draws every
        // other kind as a passenger coach body.
        if (train.kind() == RailwayKind.LOCOMOTIVE) {
            draw.cylinder(0, 1.01F, 0.48F, 0.460F, 1.86F, color, 2);
            draw.cylinder(0, 1.01F, 1.43F, 0.430F, 0.090F, DARK, 2);
            draw.cylinder(0, 1.01F, 1.49F, 0.210F, 0.060F, METAL, 2);
            // Three boiler bands at z = -0.24, 0.36 and 0.92, with radius 0.478 against the
            // boiler's 0.460 so they stand proud.
            for (float z : new float[]{-0.24F, 0.36F, 0.92F}) draw.cylinder(0, 1.01F, z, 0.478F, 0.050F, METAL, 2);
            draw.cylinder(0, 1.65F, 0.88F, 0.160F, 0.760F, DARK, 1);
            draw.cylinder(0, 2.04F, 0.88F, 0.220F, 0.080F, BLACK, 1);
            draw.cylinder(0, 1.53F, 0.13F, 0.160F, 0.200F, METAL, 1);
            draw.box(0, 0.84F, -0.87F, 1.49F, 0.43F, 1.10F, color);
            draw.box(0, 2.26F, -0.87F, 1.62F, 0.18F, 1.31F, CREAM);
            for (int side : new int[]{-1, 1}) {
                // The inner loop puts cab corner posts at -0.87 ± 0.50, the cab's front and back
                // edges.
                for (int end : new int[]{-1, 1}) draw.box(side * 0.72F, 1.61F, -0.87F + end * 0.50F, 0.075F, 1.29F, 0.075F, color);
                draw.box(side * 0.72F, 1.6125F, -0.87F, 0.028F, 1.115F, 0.925F, GLASS);
                draw.box(side * 0.55F, 1.74F, -0.37F, 0.250F, 0.72F, 0.024F, GLASS);
                for (float x : new float[]{0.415F, 0.695F}) draw.box(side * x, 1.740F, -0.37F, 0.030F, 0.780F, 0.045F, color);
                for (float y : new float[]{1.365F, 2.115F}) draw.box(side * 0.55F, y, -0.37F, 0.310F, 0.030F, 0.045F, color);
                draw.box(side * 0.70F, 0.32F, -1.12F, 0.380F, 0.130F, 0.410F, METAL);
                draw.box(side * 0.71F, 0.35F, 0.13F, 0.056F, 0.066F, 1.700F, METAL);
                draw.box(side * 0.56F, 1.14F, 1.43F, 0.21F, 0.22F, 0.090F, 0xFFF5D88A);
                draw.box(side * 0.54F, 1.61F, -1.43F, 0.32F, 1.28F, 0.080F, color);
            }
            draw.box(0, 1.08F, -1.43F, 1.40F, 0.22F, 0.080F, color);
            draw.box(0, 2.15F, -1.43F, 1.40F, 0.14F, 0.080F, color);
            draw.box(0, 1.635F, -1.43F, 0.76F, 0.890F, 0.024F, GLASS);
            draw.box(0, 0.81F, -0.87F, 0.54F, 0.34F, 0.47F, BLACK);
            draw.box(0, 0.66F, 1.58F, 1.50F, 0.30F, 0.16F, color);
            // Seven grille bars 0.2 apart, with x running from -0.60 to 0.60.
            for (int i = 0; i < 7; i++) draw.box(-0.60F + i * 0.20F, 0.57F, 1.69F, 0.070F, 0.190F, 0.070F, BLACK);
        } else if (train.kind() == RailwayKind.FREIGHT) {
            draw.box(0, 0.69F, 0, 1.40F, 0.15F, 2.910F, 0xFF826B4F);
            for (int side : new int[]{-1, 1}) {
                draw.box(side * 0.730F, 1.050F, 0, 0.090F, 0.810F, 3.010F, color);
                draw.box(side * 0.730F, 1.470F, 0, 0.140F, 0.090F, 3.100F, METAL);
                // Six ribs from z = -1.310 in steps of 0.525, the last at 1.315, all within the
                // 3.01-long side wall.
                for (int rib = 0; rib < 6; rib++) draw.box(side * 0.79F, 1.06F, -1.310F + rib * 0.525F, 0.055F, 0.840F, 0.065F, DARK);
            }
            for (int end : new int[]{-1, 1}) draw.box(0, 1.050F, end * 1.480F, 1.47F, 0.810F, 0.080F, color);
            draw.box(0, 0.660F, 0.0F, 0.060F, 0.050F, 2.880F, METAL);
        } else {
            draw.box(0, 0.83F, 0, 1.47F, 0.46F, 3.02F, color);
            draw.box(0, 2.28F, 0, 1.54F, 0.19F, 3.15F, CREAM);
            draw.box(0, 2.15F, 0, 1.49F, 0.12F, 3.07F, color);
            for (int side : new int[]{-1, 1}) {
                // Five window posts at z = -1.20, -0.60, 0, 0.60 and 1.20.
                for (int i = 0; i < 5; i++) {
                    float z = -1.20F + i * 0.60F;
                    draw.box(side * 0.744F, 1.575F, z, 0.055F, 1.030F, 0.055F, color);
                    // Panes sit halfway between posts, so only the first four posts get one; 0.545
                    // wide fills the 0.6 gap less one 0.055 post.
                    if (i < 4) draw.box(side * 0.744F, 1.575F, z + 0.30F, 0.025F, 1.030F, 0.545F, GLASS);
                }
                for (int end : new int[]{-1, 1}) draw.box(side * 0.744F, 1.575F, end * 1.360F, 0.055F, 1.030F, 0.265F, color);
                draw.box(side * 0.40F, 0.89F, 0, 0.470F, 0.310F, 2.450F, DARK);
                draw.box(side * 0.62F, 1.160F, 0, 0.160F, 0.600F, 2.400F, 0xFF597593);
            }
            for (int end : new int[]{-1, 1}) {
                // End walls with door glass, handle and end platform.
                for (int side : new int[]{-1, 1}) draw.box(side * 0.540F, 1.600F, end * 1.500F, 0.390F, 1.090F, 0.080F, color);
                draw.box(0.0F, 2.120F, end * 1.500F, 1.47F, 0.08F, 0.080F, color);
                draw.box(0.0F, 1.570F, end * 1.500F, 0.69F, 1.02F, 0.024F, GLASS);
                draw.box(0.38F, 1.270F, end * 1.565F, 0.070F, 0.170F, 0.040F, METAL);
                draw.box(0.0F, 0.430F, end * 1.580F, 0.770F, 0.110F, 0.220F, METAL);
            }
        }
        // Details run after the body into the same buffers with the same wheel angle, so the rods
        // stay in step with the cranks.
        details(draw, train, wheel);
        // Finish is called while the outer pose is still pushed and before the superclass call,
        // which is handed the same buffer source.
        draw.finish();
        pose.m_85849_();
        super.m_7392_(train, entityYaw, partialTick, pose, buffers, light); // nametag
    }

    /**
     * Adds small parts shared by all kinds, then one branch per kind; the branch order differs
     * from the body code, so here the final else is the freight case.
     */
    private static void details(Draw draw, TrainEntity train, float spin) {
        // Bogie frames, springs and hangers on both sides.
        for (int side : new int[]{-1, 1}) for (float z : new float[]{-0.88F, 0.88F}) {
            draw.box(side * 0.470F, 0.310F, z, 0.065F, 0.120F, 0.660F, DARK);
            // Three stacked spring leaves, each 0.026 higher and 0.070 shorter than the last:
            // 0.330, 0.260, then 0.190 long.
            for (int n = 0; n < 3; n++) draw.box(side * 0.470F, 0.380F + n * 0.026F, z, 0.090F,
                    0.017F, 0.330F - n * 0.070F, METAL);
            for (int end : new int[]{-1, 1}) draw.box(side * 0.380F, 0.180F, z + end * 0.280F,
                    0.055F, 0.130F, 0.055F, DARK);
        }
        for (int side : new int[]{-1, 1}) {
            for (float z : new float[]{-1.30F, 1.30F}) {
                draw.box(side * 0.690F, 0.650F, z, 0.035F, 0.170F, 0.035F, METAL);
                draw.box(side * 0.690F, 0.750F, z - 0.060F, 0.120F, 0.035F, 0.035F, METAL);
            }
            draw.box(side * 0.780F, 0.57F, 0, 0.028F, 0.027F, 2.700F, CREAM);
        }
        if (train.kind() == RailwayKind.LOCOMOTIVE) {
            // Converts the crank angle from degrees to radians for sin and cos.
            double a = Math.toRadians(spin);
            for (int side : new int[]{-1, 1}) {
                // The side rod's center follows a 0.1-radius circle in the y-z plane: at spin 0 it
                // sits at y 0.24, z 0.10, and at 90 degrees at y 0.34, z 0, keeping pace with the
                // crank arms.
                draw.box(side * 0.460F, (float)(0.24F + 0.100 * Math.sin(a)), (float)(0.100 * Math.cos(a)), 0.045F, 0.050F, 2.130F, METAL);
                draw.cylinder(side * 0.590F, 0.370F, 1.030F, 0.120F, 0.400F, DARK, 2);
                draw.box(side * 0.470F, 0.390F, 0.580F, 0.043F, 0.048F, 0.910F, METAL);
                draw.box(side * 0.560F, 0.830F, 1.400F, 0.075F, 0.470F, 0.085F, DARK);
                draw.box(side * 0.560F, 1.015F, 1.400F, 0.280F, 0.055F, 0.180F, METAL);
                draw.box(side * 0.560F, 1.140F, 1.385F, 0.260F, 0.280F, 0.130F, DARK);
                draw.box(side * 0.520F, 1.340F, 0.440F, 0.035F, 0.035F, 1.580F, METAL);
                // Five handrail stanchions from z = -0.19 to 1.01, spaced 0.30 apart.
                for (int n = 0; n < 5; n++) {
                    float z = -0.19F + n * 0.30F;
                    draw.box(side * 0.520F, 1.310F, z, 0.026F, 0.070F, 0.026F, DARK);
                    draw.box(side * 0.430F, 1.284F, z, 0.200F, 0.030F, 0.022F, DARK);
                }
            }
            // Cab control panel with gauges and lever, then the headlamp.
            draw.box(0, 1.270F, -0.340F, 0.650F, 0.220F, 0.120F, DARK);
            draw.cylinder(-0.190F, 1.290F, -0.414F, 0.065F, 0.020F, CREAM, 2);
            draw.cylinder(0.040F, 1.290F, -0.414F, 0.065F, 0.020F, CREAM, 2);
            draw.box(0.270F, 1.160F, -0.510F, 0.040F, 0.220F, 0.040F, METAL);
            draw.box(0.270F, 1.280F, -0.510F, 0.120F, 0.035F, 0.050F, BLACK);
            draw.box(0, 1.790F, 1.020F, 0.290F, 0.260F, 0.140F, DARK);
            draw.cylinder(0, 1.790F, 1.102F, 0.090F, 0.035F, 0xFFFFE6A2, 2);
        } else if (train.kind() == RailwayKind.PASSENGER) {
            for (int side : new int[]{-1, 1}) {
                for (int n = 0; n < 4; n++) {
                    float z = -0.98F + n * 0.65F;
                    draw.box(side * 0.410F, 1.110F, z, 0.420F, 0.140F, 0.420F, 0xFF597593);
                    draw.box(side * 0.410F, 1.350F, z - 0.180F, 0.430F, 0.460F, 0.090F, DARK);
                }
                draw.box(side * 0.600F, 1.810F, 0, 0.170F, 0.025F, 2.670F, METAL);
                for (float z : new float[]{-1.35F, 1.35F}) draw.box(side * 0.550F, 1.510F, z, 0.035F, 0.730F, 0.035F, METAL);
            }
            // Three roof vents with ceiling lamps below them, at the coach middle and ±0.87.
            for (float z : new float[]{-0.87F, 0.0F, 0.87F}) {
                draw.box(0, 2.414F, z, 0.4F, 0.080F, 0.240F, METAL);
                draw.box(0, 2.170F, z, 0.260F, 0.030F, 0.190F, 0xFFFFEBBA);
            }
            for (int end : new int[]{-1, 1}) {
                for (int side : new int[]{-1, 1}) draw.box(side * 0.360F, 1.57F, end * 1.545F, 0.070F, 1.100F, 0.020F, DARK);
                draw.box(0, 1.04F, end * 1.545F, 0.790F, 0.040F, 0.020F, DARK);
                draw.box(0, 2.10F, end * 1.545F, 0.790F, 0.040F, 0.020F, DARK);
                draw.box(0, 0.38F, end * 1.620F, 0.770F, 0.045F, 0.300F, METAL);
            }
        } else {
            // Three axle-box covers per side at z = -0.98, -0.01 and 0.96.
            for (int side : new int[]{-1, 1}) for (int n = 0; n < 3; n++) {
                float z = -0.98F + n * 0.97F;
                draw.box(side * 0.79F, 0.780F, z, 0.060F, 0.190F, 0.220F, METAL);
                draw.box(side * 0.795F, 0.890F, z, 0.075F, 0.035F, 0.180F, BLACK);
            }
            // Six floor strips from x = -0.60 in 0.24 steps, the last at 0.60.
            for (int n = 0; n < 6; n++) draw.box(-0.60F + n * 0.24F, 0.78F, 0, 0.018F, 0.020F, 2.810F, DARK);
        }
    }
    /**
     * Holds the pose stack, render layers and light for one render call; a new instance is made
     * each frame and the pose is read at each vertex, so any pose change made before a call moves
     * that call's geometry.
     */
    private static final class Draw {
        final PoseStack pose; final TransportRenderLayers layers; final int light;
        Draw(PoseStack pose, MultiBufferSource buffers, int light) { this.pose = pose; this.layers = new TransportRenderLayers(buffers, SKIN); this.light = light; }
        void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v, int color) {
            // Pick one of four texture quadrants by color; glass goes to the translucent layer.
            int tile = color == GLASS ? 3 : color == BLACK || color == DARK ? 2 :
                    color == METAL || color == CREAM ? 1 : 0;
            // Each quadrant is half the sheet, and face UVs 0..1 map to 0.016..0.484 inside it,
            // leaving a margin. Example tile 2: tile % 2 = 0 and tile / 2 = 1, so u spans
            // 0.016..0.484 and v spans 0.516..0.984.
            float tu = 0.016f + (tile % 2) * 0.5f + u * 0.468f;
            float tv = 0.016f + (tile / 2) * 0.5f + v * 0.468f;
            // The last argument routes glass to the translucent path of the layers; every other
            // color takes the other path.
            layers.vertex(pose, x, y, z, tu, tv, color, nx, ny, nz, light, color == GLASS);
        }
        void finish() { layers.finish(); }
        /**
         * Reads exactly four corners from the first twelve floats and gives them UVs (0,0), (1,0),
         * (1,1), (0,1) in order, so the corners must be listed around the face.
         */
        void face(int color, float nx, float ny, float nz, float... points) {
            for (int i = 0; i < 4; i++) vertex(points[i * 3], points[i * 3 + 1], points[i * 3 + 2],
                    nx, ny, nz, (i == 0 || i == 3) ? 0 : 1, i < 2 ? 0 : 1, color);
        }
        void box(float x, float y, float z, float xs, float ys, float zs, int color) {
            // x, y, z is the box center and xs, ys, zs are full sizes; a through f are the minimum
            // and maximum per axis. Example: width 1.46 at x 0 gives a = -0.73 and b = 0.73.
            float a = x - xs / 2, b = x + xs / 2, c = y - ys / 2, d = y + ys / 2, e = z - zs / 2, f = z + zs / 2;
            // Six faces with outward unit normals; each face lists its corners counterclockwise as
            // seen from outside the box.
            face(color, 0, 0, -1, b, c, e, a, c, e, a, d, e, b, d, e); face(color, 0, 0, 1, a, c, f, b, c, f, b, d, f, a, d, f);
            face(color, -1, 0, 0, a, c, e, a, c, f, a, d, f, a, d, e); face(color, 1, 0, 0, b, c, f, b, c, e, b, d, e, b, d, f);
            face(color, 0, 1, 0, a, d, f, b, d, f, b, d, e, a, d, e); face(color, 0, -1, 0, a, c, e, b, c, e, b, c, f, a, c, f);
        }
        /**
         * Builds a 12-sided prism around local Y inside its own push and pop. Axis 0 and axis 2
         * each add a 90-degree turn so the prism lies crosswise or lengthwise, and any other value
         * leaves it upright. Wheels use 0, the boiler uses 2 and the stack uses 1.
         */
        void cylinder(float x, float y, float z, float radius, float length, int color, int axis) {
            pose.m_85836_(); pose.m_252880_(x, y, z);
            if (axis == 0) pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(90));
            if (axis == 2) pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(90));
            int segments = 12;
            for (int i = 0; i < segments; i++) {
                // Each segment spans π/6, or 30 degrees; segment 0 runs from 0 to about 0.524 rad,
                // and twelve segments close the circle.
                double a0 = i * Math.PI / (segments / 2.0), a1 = (i + 1) * Math.PI / (segments / 2.0);
                float x0 = (float) Math.cos(a0) * radius, z0 = (float) Math.sin(a0) * radius;
                float x1 = (float) Math.cos(a1) * radius, z1 = (float) Math.sin(a1) * radius;
                // The side quad's normal averages the two rim directions, so it points out through
                // the middle of the segment.
                face(color, (x0 + x1) / (2 * radius), 0, (z0 + z1) / (2 * radius), x0, -length / 2, z0,
                        x0, length / 2, z0, x1, length / 2, z1, x1, -length / 2, z1);
                // Caps are triangles passed as quads by repeating the center point as the fourth
                // corner; the two caps list their rim points in opposite order so each faces
                // outward.
                face(color, 0, 1, 0, 0, length / 2, 0, x1, length / 2, z1, x0, length / 2, z0, 0, length / 2, 0);
                face(color, 0, -1, 0, 0, -length / 2, 0, x0, -length / 2, z0, x1, -length / 2, z1, 0, -length / 2, 0);
            }
            // Restores the pose so the next part is not moved by this cylinder's translation and
            // turn.
            pose.m_85849_();
        }
    }
}
