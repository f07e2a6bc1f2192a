/*
 * Draws a boat-type vehicle out of boxes, cylinders, beams and four-point panels, all placed from
 * a VehicleMarineProfile looked up by the entity's kind. draw runs a fixed sequence: the hull and
 * deck plating, the wheelhouse, then one kind-specific deck layout, then railings and fittings,
 * then the propellers and rudders. The profile supplies stations, deck height, sheer and cabin
 * bounds, while most equipment sits at fixed coordinates. Every pose change is opened with
 * m_85836_ and closed with m_85849_ inside the same method, so no rotation leaks into later parts.
 */
package dev.axiom.industrial.client.vehicle;

import com.mojang.math.Axis;

import dev.axiom.industrial.vehicle.VehicleEntity;
import dev.axiom.industrial.vehicle.VehicleKind;
import dev.axiom.industrial.vehicle.VehicleMarineProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders boat vehicles: hull, wheelhouse, kind-specific deck equipment, fittings and propulsion.
 */
final class VehicleMarineRenderer {
	private static final int DARK = 0xFF243B46, BLACK = 0xFF15202A, METAL = 0xFFAEBEC4;
	private static final int GLASS = 0xFF5CBACB, WHITE = 0xFFE0E6DC, RED = 0xFFE16A4D;
	private static final int UNDERWATER = 0xFF764C46;

	private VehicleMarineRenderer() {
	}

	/**
	 * The time argument only drives the radar bar and propeller spin. Any kind outside the four
	 * boat cases makes the switch throw IllegalArgumentException after the hull and wheelhouse
	 * have already been drawn.
	 */
	static void draw(VehicleRenderer.Draw draw, VehicleEntity entity, float time) {
		VehicleMarineProfile profile = VehicleMarineProfile.of(entity.kind());
		int paint = entity.kind().color;
		hull(draw, profile, entity.kind(), paint);
		wheelhouse(draw, profile, entity.kind(), paint, time);
		switch (entity.kind()) {
			case WORKBOAT -> workDeck(draw, profile, paint);
			case FREIGHTER -> freightDeck(draw, profile, paint);
			case PATROL_BOAT -> patrolDeck(draw, profile, paint);
			case RIVER_BARGE -> bargeHold(draw, profile, paint);
			default -> throw new IllegalArgumentException("Not a boat: " + entity.kind());
		}
		deckFittings(draw, profile, entity.kind(), paint);
		propulsion(draw, profile, entity, time);
	}

