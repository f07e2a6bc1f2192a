/*
 * Defines a directional console block whose block entity, when used, opens the machine screen of
 * the linked controller. Facing is its only state property: placement sets it, rotation and
 * mirroring update it, and the outline shape is looked up from it. When used on the server side,
 * it asks ControlConsoleEntity for its controller, which applies the range, loading, type and
 * cable checks. It then either opens a menu or shows a chat hint.
 */
package dev.axiom.industrial;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public final class ControlConsoleBlock extends BaseEntityBlock {
    public ControlConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_());
        // The default state faces NORTH until placement picks a facing.
        m_49959_(f_49792_.m_61090_().m_61124_(MachineBlock.FACING, Direction.NORTH));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // The shape is looked up by model name and current facing, so the outline turns with the
        // block.
        return BlockModelShapes.get("control_console", state.m_61143_(MachineBlock.FACING));
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(MachineBlock.FACING, rotation.m_55954_(state.m_61143_(MachineBlock.FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is evaluated for the current facing, and the result is applied to the whole
        // state through m_60717_.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(MachineBlock.FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here, or the constructor, placement and rotation could not set
        // it on the state.
        builder.m_61104_(MachineBlock.FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing is taken from the placement context's direction passed through m_122424_.
        return m_49966_().m_61124_(MachineBlock.FACING, context.m_8125_().m_122424_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos position, BlockState state) {
        return new ControlConsoleEntity(position, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Returning PASS when a wrench is held means wrench clicks are never treated as a request
        // to open the console.
        if (player.m_21120_(hand).m_41720_() instanceof EngineeringWrenchItem) return InteractionResult.PASS;
        // This runs only where f_46443_ is false, which is also where the player can be cast to
        // ServerPlayer to open the screen.
        if (!world.f_46443_ && world.m_7702_(pos) instanceof ControlConsoleEntity console) {
            var linked = console.controller();
            if (linked != null) {
                // The buffer carries the controller's position first and the console's position
                // second, so whatever reads this data on the other end must read them in that
                // order.
                NetworkHooks.openScreen((ServerPlayer) player, console, buffer -> buffer.m_130064_(linked.m_58899_()).m_130064_(pos));
            } else {
                // A null controller covers every failed check in the entity: no binding, more than
                // 32 blocks away, unloaded, not a reactor, removed, or no cable path.
                player.m_5661_(Component.m_237113_("Привяжите пульт ключом к контроллеру и соедините их сигнальным кабелем. Дальность — 32 блока."), true);
            }
        }
        // The result is chosen by the same f_46443_ flag that gated the work above.
        return InteractionResult.m_19078_(world.f_46443_);
    }
}
