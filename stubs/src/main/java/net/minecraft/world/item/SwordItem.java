// Stand-in for Minecraft SwordItem: members this mod calls, plain behaviour.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    /**
     * Ignores attackDamage and attackSpeed, which vanilla turns into attack modifiers.
     */
    public SwordItem(Tier tier, int attackDamage, float attackSpeed, Properties properties) {
        super(tier, properties);
    }
}
