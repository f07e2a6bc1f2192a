/*
 * Runs the logistics blocks: item extractors and fluid pumps move goods from the block behind them
 * into an internal buffer, then out through a connected pipe network to the inventories it
 * reaches. Tanks, drums and cargo docks only expose their buffers as capabilities. Each behaviour
 * is chosen by the id string of the owning LogisticsBlock. On each pump or extractor cycle, tick
 * calls transfer, which maps the network breadth-first through destinations and consider, then
 * pushes, pulls and pushes again. A roundRobin index shared by item and fluid pushes spreads
 * deliveries across endpoints. Buffers, filter and index are saved to NBT.
 */
package dev.axiom.industrial.logistics;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.ReactorPortEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

public final class LogisticsEntity extends BlockEntity {
    /**
     * Limit on distinct pipe positions queued by one network search; pipes found after this many
     * are not followed, so endpoints beyond them stay unreached.
     */
    public static final int MAX_PIPE_NODES = 128;
    /**
     * Items per extractor cycle, shared between the two pushes of transfer and also the most that
     * pullItems takes per cycle.
     */
    public static final int ITEM_RATE = 8;
    /**
     * Millibuckets per pump cycle, split between the two pushes the same way.
     */
    public static final int FLUID_RATE = 250;
    /**
     * Once this many endpoints are collected, consider adds no more, though pipes keep being
     * walked.
     */
    private static final int MAX_ENDPOINTS = 768;

    /**
     * Ticks since the last cycle; not saved, so a reload restarts the count.
     */
    private int clock;
    /**
     * Index of the endpoint tried first by the next push; advanced past whichever endpoint last
     * accepted something.
     */
    private int roundRobin;
    private String filter = "";
    /**
     * Amount moved in the last cycle; with lastEndpoints it exists only for the status message and
     * is not saved.
     */
    private int lastMoved;
    private int lastEndpoints;

    /**
     * Nine-slot buffer that extractors fill from their source and empty into endpoints; cargo
     * docks expose it directly as their item capability.
     */
    public final ItemStackHandler itemBuffer = new ItemStackHandler(9) {
        @Override
        protected void onContentsChanged(int slot) { LogisticsEntity.this.m_6596_(); }
    };

    /**
     * Capacity is fixed in the constructor from the block id.
     */
    public final FluidTank fluidBuffer;
    private LazyOptional<IFluidHandler> fluidCapability;

    private LazyOptional<IItemHandler> dockCapability = LazyOptional.of(() -> itemBuffer);

    public LogisticsEntity(BlockPos pos, BlockState state) {
        super(Axiom.LOGISTICS.get(), pos, state);
        // id() reads the block state at construction, so tanks, drums and both docks get 32000 mB
        // and every other block 8000 mB.
        fluidBuffer = new FluidTank(id().equals("fluid_tank") || id().equals("industrial_drum")
                || isCargoDock() ? 32_000 : 8_000) {
            @Override protected void onContentsChanged() { LogisticsEntity.this.m_6596_(); }
        };
        fluidCapability = LazyOptional.of(() -> fluidBuffer);
    }

    /**
     * Yields "" for a block that is not a LogisticsBlock, so every id comparison fails and the
     * entity neither ticks nor exposes storage.
     */
    public String id() {
        return m_58900_().m_60734_() instanceof LogisticsBlock block ? block.logisticsId : "";
    }

    public boolean hasFluidStorage() {
        return id().equals("fluid_pump") || id().equals("fluid_tank")
                || id().equals("industrial_drum") || isCargoDock();
    }

    public boolean isCargoDock() {
        return id().equals("cargo_loading_dock") || id().equals("cargo_unloading_dock");
    }

    /**
     * A pressure valve joins the fluid network only while level.m_276867_(pos) is false, so that
     * state cuts the path at the valve.
     */
    public static boolean isFluidConduit(Level level, BlockPos pos, BlockState state) {
        if (!(state.m_60734_() instanceof LogisticsBlock block)) return false;
        return block.logisticsId.equals("fluid_pipe") || block.logisticsId.equals("pressure_pipe")
                || (block.logisticsId.equals("pressure_valve") && !level.m_276867_(pos));
    }

    public Direction facing() {
        return m_58900_().m_61143_(LogisticsBlock.FACING);
    }

    public String filterId() { return filter; }

