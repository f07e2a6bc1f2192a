// Stand-in for Minecraft net.minecraft.client.renderer.RenderType: members this mod calls, plain behaviour.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** A named render kind, optionally bound to a texture; one shared instance per kind and texture. */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    private static RenderType of(String name, ResourceLocation texture) {
        return TYPES.computeIfAbsent(name + "|" + texture, key -> new RenderType(name, texture));
    }

    public static RenderType m_110463_() {
        return of("cutout", null);
    }

    public static RenderType m_110466_() {
        return of("translucent", null);
    }

    public static RenderType m_110504_() {
        return of("lines", null);
    }

    public static RenderType m_269313_() {
        return of("debug_filled_box", null);
    }

    public static RenderType m_110446_(ResourceLocation texture) {
        return of("entity_cutout", texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return of("entity_cutout_no_cull", texture);
    }

    public static RenderType m_110470_(ResourceLocation texture) {
        return of("entity_translucent_cull", texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return of("entity_translucent", texture);
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return of("entity_translucent_emissive", texture);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return of("eyes", texture);
    }

    public String name() {
        return name;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
