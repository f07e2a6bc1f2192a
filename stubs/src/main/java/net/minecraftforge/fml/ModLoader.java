// Stand-in for Forge ModLoader: members this mod calls, plain behaviour.
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import mezz.jei.api.JeiPlugin;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryManager;

/**
 * Loads the mod as Forge does: vanilla content first, then the @Mod class (found by scanning the
 * classpath) built with its mod event bus, the @Mod.EventBusSubscriber classes, the registry events
 * (blocks, items, then the rest) and the setup events.
 */
public final class ModLoader {
    private static final String[] VANILLA_HOLDERS = {
        "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items", "net.minecraft.world.level.material.Fluids",
        "net.minecraft.sounds.SoundEvents", "net.minecraft.world.entity.EntityType", "net.minecraft.world.effect.MobEffects",
        "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.inventory.MenuType",
        "net.minecraft.core.particles.ParticleTypes", "net.minecraft.world.item.CreativeModeTabs",
        "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.world.item.enchantment.Enchantments",
        "net.minecraft.world.item.crafting.RecipeType", "net.minecraft.world.item.crafting.RecipeSerializer"};
    private static final byte[] MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] JEI_PLUGIN_DESC = "Lmezz/jei/api/JeiPlugin;".getBytes(StandardCharsets.UTF_8);

    private static final Set<Dist> loaded = EnumSet.noneOf(Dist.class);
    private static final List<Class<?>> subscribers = new ArrayList<>();
    private static final List<Class<?>> jeiPlugins = new ArrayList<>();
    private static Object mod;

    private ModLoader() {}

    /** The physical side of this JVM: the client once the client has loaded, otherwise the server. */
    public static synchronized Dist physicalDist() {
        return loaded.contains(Dist.CLIENT) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
    }

    public static synchronized void load(Dist dist) {
        if (loaded.contains(dist)) return;
        Set<Dist> before = EnumSet.copyOf(loaded.isEmpty() ? EnumSet.of(dist) : loaded);
        boolean first = loaded.isEmpty();
        loaded.add(dist);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        if (first) {
            for (String holder : VANILLA_HOLDERS) initialize(holder);
            List<Class<?>> modClasses = new ArrayList<>();
            scan(modClasses);
            // Only one @Mod class is constructed, the first one found whose id is listed in
            // mods.toml (or the first of all when none is listed); Forge constructs one for each
            // loaded mod.
            Class<?> modClass = pickModClass(modClasses);
            ModLoadingContext.get().setActiveModId(modClass.getAnnotation(Mod.class).value());
            try {
                mod = modClass.getDeclaredConstructor().newInstance();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Failed to construct mod " + modClass.getName(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct mod " + modClass.getName(), e);
            }
            registerSubscribers(dist, null, modBus);
            for (ResourceKey<?> key : RegistryManager.eventOrder()) modBus.post(new RegisterEvent(key));
            modBus.post(new EntityAttributeCreationEvent(ForgeHooks.getAttributesView()));
            // Only these lifecycle events are posted; Forge also sends others, such as
            // NewRegistryEvent, InterModEnqueueEvent, InterModProcessEvent and
            // FMLLoadCompleteEvent, and no listener gets those here.
            modBus.post(new FMLCommonSetupEvent());
        } else {
            // A later call for the other side constructs nothing and posts no registry or common
            // setup events again; it only adds the subscribers whose sides were not covered
            // before. One Forge process loads a single side, so it has no such step.
            registerSubscribers(dist, before, modBus);
        }
        if (dist == Dist.CLIENT) modBus.post(new FMLClientSetupEvent());
    }

    private static void initialize(String className) {
        try {
            Class.forName(className, true, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            // that holder is not part of the stand-in
        }
    }

    private static Class<?> pickModClass(List<Class<?>> modClasses) {
        List<String> ids = ModList.get().modIds();
        for (Class<?> c : modClasses)
            if (ids.isEmpty() || ids.contains(c.getAnnotation(Mod.class).value())) return c;
        throw new IllegalStateException("No @Mod class found for mod ids " + ids);
    }

    /** Registers the subscriber classes for {@code dist} that were not registered for an earlier side. */
    private static void registerSubscribers(Dist dist, Set<Dist> earlier, IEventBus modBus) {
        for (Class<?> c : subscribers) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            List<String> ids = ModList.get().modIds();
            if (!sub.modid().isEmpty() && !ids.isEmpty() && !ids.contains(sub.modid())) continue;
            List<Dist> sides = Arrays.asList(sub.value());
            if (!sides.contains(dist)) continue;
            if (earlier != null && earlier.stream().anyMatch(sides::contains)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
    }

    /** Finds the @Mod and @Mod.EventBusSubscriber classes in the classpath roots holding the mod. */
    private static void scan(List<Class<?>> modClasses) {
        Set<Path> roots = new LinkedHashSet<>();
        for (URL url : ModList.get().modFiles()) {
            Path root = rootOf(url);
            if (root != null) roots.add(root.toAbsolutePath().normalize());
        }
        boolean found = !roots.isEmpty();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path path = Path.of(entry).toAbsolutePath().normalize();
            // Every classpath directory is scanned, and every jar is scanned as well when no
            // mods.toml location was found, so marked classes outside the mod's own file can be
            // picked up; Forge scans only mod files.
            if (Files.isDirectory(path) || !found && entry.endsWith(".jar")) roots.add(path);
        }
        Set<String> names = new LinkedHashSet<>();
        for (Path root : roots) {
            try {
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator)
                            if (marked(Files.readAllBytes(f))) names.add(className(root.relativize(f).toString()));
                    }
                } else if (root.toString().endsWith(".jar") && Files.isRegularFile(root)) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (JarEntry e : (Iterable<JarEntry>) jar.stream()::iterator) {
                            if (!e.getName().endsWith(".class")) continue;
                            try (InputStream in = jar.getInputStream(e)) {
                                if (marked(in.readAllBytes())) names.add(className(e.getName()));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot scan " + root, e);
            }
        }
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (String name : names) {
            Class<?> c;
            try {
                c = Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (c.isAnnotationPresent(Mod.class)) modClasses.add(c);
            if (c.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(c);
            if (c.isAnnotationPresent(JeiPlugin.class)) jeiPlugins.add(c);
        }
    }

    private static Path rootOf(URL url) {
        try {
            if ("jar".equals(url.getProtocol())) return Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
            if ("file".equals(url.getProtocol())) return Path.of(url.toURI()).getParent().getParent();
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot locate " + url, e);
        }
        return null;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.').replace('\\', '.');
    }

    /**
     * Searches the raw class bytes for an annotation descriptor, so a class that only refers to
     * one of these annotations also matches, and the isAnnotationPresent checks after loading are
     * what sort it out; Forge reads annotation data from its scan of the class files instead.
     */
    private static boolean marked(byte[] bytes) {
        return contains(bytes, MOD_DESC) || contains(bytes, SUBSCRIBER_DESC) || contains(bytes, JEI_PLUGIN_DESC);
    }

    /** The @JeiPlugin classes found with the mod (scan data JEI reads), once the mod has loaded. */
    public static synchronized List<Class<?>> jeiPlugins() {
        return List.copyOf(jeiPlugins);
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i <= bytes.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (bytes[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }
}
