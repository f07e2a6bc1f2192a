/*
 * Projects a plant's non-air cells into a flat isometric layout once, at construction, and fixes
 * each cube's position, colour, draw order and bounds. Each render then derives one scale and
 * origin from those bounds so the layout fits a target rectangle, and draws every cube as three
 * shaded quads.
 */
package dev.axiom.industrial.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.axiom.industrial.PlantLayouts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/** Flat isometric preview of a plant layout, drawn as three shaded quads per block. */
final class ConstructionPreview {
    /**
     * Position in unit-free layout space, plus an ARGB colour.
     */
    private record Cube(float x, float y, int color) {}
    private final List<Cube> cubes = new ArrayList<>();
    private float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
    private float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

    /**
     * Cells are sorted by rx+rz+y, so cubes nearer the viewer are added later and drawn over
     * farther ones.
     */
    ConstructionPreview(PlantLayouts.Plant plant, int rotation) {
        List<PlantLayouts.Cell> cells = plant.cells().stream()
            .filter(c -> !c.id().equals("air"))
            .sorted(Comparator.comparingInt(c -> rx(c, rotation) + rz(c, rotation) + c.y()))
            .toList();
        for (PlantLayouts.Cell c : cells) {
            // For cell (1,0,2) at rotation 0, rx is -1 and rz is 2, which gives x = -3 and y =
            // 0.5.
            float x = rx(c, rotation) - rz(c, rotation);
            float y = (rx(c, rotation) + rz(c, rotation)) * 0.5f - c.y();
            // The origin cell gets a fixed highlight colour instead of the id-based one.
            int color = c.x() == 0 && c.y() == 0 && c.z() == 0 ? 0xFFEEB65D : color(c.id());
            cubes.add(new Cube(x, y, color));
            // The ±1 margin matches the quads, which reach one unit out on each side. It also
            // keeps each span at least 2, so render never divides by zero.
            minX = Math.min(minX, x - 1f); maxX = Math.max(maxX, x + 1f);
            minY = Math.min(minY, y - 1f); maxY = Math.max(maxY, y + 1f);
        }
    }

    void render(GuiGraphics g, int x, int y, int width, int height) {
        // An empty layout leaves the bounds at their infinite start values, so drawing is skipped.
        if (cubes.isEmpty()) return;
        // One cube in a 388×164 box spans 2×2, so unit = min(194, 82) = 82. The origin below then
        // centres the bounds in the box.
        float unit = Math.min(width / (maxX - minX), height / (maxY - minY));
        float ox = x + width * 0.5f - (minX + maxX) * unit * 0.5f;
        float oy = y + height * 0.5f - (minY + maxY) * unit * 0.5f;
        g.m_280262_(); RenderSystem.setShader(GameRenderer::m_172811_);
        // Depth testing and culling are off so that neither vertex winding nor depth hides a face.
        // Both are turned back on after the upload.
        RenderSystem.disableDepthTest(); RenderSystem.disableCull();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        for (Cube c : cubes) {
            float px = ox + c.x * unit, py = oy + c.y * unit;
            // The top diamond is brightened, the left side is darker and the right side is
            // darkest.
            face(b, m, c.color, 1.10f, px, py - unit, px + unit, py - unit / 2f, px, py, px - unit, py - unit / 2f);
            face(b, m, c.color, 0.80f, px - unit, py - unit / 2f, px, py, px, py + unit, px - unit, py + unit / 2f);
            face(b, m, c.color, 0.56f, px, py, px + unit, py - unit / 2f, px + unit, py + unit / 2f, px, py + unit);
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull(); RenderSystem.enableDepthTest();
    }

    /**
     * Scales each RGB channel by shade and clamps it: 0xEE (238) × 1.10 gives 261, clamped to 255.
     * Alpha is always written as 255.
     */
    private static void face(BufferBuilder b, Matrix4f m, int color, float shade, float... xy) {
        int r = Math.min(255, (int) ((color >> 16 & 255) * shade));
        int g = Math.min(255, (int) ((color >> 8 & 255) * shade));
        int bl = Math.min(255, (int) ((color & 255) * shade));
        for (int i = 0; i < xy.length; i += 2) b.m_252986_(m, xy[i], xy[i + 1], 0).m_6122_(r, g, bl, 255).m_5752_();
    }

    /**
     * Rotations 1 to 3 swap and negate x and z. Any other value falls back to the rotation-0
     * mapping.
     */
    private static int rx(PlantLayouts.Cell c, int r) { return switch (r) { case 1 -> -c.z(); case 2 -> c.x(); case 3 -> c.z(); default -> -c.x(); }; }
    private static int rz(PlantLayouts.Cell c, int r) { return switch (r) { case 1 -> -c.x(); case 2 -> -c.z(); case 3 -> c.x(); default -> c.z(); }; }

    /**
     * Substrings are checked in order and the first match wins, so an id containing both glass and
     * frame gets the glass colour.
     */
    private static int color(String id) {
        if (id.contains("glass") || id.contains("water")) return 0xFF4BABBC;
        if (id.contains("bio") || id.contains("culture") || id.contains("grow")) return 0xFF78B96D;
        if (id.contains("magnet") || id.contains("detector")) return 0xFFA394D4;
        if (id.contains("fuel")) return 0xFFEAB95D;
        if (id.contains("duct") || id.contains("heat")) return 0xFFDF9869;
        if (id.contains("frame") || id.contains("grating") || id.contains("beam")) return 0xFF597186;
        return 0xFF9CAEB7;
    }
}
