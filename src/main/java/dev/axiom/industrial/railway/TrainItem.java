/*
 * Places a train of this item's kind onto the rail block it is used on, owned by the user's UUID
 * and facing their yaw. The entity is set up, positioned and restored from any PackedTrain tag
 * before the space checks, so those checks test its final box.
 */
package dev.axiom.industrial.railway;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class TrainItem extends Item {
    public final RailwayKind kind;
    public TrainItem(RailwayKind kind) { super(new Properties().m_41487_(1)); this.kind = kind; }
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_(); if (player == null) return InteractionResult.PASS;
        Level level = context.m_43725_(); BlockPos pos = context.m_8083_(); BlockState state = level.m_8055_(pos);
        // Using the item on anything but a rail block fails.
        if (!(state.m_60734_() instanceof BaseRailBlock rail)) return InteractionResult.FAIL;
        TrainEntity train = new TrainEntity(RailwayRegistry.TRAIN.get(), level); train.configure(kind, player.m_20148_());
        boolean sloped = rail.getRailDirection(state, level, pos, train).m_61745_();
        // Example: a flat rail at y 64 puts the train at 64.0625, and a sloped one puts it at
        // 64.5625.
        double y = pos.m_123342_() + RailwayGeometry.RAIL_HEIGHT + (sloped ? .5D : 0D);
        train.m_6034_(pos.m_123341_()+.5D,y,pos.m_123343_()+.5D); train.setHeading(player.m_146908_());
        if (context.m_43722_().m_41737_("PackedTrain") != null)
            train.restorePacked(context.m_43722_().m_41737_("PackedTrain"));
        // On a slope, if the raised box collides, the train is moved once more to a full block
        // plus rail height up, 65.0625 for a rail at 64.
        if (sloped && !level.m_45756_(train, train.m_20191_())) train.m_6034_(train.m_20185_(), pos.m_123342_()+1.0625D, train.m_20189_());
        // Placement fails if the level's m_6857_ test rejects the box, the box collides, or any
        // AbstractMinecart lies within 0.3 of it.
        if (!level.m_6857_().m_61935_(train.m_20191_()) || !level.m_45756_(train, train.m_20191_())
                || !level.m_6249_(train, train.m_20191_().m_82400_(.3D), entity -> entity instanceof AbstractMinecart).isEmpty())
            return InteractionResult.FAIL;
        if (!level.f_46443_) {
            if (!level.m_7967_(train)) return InteractionResult.FAIL;
            // Spawning happens only when f_46443_ is false. One item is used up unless the
            // player's f_35937_ ability is set.
            if (!player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
            player.m_5661_(Component.m_237115_("message.axiom.railway.placed"), true);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.axiom.railway.deploy"));
        tooltip.add(Component.m_237115_(kind==RailwayKind.FREIGHT?"tooltip.axiom.railway.freight":kind==RailwayKind.PASSENGER?"tooltip.axiom.railway.passenger":"tooltip.axiom.railway.locomotive"));
    }
}
