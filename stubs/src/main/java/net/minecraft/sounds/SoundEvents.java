// Stand-in for Minecraft net.minecraft.sounds.SoundEvents: members this mod calls, plain behaviour.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11673_ = register("item.armor.equip_diamond");
    public static final SoundEvent f_11677_ = register("item.armor.equip_iron");
    public static final SoundEvent f_11739_ = register("block.anvil.place");
    public static final SoundEvent f_11913_ = register("entity.firework_rocket.blast");
    public static final Holder.Reference<SoundEvent> f_12215_ = registerForHolder("block.note_block.hat");
    public static final Holder.Reference<SoundEvent> f_12216_ = registerForHolder("block.note_block.pling");
    public static final Holder.Reference<SoundEvent> f_12490_ = registerForHolder("ui.button.click");

    private SoundEvents() {
    }

    private static SoundEvent register(String id) {
        ResourceLocation location = new ResourceLocation(id);
        return Registry.m_122961_(BuiltInRegistries.f_256894_, location, SoundEvent.m_262824_(location));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String id) {
        ResourceLocation location = new ResourceLocation(id);
        return ((MappedRegistry<SoundEvent>) BuiltInRegistries.f_256894_).register(location, SoundEvent.m_262824_(location));
    }
}
