/*
 * Stands in for its parent vehicle as a separate hit target: it keeps no fields, so the data hooks
 * are empty, and most queries and events go straight to the parent given to the constructor, so
 * hits, clicks and checks on the part act on the vehicle.
 */
package dev.axiom.industrial.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.entity.PartEntity;

/** An entity part forwarding picking, collision, damage and interaction to its parent vehicle. */
public final class VehicleBodyPart extends PartEntity<VehicleEntity> {
  public VehicleBodyPart(VehicleEntity parent) { super(parent); }
  /**
   * The part holds no state, so these three methods have nothing to set up, read or write.
   */
  @Override protected void m_8097_() {}
  @Override protected void m_7378_(CompoundTag tag) {}
  @Override protected void m_7380_(CompoundTag tag) {}
  /**
   * The part and its parent count as the same entity here, so comparisons against either one
   * match.
   */
  @Override public boolean m_7306_(Entity entity) { return this == entity || getParent() == entity; }
  @Override public boolean m_6087_() { return getParent().m_6087_(); }
  @Override public boolean m_6084_() { return getParent().m_6084_(); }
  @Override public boolean m_7337_(Entity entity) { return getParent().m_7337_(entity); }
  /**
   * Reports true while the parent's m_213877_ is false, so the part follows the parent's state
   * inverted.
   */
  @Override public boolean m_5829_() { return !getParent().m_213877_(); }
  @Override public boolean m_6469_(DamageSource source, float amount) { return getParent().m_6469_(source, amount); }
  @Override public InteractionResult m_6096_(Player player, InteractionHand hand) { return getParent().m_6096_(player, hand); }
  @Override public ItemStack m_142340_() { return getParent().m_142340_(); }
  @Override public boolean m_142391_() { return false; }
}