	/**
	 * Draws the shell one station pair at a time on each side, in three bands from the flat bottom
	 * at 0.025 up to the deck. The underwater band rises to 0.43 at 0.88 of the half width, a
	 * stripe runs from 0.43 to 0.49 at 0.91, and the painted topside reaches full half width at
	 * deck plus sheer.
	 */
	private static void hull(VehicleRenderer.Draw draw, VehicleMarineProfile profile, VehicleKind kind, int paint) {
		List<VehicleMarineProfile.Station> stations = profile.stations();
		for (int index = 0; index + 1 < stations.size(); index++) {
			VehicleMarineProfile.Station a = stations.get(index), b = stations.get(index + 1);
			for (int side : new int[] { -1, 1 }) {
				float aw = side * a.halfWidth(), bw = side * b.halfWidth();
				float ak = side * a.bottomWidth(), bk = side * b.bottomWidth();
				// Points are given in port order, and the flag side < 0 keeps that order on the -x
				// side but reverses it on the +x side. This keeps both mirrored sides winding the
				// same way as seen from outside.
				surface(draw, side < 0, UNDERWATER, point(aw * 0.88F, 0.43F, a.z()), point(ak, 0.025F, a.z()),
						point(bk, 0.025F, b.z()), point(bw * 0.88F, 0.43F, b.z()));
				surface(draw, side < 0, WHITE, point(aw * 0.91F, 0.49F, a.z()),
						point(aw * 0.88F, 0.43F, a.z()), point(bw * 0.88F, 0.43F, b.z()), point(bw * 0.91F, 0.49F, b.z()));
				surface(draw, side < 0, paint, point(aw, profile.deck() + a.sheer(), a.z()),
						point(aw * 0.91F, 0.49F, a.z()), point(bw * 0.91F, 0.49F, b.z()), point(bw, profile.deck() + b.sheer(), b.z()));
			}
			surface(draw, true, DARK, point(-a.bottomWidth(), 0.025F, a.z()), point(a.bottomWidth(), 0.025F, a.z()),
					point(b.bottomWidth(), 0.025F, b.z()), point(-b.bottomWidth(), 0.025F, b.z()));
		}
		// Closes the first and last stations with the same three bands as flat caps. Only the
		// first cap keeps its point order, so the two caps wind opposite ways and match their
		// opposite ends.
		for (int end : new int[] { 0, stations.size() - 1 }) {
			VehicleMarineProfile.Station station = stations.get(end);
			boolean original = end == 0;
			surface(draw, original, UNDERWATER, point(-station.bottomWidth(), 0.025F, station.z()),
					point(-station.halfWidth() * 0.88F, 0.43F, station.z()),
					point(station.halfWidth() * 0.88F, 0.43F, station.z()), point(station.bottomWidth(), 0.025F, station.z()));
			surface(draw, original, WHITE, point(-station.halfWidth() * 0.88F, 0.43F, station.z()),
					point(-station.halfWidth() * 0.91F, 0.49F, station.z()), point(station.halfWidth() * 0.91F, 0.49F, station.z()),
					point(station.halfWidth() * 0.88F, 0.43F, station.z()));
			surface(draw, original, paint, point(-station.halfWidth() * 0.91F, 0.49F, station.z()),
					point(-station.halfWidth(), profile.deck() + station.sheer(), station.z()),
					point(station.halfWidth(), profile.deck() + station.sheer(), station.z()),
					point(station.halfWidth() * 0.91F, 0.49F, station.z()));
		}
		// The sorted set merges equal z values, so no slice has zero length. For example, stations
		// at -2, 0 and 2 with a cabin from -0.5 to 0.5 give cuts -2, -0.5, 0, 0.5 and 2. The four
		// slices then have midpoints -1.25, -0.25, 0.25 and 1.25.
		TreeSet<Float> cuts = new TreeSet<>();
		for (VehicleMarineProfile.Station station : stations) cuts.add(station.z());
		cuts.add(profile.cabinRear());
		cuts.add(profile.cabinFront());
		// These bounds must match rear and front in bargeHold, so that the open deck lines up with
		// the hold walls.
		if (kind == VehicleKind.RIVER_BARGE) {
			cuts.add(-1.35F);
			cuts.add(2.65F);
		}
		List<Float> zs = List.copyOf(cuts);
		for (int index = 0; index + 1 < zs.size(); index++) {
			float z0 = zs.get(index), z1 = zs.get(index + 1), zc = (z0 + z1) / 2F;
			float width0 = profile.halfWidthAt(z0), width1 = profile.halfWidthAt(z1);
			// The test uses strict comparisons on the slice midpoint. A slice is open only when it
			// lies wholly between two cuts inside the cabin, and the deck stops 0.055 short of the
			// wheelhouse wall. Elsewhere opening is 0, so plating runs from the centreline out to
			// the hull edge.
			float opening = zc > profile.cabinRear() && zc < profile.cabinFront()
					? profile.cabinHalfWidth() - 0.055F : 0F;
			if (kind == VehicleKind.RIVER_BARGE && zc > -1.35F && zc < 2.65F) opening = 1.25F;
			for (int side : new int[] { -1, 1 }) {
				surface(draw, side < 0, DARK, point(side * opening, profile.deck() + profile.sheerAt(z0), z0),
						point(side * width0, profile.deck() + profile.sheerAt(z0), z0),
						point(side * width1, profile.deck() + profile.sheerAt(z1), z1),
						point(side * opening, profile.deck() + profile.sheerAt(z1), z1));
			}
		}
		// Lays a black rub rail along the sheer line, 0.025 below deck edge, one beam per station
		// pair on each side.
		for (int side : new int[] { -1, 1 }) {
			for (int index = 0; index + 1 < stations.size(); index++) {
				VehicleMarineProfile.Station a = stations.get(index), b = stations.get(index + 1);
				beam(draw, side * a.halfWidth(), profile.deck() + a.sheer() - 0.025F, a.z(),
						side * b.halfWidth(), profile.deck() + b.sheer() - 0.025F, b.z(), 0.09F, BLACK);
			}
		}
	}

