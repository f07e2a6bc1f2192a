/*
 * Registers one sound event for every Kind and Cue pair in the "axiom" namespace, with ids such as
 * mob.lab_mutant.windup, when the class first loads. The deferred register must be attached to the
 * event bus through register() before sound() can resolve its registry objects.
 */
package dev.axiom.industrial.adventure;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AnomalySounds {
    public enum Cue { AMBIENT, WINDUP, ATTACK, HURT, DEATH, STEP }
    private static final DeferredRegister<SoundEvent> EVENTS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "axiom");
    private static final Map<AnomalyMob.Kind, Map<Cue, RegistryObject<SoundEvent>>> SOUNDS = new EnumMap<>(AnomalyMob.Kind.class);

    static {
        for (AnomalyMob.Kind kind : AnomalyMob.Kind.values()) {
            Map<Cue, RegistryObject<SoundEvent>> cues = new EnumMap<>(Cue.class);
            for (Cue cue : Cue.values()) {
                String id = "mob." + kind.id + "." + cue.name().toLowerCase(Locale.ROOT);
                cues.put(cue, EVENTS.register(id, () -> SoundEvent.m_262824_(new ResourceLocation("axiom", id))));
            }
            SOUNDS.put(kind, cues);
        }
    }

    private AnomalySounds() {}

    public static void register(IEventBus bus) { EVENTS.register(bus); }
    /**
     * Both map lookups always succeed, since the static block fills every kind with every cue.
     */
    public static SoundEvent sound(AnomalyMob.Kind kind, Cue cue) { return SOUNDS.get(kind).get(cue).get(); }
    /**
     * Gives kinds × cues, i.e. 5 × 6 = 30.
     */
    public static int count() { return SOUNDS.values().stream().mapToInt(Map::size).sum(); }
}
