/*
 * Stores the position of a bound controller and decides whether the console may use it. bind
 * records the target and clears the cache. controller() checks range, loading, type and removal,
 * then reuses a cached cable-path result for up to 20 ticks. hasSignalPath does the cable search
 * itself. The block's use handler and the menu factory both go through controller(), and the
 * binding survives saving under the Controller tag while the cached result does not.
 */
package dev.axiom.industrial;

import java.util.ArrayDeque;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ControlConsoleEntity extends BlockEntity implements MenuProvider {
    /**
     * Controller position set by bind or loaded from the tag; null means the console is unbound.
     */
    private BlockPos linked;
    /**
     * Game time of the last path check; Long.MIN_VALUE marks that no check is valid yet and forces
     * the next controller() call to search.
     */
    private long checkedAt = Long.MIN_VALUE;
    /**
     * Cached result of the last hasSignalPath call, meaningful only while checkedAt holds a real
     * time.
     */
    private boolean connected;

    public ControlConsoleEntity(BlockPos pos, BlockState state) {
        super(Axiom.CONSOLE.get(), pos, state);
    }

    public void bind(BlockPos pos) {
        linked = pos.m_7949_();
        // Clearing the timestamp makes the next controller() call search again instead of reusing
        // a result for the old target.
        checkedAt = Long.MIN_VALUE;
        m_6596_();
    }

    public MachineEntity controller() {
        if (f_58857_ == null || m_58901_() || linked == null) return null;
        // 1024 is compared with a squared distance, so the limit is 32 blocks, matching the range
        // given in the block's chat hint.
        if (f_58858_.m_123331_(linked) > 1024D || !f_58857_.m_46805_(linked)) return null;
        // The target must still be a MachineEntity that reports itself as a reactor; any other
        // block entity at that spot yields null even if a cable path exists.
        if (!(f_58857_.m_7702_(linked) instanceof MachineEntity machine)
                || !machine.isReactor() || machine.m_58901_()) return null;
        // The cable path is re-checked at most once every 20 ticks.
        long now = f_58857_.m_46467_();
        // now < checkedAt also forces a search, so a clock that goes backwards cannot keep a stale
        // result. For example, after a check at tick 100, calls at 110 reuse it and a call at 120
        // searches again.
        if (checkedAt == Long.MIN_VALUE || now < checkedAt || now - checkedAt >= 20) {
            connected = hasSignalPath();
            checkedAt = now;
        }
        return connected ? machine : null;
    }

    // Breadth-first search along signal cables from the console to the linked controller.
    public boolean hasSignalPath() {
        if (f_58857_ == null || linked == null) return false;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<BlockPos> seen = new HashSet<>();
        // The search starts at the console itself, which need not be a cable.
        queue.add(f_58858_);
        seen.add(f_58858_);
        int visited = 0;
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            for (Direction side : Direction.values()) {
                BlockPos next = current.m_121945_(side);
                // Positions are marked seen before any test, so rejected blocks are never tested
                // twice; unloaded neighbours are skipped.
                if (!seen.add(next) || !f_58857_.m_46805_(next)) continue;
                // The controller is accepted as soon as it neighbours the console or a reached
                // cable, whatever block it is, and this test comes before the size cap.
                if (next.equals(linked)) return true;
                // At most 128 cables are queued, each within 32 blocks of the console. Once the
                // cap is hit, cables already queued are still expanded and can still reach the
                // controller.
                if (visited >= 128 || f_58858_.m_123331_(next) > 1024D
                        || !f_58857_.m_8055_(next).m_60713_(Axiom.BLOCK_MAP.get("signal_cable").get())) continue;
                visited++;
                queue.addLast(next);
            }
        }
        return false;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237113_("AXIOM / Центральный пульт");
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        MachineEntity machine = controller();
        // With no usable controller no menu is built; otherwise the console's position is handed
        // to the menu along with the machine.
        return machine == null ? null : new MachineMenu(id, inventory, machine, f_58858_);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The position is packed into one long, and an unbound console writes no key at all.
        if (linked != null) tag.m_128356_("Controller", linked.m_121878_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing key restores the unbound state, and the cache is cleared so the first
        // controller() call after loading searches again.
        linked = tag.m_128441_("Controller") ? BlockPos.m_122022_(tag.m_128454_("Controller")) : null;
        checkedAt = Long.MIN_VALUE;
        connected = false;
    }
}
