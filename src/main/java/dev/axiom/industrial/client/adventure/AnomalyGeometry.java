/*
 * Builds one model layer and one flat part list for each anomaly kind when the class loads, and
 * serves them read-only through definition and parts. For each kind, create runs a fresh
 * PartBuilder through one per-kind method. That method's calls attach joints and boxes to a mesh
 * by parent name and record a matching PartSpec for each one. Parents must be added before their
 * children, because add looks each parent up by name and rejects unknown parents and reused names.
 * Each box's texture offset comes from its Material's ordinal, which picks one 64x64 cell of the
 * texture.
 */
package dev.axiom.industrial.client.adventure;

import dev.axiom.industrial.adventure.AnomalyMob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Self-supporting in-code anatomy hierarchies and semantic atlas layout for all anomalies. */
public final class AnomalyGeometry {
	/**
	 * Width and height of the texture in texels, passed to the layer for every kind; split into a
	 * 4 by 4 grid of 64-texel cells, of which the twelve Material values fill the first three
	 * rows.
	 */
	public static final int TEXTURE_SIZE = 256;

	/** Atlas slots; each ordinal selects its own 64x64 region of the texture. */
	public enum Material {
		/**
		 * The ordinal is the cell index, so reordering or inserting values moves every later
		 * material to a different texture region; SOLE, ordinal 11, lands in column 3, row 2.
		 */
		BODY, DARK, ACCENT, COPPER, FLESH, BONE, SAC, GLOW, STRAP, GLASS, WARNING, SOLE
	}

	/**
	 * Joints have a null material and box; cubed parts carry {x, y, z, width, height, depth}
	 * relative to their pivot; pivot and rotation are the pose given to the node, rotation as
	 * pitch, yaw, roll in radians.
	 */
	public record PartSpec(String name, String parent, Material material, float[] box, float[] pivot, float[] rotation) {
		/**
		 * True for boxes and pieces, false for joints, which are built without a box.
		 */
		public boolean cube() {
			return this.box != null;
		}
	}

	/**
	 * Specs keep the order they were added in, so each parent's spec comes before its children's.
	 */
	public record Definition(LayerDefinition layer, List<PartSpec> parts) {
	}

	/**
	 * Filled by create during class initialization; the map is unmodifiable and each parts list is
	 * an immutable copy.
	 */
	private static final Map<AnomalyMob.Kind, Definition> DEFINITIONS = create();

	public static Definition definition(AnomalyMob.Kind kind) {
		return DEFINITIONS.get(kind);
	}

	/**
	 * A null kind finds no definition here, so the call fails on the missing entry instead of
	 * returning an empty list.
	 */
	public static List<PartSpec> parts(AnomalyMob.Kind kind) {
		return DEFINITIONS.get(kind).parts();
	}