	/**
	 * Builds the cabin around cabinZ with walls of half width x and half length half. Each end and
	 * each side gets a solid sill wall, a glass pane, frame rails and posts, followed by the roof,
	 * controls, seat, lights, mast and a spinning bar.
	 */
	private static void wheelhouse(VehicleRenderer.Draw draw, VehicleMarineProfile profile, VehicleKind kind, int paint, float time) {
		float x = profile.cabinHalfWidth(), z = profile.cabinZ(), half = profile.cabinHalfLength();
		// The cabin floor height is divided by the model scale, while the seat at 0.52 stays
		// fixed. At modelScale 1 the floor sits at 0.46; at modelScale 2 it sits at 0.23.
		float floor = 0.46F / (float) kind.modelScale();
		float bottom = profile.glassBottom(), top = profile.glassTop();
		float gy = (top + bottom) / 2F, gh = top - bottom;
		int wall = kind == VehicleKind.PATROL_BOAT ? paint : WHITE;
		draw.box(0F, floor, z, x * 2F, 0.07F, half * 2F, DARK);
		for (int side : new int[] { -1, 1 }) {
			// Each wall box takes its y argument as the midpoint and its height as the span
			// between floor and sill, so the wall fills exactly that gap.
			draw.box(0F, (floor + profile.sill()) / 2F, z + side * half, x * 2F, profile.sill() - floor, 0.085F, wall);
			draw.box(0F, gy, z + side * half, x * 2F - 0.08F, gh, 0.018F, GLASS);
			draw.box(0F, bottom - 0.025F, z + side * half, x * 2F + 0.055F, 0.055F, 0.09F, paint);
			draw.box(0F, top + 0.018F, z + side * half, x * 2F + 0.055F, 0.045F, 0.085F, paint);
			draw.box(0F, gy, z + side * half, 0.046F, gh, 0.05F, wall);
			// Freighters get two extra mullions at 0.55 of the half width, which splits each end
			// pane into three.
			if (kind == VehicleKind.FREIGHTER)
				for (int dx : new int[] { -1, 1 }) {
					draw.box(dx * x * 0.55F, gy, z + side * half, 0.035F, gh, 0.05F, wall);
				}
		}
		for (int side : new int[] { -1, 1 }) {
			draw.box(side * x, (floor + profile.sill()) / 2F, z, 0.085F, profile.sill() - floor, half * 2F, wall);
			draw.box(side * x, gy, z, 0.018F, gh, half * 2F - 0.08F, GLASS);
			draw.box(side * x, gy, z - half * 0.2F, 0.05F, gh, 0.045F, wall);
			draw.box(side * x, bottom - 0.025F, z, 0.09F, 0.055F, half * 2F, paint);
			for (int end : new int[] { -1, 1 }) {
				draw.box(side * x, (bottom + top) / 2F, z + end * half, 0.08F, top - bottom + 0.1F, 0.08F, wall);
			}
			draw.box(side * (x + 0.047F), profile.sill() - 0.2F, z - half * 0.2F, 0.018F, 0.29F, 0.45F, paint);
			draw.box(side * (x + 0.060F), profile.sill() - 0.13F, z - half * 0.2F, 0.023F, 0.025F, 0.15F, METAL);
			for (float offset : new float[] { -0.26F, 0.26F }) {
				draw.box(side * (x + 0.055F), profile.sill() - 0.30F, z - half * 0.2F + offset, 0.02F, 0.05F, 0.04F, DARK);
			}
		}
		draw.box(0F, profile.roof() - 0.035F, z, x * 2F + 0.17F, 0.15F, half * 2F + 0.20F, paint);
		draw.box(0F, profile.roof() + 0.045F, z, x * 2F + 0.10F, 0.025F, half * 2F + 0.12F, DARK);
		float controls = bottom - 0.065F, steering = controls + 0.085F;
		draw.box(0F, controls, z + half - 0.22F, x * 1.62F, 0.13F, 0.26F, DARK);
		draw.cylinder(-0.20F, steering, z + half - 0.32F, 0.115F, 0.038F, METAL, 2);
		draw.box(0.24F, steering, z + half - 0.29F, 0.17F, 0.08F, 0.018F, GLASS);
		draw.box(-0.18F, 0.52F, z - 0.12F, 0.38F, 0.12F, 0.36F, BLACK);
		draw.box(-0.18F, 0.77F, z - 0.29F, 0.38F, 0.48F, 0.09F, DARK);
		// A pedestal is drawn only when the floor sits low enough to leave a gap below the seat.
		// At floor 0.23 its height is 0.46 - 0.23 - 0.035 = 0.195, centred at 0.3625. At floor
		// 0.46 the condition fails and nothing is drawn.
		if (floor + 0.035F < 0.46F)
			draw.cylinder(-0.18F, (floor + 0.035F + 0.46F) / 2F, z - 0.12F, 0.085F, 0.46F - floor - 0.035F, METAL, 1);
		for (int side : new int[] { -1, 1 }) {
			draw.box(side * (x + 0.035F), profile.roof() + 0.055F, z + half - 0.11F, 0.17F, 0.09F, 0.23F, DARK);
			// Gives the -x roof light red and the +x light a second colour.
			draw.box(side * (x + 0.058F), profile.roof() + 0.104F, z + half - 0.11F, 0.14F, 0.035F, 0.15F,
					side < 0 ? RED : 0xFF69C18D);
		}
		float mastZ = z - 0.14F, mastBase = profile.roof() + 0.060F;
		float mastTop = mastBase + (kind == VehicleKind.RIVER_BARGE ? 0.52F : 0.73F);
		draw.box(-0.20F, (mastBase + mastTop) / 2F, mastZ, 0.07F, mastTop - mastBase, 0.075F, METAL);
		draw.box(-0.20F, mastTop - 0.15F, mastZ, 0.48F, 0.055F, 0.06F, DARK);
		// Moves to the mast top and rotates the bar by time * 20, so it turns steadily as time
		// advances.
		draw.pose.m_85836_();
		draw.pose.m_85837_(-0.2, mastTop, mastZ);
		draw.pose.m_252781_(Axis.f_252436_.m_252977_(time * 20F));
		draw.box(0F, 0F, 0F, 0.70F, 0.075F, 0.105F, WHITE);
		draw.pose.m_85849_();
		draw.box(-0.41F, mastTop - 0.05F, mastZ, 0.025F, 0.44F, 0.025F, DARK);
		if (kind != VehicleKind.RIVER_BARGE) {
			draw.box(-x * 0.62F, profile.roof() + 0.12F, z + 0.12F, 0.18F, 0.16F, 0.20F, DARK);
			draw.box(-x * 0.62F, profile.roof() + 0.12F, z + 0.229F, 0.14F, 0.105F, 0.018F, 0xFFFFE6A8);
		}
	}

