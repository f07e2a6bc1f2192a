// Stand-in for Minecraft net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: members this mod calls, plain behaviour.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** Loads structure templates from data/<namespace>/structures/<path>.nbt on the classpath (gzipped NBT). */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> loaded = new HashMap<>();

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return loaded.computeIfAbsent(id, StructureTemplateManager::load);
    }

    private static Optional<StructureTemplate> load(ResourceLocation id) {
        String path = "/data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            return Optional.of(new StructureTemplate(NbtIo.m_128928_(new DataInputStream(new GZIPInputStream(in)))));
        } catch (IOException e) {
            // A read failure throws here, while Minecraft's manager logs it and returns an empty
            // Optional.
            throw new UncheckedIOException("Cannot read structure " + id, e);
        }
    }
}