    /**
     * Stores the item's registry key as a string, or "" for an empty stack; pullItems compares
     * that string with each candidate's key, and "" accepts everything.
     */
    public void setFilter(ItemStack stack) {
        ResourceLocation id = stack.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        filter = id == null ? "" : id.toString();
        m_6596_();
    }

    /**
     * Fluid container interaction comes first; if it does anything the hand is not used for
     * filtering. An extractor then clears its filter on a sneaking empty-hand use or copies the
     * held item as filter without consuming it.
     */
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (hasFluidStorage() && FluidUtil.interactWithFluidHandler(player, hand, fluidBuffer)) {
            showStatus(player);
            return;
        }
        if (id().equals("item_extractor")) {
            if (held.m_41619_() && player.m_6144_()) {
                setFilter(ItemStack.f_41583_);
                player.m_5661_(Component.m_237113_("AXIOM: фильтр снят; извлекаются любые предметы."), false);
                return;
            }
            if (!held.m_41619_()) {
                setFilter(held);
                player.m_5661_(Component.m_237113_("AXIOM: фильтр — ").m_7220_(held.m_41786_())
                        .m_130946_(". Предмет не расходуется; Shift + пустая рука снимает фильтр."), false);
                return;
            }
        }
        showStatus(player);
    }

    /**
     * Messages accumulate rather than exclusive: a pump gets its help line, the fluid line and the
     * input/output line in one interaction.
     */
    private void showStatus(Player player) {
        if (id().equals("fluid_pump")) {
            player.m_5661_(Component.m_237113_("Вход за насосом: бак либо угол источника воды 2×2 на сплошном дне."
                    + " Выход — противоположная грань, в трубы. 250 mB / 5 тактов, питание FE не требуется. Shift+ПКМ ключом меняет направление."), false);
        }
        if (isCargoDock()) {
            int count = 0;
            for (int i = 0; i < itemBuffer.getSlots(); i++) count += itemBuffer.getStackInSlot(i).m_41613_();
            player.m_5661_(Component.m_237113_((id().equals("cargo_loading_dock") ? "Погрузка" : "Разгрузка")
                    + ": " + count + " предметов в буфере. Транспорт должен остановиться рядом и открыть док"
                    + " в своём меню. Трубы и воронки обслуживают буфер. Редстоун: остановка."), false);
        }
        if (hasFluidStorage()) {
            Component fluid = fluidBuffer.isEmpty() ? Component.m_237113_("пусто") : fluidBuffer.getFluid().getDisplayName();
            player.m_5661_(Component.m_237113_("AXIOM: ").m_7220_(fluid)
                    .m_130946_(" | " + fluidBuffer.getFluidAmount() + " / " + fluidBuffer.getCapacity() + " mB"), false);
        }
        if (id().equals("item_extractor") || id().equals("fluid_pump")) {
            int stored = 0;
            for (int slot = 0; slot < itemBuffer.getSlots(); slot++) stored += itemBuffer.getStackInSlot(slot).m_41613_();
            String units = id().equals("fluid_pump") ? " mB" : " предметов";
            // Input is reported as the face opposite facing(), output as facing(), matching the
            // sides transfer uses.
            player.m_5661_(Component.m_237113_("Вход: " + directionName(facing().m_122424_()) + "; выход: "
                    + directionName(facing()) + ". Приёмников: " + lastEndpoints + "; передано за цикл: "
                    + lastMoved + units + (id().equals("item_extractor") ? "; буфер: " + stored
                    + "; фильтр: " + (filter.isEmpty() ? "любой" : filter) : "")
                    + (f_58857_ != null && f_58857_.m_276867_(f_58858_)
                    ? ". ОСТАНОВ: сигнал редстоуна." : ". Работает; сигнал редстоуна останавливает.")), false);
        } else if (id().endsWith("_pipe")) {
            player.m_5661_(Component.m_237113_(id().equals("item_pipe")
                    ? "Предметная магистраль: экстрактор → до 128 труб → сундуки и машины. 8 предметов / 8 тиков."
                    : "Жидкостная магистраль: насос → до 128 труб → резервуары и машины. 250 mB / 5 тиков."), false);
        }
    }

    /**
     * Switch covers all six directions, so no default branch is needed.
     */
    private static String directionName(Direction direction) {
        return switch (direction) {
            case NORTH -> "север"; case SOUTH -> "юг"; case EAST -> "восток";
            case WEST -> "запад"; case UP -> "верх"; case DOWN -> "низ";
        };
    }

    public static void tick(Level level, BlockPos pos, BlockState state, LogisticsEntity entity) {
        // Runs only on the server side and never for a removed entity.
        if (level.f_46443_ || entity.m_58901_()) return;
        String id = entity.id();
        // Period 0 for every other id makes them return here, so pipes, tanks and docks never
        // transfer on their own.
        int period = id.equals("item_extractor") ? 8 : id.equals("fluid_pump") ? 5 : 0;
        // With period 8 the counter reaches 8 on the eighth call, so the extractor runs once every
        // eight ticks.
        if (period == 0 || ++entity.clock < period) return;
        entity.clock = 0;
        // Reset before the m_276867_ check so a halted block reports 0 moved.
        entity.lastMoved = 0;
        if (level.m_276867_(pos)) return;
        entity.transfer(id.equals("fluid_pump"));
    }

    /**
     * Source is the block at pos minus output; its face touching this block is output, so
     * capabilities are asked for that side.
     */
    private void transfer(boolean fluids) {
        Direction output = facing();
        BlockPos sourcePos = f_58858_.m_121945_(output.m_122424_());
        BlockEntity source = loadedEntity(sourcePos);
        Set<BlockPos> excluded = excludedSourcePositions(sourcePos, source);
        List<Endpoint> endpoints = destinations(fluids ? "fluid_pipe" : "item_pipe", excluded, source);
        lastEndpoints = endpoints.size();
        // With no receivers nothing is pulled either, so the buffer does not fill up while
        // disconnected.
        if (endpoints.isEmpty()) return;
        if (fluids) {
            IFluidHandler input = source == null ? null
                    : source.getCapability(ForgeCapabilities.FLUID_HANDLER, output).resolve().orElse(null);
            // Push, pull, push: the first push clears what is already buffered, the pull refills,
            // the second push spends the remaining budget. Example with items: first push sends 5,
            // pull adds up to 8, second push may send 3 more, so lastMoved never exceeds the rate.
            int sent = pushFluid(endpoints, input, FLUID_RATE);
            if (input != null && input != fluidBuffer) pullFluid(input);
            else if (input == null) pullRenewableWater(sourcePos);
            lastMoved = sent + pushFluid(endpoints, input, FLUID_RATE - sent);
        } else {
            IItemHandler input = source == null ? null
                    : source.getCapability(ForgeCapabilities.ITEM_HANDLER, output).resolve().orElse(null);
            int sent = pushItems(endpoints, input, ITEM_RATE);
            if (input != null && input != itemBuffer) pullItems(input);
            lastMoved = sent + pushItems(endpoints, input, ITEM_RATE - sent);
        }
    }

    /**
     * Keeps this block, the source and the second half of a double chest out of the search, so
     * items cannot loop straight back into their origin; excluded positions are not walked as
     * pipes either.
     */
    private Set<BlockPos> excludedSourcePositions(BlockPos sourcePos, BlockEntity source) {
        Set<BlockPos> result = new HashSet<>();
        result.add(f_58858_); result.add(sourcePos);
        if (source != null && source.m_58900_().m_60734_() instanceof ChestBlock
                && source.m_58900_().m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            result.add(sourcePos.m_121945_(ChestBlock.m_51584_(source.m_58900_())));
        }
        return result;
    }

    /**
     * Maps a reactor port to its controller when one is found, so every port of the same reactor
     * counts as one inventory.
     */
    private BlockEntity inventoryOwner(BlockEntity entity) {
        if (entity instanceof ReactorPortEntity port) {
            BlockEntity controller = port.tryFindController();
            if (controller != null) return controller;
        }
        return entity;
    }

    /**
     * Record equality lets the same block reached through two different faces count as two
     * endpoints.
     */
    private record Endpoint(BlockPos pos, Direction side) {}

    /**
     * Starts at the block in front of the output, which may be a receiver touching the extractor
     * directly or the first pipe. Results keep breadth-first order, so roundRobin indexes stay
     * meaningful between cycles while the network is unchanged.
     */
    private List<Endpoint> destinations(String pipeId, Set<BlockPos> excluded, BlockEntity source) {
        List<Endpoint> result = new ArrayList<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> pipes = new HashSet<>();
        Set<Endpoint> endpoints = new HashSet<>();
        BlockEntity sourceOwner = inventoryOwner(source);
        consider(f_58858_.m_121945_(facing()), facing().m_122424_(), pipeId, excluded, sourceOwner, queue, pipes, endpoints, result);
        while (!queue.isEmpty()) {
            BlockPos pipe = queue.removeFirst();
            for (Direction direction : Direction.values()) {
                consider(pipe.m_121945_(direction), direction.m_122424_(), pipeId, excluded, sourceOwner, queue, pipes, endpoints, result);
            }
        }
        return result;
    }

    private void consider(BlockPos pos, Direction side, String pipeId, Set<BlockPos> excluded,
                          BlockEntity sourceOwner, ArrayDeque<BlockPos> queue, Set<BlockPos> pipes,
                          Set<Endpoint> endpoints, List<Endpoint> result) {
        // Unloaded positions are skipped, so the search never loads chunks.
        if (f_58857_ == null || excluded.contains(pos) || !f_58857_.m_46805_(pos)) return;
        BlockState state = f_58857_.m_8055_(pos);
        boolean conduit = pipeId.equals("fluid_pipe") ? isFluidConduit(f_58857_, pos, state)
                : state.m_60734_() instanceof LogisticsBlock block && block.logisticsId.equals(pipeId);
        // A conduit is queued once and never becomes an endpoint itself.
        if (conduit) {
            if (pipes.size() < MAX_PIPE_NODES && pipes.add(pos.m_7949_())) queue.addLast(pos.m_7949_());
            return;
        }
        if (result.size() >= MAX_ENDPOINTS) return;
        BlockEntity candidate = loadedEntity(pos);
        if (candidate == null || candidate == this) return;
        // Rejects receivers that share an owner with the source, such as another port of the same
        // reactor.
        if (sourceOwner != null && inventoryOwner(candidate) == sourceOwner) return;
        // The capability is checked on the side facing the pipe, so a block that offers none there
        // is not an endpoint.
        boolean compatible = pipeId.equals("item_pipe")
                ? candidate.getCapability(ForgeCapabilities.ITEM_HANDLER, side).isPresent()
                : candidate.getCapability(ForgeCapabilities.FLUID_HANDLER, side).isPresent();
        Endpoint endpoint = new Endpoint(pos.m_7949_(), side);
        if (compatible && endpoints.add(endpoint)) result.add(endpoint);
    }

    /**
     * Null for unloaded positions, missing entities and removed ones.
     */
    private BlockEntity loadedEntity(BlockPos pos) {
        if (f_58857_ == null || !f_58857_.m_46805_(pos)) return null;
        BlockEntity entity = f_58857_.m_7702_(pos);
        return entity == null || entity.m_58901_() ? null : entity;
    }

    /**
     * Takes from the first of up to 256 source slots that holds a filter-matching stack the buffer
     * can fit, then returns, so at most one slot and ITEM_RATE items move per cycle.
     */
    private void pullItems(IItemHandler source) {
        for (int slot = 0; slot < Math.min(source.getSlots(), 256); slot++) {
            ItemStack simulated = source.extractItem(slot, ITEM_RATE, true);
            if (simulated.m_41619_()) continue;
            if (!filter.isEmpty() && !filter.equals(String.valueOf(ForgeRegistries.ITEMS.getKey(simulated.m_41720_())))) continue;
            // Simulating first limits the real extraction to what fits; if the real insert still
            // leaves overflow, it is dropped in the world at the block centre.
            ItemStack remainder = ItemHandlerHelper.insertItemStacked(itemBuffer, simulated, true);
            int amount = simulated.m_41613_() - remainder.m_41613_();
            if (amount <= 0) continue;
            ItemStack extracted = source.extractItem(slot, Math.min(ITEM_RATE, amount), false);
            ItemStack overflow = ItemHandlerHelper.insertItemStacked(itemBuffer, extracted, false);
            if (!overflow.m_41619_() && f_58857_ != null) {
                Containers.m_18992_(f_58857_, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5,
                        f_58858_.m_123343_() + 0.5, overflow);
            }
            return;
        }
    }

    /**
     * Tries endpoints starting at roundRobin, wrapping around; floorMod keeps the index valid
     * after the network shrinks, e.g. roundRobin 5 with 3 endpoints starts at 2. Example:
     * roundRobin 2 with 3 endpoints tries 2, 0, 1; if 0 accepts, roundRobin becomes 1.
     */
    private int pushItems(List<Endpoint> endpoints, IItemHandler source, int budget) {
        if (budget <= 0) return 0;
        for (int offset = 0; offset < endpoints.size(); offset++) {
            int index = Math.floorMod(roundRobin + offset, endpoints.size());
            Endpoint endpoint = endpoints.get(index);
            BlockEntity target = loadedEntity(endpoint.pos());
            if (target == null) continue;
            IItemHandler destination = target.getCapability(ForgeCapabilities.ITEM_HANDLER, endpoint.side()).resolve().orElse(null);
            // Skips the source's own handler and this buffer so nothing is handed back to where it
            // came from.
            if (destination == null || destination == source || destination == itemBuffer) continue;
            for (int slot = 0; slot < itemBuffer.getSlots(); slot++) {
                ItemStack offered = itemBuffer.extractItem(slot, budget, true);
                if (offered.m_41619_()) continue;
                ItemStack remainder = insertBounded(destination, offered);
                int accepted = offered.m_41613_() - remainder.m_41613_();
                // Only the first buffer slot that gets any acceptance is moved, to one destination
                // per call.
                if (accepted > 0) {
                    itemBuffer.extractItem(slot, accepted, false);
                    roundRobin = (index + 1) % endpoints.size();
                    m_6596_();
                    return accepted;
                }
            }
        }
        return 0;
    }

    // Tops up existing stacks first, then uses empty slots; only the first 256 slots are scanned.
    private static ItemStack insertBounded(IItemHandler handler, ItemStack offered) {
        // Inserts into the handler for real, working on a copy, so the caller must then extract
        // exactly the accepted count from its buffer.
        ItemStack remaining = offered.m_41777_();
        int slots = Math.min(handler.getSlots(), 256);
        for (int pass = 0; pass < 2 && !remaining.m_41619_(); pass++) {
            for (int slot = 0; slot < slots && !remaining.m_41619_(); slot++) {
                ItemStack existing = handler.getStackInSlot(slot);
                if ((pass == 0 && !existing.m_41619_()) || (pass == 1 && existing.m_41619_())) {
                    remaining = handler.insertItem(slot, remaining, false);
                }
            }
        }
        return remaining;
    }

    /**
     * Room is the smaller of 250 and free space, e.g. 7900/8000 mB stored gives 100.
     */
    private void pullFluid(IFluidHandler source) {
        int room = Math.min(FLUID_RATE, fluidBuffer.getSpace());
        if (room <= 0) return;
        // A non-empty buffer only requests its own fluid, so a tank never mixes two fluids; an
        // empty one takes whatever the source would drain.
        FluidStack request = fluidBuffer.isEmpty() ? source.drain(room, IFluidHandler.FluidAction.SIMULATE)
                : new FluidStack(fluidBuffer.getFluid(), room);
        if (request.isEmpty()) return;
        request.setAmount(Math.min(room, request.getAmount()));
        int accepted = fluidBuffer.fill(request, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) return;
        request.setAmount(accepted);
        FluidStack drained = source.drain(request, IFluidHandler.FluidAction.EXECUTE);
        int stored = fluidBuffer.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        // Any drained fluid the tank could not store is filled back into the source.
        if (stored < drained.getAmount()) {
            FluidStack remainder = drained.copy();
            remainder.shrink(stored);
            source.fill(remainder, IFluidHandler.FluidAction.EXECUTE);
        }
    }

    // Without a tank behind the pump, a water source on a solid floor with at least two horizontal
    // water source neighbours yields water, provided the game rule allows it.
    private void pullRenewableWater(BlockPos sourcePos) {
        // Both the source block and the block beneath must be in loaded chunks before their states
        // are read.
        if (f_58857_ == null || !f_58857_.m_46469_().m_46207_(GameRules.f_254725_)
                || !f_58857_.m_46805_(sourcePos) || !f_58857_.m_46805_(sourcePos.m_7495_())) return;
        FluidState source = f_58857_.m_6425_(sourcePos);
        if (!source.m_205070_(FluidTags.f_13131_) || !source.m_76170_()
                || !f_58857_.m_8055_(sourcePos.m_7495_()).m_60783_(f_58857_, sourcePos.m_7495_(), Direction.UP)) return;
        int neighbors = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = sourcePos.m_121945_(direction);
            if (!f_58857_.m_46805_(neighbor)) continue;
            FluidState fluid = f_58857_.m_6425_(neighbor);
            if (fluid.m_205070_(FluidTags.f_13131_) && fluid.m_76170_()) neighbors++;
        }
        // The source block itself is left in place; the fill adds 250 mB of water per cycle and
        // only as much as the tank accepts.
        if (neighbors >= 2) fluidBuffer.fill(new FluidStack(Fluids.f_76193_, FLUID_RATE), IFluidHandler.FluidAction.EXECUTE);
    }

    /**
     * One destination per call, in the same round-robin order as items and sharing the same index.
     */
    private int pushFluid(List<Endpoint> endpoints, IFluidHandler source, int budget) {
        if (budget <= 0 || fluidBuffer.isEmpty()) return 0;
        for (int offset = 0; offset < endpoints.size(); offset++) {
            int index = Math.floorMod(roundRobin + offset, endpoints.size());
            Endpoint endpoint = endpoints.get(index);
            BlockEntity target = loadedEntity(endpoint.pos());
            if (target == null) continue;
            IFluidHandler destination = target.getCapability(ForgeCapabilities.FLUID_HANDLER, endpoint.side()).resolve().orElse(null);
            if (destination == null || destination == source || destination == fluidBuffer) continue;
            // The simulated drain caps the offer at the budget; the destination is filled for
            // real, the accepted amount is clamped to 0..offered, and exactly that much is then
            // drained from the buffer.
            FluidStack offered = fluidBuffer.drain(budget, IFluidHandler.FluidAction.SIMULATE);
            int accepted = Math.max(0, Math.min(offered.getAmount(),
                    destination.fill(offered, IFluidHandler.FluidAction.EXECUTE)));
            if (accepted <= 0) continue;
            fluidBuffer.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
            roundRobin = (index + 1) % endpoints.size();
            m_6596_();
            return accepted;
        }
        return 0;
    }

    /**
     * Uses the same "Fluid" key as the save method, so this tag can be read back by the load
     * method.
     */
    public CompoundTag portableFluidData() {
        CompoundTag data = new CompoundTag();
        data.m_128365_("Fluid", fluidBuffer.writeToNBT(new CompoundTag()));
        return data;
    }

    @Override
    protected void m_183515_(CompoundTag data) {
        super.m_183515_(data);
        data.m_128365_("Buffer", itemBuffer.serializeNBT());
        data.m_128365_("Fluid", fluidBuffer.writeToNBT(new CompoundTag()));
        data.m_128359_("Filter", filter);
        data.m_128405_("RoundRobin", roundRobin);
    }

    @Override
    public void m_142466_(CompoundTag data) {
        super.m_142466_(data);
        if (data.m_128441_("Buffer")) itemBuffer.deserializeNBT(data.m_128469_("Buffer"));
        // Read even when the tag lacks "Fluid"; the amount is then clamped to capacity, so 32000
        // mB loaded into an 8000 mB block keeps 8000.
        fluidBuffer.readFromNBT(data.m_128469_("Fluid"));
        if (fluidBuffer.getFluidAmount() > fluidBuffer.getCapacity())
            fluidBuffer.getFluid().setAmount(fluidBuffer.getCapacity());
        filter = data.m_128461_("Filter");
        // A negative stored index becomes 0; pushes wrap larger ones with floorMod.
        roundRobin = Math.max(0, data.m_128451_("RoundRobin"));
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        if (!m_58901_() && hasFluidStorage() && capability == ForgeCapabilities.FLUID_HANDLER
                && (!id().equals("fluid_pump") || side == null || side == facing().m_122424_())) {
            return fluidCapability.cast();
        }
        if (!m_58901_() && isCargoDock() && capability == ForgeCapabilities.ITEM_HANDLER) {
            return dockCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() { super.invalidateCaps(); fluidCapability.invalidate(); dockCapability.invalidate(); }

    @Override
    public void reviveCaps() { super.reviveCaps(); fluidCapability = LazyOptional.of(() -> fluidBuffer); dockCapability = LazyOptional.of(() -> itemBuffer); }
}
