/*
 * Places a VehicleEntity of this item's kind where the player aims. A right-click in the air casts
 * a ray that also stops on fluid sources and sends a block hit into the block-use path. That path
 * builds the entity, restores any packed state from the stack, faces it to the player's yaw, and
 * refuses placement outside the world border, without clearance, or over another vehicle. The
 * server then spawns it and takes the item unless the player is in creative mode; the tooltip
 * lists capacity, controls and role.
 */
package dev.axiom.industrial.vehicle;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class VehicleItem extends Item {
    public final VehicleKind kind;
    /**
     * Stacks hold one item, so a PackedVehicle tag always belongs to a single vehicle.
     */
    public VehicleItem(VehicleKind kind) { super(new Properties().m_41487_(1)); this.kind = kind; }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Fluid sources count as hits, so aiming at still water gives a placement spot.
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.m_6662_() != HitResult.Type.BLOCK) return InteractionResultHolder.m_19098_(player.m_21120_(hand));
        return new InteractionResultHolder<>(m_6225_(new UseOnContext(player, hand, hit)), player.m_21120_(hand));
    }

    @Override public InteractionResult m_6225_(UseOnContext ctx) {
        // With no player, such as use by a machine, placement is passed on.
        Player player = ctx.m_43723_(); if (player == null) return InteractionResult.PASS;
        Level level = ctx.m_43725_();
        // Nudges the spot off the clicked face: 0.20 sideways off a wall, e.g. x + 0.20 on an east
        // face, and 0.05 up off a top face.
        Vec3 pos = ctx.m_43720_().m_82520_(ctx.m_43719_().m_122429_()*.20, ctx.m_43719_().m_122430_()*.05, ctx.m_43719_().m_122431_()*.20);
        VehicleEntity vehicle = new VehicleEntity(VehicleRegistry.VEHICLE.get(), level);
        vehicle.configure(kind, player.m_20148_());
        if (ctx.m_43722_().m_41737_("PackedVehicle")!=null) vehicle.restorePacked(ctx.m_43722_().m_41737_("PackedVehicle"));
        // Yaw and position are set before the checks below, which read the entity's box and pose.
        vehicle.m_146922_(player.m_146908_());
        vehicle.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // A failure returns FAIL on both sides, but only the server sends the clearance message,
        // so it appears once.
        if (!level.m_6857_().m_61935_(vehicle.m_20191_()) || !VehicleGeometry.clearForPlacement(vehicle) || !level.m_6249_(vehicle, vehicle.m_20191_(), e -> e instanceof VehicleEntity).isEmpty()) {
            if (!level.f_46443_) player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.axiom.vehicle.clearance"), true);
            return InteractionResult.FAIL;
        }
        if (!level.f_46443_) {
            // If the world refuses the entity, the item is not used up.
            if (!level.m_7967_(vehicle)) return InteractionResult.FAIL;
            if (!player.m_150110_().f_35937_) ctx.m_43722_().m_41774_(1);
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.axiom.vehicle.placed"), true);
        }
        // Success on the client and consume on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override public void m_7373_(ItemStack stack, Level level, List<net.minecraft.network.chat.Component> lines, TooltipFlag flag) {
        // Shows slot count and fuel capacity, then flight or ground controls, then armed or deploy
        // text.
        lines.add(net.minecraft.network.chat.Component.m_237110_("tooltip.axiom.vehicle.capacity", kind.slots, kind.fuelCapacity));
        lines.add(net.minecraft.network.chat.Component.m_237115_(kind.aircraft() ? "tooltip.axiom.vehicle.air_controls" : "tooltip.axiom.vehicle.ground_controls"));
        lines.add(net.minecraft.network.chat.Component.m_237115_(kind.armed ? "tooltip.axiom.vehicle.armed" : "tooltip.axiom.vehicle.deploy"));
    }
}
