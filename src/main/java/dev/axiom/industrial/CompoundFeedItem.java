/*
 * Item used on an animal whose entity type is one of six fixed types. For a qualifying animal the
 * server either shortens its age counter, when m_6162_ is true, or calls m_27595_ with the player,
 * then takes one item unless f_35937_ is set. Both sides return the same m_19078_ result, and any
 * other target gets PASS.
 */
package dev.axiom.industrial;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Feed that breeds adult livestock or speeds up the growth of young animals. */
public final class CompoundFeedItem extends Item {
  /**
   * Membership is checked by exact entity type, so an Animal of any other type gets PASS.
   */
  private static final Set<EntityType<?>> LIVESTOCK = Set.of(
      EntityType.f_20557_,
      EntityType.f_20520_,
      EntityType.f_20510_,
      EntityType.f_20555_,
      EntityType.f_20517_,
      EntityType.f_147035_);

  public CompoundFeedItem() {
    super(new Item.Properties());
  }

  @Override
  public InteractionResult m_6880_(
      ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
    if (!(target instanceof Animal animal) || !LIVESTOCK.contains(target.m_6095_())) {
      return InteractionResult.PASS;
    }
    // The second condition counts only when m_6162_ is false; it needs m_146764_ to be exactly 0
    // and m_5957_ to be true.
    if (animal.m_6162_() || animal.m_146764_() == 0 && animal.m_5957_()) {
      // State changes happen only where f_46443_ is false; the other side still returns the result
      // below.
      if (!player.m_9236_().f_46443_) {
        if (animal.m_6162_())
          animal.m_146740_((int) (-animal.m_146764_() / 20 * 0.10F), true);
        else
          animal.m_27595_(player);
        // Exactly one item is used per successful interaction.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
      }
      return InteractionResult.m_19078_(player.m_9236_().f_46443_);
    }
    return InteractionResult.PASS;
  }

  @Override
  public void m_7373_(ItemStack stack, Level level, List<Component> text, TooltipFlag flag) {
    text.add(Component.m_237113_("ПКМ по сельскохозяйственному животному: размножение."));
    text.add(Component.m_237113_("Сокращает оставшийся срок роста детёныша на 10%."));
    text.add(Component.m_237113_("Сохраняется обычная пауза между размножениями."));
  }
}