	/**
	 * Fixed-position work equipment: a plated base, a winch drum between two cheeks with seven
	 * rope rings, a crane post with a two-beam boom, a hanging hook line, and a hatch further
	 * forward.
	 */
	private static void workDeck(VehicleRenderer.Draw draw, VehicleMarineProfile profile, int paint) {
		draw.box(0F, profile.deck() + 0.045F, 0.60F, 1.03F, 0.09F, 0.94F, METAL);
		for (int side : new int[] { -1, 1 }) draw.box(side * 0.36F, profile.deck() + 0.28F, 0.60F, 0.12F, 0.43F, 0.47F, paint);
		draw.cylinder(0F, profile.deck() + 0.31F, 0.60F, 0.20F, 0.62F, DARK, 0);
		for (int side : new int[] { -1, 1 }) draw.cylinder(side * 0.32F, profile.deck() + 0.31F, 0.60F, 0.24F, 0.055F, METAL, 0);
		for (int index = 0; index < 7; index++)
			draw.cylinder(-0.24F + index * 0.08F, profile.deck() + 0.31F, 0.60F, 0.207F, 0.032F, 0xFF99886A, 0);
		draw.cylinder(0.73F, profile.deck() + 0.095F, -0.06F, 0.20F, 0.19F, paint, 1);
		draw.box(0.73F, 1.25F, -0.06F, 0.16F, 0.87F, 0.18F, paint);
		beam(draw, 0.73F, 1.66F, -0.06F, 0.28F, 2.01F, 0.30F, 0.14F, paint);
		beam(draw, 0.28F, 2.01F, 0.30F, -0.28F, 1.92F, 0.72F, 0.105F, paint);
		beam(draw, 0.73F, 1.26F, -0.06F, 0.32F, 1.90F, 0.26F, 0.055F, METAL);
		draw.box(-0.28F, 1.62F, 0.72F, 0.023F, 0.60F, 0.023F, DARK);
		draw.box(-0.28F, 1.30F, 0.72F, 0.16F, 0.08F, 0.09F, METAL);
		draw.box(0F, profile.deck() + 0.12F, 1.48F, 0.47F, 0.19F, 0.47F, paint);
		draw.box(0F, profile.deck() + 0.23F, 1.48F, 0.40F, 0.045F, 0.39F, DARK);
	}

