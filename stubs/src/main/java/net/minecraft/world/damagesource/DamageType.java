// Stand-in for Minecraft DamageType: members this mod calls, plain behaviour.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;

public record DamageType(String f_268677_, Set<TagKey<DamageType>> tags) {
}