	private static Map<AnomalyMob.Kind, Definition> create() {
		EnumMap<AnomalyMob.Kind, Definition> result = new EnumMap<>(AnomalyMob.Kind.class);
		// Every Kind value gets an entry, so a lookup by a non-null kind never misses; a kind
		// matched by no case below would still get a definition holding only the root and an empty
		// spec list.
		for (AnomalyMob.Kind kind : AnomalyMob.Kind.values()) {
			// A new builder per kind keeps names and meshes apart, so part names only need to be
			// unique within one kind.
			PartBuilder b = new PartBuilder();
			switch (kind) {
				case LAB_MUTANT -> mutant(b);
				case SECURITY_SENTINEL -> sentinel(b);
				case SCRAP_CRAWLER -> crawler(b);
				case SPORE_CARRIER -> spore(b);
				case ARC_WARDEN -> warden(b);
			}
			// The builder's mesh becomes a layer of TEXTURE_SIZE by TEXTURE_SIZE, and the spec
			// list is copied into an immutable list.
			result.put(kind, new Definition(LayerDefinition.m_171565_(b.mesh, TEXTURE_SIZE, TEXTURE_SIZE), List.copyOf(b.specs)));
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Holds one kind's mesh and spec list; nodes maps each part name to its mesh node so later
	 * calls can name that part as a parent.
	 */
	private static final class PartBuilder {
		final MeshDefinition mesh = new MeshDefinition();
		final Map<String, PartDefinition> nodes = new LinkedHashMap<>();
		final List<PartSpec> specs = new ArrayList<>();

		PartBuilder() {
			// Registers the mesh root under the name root, the only parent a first call can use.
			this.nodes.put("root", this.mesh.m_171576_());
		}

		void joint(String parent, String name, float x, float y, float z) { joint(parent, name, x, y, z, 0F, 0F, 0F); }

		/**
		 * Adds an empty node whose pivot and rotation place and bend all of its children, which is
		 * how limbs are jointed without a box of their own.
		 */
		void joint(String parent, String name, float x, float y, float z, float pitch, float yaw, float roll) {
			add(parent, name, null, null, x, y, z, pitch, yaw, roll);
		}

		/**
		 * Pivot and rotation are zero, so the corner x, y, z is measured from the parent's pivot
		 * and the box follows the parent's pose unchanged.
		 */
		void box(String parent, String name, Material material, float x, float y, float z, float width, float height, float depth) {
			add(parent, name, material, new float[]{x, y, z, width, height, depth}, 0F, 0F, 0F, 0F, 0F, 0F);
		}

		/**
		 * Gives one tilted cube its own pivot and rotation without a separate joint; its box
		 * coordinates are measured from that pivot, not from the parent's.
		 */
		void piece(String parent, String name, Material material, float pivotX, float pivotY, float pivotZ,
				float pitch, float yaw, float roll, float x, float y, float z, float width, float height, float depth) {
			add(parent, name, material, new float[]{x, y, z, width, height, depth}, pivotX, pivotY, pivotZ, pitch, yaw, roll);
		}

		private void add(String parent, String name, Material material, float[] box, float px, float py, float pz,
				float rx, float ry, float rz) {
			// A repeated name such as a second tooth_0, or a child named before its parent,
			// throws; since this runs during class initialization, that failure leaves the whole
			// class unusable.
			if (this.nodes.containsKey(name) || !this.nodes.containsKey(parent)) {
				throw new IllegalArgumentException("Invalid anatomy hierarchy " + name);
			}
			// Joints also get a cube list, left empty, so every node is added the same way.
			CubeListBuilder visual = CubeListBuilder.m_171558_();
			if (box != null) {
				float w = box[3], h = box[4], d = box[5];
				// The negated form makes NaN sizes fail too. The limits keep the box's unfolded
				// texture, 2*(width+depth) wide and depth+height tall, inside the 60 texels left
				// in a cell after the 2-texel inset; belly_pan, 13.4 by 3.2 by 14.4, needs 55.6 by
				// 17.6 and passes.
				if (!(w > 0F) || !(h > 0F) || !(d > 0F) || !(2F * (w + d) <= 60F) || !(h + d <= 60F)) {
					throw new IllegalArgumentException("Invalid UV/cube " + name);
				}
				// Column is ordinal mod 4 and row is ordinal div 4, each 64 texels, plus the
				// 2-texel inset; GLASS, ordinal 9, gives u = 1*64+2 = 66 and v = 2*64+2 = 130.
				// Every box of one material starts at the same texel origin.
				int u = material.ordinal() % 4 * 64 + 2;
				int v = material.ordinal() / 4 * 64 + 2;
				visual.m_171514_(u, v).m_171481_(box[0], box[1], box[2], w, h, d);
			}
			// The node is created under the parent's node with the cube list and a pose built from
			// pivot and rotation, then stored by name so its own children can find it.
			this.nodes.put(name, this.nodes.get(parent).m_171599_(name, visual, PartPose.m_171423_(px, py, pz, rx, ry, rz)));
			// The spec mirrors the node just added, storing the parent by name, and is appended in
			// call order.
			this.specs.add(new PartSpec(name, parent, material, box, new float[]{px, py, pz}, new float[]{rx, ry, rz}));
		}
	}

	/**
	 * Pelvis carries two legs and a torso; the torso carries the head and jaw, a large
	 * three-fingered claw at +x, a small arm at -x, a back canister, a hose and spinal growths.
	 */
	private static void mutant(PartBuilder b) {
		b.joint("root", "pelvis", 0F, 10.66F, 1F);
		b.box("pelvis", "torn_waist", Material.STRAP, -4F, -2F, -2F, 8F, 5F, 6F);
		b.box("pelvis", "belt", Material.DARK, -4.2F, -2.5F, -2.2F, 8.4F, 1.3F, 6.4F);
		b.box("pelvis", "belt_buckle", Material.BODY, -1F, -2.5F, -2.7F, 2F, 1.5F, .6F);
		// The torso pivot sits 6 above the pelvis pivot with a 0.28 pitch and a slight roll, so
		// head, arms and canister all share that hunch.
		b.joint("pelvis", "torso", 0F, -6F, 0F, .28F, 0F, -.09F);
		b.box("torso", "ribcage", Material.FLESH, -4.5F, -8F, -2.5F, 9F, 10F, 7F);
		b.box("torso", "large_left_deltoid", Material.FLESH, 3F, -8F, -2F, 5F, 6F, 7F);
		b.box("torso", "torn_coat_back", Material.STRAP, -4.7F, -6F, 4.2F, 7F, 9F, 1.5F);
		b.box("torso", "chest_harness", Material.DARK, -4.65F, -4F, -2.8F, 9.3F, 1.2F, .7F);
		b.piece("torso", "shoulder_strap", Material.STRAP, -1F, -7F, -2.6F, 0F, 0F, .32F, -.65F, -1F, -.1F, 1.3F, 9F, .7F);
		b.joint("torso", "head", -1F, -8F, -3F);
		b.box("head", "cranium", Material.FLESH, -3F, -6F, -3F, 6F, 6F, 5F);
		b.box("head", "crooked_brow", Material.FLESH, -3.2F, -4.3F, -3.7F, 6.4F, 1.2F, 1F);
		b.box("head", "left_eye_glow", Material.GLOW, 1F, -3F, -3.2F, 1.25F, .65F, .35F);
		b.box("head", "scar_eye", Material.DARK, -2.4F, -3.1F, -3.2F, 1.1F, .45F, .35F);
		b.joint("head", "jaw", 0F, -.5F, -2.4F);
		b.box("jaw", "jaw_bone", Material.FLESH, -2.5F, 0F, -1.7F, 5F, 2.3F, 3.4F);
		// Teeth step 1.2 from x = -2, giving corners at -2, -0.8, 0.4 and 1.6.
		for (int i = 0; i < 4; i++) b.box("jaw", "tooth_" + i, Material.BONE, -2F + i * 1.2F, -.7F, -1.8F, .7F, 1.4F, .55F);
		b.box("head", "cheek_growth", Material.SAC, 2F, -2.2F, -1F, 2.4F, 3.3F, 3F);
		b.joint("torso", "claw_upper", 6F, -6F, 0F, 0F, 0F, -.12F);
		b.box("claw_upper", "upper_hypertrophy", Material.FLESH, -2.3F, -1F, -2.8F, 5.5F, 9F, 6.4F);
		b.box("claw_upper", "arm_vein", Material.SAC, 2.8F, 1F, -1.5F, .65F, 5F, 2.4F);
		b.joint("claw_upper", "claw_forearm", .5F, 7F, 0F, -.18F, 0F, .1F);
		b.box("claw_forearm", "massive_forearm", Material.FLESH, -3F, 0F, -3.2F, 6F, 9F, 7F);
		b.box("claw_forearm", "restraint_ring", Material.DARK, -3.3F, 1F, -3.5F, 6.6F, 1.4F, 7.6F);
		b.joint("claw_forearm", "claw_hand", 0F, 8F, -.2F);
		b.box("claw_hand", "palm", Material.FLESH, -3F, 0F, -3.1F, 6F, 4.3F, 6.2F);
		for (int i = 0; i < 3; i++) {
			// Fingers sit at x = -2.1, 0, 2.1, with pitch 0.05 more negative for each: -0.24,
			// -0.29, -0.34. Each finger joint is created before its flesh and talon in the same
			// pass.
			b.joint("claw_hand", "finger_" + i, -2.1F + i * 2.1F, 3.2F, -2.3F, -.24F - i * .05F, 0F, 0F);
			b.box("finger_" + i, "finger_flesh_" + i, Material.FLESH, -.7F, 0F, -.8F, 1.4F, 3.1F, 1.8F);
			// Each talon is a piece on its finger, pivoted 2.6 down and pitched a further -0.38
			// relative to that finger.
			b.piece("finger_" + i, "talon_" + i, Material.BONE, 0F, 2.6F, -.4F, -.38F, 0F, 0F, -.48F, 0F, -.4F, .96F, 3.2F, .9F);
		}
		b.joint("torso", "small_arm", -4.7F, -5F, .4F, 0F, 0F, .19F);
		b.box("small_arm", "small_sleeve", Material.STRAP, -1.5F, -1F, -1.7F, 3F, 5F, 3.4F);
		b.box("small_arm", "small_forearm", Material.FLESH, -1.2F, 4F, -1.4F, 2.4F, 5F, 2.8F);
		b.box("small_arm", "small_hand", Material.FLESH, -1.5F, 8F, -2F, 3F, 2.5F, 3F);
		// side takes -1 then 1, so the right leg gets x = -2.4 and roll -0.06 and the left gets
		// 2.4 and 0.06; each knee joint is added before the shin and boot that hang from it.
		for (int side = -1; side <= 1; side += 2) {
			String name = side < 0 ? "right_leg" : "left_leg";
			b.joint("pelvis", name, side * 2.4F, 2F, 1F, 0F, 0F, side * .06F);
			b.box(name, name + "_thigh", Material.STRAP, -1.7F, 0F, -1.9F, 3.4F, 6F, 4F);
			b.joint(name, name + "_knee", 0F, 5.7F, 0F, .08F, 0F, 0F);
			b.box(name + "_knee", name + "_shin", Material.FLESH, -1.4F, 0F, -1.5F, 2.8F, 4F, 3F);
			b.box(name + "_knee", name + "_boot", Material.SOLE, -1.9F, 3.3F, -3.3F, 3.8F, 2F, 5.5F);
		}
		b.joint("torso", "biocanister", 1F, -6F, 5F);
		b.box("biocanister", "canister_mount", Material.DARK, -3.6F, -1F, -.7F, 7.2F, 8F, 1.1F);
		b.box("biocanister", "canister_contents", Material.SAC, -2.8F, -2F, .45F, 5.6F, 7F, 4F);
		b.box("biocanister", "canister_cap", Material.BODY, -3.1F, -3F, .2F, 6.2F, 1.1F, 4.5F);
		b.box("biocanister", "canister_base", Material.BODY, -3.1F, 5F, .2F, 6.2F, 1.2F, 4.5F);
		for (int side = -1; side <= 1; side += 2) {
			// Names keep the sign, canister_stile_-1 and canister_stile_1; corners at -3.3 and 2.7
			// with width 0.6 center the stiles on x = -3 and 3, either side of the contents.
			b.box("biocanister", "canister_stile_" + side, Material.DARK, side * 3F - .3F, -2F, .25F, .6F, 7F, 4.4F);
		}
		b.box("biocanister", "contents_glow", Material.GLOW, -1.2F, -1F, 4.5F, 2.4F, 3F, .14F);
		// Bubbles step 1.3 in x (-1.8, -0.5, 0.8) and 0.7 in y; their z span, 4.53 to 4.65, ends
		// 0.01 past the glow panel's far face at 4.64.
		for (int i = 0; i < 3; i++) b.box("biocanister", "bubble_" + i, Material.GLOW, -1.8F + i * 1.3F, 1F + i * .7F, 4.53F, .6F, .6F, .12F);
		b.piece("torso", "feed_hose", Material.DARK, 4F, -2F, 5F, 0F, 0F, -.4F, -.5F, -1F, -.5F, 1F, 7F, 1F);
		// The three growths differ only in pivot y, stepping 2.7: -7, -4.3, -1.6.
		for (int i = 0; i < 3; i++) b.piece("torso", "spinal_growth_" + i, Material.BONE, -3.5F, -7F + i * 2.7F, 4F, .5F, 0F, -.2F, -.6F, -2F, -.4F, 1.2F, 3F, 1.2F);
	}

	/**
	 * Pelvis carries two legs and a torso with the head and left arm; the right side has only a
	 * shoulder guard on the torso, while the emitter and its bearing mount hang from the root.
	 */
	private static void sentinel(PartBuilder b) {
		b.joint("root", "pelvis", 0F, 13F, 0F);
		b.box("pelvis", "hip_axle", Material.DARK, -4F, -1.8F, -2.1F, 8F, 3.6F, 4.2F);
		b.box("pelvis", "waist_actuator", Material.COPPER, -2F, -4F, -1.7F, 4F, 2.4F, 3.4F);
		b.joint("pelvis", "torso", 0F, -7F, 0F);
		b.box("torso", "chest_chassis", Material.BODY, -4.5F, -8F, -2.5F, 9F, 9F, 5.5F);
		b.box("torso", "breastplate", Material.ACCENT, -3.5F, -7F, -3.15F, 7F, 5F, .7F);
		b.box("torso", "core_glow", Material.GLOW, -.65F, -5.6F, -3.3F, 1.3F, 1.5F, .18F);
		// Vents step 1.5 in y from -6; z 3.01 starts them just behind the chassis back face, which
		// is at -2.5 + 5.5 = 3.0.
		for (int i = 0; i < 3; i++) b.box("torso", "rear_vent_" + i, Material.DARK, -3F, -6F + i * 1.5F, 3.01F, 6F, .55F, .5F);
		b.box("torso", "battery_back", Material.DARK, -3.6F, -6F, 3.1F, 7.2F, 6F, 2.4F);
		b.box("torso", "waist_spindle", Material.DARK, -1.3F, 1F, -1.3F, 2.6F, 4F, 2.6F);
		b.joint("torso", "head", 0F, -10F, 0F);
		b.box("head", "neck", Material.DARK, -1.4F, 0F, -1.2F, 2.8F, 2.1F, 2.4F);
		b.box("head", "sensor_head", Material.BODY, -3.3F, -4.2F, -2.7F, 6.6F, 4.7F, 5.2F);
		b.box("head", "visor_socket", Material.DARK, -3F, -3F, -3.2F, 6F, 1.5F, .7F);
		b.box("head", "visor_glow", Material.GLOW, -2.6F, -2.7F, -3.35F, 5.2F, .65F, .2F);
		b.box("head", "aerial_base", Material.DARK, 2F, -4.5F, .6F, 1.1F, 1.2F, 1.1F);
		b.box("head", "aerial", Material.COPPER, 2.35F, -7F, .95F, .4F, 2.7F, .4F);
		for (int side = -1; side <= 1; side += 2) {
			String name = side < 0 ? "right_leg" : "left_leg";
			b.joint("pelvis", name, side * 2.8F, 1F, 0F);
			b.box(name, name + "_hip_bearing", Material.COPPER, -2F, -1.2F, -1.6F, 4F, 2.4F, 3.2F);
			b.box(name, name + "_thigh", Material.BODY, -1.35F, 1F, -1.3F, 2.7F, 4.5F, 2.8F);
			b.box(name, name + "_rear_link", Material.DARK, -.65F, 1F, 1.5F, 1.3F, 4.5F, .75F);
			b.joint(name, name + "_knee", 0F, 5.3F, 0F);
			b.box(name + "_knee", name + "_kneecap", Material.ACCENT, -1.6F, -.7F, -2F, 3.2F, 2.3F, 1.1F);
			b.box(name + "_knee", name + "_shin", Material.DARK, -1.1F, 1F, -.9F, 2.2F, 2.8F, 2F);
			b.box(name + "_knee", name + "_piston", Material.BODY, -.55F, 1F, -1.55F, 1.1F, 2.8F, .6F);
			b.box(name + "_knee", name + "_foot", Material.SOLE, -1.8F, 3.1F, -3.3F, 3.6F, 1.6F, 5F);
		}
		b.joint("torso", "left_arm", 5F, -6F, 0F, 0F, 0F, -.1F);
		b.box("left_arm", "left_shoulder", Material.BODY, -1.6F, -1.7F, -2.1F, 3.6F, 3.4F, 4.2F);
		b.box("left_arm", "left_upper", Material.DARK, -1.1F, 1.6F, -1.1F, 2.2F, 4F, 2.2F);
		b.joint("left_arm", "left_elbow", 0F, 5.5F, 0F, -.15F, 0F, 0F);
		b.box("left_elbow", "left_gauntlet", Material.BODY, -1.5F, 0F, -1.6F, 3F, 4.7F, 3.2F);
		// The 0.7-wide grippers have corners at -1.45 and 0.75, centering them on x = -1.1 and 1.1
		// below the gauntlet.
		for (int side = -1; side <= 1; side += 2) b.box("left_elbow", "left_gripper_" + side, Material.DARK, side * 1.1F - .35F, 4.6F, -1.3F, .7F, 2.4F, 2.6F);
		// Hung from root, not from torso or pelvis, so poses given to the body leave it in place;
		// its pivot is given directly in root space.
		b.joint("root", "emitter", -4.8F, 1.92F, -3.52F);
		b.box("emitter", "emitter_mouth_glow", Material.GLOW, -.72F, -.72F, -.08F, 1.44F, 1.44F, .16F);
		b.box("emitter", "emitter_inner", Material.DARK, -1F, -1F, .08F, 2F, 2F, 1.8F);
		for (int side = -1; side <= 1; side += 2) {
			// Each side adds one upright bar centered at x = ±1.25 and one crossbar centered at y
			// = ±1.25, each 0.4 thick, framing the 1.44-wide mouth glow.
			b.box("emitter", "muzzle_side_" + side, Material.BODY, side * 1.25F - .2F, -1.45F, -.13F, .4F, 2.9F, 2F);
			b.box("emitter", "muzzle_cross_" + side, Material.BODY, -1.05F, side * 1.25F - .2F, -.13F, 2.1F, .4F, 2F);
		}
		// A zero-offset joint gives sleeve and coil their own node at the emitter pivot, so they
		// can be posed apart from the emitter's other boxes.
		b.joint("emitter", "emitter_recoil", 0F, 0F, 0F);
		b.box("emitter_recoil", "emitter_sleeve", Material.ACCENT, -1.7F, -1.7F, 1.8F, 3.4F, 3.4F, 4.1F);
		b.box("emitter_recoil", "emitter_coil", Material.COPPER, -1.85F, -1.85F, 3F, 3.7F, 3.7F, .9F);
		b.box("emitter", "right_elbow_bearing", Material.DARK, -1.4F, -1.4F, 5.9F, 2.8F, 2.8F, 2.1F);
		b.box("emitter", "emitter_trunnion", Material.COPPER, 1.4F, -.35F, -.35F, 1F, .7F, .7F);
		// Attached straight to root with a zero pivot, so its corner is in root space, the same
		// space as the emitter's pivot.
		b.box("root", "emitter_bearing_mount", Material.DARK, -2.75F, 1.17F, -4.17F, 1.2F, 1.5F, 1.6F);
		b.box("torso", "right_shoulder_guard", Material.BODY, -7.3F, -8F, -1.3F, 3.1F, 3.3F, 4.4F);
		b.box("torso", "right_status_glow", Material.GLOW, -7.45F, -7F, .1F, .16F, 1.6F, 1.3F);
	}

	/**
	 * A flat body carries a head with two mirrored jaws toward -z, six two-segment legs, a rear
	 * motor with fins, a latch and an aerial.
	 */
	private static void crawler(PartBuilder b) {
		b.joint("root", "body", 0F, 16.03F, 0F);
		b.box("body", "belly_pan", Material.DARK, -6.7F, 0F, -7.2F, 13.4F, 3.2F, 14.4F);
		b.box("body", "front_carapace", Material.BODY, -6.6F, -3.3F, -7.1F, 13.2F, 3.4F, 6.5F);
		b.box("body", "rear_carapace", Material.BODY, -5.8F, -3.9F, .1F, 11.6F, 4F, 7.2F);
		b.box("body", "hinge_spine", Material.COPPER, -1F, -4.3F, -4.5F, 2F, 1.1F, 10.5F);
		for (int side = -1; side <= 1; side += 2) b.box("body", "flank_rail_" + side, Material.DARK, side * 6.5F - .5F, -1F, -5F, 1F, 2.3F, 10F);
		b.box("body", "rear_motor", Material.DARK, -3.1F, -2.2F, 6.9F, 6.2F, 3.5F, 2.4F);
		for (int i = 0; i < 3; i++) b.box("body", "motor_fin_" + i, Material.COPPER, -2.5F + i * 2F, -1.5F, 9.1F, .7F, 2.2F, .55F);
		b.joint("body", "head", 0F, -.5F, -7.3F);
		b.box("head", "sensor_bezel", Material.DARK, -3.3F, -1.9F, -1.6F, 6.6F, 3.1F, 2.4F);
		b.box("head", "sensor_glow", Material.GLOW, -2.5F, -1.2F, -1.75F, 5F, .8F, .2F);
		b.box("head", "jaw_drive", Material.COPPER, -2.1F, 1F, -1.1F, 4.2F, 2.1F, 2.8F);
		for (int side = -1; side <= 1; side += 2) {
			String jaw = side < 0 ? "jaw_right" : "jaw_left";
			// The jaws yaw by -side*0.22, so the right jaw turns +0.22 and the left -0.22,
			// mirroring each other.
			b.joint("head", jaw, side * 3.3F, 1.2F, -.4F, 0F, -side * .22F, 0F);
			b.box(jaw, jaw + "_root", Material.DARK, -1F, -.7F, -2.2F, 2F, 1.4F, 3.1F);
			b.box(jaw, jaw + "_mandible", Material.BODY, -.75F, -.8F, -6.8F, 1.5F, 1.6F, 5.4F);
			// The hook's corner flips with side, so the 2.9-wide hook spans -0.5 to 2.4 on the
			// right jaw and -2.4 to 0.5 on the left, each reaching toward the middle.
			b.box(jaw, jaw + "_hook", Material.ACCENT, side < 0 ? -.5F : -2.4F, -.75F, -7.2F, 2.9F, 1.5F, 1.5F);
			for (int i = 0; i < 2; i++) b.box(jaw, jaw + "_tooth_" + i, Material.BONE, side < 0 ? .65F : -1.15F, -.6F, -3F - i * 1.4F, .5F, 1.2F, .75F);
		}
		// Legs run r0 to r2 and then l0 to l2, with hips at x = ±6 and z = -5, 0, 5. Yaw
		// (i-1)*side*0.23 splays the front and rear pairs and leaves the middle pair straight; r0
		// gets 0.23 and l0 gets -0.23.
		for (int side = -1; side <= 1; side += 2) for (int i = 0; i < 3; i++) {
			String name = "leg_" + (side < 0 ? "r" : "l") + i;
			b.joint("body", name, side * 6F, 1F, -5F + i * 5F, 0F, (i - 1) * side * .23F, side * .35F);
			b.box(name, name + "_hip", Material.COPPER, -1.2F, -1.2F, -1.2F, 2.4F, 2.4F, 2.4F);
			// The link runs outward from the hip, -5 to 0.1 for side -1 and -0.1 to 5 for side 1,
			// reaching the knee joint placed at side*4.6.
			b.box(name, name + "_link", Material.BODY, side < 0 ? -5F : -.1F, -.75F, -.8F, 5.1F, 1.5F, 1.6F);
			// The knee's roll, -side*0.35, is the negative of the hip's roll, side*0.35.
			b.joint(name, name + "_knee", side * 4.6F, 0F, 0F, 0F, 0F, -side * .35F);
			b.box(name + "_knee", name + "_servo", Material.DARK, -1.1F, -1.1F, -1.1F, 2.2F, 2.2F, 2.2F);
			b.box(name + "_knee", name + "_shin", Material.DARK, -.65F, .8F, -.65F, 1.3F, 4F, 1.3F);
			b.box(name + "_knee", name + "_toe", Material.SOLE, -1.3F, 4.4F, -1.8F, 2.6F, 1F, 3.6F);
			b.box(name + "_knee", name + "_shin_plate", Material.BODY, -.8F, 1F, -.92F, 1.6F, 2.8F, .3F);
		}
		b.box("body", "salvage_latch", Material.WARNING, -3.5F, -4.05F, 3.3F, 7F, .5F, 1.5F);
		b.piece("body", "bent_aerial", Material.COPPER, 3F, -3.8F, 5.2F, .2F, 0F, .25F, -.22F, -3F, -.22F, .44F, 3F, .44F);
	}

	/**
	 * A body carries three sacs on top, a head crowned by eight petals, six jointed legs and three
	 * tail scales.
	 */
	private static void spore(PartBuilder b) {
		b.joint("root", "body", 0F, 14F, 1F);
		b.box("body", "abdomen", Material.FLESH, -5.2F, -2.5F, -4.6F, 10.4F, 6F, 12F);
		b.box("body", "thorax", Material.FLESH, -4F, -5F, -7F, 8F, 7F, 6F);
		b.box("body", "ventral_ridge", Material.BONE, -1.2F, 3F, -4.5F, 2.4F, 1.2F, 10F);
		for (int i = 0; i < 3; i++) {
			String name = "sac_" + i;
			// Sacs 0 and 1 sit side by side at x = -3.4 and 3.4 with z = -0.5; sac 2 is centered
			// at x = 0 and z = 4, behind them.
			float x = i == 0 ? -3.4F : i == 1 ? 3.4F : 0F;
			float z = i == 2 ? 4F : -.5F;
			b.joint("body", name, x, -3.3F, z);
			b.box(name, name + "_stalk", Material.FLESH, -1F, -2F, -1F, 2F, 3F, 2F);
			b.box(name, name + "_lobed_core", Material.SAC, -2.6F, -7.7F, -1.9F, 5.2F, 5.6F, 3.8F);
			b.box(name, name + "_deep_lobe", Material.SAC, -1.9F, -8F, -2.5F, 3.8F, 6.5F, 5F);
			b.box(name, name + "_crown", Material.SAC, -1.8F, -8.9F, -1.8F, 3.6F, 1.1F, 3.6F);
			b.box(name, name + "_seam", Material.FLESH, -.4F, -8.1F, -2.65F, .8F, 6F, .3F);
			b.box(name, name + "_pore_glow", Material.GLOW, .9F, -6F, -2.66F, .7F, .8F, .2F);
		}
		b.joint("body", "head", 0F, -4F, -6.4F, -.12F, 0F, 0F);
		b.box("head", "neck_stem", Material.FLESH, -1.8F, -4F, -1.4F, 3.6F, 5F, 3.6F);
		b.box("head", "seed_head", Material.BONE, -2.2F, -7.8F, -1.8F, 4.4F, 4F, 4.2F);
		b.box("head", "face_seam", Material.DARK, -.55F, -7F, -2.15F, 1.1F, 2.8F, .5F);
		b.box("head", "face_glow", Material.GLOW, -.28F, -6.4F, -2.23F, .56F, 1.2F, .14F);
		for (int i = 0; i < 8; i++) {
			// Petals are spaced π/4 apart around a full turn; each pivot lies on a circle of
			// radius 1.65 around the head pivot and is yawed by its own angle. petal_2 has yaw π/2
			// and pivot x ≈ 1.65, z ≈ 0.
			float yaw = i * (float) Math.PI / 4F;
			String name = "petal_" + i;
			b.joint("head", name, (float) Math.sin(yaw) * 1.65F, -3F, (float) Math.cos(yaw) * 1.65F, -.24F, yaw, 0F);
			b.box(name, name + "_rib", Material.FLESH, -.38F, -5F, 0F, .76F, 5.4F, .8F);
			b.box(name, name + "_membrane", Material.SAC, -1.15F, -4.7F, .3F, 2.3F, 4.2F, .5F);
			b.box(name, name + "_rim", Material.BONE, -1.15F, -5.3F, .2F, 2.3F, .7F, .7F);
		}
		for (int side = -1; side <= 1; side += 2) for (int i = 0; i < 3; i++) {
			String name = "leg_" + (side < 0 ? "r" : "l") + i;
			// Same naming and splay scheme as the crawler legs, with hips at z = -4, 0.6, 5.2 and
			// a steeper roll of side*0.6, which the knee's -side*0.6 negates.
			b.joint("body", name, side * 4.3F, 1.5F, -4F + i * 4.6F, 0F, (i - 1) * side * .22F, side * .6F);
			b.box(name, name + "_haunch", Material.FLESH, -1.35F, -1.2F, -1.5F, 2.7F, 3F, 3F);
			// The femur corner flips with side so the bone always extends outward, reaching the
			// knee joint at side*4.5.
			b.box(name, name + "_femur", Material.BONE, side < 0 ? -4.9F : 0F, -.7F, -.8F, 4.9F, 1.4F, 1.6F);
			b.joint(name, name + "_knee", side * 4.5F, .2F, 0F, 0F, 0F, -side * .6F);
			b.box(name + "_knee", name + "_joint", Material.FLESH, -1.1F, -1F, -1.2F, 2.2F, 2.1F, 2.4F);
			b.box(name + "_knee", name + "_tibia", Material.BONE, -.6F, .8F, -.6F, 1.2F, 4.2F, 1.2F);
			b.box(name + "_knee", name + "_foot", Material.FLESH, -1.2F, 4.7F, -1.7F, 2.4F, 1.1F, 3.4F);
		}
		// The three scales step in pivot y (-1, -0.6, -0.2), pivot z (6.3, 7.2, 8.1) and pitch
		// (0.3, 0.38, 0.46), so each one overlaps the last at a steeper angle.
		for (int i = 0; i < 3; i++) b.piece("body", "tail_scale_" + i, Material.BONE, 0F, -1F + i * .4F, 6.3F + i * .9F, .3F + i * .08F, 0F, 0F, -1.5F, -1F, 0F, 3F, 1F, 2.5F);
	}

	/**
	 * Pelvis carries two legs and a torso; the torso carries the head, two back coils, a hammer
	 * arm at -x and a left arm at +x.
	 */
	private static void warden(PartBuilder b) {
		b.joint("root", "pelvis", 0F, 12F, 0F);
		b.box("pelvis", "hip_cradle", Material.DARK, -5F, -2F, -3.2F, 10F, 4.5F, 6.4F);
		b.box("pelvis", "waist_rotor", Material.COPPER, -3.1F, -5F, -2.8F, 6.2F, 3F, 5.6F);
		b.joint("pelvis", "torso", 0F, -10F, 0F);
		b.box("torso", "reactor_chest", Material.BODY, -6F, -10F, -3.5F, 12F, 11F, 8F);
		b.box("torso", "sternum_recess", Material.DARK, -2.8F, -8F, -4.15F, 5.6F, 5.8F, .8F);
		b.box("torso", "core_glow", Material.GLOW, -1.65F, -7F, -4.3F, 3.3F, 3.4F, .18F);
		b.box("torso", "core_bar", Material.BODY, -.35F, -8F, -4.5F, .7F, 5.8F, .6F);
		b.box("torso", "lower_apron", Material.ACCENT, -4.7F, 1F, -3.7F, 9.4F, 3F, 1.2F);
		b.box("torso", "waist_spindle", Material.DARK, -1.5F, 1F, -1.5F, 3F, 7F, 3F);
		b.box("torso", "back_bus", Material.DARK, -4.7F, -8F, 4.4F, 9.4F, 8F, 1.5F);
		b.joint("torso", "head", 0F, -13F, -.4F);
		b.box("head", "neck", Material.DARK, -1.8F, 0F, -1.4F, 3.6F, 4F, 2.8F);
		b.box("head", "helm", Material.BODY, -3.4F, -6F, -2.8F, 6.8F, 6.1F, 5.6F);
		b.box("head", "brow", Material.ACCENT, -3.7F, -3.7F, -3.4F, 7.4F, 1.3F, 1F);
		b.box("head", "eye_glow", Material.GLOW, -2.3F, -2F, -3.03F, 4.6F, .7F, .28F);
		b.box("head", "jaw_filter", Material.DARK, -2.1F, -.7F, -3.4F, 4.2F, 1.6F, 1.4F);
		// Each side pass adds a leg under pelvis and a coil under torso, so both come in pairs;
		// coil names keep the sign, coil_-1 and coil_1.
		for (int side = -1; side <= 1; side += 2) {
			String leg = side < 0 ? "right_leg" : "left_leg";
			b.joint("pelvis", leg, side * 3.6F, 1F, 0F);
			b.box(leg, leg + "_bearing", Material.COPPER, -2.3F, -1.5F, -2.4F, 4.6F, 3F, 4.8F);
			b.box(leg, leg + "_thigh", Material.BODY, -2F, 1F, -2F, 4F, 4.3F, 4.4F);
			b.box(leg, leg + "_piston", Material.DARK, -.6F, 1F, 2.5F, 1.2F, 4.7F, 1.2F);
			b.joint(leg, leg + "_knee", 0F, 5F, 0F);
			b.box(leg + "_knee", leg + "_knee_guard", Material.ACCENT, -2.4F, -.8F, -2.7F, 4.8F, 2.8F, 1.2F);
			b.box(leg + "_knee", leg + "_shin", Material.BODY, -1.7F, 1F, -1.7F, 3.4F, 3.9F, 3.8F);
			b.box(leg + "_knee", leg + "_foot", Material.SOLE, -2.5F, 4.3F, -4F, 5F, 1.7F, 6.8F);
			b.box(leg + "_knee", leg + "_toe_cap", Material.BODY, -2.5F, 4.1F, -4.1F, 5F, .7F, 2F);
			String coil = "coil_" + side;
			b.joint("torso", coil, side * 4.1F, -8F, 5.5F, -.12F, 0F, 0F);
			b.box(coil, coil + "_spindle", Material.DARK, -.8F, -2F, -.8F, 1.6F, 8F, 1.6F);
			// Four windings step 1.6 from y = -1.5 (-1.5, 0.1, 1.7, 3.3) along the spindle, which
			// spans -2 to 6.
			for (int i = 0; i < 4; i++) b.box(coil, coil + "_winding_" + i, Material.COPPER, -1.8F, -1.5F + i * 1.6F, -1.8F, 3.6F, .85F, 3.6F);
			b.box(coil, coil + "_terminal", Material.BODY, -1.2F, -2.9F, -1.2F, 2.4F, 1.5F, 2.4F);
			b.box(coil, coil + "_terminal_glow", Material.GLOW, -.6F, -3.4F, -.6F, 1.2F, .55F, 1.2F);
		}
		b.joint("torso", "hammer_upper", -7F, -7F, 0F, 0F, 0F, .08F);
		b.box("hammer_upper", "hammer_shoulder", Material.ACCENT, -2.4F, -2.3F, -3F, 4.8F, 4.6F, 6F);
		b.box("hammer_upper", "hammer_upper_link", Material.DARK, -1.4F, 1.5F, -1.5F, 2.8F, 8F, 3F);
		b.box("hammer_upper", "hammer_piston", Material.COPPER, -1F, 1.5F, 1.8F, 2F, 8F, 1.2F);
		// The elbow sits at the end of the upper link, which runs from 1.5 to 9.5. Forearm, shaft,
		// head and strike face all hang from the elbow, so the whole hammer swings with it.
		b.joint("hammer_upper", "hammer_elbow", 0F, 9.5F, 0F, -.12F, 0F, 0F);
		b.box("hammer_elbow", "hammer_forearm", Material.BODY, -2.2F, -.5F, -2.5F, 4.4F, 6F, 5F);
		b.box("hammer_elbow", "contact_shaft", Material.DARK, -1F, 5F, -1F, 2F, 8F, 2F);
		b.box("hammer_elbow", "hammer_head", Material.BODY, -4F, 12F, -3F, 8F, 4F, 6F);
		b.box("hammer_elbow", "hammer_strike", Material.ACCENT, -4.1F, 15.8F, -3.1F, 8.2F, 1.2F, 6.2F);
		b.box("hammer_elbow", "hammer_arc_glow", Material.GLOW, -3F, 13.2F, -3.16F, 6F, .55F, .18F);
		b.joint("torso", "left_arm", 7F, -6F, 0F, 0F, 0F, -.1F);
		b.box("left_arm", "left_shoulder", Material.BODY, -2.4F, -2.5F, -2.7F, 4.8F, 5F, 5.4F);
		b.box("left_arm", "left_upper_link", Material.DARK, -1.1F, 2F, -1.1F, 2.2F, 5F, 2.2F);
		b.joint("left_arm", "left_elbow", 0F, 6.5F, 0F, -.18F, 0F, 0F);
		b.box("left_elbow", "left_forearm", Material.ACCENT, -1.9F, 0F, -2F, 3.8F, 5.3F, 4F);
		// The 0.8-wide fingers have corners at -1.9 and 1.1, centering them on x = -1.5 and 1.5.
		for (int side = -1; side <= 1; side += 2) b.box("left_elbow", "contact_finger_" + side, Material.COPPER, side * 1.5F - .4F, 5F, -1.4F, .8F, 3.4F, 2.8F);
	}

	private AnomalyGeometry() {}
}
