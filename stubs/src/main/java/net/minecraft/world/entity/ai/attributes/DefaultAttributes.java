// Stand-in for Minecraft DefaultAttributes: members this mod calls, plain behaviour.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.common.ForgeHooks;

/** Attribute suppliers per entity type: the vanilla ones here, the mod's from Forge's EntityAttributeCreationEvent. */
public final class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> VANILLA = Map.ofEntries(
            Map.entry(EntityType.f_20529_, LivingEntity.m_21183_().m_22265_()),
            Map.entry(EntityType.f_20532_, LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1).m_22265_()),
            Map.entry(EntityType.f_20555_, animal(4.0, 0.25)),
            Map.entry(EntityType.f_20557_, animal(10.0, 0.2)),
            Map.entry(EntityType.f_147035_, Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.2).m_22268_(Attributes.f_22281_, 2.0).m_22265_()),
            Map.entry(EntityType.f_20510_, animal(10.0, 0.25)),
            Map.entry(EntityType.f_20517_, animal(3.0, 0.3)),
            Map.entry(EntityType.f_20520_, animal(8.0, 0.23)),
            Map.entry(EntityType.f_20499_, Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.3).m_22268_(Attributes.f_22276_, 8.0).m_22268_(Attributes.f_22281_, 2.0).m_22265_()),
            Map.entry(EntityType.f_20523_, Monster.m_33035_().m_22268_(Attributes.f_22276_, 8.0).m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22281_, 1.0).m_22265_()),
            Map.entry(EntityType.f_20501_, zombie()),
            Map.entry(EntityType.f_20458_, zombie()));

    private DefaultAttributes() {}

    private static AttributeSupplier animal(double health, double speed) {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, health).m_22268_(Attributes.f_22279_, speed).m_22265_();
    }

    private static AttributeSupplier zombie() {
        return Monster.m_33035_().m_22268_(Attributes.f_22277_, 35.0).m_22268_(Attributes.f_22279_, 0.23).m_22268_(Attributes.f_22281_, 3.0).m_22268_(Attributes.f_22284_, 2.0).m_22265_();
    }

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier vanilla = VANILLA.get(type);
        // Only the types listed above get vanilla suppliers in this stub. Any other type is looked
        // up in the Forge view and gives null if absent there.
        return vanilla != null ? vanilla : ForgeHooks.getAttributesView().get(type);
    }
}
