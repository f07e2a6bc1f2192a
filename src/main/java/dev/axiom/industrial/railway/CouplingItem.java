/*
 * Lets a player link two trains by choosing them in turn. The first choice is stored on the held
 * stack's tag as a train UUID plus the dimension id. The second choice asks that first train to
 * couple to the new one. Both item callbacks find the train with RailwayGeometry.pickTrain and
 * then share useOnTrain, and the tooltip shows whether a choice is stored.
 */
package dev.axiom.industrial.railway;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class CouplingItem extends Item {
    public CouplingItem() { super(new Properties().m_41487_(1)); }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // The train comes from the player's aim, not from the clicked block. With no player or no
        // train under the aim, the context is passed on.
        Player player = context.m_43723_();
        if (player == null) return InteractionResult.PASS;
        TrainEntity train = RailwayGeometry.pickTrain(player);
        return train == null ? InteractionResult.PASS : useOnTrain(player, train, context.m_43722_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        TrainEntity train = RailwayGeometry.pickTrain(player);
        // When no train is under the aim, the stack is returned untouched and no coupling step
        // runs.
        if (train == null) return InteractionResultHolder.m_19098_(stack);
        useOnTrain(player, train, stack);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    public InteractionResult useOnTrain(Player player, TrainEntity train, ItemStack stack) {
        // With the level's f_46443_ flag set, nothing changes and SUCCESS is returned. The
        // ServerLevel cast further down relies on this early return.
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!train.ownedBy(player)) { message(player, "message.axiom.railway.coupling_owner"); return InteractionResult.CONSUME; }
        CompoundTag tag = stack.m_41784_();
        // On the m_36341_ branch, the aimed train drops every link and any stored first choice is
        // forgotten.
        if (player.m_36341_()) {
            train.uncoupleAll();
            tag.m_128473_("CouplingTarget");
            tag.m_128473_("CouplingDimension");
            message(player, "message.axiom.railway.uncoupled");
            return InteractionResult.CONSUME;
        }
        // A stored choice counts only in the dimension where it was made. If its UUID no longer
        // resolves to a live TrainEntity there, the current train becomes the new first choice.
        if (tag.m_128403_("CouplingTarget")
                && player.m_9236_().m_46472_().m_135782_().toString().equals(tag.m_128461_("CouplingDimension"))) {
            Entity entity = ((ServerLevel) player.m_9236_()).m_8791_(tag.m_128342_("CouplingTarget"));
            if (entity instanceof TrainEntity first && !first.m_213877_()) {
                if (first == train) { message(player, "message.axiom.railway.already_selected"); return InteractionResult.CONSUME; }
                String result = first.couple(train, player);
                // couple returns a message key whether it succeeds or not. The choice is cleared
                // only once the link really exists, so a refused couple keeps the first train
                // chosen for another try.
                if (first.links().contains(train.m_20148_())) {
                    tag.m_128473_("CouplingTarget");
                    tag.m_128473_("CouplingDimension");
                }
                message(player, result);
                return InteractionResult.CONSUME;
            }
        }
        tag.m_128362_("CouplingTarget", train.m_20148_());
        tag.m_128359_("CouplingDimension", player.m_9236_().m_46472_().m_135782_().toString());
        message(player, "message.axiom.railway.first_selected");
        return InteractionResult.CONSUME;
    }

    private static void message(Player player, String key) { player.m_5661_(Component.m_237115_(key), true); }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.axiom.railway.coupling_use"));
        tooltip.add(Component.m_237115_("tooltip.axiom.railway.coupling_limits"));
        if (stack.m_41782_() && stack.m_41783_().m_128403_("CouplingTarget"))
            tooltip.add(Component.m_237115_("tooltip.axiom.railway.coupling_selected"));
    }
}
