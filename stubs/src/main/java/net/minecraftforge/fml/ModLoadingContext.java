// Stand-in for Forge ModLoadingContext: members this mod calls, plain behaviour.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Host: the id of the mod being constructed, which names its config files. */
    private String activeModId = "minecraft";

    void setActiveModId(String modId) {
        activeModId = modId;
    }

    /**
     * Client and common configs live in the run directory's config folder as {@code <modid>-<type>.toml} (the run
     * directory is the {@code minecraft.runDir} property, else {@code run}); server configs stay in memory.
     */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec));
        // Forge keeps server configs in each world's serverconfig folder instead.
        if (type != ModConfig.Type.SERVER)
            spec.bind(java.nio.file.Path.of(System.getProperty("minecraft.runDir", "run"), "config",
                activeModId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml"));
    }
}