	/**
	 * Places four containers in two rows of two. The colour index (row + 1 when side > 0) % 2
	 * alternates both across and along the deck, forming a checkerboard. Each container has five
	 * ribs on each end face and a lid slightly larger than its body.
	 */
	private static void freightDeck(VehicleRenderer.Draw draw, VehicleMarineProfile profile, int paint) {
		for (int row = 0; row < 2; row++)
			for (int side : new int[] { -1, 1 }) {
				float x = side * 1.00F, z = -0.60F + row * 1.66F;
				int color = (row + (side > 0 ? 1 : 0)) % 2 == 0 ? 0xFFAC7752 : 0xFF638B8B;
				draw.box(x, profile.deck() + 0.055F, z, 1.00F, 0.10F, 1.55F, DARK);
				draw.box(x, profile.deck() + 0.40F, z, 0.90F, 0.64F, 1.46F, color);
				for (int step = 0; step < 5; step++)
					for (int edge : new int[] { -1, 1 })
						draw.box(x - 0.38F + step * 0.19F, profile.deck() + 0.40F, z + edge * 0.74F, 0.038F, 0.59F, 0.027F, METAL);
				draw.box(x, profile.deck() + 0.738F, z, 0.92F, 0.037F, 1.48F, color);
				for (int edge : new int[] { -1, 1 })
					draw.box(x + edge * 0.46F, profile.deck() + 0.40F, z, 0.025F, 0.58F, 0.07F, DARK);
			}
		draw.cylinder(-1.34F, profile.deck() + 0.11F, -1.48F, 0.24F, 0.22F, paint, 1);
		draw.box(-1.34F, 1.60F, -1.48F, 0.15F, 1.55F, 0.16F, paint);
		beam(draw, -1.34F, 2.35F, -1.48F, -0.66F, 2.72F, 0.05F, 0.135F, paint);
		beam(draw, -1.34F, 1.43F, -1.48F, -0.92F, 2.46F, -0.52F, 0.055F, METAL);
		draw.box(-0.66F, 2.29F, 0.05F, 0.026F, 0.85F, 0.026F, DARK);
		draw.box(-0.66F, 1.84F, 0.05F, 0.17F, 0.08F, 0.08F, METAL);
		draw.cylinder(0F, profile.deck() + 0.21F, 2.91F, 0.27F, 0.20F, DARK, 0);
	}

