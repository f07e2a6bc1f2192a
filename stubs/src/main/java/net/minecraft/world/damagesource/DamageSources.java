// Stand-in for Minecraft DamageSources: members this mod calls, plain behaviour.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Only the explosion types carry tags in this stub; in Minecraft fall, lava and out-of-world
     * damage are also in tags such as is_fall or is_fire, so m_269533_ gives false for those here.
     */
    private static final DamageType GENERIC = new DamageType("generic", Set.of());
    private static final DamageType MOB_ATTACK = new DamageType("mob", Set.of());
    private static final DamageType PLAYER_ATTACK = new DamageType("player", Set.of());
    private static final DamageType FLY_INTO_WALL = new DamageType("flyIntoWall", Set.of());
    private static final DamageType FALL = new DamageType("fall", Set.of());
    private static final DamageType LAVA = new DamageType("lava", Set.of());
    private static final DamageType OUT_OF_WORLD = new DamageType("outOfWorld", Set.of());
    private static final DamageType EXPLOSION = new DamageType("explosion", Set.of(DamageTypeTags.f_268415_));
    private static final DamageType PLAYER_EXPLOSION = new DamageType("explosion.player", Set.of(DamageTypeTags.f_268415_));

    private final DamageSource generic = new DamageSource(GENERIC);
    private final DamageSource flyIntoWall = new DamageSource(FLY_INTO_WALL);
    private final DamageSource fall = new DamageSource(FALL);
    private final DamageSource lava = new DamageSource(LAVA);
    private final DamageSource outOfWorld = new DamageSource(OUT_OF_WORLD);

    public DamageSource m_269264_() { return generic; }

    public DamageSource m_269515_() { return flyIntoWall; }

    public DamageSource m_268989_() { return fall; }

    public DamageSource m_269233_() { return lava; }

    public DamageSource m_269341_() { return outOfWorld; }

    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource(MOB_ATTACK, mob); }

    public DamageSource m_269075_(Player player) { return new DamageSource(PLAYER_ATTACK, player); }

    public DamageSource m_269036_(Entity direct, Entity causing) {
        return new DamageSource(causing instanceof Player ? PLAYER_EXPLOSION : EXPLOSION, direct, causing);
    }
}
