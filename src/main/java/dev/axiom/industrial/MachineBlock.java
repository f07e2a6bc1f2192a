/*
 * Defines a facing machine block whose block entity is a MachineEntity. Collision shapes for the
 * four horizontal facings are loaded once from BlockModelShapes and picked by facing. On the
 * server, a ticker hands every tick to MachineWorkEffects.tick. Using the block opens the machine
 * screen, though reactors first try a fluid container exchange. Drops carry selected block-entity
 * data for reactor controllers and for machines with practice timers. Removal notifies
 * StructureVisualNetwork, breaks a hot reactor and spills the inventory.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.effects.MachineWorkEffects;
import dev.axiom.industrial.effects.StructureVisualNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.network.NetworkHooks;

public class MachineBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING=BlockStateProperties.f_61374_;
    /**
     * Chooses the collision shapes and whether the reactor_controller drop rules apply.
     */
    public final String machineId;
    /**
     * Indexed 0 north, 1 east, 2 south, 3 west, matching the switch in m_5940_.
     */
    private final VoxelShape[] physicalShapes;

    public MachineBlock(BlockBehaviour.Properties properties,String id){
        super(properties.m_60955_()); machineId=id;
        physicalShapes=loadPhysicalShapes(id);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING,Direction.NORTH));
    }

    /**
     * Runs once per block instance in the constructor, so BlockModelShapes must already answer for
     * this id at that point.
     */
    private static VoxelShape[] loadPhysicalShapes(String id) {
        return new VoxelShape[]{
                BlockModelShapes.get(id,Direction.NORTH),
                BlockModelShapes.get(id,Direction.EAST),
                BlockModelShapes.get(id,Direction.SOUTH),
                BlockModelShapes.get(id,Direction.WEST)
        };
    }

    @Override public VoxelShape m_5940_(BlockState state,BlockGetter level,BlockPos pos,CollisionContext context) {
        // Any facing other than east, south or west uses the north shape at index 0.
        int i = switch(state.m_61143_(FACING)){
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        return physicalShapes[i];
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block,BlockState> builder){builder.m_61104_(FACING);}
    @Override public BlockState m_5573_(BlockPlaceContext context){
        return m_49966_().m_61124_(FACING,context.m_8125_().m_122424_());
    }
    @Override public BlockState m_6843_(BlockState state,Rotation rotation){
        return state.m_61124_(FACING,rotation.m_55954_(state.m_61143_(FACING)));
    }
    @Override public BlockState m_6943_(BlockState state,Mirror mirror){
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
    @Override public RenderShape m_7514_(BlockState state){return RenderShape.MODEL;}
    @Override public BlockEntity m_142194_(BlockPos pos,BlockState state){return new MachineEntity(pos,state);}
    @Override public List<ItemStack> m_49635_(BlockState state,LootParams.Builder context){
        List<ItemStack> drops=super.m_49635_(state,context);
        // Reactor drops apply only when the loot context carries the MachineEntity.
        if(machineId.equals("reactor_controller") && context.m_287159_(LootContextParams.f_81462_) instanceof MachineEntity machine){
            // A melted or hot reactor drops nothing; a cold one keeps its settings but loses contents and run state.
            if(!machine.reactor.melted && machine.reactor.temperature<=200) {
                // The saved tag keeps settings but loses inventory, energy, progress, burn and
                // operation, and run and commissioning flags are reset. A reactor at 150 drops
                // with this tag, one at exactly 200 still does, and one at 201 or melted drops
                // nothing.
                CompoundTag tag=machine.m_187482_();
                tag.m_128473_("Inventory");tag.m_128473_("Energy");tag.m_128473_("Progress");
                tag.m_128473_("Burn");tag.m_128473_("Operation");tag.m_128379_("Running",false);
                tag.m_128379_("RunRequested",false);tag.m_128379_("Commissioned",false);tag.m_128405_("CommissionTicks",0);
                // The tag is set only on drops of this block's own item, under BlockEntityTag, so
                // a placed copy starts from the kept settings.
                for(ItemStack drop:drops) if(drop.m_150930_(m_5456_()))
                    drop.m_41700_("BlockEntityTag",tag.m_6426_());
            } else return List.of();
        } else if(context.m_287159_(LootContextParams.f_81462_) instanceof MachineEntity m
                && (m.practiceNext>0 || m.practiceUntil>0)){
            // A fresh compound is used so only the two practice values travel with the item.
            CompoundTag tag=new CompoundTag();tag.m_128356_("PracticeNext",m.practiceNext);
            tag.m_128356_("PracticeUntil",m.practiceUntil);
            for(ItemStack d:drops) if(d.m_150930_(this.m_5456_()))
                d.m_41700_("BlockEntityTag",tag.m_6426_());
        }
        return drops;
    }
    @Override public <T extends BlockEntity> BlockEntityTicker<T>m_142354_(Level level,BlockState state,BlockEntityType<T>type){
        // No ticker on the client, and the server ticker runs only for entities of type
        // Axiom.MACHINE.
        return level.f_46443_?null:m_152132_(type,Axiom.MACHINE.get(),(tickLevel,tickPos,tickState,tickEntity)->
                MachineWorkEffects.tick(tickLevel,tickPos,tickState,(MachineEntity)tickEntity));
    }

    @Override public InteractionResult m_6227_(BlockState state,Level level,BlockPos pos,Player player,InteractionHand hand,BlockHitResult hit) {
        // Held block items and the wrench pass through, so placing against the machine and wrench
        // use are handled elsewhere.
        if(player.m_21120_(hand).m_41720_() instanceof BlockItem) return InteractionResult.PASS;
        if(player.m_21120_(hand).m_41720_() instanceof EngineeringWrenchItem) return InteractionResult.PASS;
        if(!level.f_46443_ && level.m_7702_(pos) instanceof MachineEntity machine){
            // A successful fluid exchange with a reactor ends the interaction without opening the
            // screen.
            if(machine.isReactor() && FluidUtil.interactWithFluidHandler(player,hand,level,pos,hit.m_82434_()))
                return InteractionResult.CONSUME;
            NetworkHooks.openScreen((ServerPlayer)player,machine,pos);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override public void m_6810_(BlockState state,Level level,BlockPos pos,BlockState newState,boolean moving) {
        // Runs only when the block itself changes, so a state change such as a new facing keeps
        // the contents.
        if(!state.m_60713_(newState.m_60734_())){
            if(level.m_7702_(pos) instanceof MachineEntity machine){
                if(level instanceof ServerLevel server) StructureVisualNetwork.removed(server,machine);
                // A reactor above 200 that has not melted is broken as hot before its slots are
                // spilled.
                if(!level.f_46443_ && machine.isReactor() && machine.reactor.temperature>200 && !machine.reactor.melted)
                    machine.breakHotReactor();
                // Every slot is dropped at the block's position, whatever kind of machine this is.
                for(int i=0;i<machine.inventory.getSlots();i++)
                    Containers.m_18992_(level,pos.m_123341_(),pos.m_123342_(),pos.m_123343_(),machine.inventory.getStackInSlot(i));
            }
            // The parent removal runs after the inventory has been read, and only in the
            // changed-block case.
            super.m_6810_(state,level,pos,newState,moving);
        }
    }
}