	/**
	 * Draws a round mount with a stacked barrel on the bow, a covered box to starboard, two
	 * white-topped seats at the stern, and a pair of side posts.
	 */
	private static void patrolDeck(VehicleRenderer.Draw draw, VehicleMarineProfile profile, int paint) {
		draw.cylinder(0F, profile.deck() + 0.06F, 1.26F, 0.44F, 0.12F, paint, 1);
		draw.cylinder(0F, 0.99F, 1.26F, 0.18F, 0.45F, METAL, 1);
		draw.cylinder(0F, 1.175F, 1.26F, 0.24F, 0.08F, DARK, 1);
		draw.box(0.76F, profile.deck() + 0.16F, -0.10F, 0.36F, 0.30F, 0.56F, paint);
		draw.box(0.76F, profile.deck() + 0.325F, -0.10F, 0.37F, 0.025F, 0.57F, DARK);
		for (int side : new int[] { -1, 1 }) {
			draw.box(side * 0.66F, profile.deck() + 0.09F, -2.17F, 0.27F, 0.16F, 0.32F, DARK);
			draw.box(side * 0.66F, profile.deck() + 0.205F, -2.17F, 0.25F, 0.065F, 0.32F, WHITE);
			draw.box(side * 0.97F, 0.89F, 0.12F, 0.045F, 0.36F, 0.045F, METAL);
		}
	}

	/**
	 * The hold spans z -1.35 to 2.65 and must match the cut and opening bounds in hull. Nine side
	 * ribs spaced 0.45 apart from rear + 0.2 end at 2.45, and eight floor strips spaced 0.46 end
	 * at 2.13. Both stay inside the front wall.
	 */
	private static void bargeHold(VehicleRenderer.Draw draw, VehicleMarineProfile profile, int paint) {
		float rear = -1.35F, front = 2.65F, z = (rear + front) / 2F;
		draw.box(0F, 0.37F, z, 2.51F, 0.075F, front - rear, DARK);
		for (int side : new int[] { -1, 1 }) {
			draw.box(side * 1.28F, 0.49F, z, 0.10F, 0.60F, front - rear, paint);
			draw.box(side * 1.29F, 0.81F, z, 0.15F, 0.06F, front - rear + 0.11F, METAL);
			for (int index = 0; index < 9; index++)
				draw.box(side * 1.205F, 0.49F, rear + 0.20F + index * 0.45F, 0.055F, 0.56F, 0.065F, METAL);
		}
		for (float end : new float[] { rear, front }) {
			draw.box(0F, 0.49F, end, 2.60F, 0.60F, 0.10F, paint);
			draw.box(0F, 0.81F, end, 2.70F, 0.06F, 0.15F, METAL);
		}
		for (int row = 0; row < 8; row++) draw.box(0F, 0.423F, rear + 0.26F + row * 0.46F, 2.40F, 0.025F, 0.065F, METAL);
		for (int index = 0; index < 3; index++)
			draw.box(0F, 0.77F + index * 0.085F, 3.04F, 2.44F, 0.065F, 0.57F, index == 1 ? DARK : paint);
		for (int side : new int[] { -1, 1 }) {
			draw.box(side * 0.70F, 0.70F, 3.93F, 0.25F, 1.07F, 0.24F, DARK);
			for (int index = 0; index < 4; index++)
				draw.box(side * 0.70F, 0.36F + index * 0.23F, 4.065F, 0.29F, 0.09F, 0.045F, BLACK);
		}
	}

