/*
 * Wrench that links blocks by storing positions in its own stack tag, and rotates blocks on a
 * sneak-use. A plain click on a shipyard, hangar or launch pad stores it as the facility, and a
 * click on a mission controller binds that facility. In the same way, a click on a reactor stores
 * it as the controller and a click on a control console binds it. Branches are checked in a fixed
 * order and the first match ends the use.
 */
package dev.axiom.industrial;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class EngineeringWrenchItem extends Item {
    public EngineeringWrenchItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return m_6225_(context);
    }

    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        BlockPos pos = context.m_8083_();
        BlockState state = level.m_8055_(pos);
        BlockEntity blockEntity = level.m_7702_(pos);
        // The client returns success without changes; all tag writes, binds and rotations happen
        // on the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Checked before the mission branch, so a machine whose id is in this set is handled as a
        // facility, not as a mission controller.
        if (blockEntity instanceof MachineEntity machine && !player.m_6144_()
                && Set.of("shipyard", "aircraft_assembly_hangar", "orbital_launch_pad").contains(machine.machineId())) {
            // Creates the tag if needed, then stores the position as a packed long and the
            // dimension as its id string for the mission branch to read.
            CompoundTag tag = context.m_43722_().m_41784_();
            tag.m_128356_("Facility", pos.m_121878_());
            tag.m_128359_("FacilityDimension", level.m_46472_().m_135782_().toString());
            player.m_5661_(Component.m_237113_("Площадка выбрана. Нажмите ключом на центр управления экспедициями."), true);
            return InteractionResult.CONSUME;
        }
        if (blockEntity instanceof MachineEntity machine && machine.isMission() && !player.m_6144_()) {
            // Reads without creating a tag, so a wrench that never selected a facility gives null,
            // which is handled below.
            CompoundTag tag = context.m_43722_().m_41783_();
            // An active expedition blocks rebinding before the stored facility is even checked.
            if (machine.mission.active) {
                player.m_5661_(Component.m_237113_("Дождитесь завершения экспедиции перед сменой площадки."), true);
                return InteractionResult.CONSUME;
            }
            // Distance is compared squared against 64*64 = 4096, so a facility exactly 64 blocks
            // away along one axis passes and one 65 away fails.
            if (tag == null || !tag.m_128441_("Facility") || !tag.m_128461_("FacilityDimension").equals(level.m_46472_().m_135782_().toString())
                    || pos.m_123331_(BlockPos.m_122022_(tag.m_128454_("Facility"))) > 64 * 64) {
                player.m_5661_(Component.m_237113_("Сначала выберите площадку в этом измерении, не дальше 64 блоков."), true);
                return InteractionResult.CONSUME;
            }
            machine.mission.bind(BlockPos.m_122022_(tag.m_128454_("Facility")));
            player.m_5661_(Component.m_237113_("Площадка привязана. Выберите соответствующую программу экспедиции."), true);
            return InteractionResult.CONSUME;
        }
        if (blockEntity instanceof MachineEntity machine && machine.isReactor() && !player.m_6144_()) {
            // Uses Controller/Dimension keys, separate from the facility keys, so one wrench can
            // hold a facility and a reactor selection at the same time.
            CompoundTag tag = context.m_43722_().m_41784_();
            tag.m_128356_("Controller", pos.m_121878_());
            tag.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            player.m_5661_(Component.m_237113_("Контроллер выбран. Нажмите ключом на выносной пульт."), true);
            return InteractionResult.CONSUME;
        }
        // Unlike the branches above, this one has no sneak check, so a console is bound rather
        // than rotated even while sneaking.
        if (blockEntity instanceof ControlConsoleEntity console) {
            CompoundTag tag = context.m_43722_().m_41783_();
            if (tag == null || !tag.m_128441_("Controller") || !tag.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())) {
                player.m_5661_(Component.m_237113_("Сначала выберите ключом контроллер реактора."), true);
                return InteractionResult.CONSUME;
            }
            BlockPos controller = BlockPos.m_122022_(tag.m_128454_("Controller"));
            // Squared limit of 32*32 = 1024, which allows at most 32 blocks along a single axis.
            if (pos.m_123331_(controller) > 32 * 32) {
                player.m_5661_(Component.m_237113_("Контроллер дальше 32 блоков."), true);
                return InteractionResult.CONSUME;
            }
            console.bind(controller);
            player.m_5661_(Component.m_237113_("Пульт привязан. Соедините сигнальным кабелем с контроллером."), true);
            return InteractionResult.CONSUME;
        }
        if (player.m_6144_()) {
            // A reactor rotates only when it is stopped and at or below 80 degrees.
            if (blockEntity instanceof MachineEntity machine && machine.isReactor() && (machine.reactor.running || machine.reactor.temperature > 80D)) {
                player.m_5661_(Component.m_237113_("Перед поворотом остановите и охладите реактор."), true);
                return InteractionResult.CONSUME;
            }
            // The machine FACING property takes priority and steps to the next direction given by
            // m_122427_.
            if (state.m_61138_(MachineBlock.FACING)) {
                level.m_46597_(pos, state.m_61124_(MachineBlock.FACING, state.m_61143_(MachineBlock.FACING).m_122427_()));
                return InteractionResult.CONSUME;
            }
            // Otherwise f_61372_ is cycled to its next value.
            if (state.m_61138_(BlockStateProperties.f_61372_)) {
                level.m_46597_(pos, state.m_61122_(BlockStateProperties.f_61372_));
                return InteractionResult.CONSUME;
            }
        }
        // Reached when nothing matched, including a sneak-use on a block with neither property.
        return InteractionResult.PASS;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237113_("ПКМ: реактор → пульт; площадка → центр экспедиций. Shift+ПКМ: поворот."));
    }
}
