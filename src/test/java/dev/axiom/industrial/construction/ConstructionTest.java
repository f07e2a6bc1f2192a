/*
 * Runs the creative structure gun on the server. aim() lays a stone surface at SURFACE, places the
 * player above it and stores a plant, rotation and replace flag on the gun in hand; use() then
 * clicks somewhere else, so the server's own ray finds the site. A build is a job that places
 * cells across several ticks, which is why finish() ticks until ConstructionService reports the
 * player idle. Each build is recorded per player in ConstructionJournal, which placed() reads and
 * undo() uses to restore the earlier blocks, and the journal is checked across a storage reload.
 * Refusals are read from the last chat line, and a small event listener cancels place events in
 * the role of a protection mod.
 */
package dev.axiom.industrial.construction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.HostTest;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.ThermalDuctBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The creative structure gun on the server: build, its checks and budget, the journal, the tooltip. */
class ConstructionTest extends HostTest {
    /**
     * Fixed build site: aim() lays stone here, and every layout is positioned relative to it.
     */
    static final BlockPos SURFACE = new BlockPos(40, -50, 40);

    @BeforeEach
    void start() {
        // The gun only builds for creative players; the test that needs survival switches mode
        // itself.
        player.m_143403_(GameType.CREATIVE);
        // Each test starts with the gun in the main hand, which aim() and use() rely on.
        player.m_21008_(InteractionHand.MAIN_HAND, MachineEntity.stack("creative_structure_gun", 1));
    }

    /** A stone surface under the player, who stands 38 blocks above it looking straight down with the plant chosen. */
    static BlockPos aim(ServerPlayer player, String id, int rotation, boolean replace) {
        player.m_9236_().m_46597_(SURFACE, Blocks.f_50069_.m_49966_());
        player.m_6034_(SURFACE.m_123341_() + .5, SURFACE.m_123342_() + 38, SURFACE.m_123343_() + .5);
        player.m_146926_(90f);
        player.m_146922_(0f);
        // The selection is the plant's registry id, a rotation index, the replace flag and the
        // hand; applySelection must accept it or the test stops here.
        assertTrue(ConstructionNetwork.applySelection(player, new ConstructionNetwork.Selection("axiom:" + id, rotation, replace, InteractionHand.MAIN_HAND)));
        // Returns the layout origin, offset vertically from SURFACE by 1 − bounds()[1]; a
        // bounds()[1] of 0 gives an offset of 1.
        return SURFACE.m_6630_(1 - PlantLayouts.get(id).bounds()[1]);
    }