	/**
	 * Runs the railing, cleats, side fenders and a life ring for each side. Railing and cleat z
	 * positions scale with the hull length, and each x is pulled in from the hull half width at
	 * that z.
	 */
	private static void deckFittings(VehicleRenderer.Draw draw, VehicleMarineProfile profile, VehicleKind kind, int paint) {
		for (int side : new int[] { -1, 1 }) {
			float first = -profile.length() * 0.40F;
			// Five stanchions are spaced evenly from -0.40 of the length to last. At length 5 they
			// fall at -2, -1.1375, -0.275, 0.5875 and 1.45. The patrol boat's rail always ends at
			// 0.28.
			float last = kind == VehicleKind.PATROL_BOAT ? 0.28F : profile.length() * 0.29F;
			for (int index = 0; index < 5; index++) {
				float z = first + (last - first) * index / 4F;
				float x = side * (profile.halfWidthAt(z) - 0.095F);
				float y = profile.deck() + profile.sheerAt(z);
				draw.box(x, y + 0.20F, z, 0.035F, 0.40F, 0.035F, METAL);
				// Two rails join only neighbouring posts, so the last post gets no rail running
				// forward.
				if (index < 4) {
					float z1 = first + (last - first) * (index + 1) / 4F;
					float x1 = side * (profile.halfWidthAt(z1) - 0.095F);
					float y1 = profile.deck() + profile.sheerAt(z1);
					beam(draw, x, y + 0.41F, z, x1, y1 + 0.41F, z1, 0.035F, METAL);
					beam(draw, x, y + 0.23F, z, x1, y1 + 0.23F, z1, 0.023F, METAL);
				}
			}
			for (float z : new float[] { -profile.length() * 0.40F, profile.length() * 0.32F }) {
				float x = side * (profile.halfWidthAt(z) - 0.22F);
				float y = profile.deck() + profile.sheerAt(z);
				draw.box(x, y + 0.035F, z, 0.27F, 0.07F, 0.22F, DARK);
				draw.cylinder(x, y + 0.13F, z, 0.065F, 0.19F, METAL, 1);
				draw.box(x, y + 0.22F, z, 0.24F, 0.045F, 0.055F, BLACK);
			}
			// Three fenders hang just outside the hull edge at 0.24 length spacing, each tied back
			// to the deck with a thin line. They are skipped on the patrol boat.
			if (kind != VehicleKind.PATROL_BOAT) {
				for (int index = 0; index < 3; index++) {
					float z = -profile.length() * 0.28F + index * profile.length() * 0.24F;
					float x = side * (profile.halfWidthAt(z) + 0.012F);
					draw.box(x, 0.65F, z, 0.105F, 0.38F, 0.24F, BLACK);
					beam(draw, x, 0.82F, z, side * (profile.halfWidthAt(z) - 0.10F), profile.deck() + 0.13F, z, 0.018F, METAL);
				}
			}
			float x = side * (profile.cabinHalfWidth() + 0.073F), z = profile.cabinZ() + 0.23F;
			float y = profile.sill() - 0.20F;
			draw.box(x - side * 0.025F, y, z, 0.065F, 0.29F, 0.22F, DARK);
			// Twelve segments are rotated through 0 to 330 in steps of 30 about a shared centre to
			// form the ring. Every third segment is white, giving four white and eight red.
			for (int index = 0; index < 12; index++) {
				draw.pose.m_85836_();
				draw.pose.m_252880_(x, y, z);
				draw.pose.m_252781_(Axis.f_252529_.m_252977_(index * 30));
				draw.box(0F, 0.165F, 0F, 0.065F, 0.075F, 0.107F, index % 3 == 0 ? WHITE : RED);
				draw.pose.m_85849_();
			}
		}
	}

