/*
 * Implements fluid cell items that move exactly 1000 mB between the player and a block's fluid
 * handler. An empty cell drains a known fluid and becomes the matching filled cell; a filled cell
 * pours its fluid in and becomes the empty cell. Both directions simulate first and only execute
 * when the whole 1000 fits, so a tank is never partly changed. On the client the use reports
 * success without touching any tank.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.engineering.EngineeringFluids;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

public final class ProcessFluidCellItem extends Item {
    private final String fluid;
    /**
     * `fluid` is null for the empty cell; otherwise it is the id without its suffix, so
     * "x_fluid_cell" gives "x".
     */
    public ProcessFluidCellItem(String id) {super(new Properties()); this.fluid = id.equals("empty_fluid_cell") ? null : id.replace("_fluid_cell", "");}
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext c) {return m_6225_(c);}
    public InteractionResult m_6225_(UseOnContext c) {
        Player player = c.m_43723_(); BlockEntity entity = c.m_43725_().m_7702_(c.m_8083_());
        if (player == null || entity == null) return InteractionResult.PASS;
        // The capability is looked up on the clicked face; a block without one lets the use pass.
        var tank = entity.getCapability(ForgeCapabilities.FLUID_HANDLER, c.m_43719_()).resolve();
        if (tank.isEmpty()) return InteractionResult.PASS;
        // Engineering-enabled machines take fluid through their manual port for that face instead,
        // but the capability above must still exist.
        if (entity instanceof MachineEntity machine && machine.engineering.enabled()) tank = Optional.of(machine.engineering.manualPort(c.m_43719_()));
        if (c.m_43725_().f_46443_) return InteractionResult.SUCCESS;
        String next;
        if (fluid == null) {
            FluidStack drained = tank.get().drain(1000, IFluidHandler.FluidAction.SIMULATE);
            // The fluid id is looked up in `IndustrialFluids` first and then in
            // `EngineeringFluids`. Anything under 1000 mB, or an unknown fluid, fails the use.
            String id = IndustrialFluids.id(drained.getFluid()); if (id == null) id = EngineeringFluids.id(drained.getFluid());
            if (drained.getAmount() != 1000 || id == null) return InteractionResult.FAIL;
            tank.get().drain(drained, IFluidHandler.FluidAction.EXECUTE); next = id + "_fluid_cell";
        } else {
            FluidStack f = new FluidStack(EngineeringFluids.fluid(fluid), 1000);
            if (tank.get().fill(f, IFluidHandler.FluidAction.SIMULATE) != 1000) return InteractionResult.FAIL;
            tank.get().fill(f, IFluidHandler.FluidAction.EXECUTE); next = "empty_fluid_cell";
        }
        // Unless `m_7500_` is true, one cell is spent from the used stack. The result cell goes to
        // one of three places, depending on whether that stack is now empty and whether `m_36356_`
        // accepts it.
        if (!player.m_7500_()) {c.m_43722_().m_41774_(1); ItemStack result = MachineEntity.stack(next, 1); if (c.m_43722_().m_41619_()) player.m_21008_(c.m_43724_(), result); else if (!player.m_36356_(result)) player.m_36176_(result, false);}
        player.m_5661_(Component.m_237113_(fluid == null ? "Ячейка заполнена: 1000 mB" : "В бак передано 1000 mB"), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237113_(fluid == null
                ? "ПКМ по баку: забрать 1000 mB промышленной среды"
                : "Герметично: 1000 mB. ПКМ по баку: перелить и вернуть пустую ячейку."));
    }
}