    /** The player uses the gun on some block far from where it points: the server's own ray picks the site. */
    static void use(ServerPlayer player) {
        // 22 blocks east of the surface and well away from the aimed site, so a build appearing
        // here would mean the client's hit was used.
        BlockPos elsewhere = SURFACE.m_7918_(22, 0, 0);
        player.f_8941_.m_7179_(player, player.m_9236_(), player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(elsewhere), Direction.NORTH, elsewhere, false));
    }

    static void finish(MinecraftServer server, ServerPlayer player) {
        // Ticks until the player's job is done, capped at 200 so that a stuck job fails the
        // assertion below instead of hanging.
        for (int i = 0; i < 200 && ConstructionService.busy(player.m_20148_()); i++) server.tickServer();
        assertFalse(ConstructionService.busy(player.m_20148_()));
    }

    /**
     * Cells placed so far by this player's journal entry, or 0 when there is no entry.
     */
    private long placed() {
        var entry = ConstructionJournal.get(server).entry(player.m_20148_());
        return entry == null ? 0 : entry.placed();
    }

    private String told() {
        return player.received.get(player.received.size() - 1).getString();
    }

    @Test
    void usingTheGunBuildsTheRotatedLayoutAndConnectsDuctsAndCables() {
        // Rotation 2 with replace off; facing(2) gives the direction the controller is turned to.
        BlockPos origin = aim(player, "hydraulic_press", 2, false);
        Direction facing = ConstructionService.facing(2);
        // A cable just outside the layout, on the side the controller will take.
        BlockPos cable = origin.m_121945_(facing);
        level.m_46597_(cable, Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_());
        use(player);
        // The job runs over ticks, so right after use it is still busy.
        assertTrue(ConstructionService.busy(player.m_20148_()));
        finish(server, player);
        // The completion message counts 11 blocks for the press layout.
        assertTrue(told().startsWith("Строительство завершено: 11 блоков"), told());
        // inspect() confirms the placed blocks form a valid press at origin with that facing, and
        // the stone surface below is untouched.
        assertTrue(PlantLayouts.inspect(level, origin, facing, "hydraulic_press").valid());
        assertEquals(facing, level.m_8055_(origin).m_61143_(MachineBlock.FACING));
        assertTrue(level.m_8055_(SURFACE).m_60713_(Blocks.f_50069_));
        // Counts connected sides over every duct cell of the layout.
        int arms = 0;
        for (var cell : PlantLayouts.get("hydraulic_press").cells())
            if (cell.id().equals("thermal_duct")) {
                var state = level.m_8055_(PlantLayouts.world(origin, facing, cell));
                for (var side : ThermalDuctBlock.CONNECTIONS.values()) if (state.m_61143_(side)) arms++;
            }
        // Three ducts in an L: two links between them, counted from both ends.
        assertTrue(arms >= 4, "duct arms " + arms);
        // The cable placed before the build now has the connection property checked here set, so
        // it joined the new controller.
        assertTrue(level.m_8055_(cable).m_61143_(BlockStateProperties.f_61368_), String.valueOf(level.m_8055_(cable)));
    }

    @Test
    void largeLayoutsBuildAtMost512CellsATickAndAVetoStopsTheJob() {
        // Rotation 0 for the largest layout; the loop below turns block bounds into chunk
        // coordinates with >> 4 and loads x from −53 to +53 and z from 0 to +107 around SURFACE.
        BlockPos origin = aim(player, "grand_hadron_collider", 0, false);
        // The ring reaches chunks the player's surroundings have loaded.
        for (int x = (SURFACE.m_123341_() - 53) >> 4; x <= (SURFACE.m_123341_() + 53) >> 4; x++)
            for (int z = SURFACE.m_123343_() >> 4; z <= (SURFACE.m_123343_() + 107) >> 4; z++) level.m_6325_(x, z);
        // Registered before use so it sees every place event, but deny stays false until the third
        // tick.
        var gate = new ConstructionGameTestsGate(player);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(gate);
        try {
            use(player);
            server.tickServer();
            // The first tick after use places exactly CELLS_PER_TICK cells, and the second tick
            // doubles it.
            assertEquals(ConstructionService.CELLS_PER_TICK, placed());
            server.tickServer();
            assertEquals(2L * ConstructionService.CELLS_PER_TICK, placed());
            assertTrue(ConstructionService.busy(player.m_20148_()));
            // From here on this player's place events are cancelled.
            gate.deny = true;
            server.tickServer();
            // The vetoed tick places nothing, the job is dropped rather than retried, and the
            // player is told it stopped.
            assertEquals(2L * ConstructionService.CELLS_PER_TICK, placed());
            assertFalse(ConstructionService.busy(player.m_20148_()));
            assertTrue(told().startsWith("Строитель: работа остановлена"), told());
        } finally {
            // Unregistering in finally keeps the gate from vetoing placements in later tests on
            // the shared event bus.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(gate);
        }
        assertTrue(level.m_46859_(origin));
    }

    /** Vetoes this player's place events, as a protection mod would. */
    public static final class ConstructionGameTestsGate {
        /**
         * Events are cancelled only for this exact player, compared by identity.
         */
        final ServerPlayer owner;
        /**
         * Off by default, so the gate can be registered before the build starts and switched on
         * mid-job.
         */
        boolean deny;
        ConstructionGameTestsGate(ServerPlayer owner) { this.owner = owner; }
        @net.minecraftforge.eventbus.api.SubscribeEvent
        public void place(net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent event) {
            // Cancelling EntityPlaceEvent is how a placement is refused, both during a job and in
            // the preflight check.
            if (deny && event.getEntity() == owner) event.setCanceled(true);
        }
    }

    @Test
    void preflightRefusesOccupiedProtectedAndVetoedSitesWithoutPlacingAnything() {
        // Rotation 0 corresponds to Direction.NORTH, which is used to find the layout's first cell
        // in the world.
        BlockPos origin = aim(player, "hydraulic_press", 0, false);
        BlockPos frame = PlantLayouts.world(origin, Direction.NORTH, PlantLayouts.get("hydraulic_press").cells().get(0));
        // An ordinary block in that cell makes the site occupied while replace is off, and the
        // check refuses before any job starts.
        level.m_46597_(frame, Blocks.f_50652_.m_49966_());
        use(player);
        assertFalse(ConstructionService.busy(player.m_20148_()));
        assertTrue(told().startsWith("Строитель: место занято"), told());
        // Replace on: a chest and bedrock stay protected.
        aim(player, "hydraulic_press", 0, true);
        level.m_46597_(frame, Blocks.f_50087_.m_49966_());
        use(player);
        assertTrue(told().startsWith("Строитель: контейнер"), told());
        level.m_46747_(frame);
        level.m_46597_(frame, Blocks.f_50752_.m_49966_());
        use(player);
        assertTrue(told().startsWith("Строитель: контейнер"), told());
        var gate = new ConstructionGameTestsGate(player);
        gate.deny = true;
        // Back to an ordinary block, so only the veto can refuse; the preflight runs placement
        // through the event and reports another mod.
        level.m_46597_(frame, Blocks.f_50652_.m_49966_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(gate);
        try {
            use(player);
            assertTrue(told().startsWith("Строитель: другой мод"), told());
        } finally {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(gate);
        }
        // None of the refused attempts placed a cell, and the origin is clear.
        assertEquals(0, placed());
        assertTrue(level.m_46859_(origin));
        // Survival players cannot build with a valid plan.
        player.m_143403_(GameType.SURVIVAL);
        use(player);
        assertFalse(ConstructionService.busy(player.m_20148_()));
        assertEquals("Строитель доступен только в творческом режиме.", told());
        // Replace over ordinary terrain builds, and undo brings the terrain back.
        player.m_143403_(GameType.CREATIVE);
        // Creative with replace on: the ordinary block in the frame cell is replaced by
        // structural_frame.
        use(player);
        finish(server, player);
        assertTrue(level.m_8055_(frame).m_60713_(Axiom.BLOCK_MAP.get("structural_frame").get()));
        // Undo restores the journalled earlier states, bringing back the original block and
        // clearing the origin.
        assertTrue(ConstructionService.undo(player, InteractionHand.MAIN_HAND));
        finish(server, player);
        assertTrue(level.m_8055_(frame).m_60713_(Blocks.f_50652_));
        assertTrue(level.m_46859_(origin));
    }

    @Test
    void theUndoJournalSurvivesASaveAndLoad() {
        // Rotation 1 with replace off.
        BlockPos origin = aim(player, "hydraulic_press", 1, false);
        use(player);
        finish(server, player);
        var before = ConstructionJournal.get(server).entry(player.m_20148_());
        // Saves and reloads the storage, then reads the entry back from the new journal.
        var storage = level.m_8895_();
        storage.m_78151_();
        storage.reload();
        var loaded = ConstructionJournal.get(server).entry(player.m_20148_());
        assertNotNull(loaded);
        assertEquals(origin, loaded.origin);
        assertEquals("hydraulic_press", loaded.plant);
        assertEquals(before.changes.size(), loaded.changes.size());
        assertEquals(before.placed(), loaded.placed());
        for (int i = 0; i < before.changes.size(); i++) {
            // Block states are shared instances for each combination of properties, so the loaded
            // states must be the very same objects, while block entity tags compare by value.
            assertSame(before.changes.get(i).before, loaded.changes.get(i).before);
            assertSame(before.changes.get(i).after, loaded.changes.get(i).after);
            assertEquals(before.changes.get(i).afterTag, loaded.changes.get(i).afterTag);
        }
        // The loaded journal undoes the build; a controller that now holds items refuses first.
        MachineEntity controller = (MachineEntity) level.m_7702_(origin);
        // Three items in the controller's first slot make undo refuse before touching any block.
        controller.inventory.setStackInSlot(0, new ItemStack(Items.f_42415_, 3));
        assertFalse(ConstructionService.undo(player, InteractionHand.MAIN_HAND));
        assertTrue(told().startsWith("Строитель: машина заполнена"), told());
        controller.inventory.setStackInSlot(0, ItemStack.f_41583_);
        // Once the slot is emptied again, undo proceeds from the reloaded journal.
        assertTrue(ConstructionService.undo(player, InteractionHand.MAIN_HAND));
        finish(server, player);
        assertTrue(level.m_46859_(origin));
        // The stone surface under the layout is left as it was.
        assertTrue(level.m_8055_(SURFACE).m_60713_(Blocks.f_50069_));
        // A finished undo removes the entry from the journal.
        CompoundTag file = ConstructionJournal.get(server).m_7176_(new CompoundTag());
        assertTrue(file.m_128437_("Players", 10).isEmpty());
    }

    private List<String> tooltip(ItemStack stack) {
        List<Component> lines = new java.util.ArrayList<>();
        // The flag lambda returns false for the one method TooltipFlag needs, which gives the
        // ordinary, non-advanced tooltip.
        stack.m_41720_().m_7373_(stack, level, lines, (TooltipFlag) () -> false);
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void theTooltipNamesThePlantAndItsFacing() {
        // Rotation 2 with replace on, stored on the gun in hand by aim().
        aim(player, "hydraulic_press", 2, true);
        var text = tooltip(player.m_21205_());
        // The tooltip names the plant with the facing for rotation 2, and a second line states
        // that replacing is on and containers are protected.
        assertTrue(text.contains("Hydraulic Press · Юг"), text.toString());
        assertTrue(text.contains("Замена блоков включена; контейнеры защищены."), text.toString());
        // A fresh gun with no selection shows the prompt to choose a structure.
        assertTrue(tooltip(MachineEntity.stack("creative_structure_gun", 1)).contains("Выберите структуру из полного каталога."));
    }
}