	/**
	 * The patrol boat and barge get two shaft sets at x -0.43 and 0.43; other kinds get one on the
	 * centreline. Each set has a shaft, a spinning propeller, a housing, a rudder post, and a
	 * rudder turned by steeringInput * 22.
	 */
	private static void propulsion(VehicleRenderer.Draw draw, VehicleMarineProfile profile, VehicleEntity entity, float time) {
		int engines = entity.kind() == VehicleKind.PATROL_BOAT || entity.kind() == VehicleKind.RIVER_BARGE ? 2 : 1;
		float stern = -profile.length() / 2F;
		for (int index = 0; index < engines; index++) {
			float x = engines == 1 ? 0F : (index == 0 ? -0.43F : 0.43F);
			draw.cylinder(x, 0.17F, stern + 0.11F, 0.065F, 0.55F, METAL, 2);
			draw.pose.m_85836_();
			draw.pose.m_252880_(x, 0.17F, stern - 0.16F);
			draw.pose.m_252781_(Axis.f_252403_.m_252977_(time * 125F));
			// The 120 rotations add up within one pose frame, placing the three blades at 120, 240
			// and 360 on top of the time-based spin. The hub that follows inherits the full
			// accumulated rotation.
			for (int blade = 0; blade < 3; blade++) {
				draw.pose.m_252781_(Axis.f_252403_.m_252977_(120F));
				draw.box(0F, 0.13F, 0F, 0.12F, 0.28F, 0.037F, 0xFFAB9864);
			}
			draw.cylinder(0F, 0F, 0F, 0.07F, 0.09F, METAL, 2);
			draw.pose.m_85849_();
			draw.box(x, 0.60F, stern - 0.15F, 0.13F, 0.09F, 0.38F, DARK);
			draw.cylinder(x, 0.42F, stern - 0.33F, 0.037F, 0.43F, METAL, 1);
			draw.pose.m_85836_();
			draw.pose.m_252880_(x, 0.16F, stern - 0.33F);
			draw.pose.m_252781_(Axis.f_252436_.m_252977_(entity.steeringInput() * 22F));
			draw.box(0F, 0.10F, 0F, 0.045F, 0.45F, 0.22F, DARK);
			draw.pose.m_85849_();
		}
	}

	private static VehicleFuselageGeometry.Point point(float x, float y, float z) {
		return new VehicleFuselageGeometry.Point(x, y, z);
	}

	/**
	 * Copies the points so that reversing the order leaves the caller's array untouched. Every
	 * panel is tagged as BODY surface.
	 */
	private static void surface(VehicleRenderer.Draw draw, boolean original, int color, VehicleFuselageGeometry.Point... points) {
		ArrayList<VehicleFuselageGeometry.Point> ordered = new ArrayList<>(Arrays.asList(points));
		if (!original) Collections.reverse(ordered);
		draw.panel(new VehicleFuselageGeometry.Panel(ordered, VehicleFuselageGeometry.Surface.BODY), color);
	}

	/**
	 * Draws a square bar of side width between two points. It moves to their midpoint and rotates
	 * +Z onto the direction, so the box's length lies along the segment.
	 */
	private static void beam(VehicleRenderer.Draw draw, float ax, float ay, float az,
			float bx, float by, float bz, float width, int color) {
		Vector3f direction = new Vector3f(bx - ax, by - ay, bz - az);
		float length = direction.length();
		// Segments shorter than 0.0001 are skipped, because normalizing a near-zero direction
		// would leave the rotation undefined.
		if (length < 0.0001F) return;
		draw.pose.m_85836_();
		draw.pose.m_252880_((ax + bx) / 2F, (ay + by) / 2F, (az + bz) / 2F);
		draw.pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0F, 0F, 1F), direction.normalize()));
		draw.box(0F, 0F, 0F, width, width, length, color);
		draw.pose.m_85849_();
	}
}
