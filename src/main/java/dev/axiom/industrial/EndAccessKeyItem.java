/*
 * Single-stack key: a right-click asks IndustrialProgression to activate it for the player on the
 * server, and if activation fails the player is sent their current progression status. Its tooltip
 * describes one-time personal End access that lasts through death and relogging.
 */
package dev.axiom.industrial;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class EndAccessKeyItem extends Item {
    public EndAccessKeyItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server attempts activation; a false result sends the status so the player sees
        // what is still missing.
        if (!level.f_46443_ && !IndustrialProgression.activate(player, stack)) {
            player.m_213846_(IndustrialProgression.status(player));
        }
        // The result is sided on the level's client flag and is returned whether or not activation
        // succeeded.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237113_("ПКМ: персональный допуск в Энд. Расходуется один раз."));
        lines.add(Component.m_237113_("Сохраняется после смерти и перезахода."));
    }
}
