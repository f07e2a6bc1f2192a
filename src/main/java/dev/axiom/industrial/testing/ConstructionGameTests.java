/*
 * Game tests that drive the creative structure gun through ConstructionNetwork selection,
 * ConstructionService build, tick and undo, and ConstructionJournal records, and then check the
 * world and PlantLayouts' own validator. Most tests begin with fixture, which clears a landing
 * site, makes a creative fake player holding the gun and applies a selection. A build or undo only
 * queues a job; finish drains it by calling ConstructionService.tick until busy clears. changed
 * reads the placed count of the player's journal entry, which the tests use to prove that a
 * refusal did no work. Jobs and journal entries are keyed by player UUID, so each fixture uses a
 * fresh random one.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.ThermalDuctBlock;
import dev.axiom.industrial.construction.ConstructionJournal;
import dev.axiom.industrial.construction.ConstructionNetwork;
import dev.axiom.industrial.construction.ConstructionService;
import dev.axiom.industrial.construction.CreativeStructureGunItem;
import dev.axiom.industrial.core.ReactorModel;
import dev.axiom.industrial.effects.StructureVisualState;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class ConstructionGameTests {
    /**
     * Test setup: surface is the block the site is built on, origin is the controller position
     * derived from it, and rotation is the index passed to ConstructionService.facing.
     */
    private record Fixture(FakePlayer player, BlockPos surface, BlockPos origin, String id, int rotation) {}

    /**
     * Each call makes a player with a random UUID, so jobs and undo entries from earlier fixtures
     * in the same test never mix. Creative mode is set because the refusal test shows that
     * selection, build and undo all refuse a survival player.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "ConstructionTest"));
        p.m_143403_(GameType.CREATIVE);
        p.m_21008_(InteractionHand.MAIN_HAND, MachineEntity.stack("creative_structure_gun", 1));
        return p;
    }

    /** Clears a landing site and selects the plant through the server-side selection path. */
    private static Fixture fixture(GameTestHelper h, String id, int rotation) {
        FakePlayer p = player(h);
        // The site is at relative (40,8,40), turned into an absolute position so all later world
        // calls use level coordinates.
        BlockPos surface = h.m_177449_(new BlockPos(40, 8, 40));
        PlantLayouts.Plant plant = PlantLayouts.get(id);
        // The origin is shifted by 1 - bounds()[1] from the surface, which puts the layout's
        // lowest cell one block above the surface. For example, bounds()[1] = -2 gives an origin 3
        // above the surface, so a cell at relative y -2 lands at surface+1; the rotation test
        // checks exactly this minimum.
        BlockPos origin = surface.m_6630_(1 - plant.bounds()[1]);
        // Item entities in an 80x40x80 region are removed so that the dropped-item check in the
        // undo test only sees drops from its own undo.
        AABB box = new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(80, 40, 80)));
        h.m_177100_().m_45976_(ItemEntity.class, box).forEach(Entity::m_146870_);
        // Every cell of the rotated layout, and then the 40-block column above the surface, is
        // reset. This keeps leftovers from an earlier rotation or test from acting as obstructions
        // in preflight.
        for (PlantLayouts.Cell c : plant.cells()) {
            BlockPos pos = PlantLayouts.world(origin, ConstructionService.facing(rotation), c);
            h.m_177100_().m_46747_(pos);
            h.m_177100_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
        }
        for (int y = 1; y <= 40; y++) {
            BlockPos pos = surface.m_6630_(y);
            h.m_177100_().m_46747_(pos);
            h.m_177100_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
        }
        // The surface gets a fixed block that the rotation test later expects undo to restore.
        h.m_177100_().m_7731_(surface, Blocks.f_50069_.m_49966_(), 50);
        // The player is placed 38 blocks above the surface with fixed angles, so a ray cast from
        // the player on the server reaches the surface. The rotation test relies on this instead
        // of the hit the client supplies.
        p.m_6034_(surface.m_123341_() + 0.5D, surface.m_123342_() + 38.0D, surface.m_123343_() + 0.5D);
        p.m_146926_(90.0F);
        p.m_146922_(0.0F);
        // Here the selection's boolean is false. The preflight test shows that this mode refuses
        // solid terrain, and that it switches to true to allow replacement.
        h.m_246336_(ConstructionNetwork.applySelection(p,
                new ConstructionNetwork.Selection(id, rotation, false, InteractionHand.MAIN_HAND)),
            "Server rejected a valid creative catalogue selection");
        return new Fixture(p, surface, origin, id, rotation);
    }

    /**
     * The guard caps draining at 160 ticks, so a job that never finishes fails the check below
     * instead of looping forever.
     */
    private static void finish(GameTestHelper h, Fixture f) {
        int guard = 0;
        while (ConstructionService.busy(f.player.m_20148_()) && guard++ < 160)
            ConstructionService.tick(h.m_177100_());
        h.m_246336_(!ConstructionService.busy(f.player.m_20148_()), "Bounded construction job did not finish");
    }

    /**
     * A missing journal entry counts as 0 placed, so a build refused before any work also reads as
     * zero.
     */
    private static long changed(GameTestHelper h, Fixture f) {
        ConstructionJournal.Entry e = ConstructionJournal.get(h.m_177100_().m_7654_()).entry(f.player.m_20148_());
        return e == null ? 0L : e.placed();
    }

    /**
     * Returns the world position of the first non-"air" layout cell that is not the origin, using
     * the fixture's rotation. It throws if the layout has no such cell. Tests use it as a spot to
     * obstruct, or as a cell that must stay built.
     */
    private static BlockPos solid(Fixture f) {
        return PlantLayouts.get(f.id).cells().stream()
            .filter(c -> !c.id().equals("air") &&
                !PlantLayouts.world(f.origin, ConstructionService.facing(f.rotation), c).equals(f.origin))
            .map(c -> PlantLayouts.world(f.origin, ConstructionService.facing(f.rotation), c))
            .findFirst().orElseThrow();
    }

    /**
     * Geometry is judged by PlantLayouts.inspect at the fixture's origin and facing, the same
     * validator the plant itself uses, rather than by comparing against the journal.
     */
    private static void valid(GameTestHelper h, Fixture f) {
        h.m_246336_(PlantLayouts.inspect(h.m_177100_(), f.origin, ConstructionService.facing(f.rotation), f.id).valid(),
            "Built geometry did not pass the actual plant validator: " + f.id + " rotation=" + f.rotation);
    }

    @GameTest(m_177046_ = "test_plant")
    public static void catalogueSelectionRejectsForgedIdsModesHandsAndRotations(GameTestHelper h) {
        FakePlayer p = player(h);
        h.m_246336_(p.m_21205_().m_41720_() instanceof CreativeStructureGunItem,
            "Gun item factory missing");
        // largest records the biggest cell count, so the check after the loop proves that the
        // 32768-cell cap was actually tested against a catalogue entry of at least 14000 cells.
        int largest = 0;
        for (PlantLayouts.Plant plant : PlantLayouts.ALL.values()) {
            largest = Math.max(largest, plant.cells().size());
            h.m_246336_(plant.cells().size() <= 32768,
                "A real catalogue structure exceeds the server limit: " + plant.id());
            // Every catalogue entry must be accepted with rotation 2 and the boolean true, and
            // each accepted id must then be readable back from the held gun stack.
            h.m_246336_(ConstructionNetwork.applySelection(p,
                new ConstructionNetwork.Selection(plant.id(), 2, true, InteractionHand.MAIN_HAND)),
                "Catalogue entry cannot be selected: " + plant.id());
            h.m_246336_(CreativeStructureGunItem.selection(p.m_21205_()).equals(plant.id()),
                "Server selection was not persisted in the held item");
        }
        h.m_246336_(largest >= 14000, "Test did not exercise the large collider catalogue");
        // The held item's tag is taken before the forged messages, so the final check can show
        // that no rejected message changed the stored plan.
        CompoundTag before = p.m_21205_().m_41783_().m_6426_();
        // These four messages each break one rule: an id not in the catalogue, rotations 4 and -1
        // outside 0..3, and the off hand while the gun is held in the main hand.
        for (ConstructionNetwork.Selection message : List.of(
                new ConstructionNetwork.Selection("minecraft:bedrock", 0, true, InteractionHand.MAIN_HAND),
                new ConstructionNetwork.Selection("reactor_controller", 4, true, InteractionHand.MAIN_HAND),
                new ConstructionNetwork.Selection("reactor_controller", -1, true, InteractionHand.MAIN_HAND),
                new ConstructionNetwork.Selection("reactor_controller", 0, true, InteractionHand.OFF_HAND)))
            h.m_246336_(!ConstructionNetwork.applySelection(p, message), "Forged selection passed server validation");
        // After the switch to survival, selection, build and undo must each be refused. The &&
        // chain only evaluates later calls if earlier ones returned false.
        p.m_143403_(GameType.SURVIVAL);
        h.m_246336_(!ConstructionNetwork.applySelection(p,
                new ConstructionNetwork.Selection("reactor_controller", 0, true, InteractionHand.MAIN_HAND))
            && !ConstructionService.build(p, InteractionHand.MAIN_HAND)
            && !ConstructionService.undo(p, InteractionHand.MAIN_HAND),
            "Survival player used creative construction packets");
        h.m_246336_(before.equals(p.m_21205_().m_41783_()), "Rejected packets mutated the selected plan");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void realUseOnUsesServerRayAndBuildsFourRotatedFoundations(GameTestHelper h) {
        // Each rotation gets a fresh fixture and player, so the four builds and undos do not share
        // a job or journal entry.
        for (int rotation = 0; rotation < 4; rotation++) {
            Fixture f = fixture(h, "hydraulic_press", rotation);
            // The supplied hit is 22 blocks along x from the surface. If construction trusted it,
            // the journal origin would not equal f.origin, which the check below requires.
            BlockHitResult fakeHit = new BlockHitResult(Vec3.m_82512_(f.surface.m_7918_(22, 0, 0)), Direction.NORTH,
                f.surface.m_7918_(22, 0, 0), false);
            // The result must be a success and a job must already be queued when onItemUseFirst
            // returns, so the gun takes the use before any block interaction runs.
            InteractionResult result = f.player.m_21205_().m_41720_()
                .onItemUseFirst(f.player.m_21205_(), new UseOnContext(f.player, InteractionHand.MAIN_HAND, fakeHit));
            h.m_246336_(result.m_19077_() && ConstructionService.busy(f.player.m_20148_()),
                "UseOn failed to claim the interaction before a block menu");
            finish(h, f);
            valid(h, f);
            // The controller's FACING must equal ConstructionService.facing(rotation) for every
            // rotation index 0 to 3.
            h.m_246336_(h.m_177100_().m_8055_(f.origin).m_61143_(MachineBlock.FACING)
                    == ConstructionService.facing(rotation),
                "Controller orientation does not match rotated geometry");
            ConstructionJournal.Entry entry = ConstructionJournal.get(h.m_177100_().m_7654_()).entry(f.player.m_20148_());
            // The lowest y among journal changes whose after state passes the filter must be
            // surface+1, meaning cells below the origin were lifted clear of the surface rather
            // than buried.
            int minimum = entry.changes.stream().filter(c -> !c.after.m_60795_()).mapToInt(c -> c.pos.m_123342_()).min().orElseThrow();
            h.m_246336_(minimum == f.surface.m_123342_() + 1 && entry.origin.equals(f.origin),
                "Negative-minY foundation was buried or the client supplied position was trusted");
            h.m_246336_(ConstructionService.undo(f.player, InteractionHand.MAIN_HAND), "Fresh structure rejected undo");
            finish(h, f);
            // After undo, the origin must be empty and the surface block from fixture must be
            // back.
            h.m_246336_(h.m_177100_().m_46859_(f.origin) && h.m_177100_().m_8055_(f.surface).m_60713_(Blocks.f_50069_),
                "Undo failed to restore the surface and remove the controller");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void preflightProtectsTerrainBedrockAndContainerNbtWithoutPartialWork(GameTestHelper h) {
        Fixture f = fixture(h, "hydraulic_press", 0);
        // The obstruction is placed on a layout cell, so preflight must find it before any block
        // is placed.
        BlockPos obstruction = solid(f);
        h.m_177100_().m_7731_(obstruction, Blocks.f_50652_.m_49966_(), 50);
        // With the default mode, build must refuse, log no placements and leave the origin
        // untouched. This shows the job fails as a whole, not partway.
        h.m_246336_(!ConstructionService.build(f.player, InteractionHand.MAIN_HAND)
                && changed(h, f) == 0L && h.m_177100_().m_46859_(f.origin),
            "Default preflight replaced solid terrain or left a partial structure");
        // The boolean true is reselected here, so the next refusals come from protections that
        // hold even when replacement is allowed.
        ConstructionNetwork.applySelection(f.player,
            new ConstructionNetwork.Selection(f.id, 0, true, InteractionHand.MAIN_HAND));
        // A container entity holding 13 items is placed in the cell. Its saved tag is taken first
        // so that any change by a refused build would show up.
        h.m_177100_().m_7731_(obstruction, Blocks.f_50087_.m_49966_(), 50);
        ChestBlockEntity chest = (ChestBlockEntity) h.m_177100_().m_7702_(obstruction);
        chest.m_6836_(0, new ItemStack(Items.f_42415_, 13));
        CompoundTag nbt = chest.m_187482_();
        h.m_246336_(!ConstructionService.build(f.player, InteractionHand.MAIN_HAND)
                && nbt.equals(h.m_177100_().m_7702_(obstruction).m_187482_()),
            "Replace overwrote a container or its NBT");
        // A third kind of block replaces the container, and build must still refuse and leave it
        // in place.
        h.m_177100_().m_46747_(obstruction);
        h.m_177100_().m_7731_(obstruction, Blocks.f_50752_.m_49966_(), 50);
        h.m_246336_(!ConstructionService.build(f.player, InteractionHand.MAIN_HAND)
                && h.m_177100_().m_8055_(obstruction).m_60713_(Blocks.f_50752_),
            "Replace overwrote bedrock");
        // With the first obstruction block back, the replace mode must succeed, and undo must
        // later restore that exact block.
        h.m_177100_().m_7731_(obstruction, Blocks.f_50652_.m_49966_(), 50);
        h.m_246336_(ConstructionService.build(f.player, InteractionHand.MAIN_HAND),
            "Explicit replace rejected ordinary terrain");
        finish(h, f);
        valid(h, f);
        h.m_246336_(ConstructionService.undo(f.player, InteractionHand.MAIN_HAND),
            "Terrain replacement rejected undo");
        finish(h, f);
        h.m_246336_(h.m_177100_().m_8055_(obstruction).m_60713_(Blocks.f_50652_),
            "Undo failed to restore the original terrain state");
        h.m_177412_();
    }

    /**
     * Event listener that cancels EntityPlaceEvent for one player UUID only while deny is set. The
     * test toggles deny to veto placements before and during a job, and unregisters the listener
     * in a finally block so later tests are not affected.
     */
    public static final class Gate {
        final UUID owner;
        boolean deny;
        Gate(UUID owner) { this.owner = owner; }
        @SubscribeEvent public void place(BlockEvent.EntityPlaceEvent event) {
            if (deny && event.getEntity() != null && event.getEntity().m_20148_().equals(owner))
                event.setCanceled(true);
        }
    }

    @GameTest(m_177046_ = "test_plant")
    public static void forgeCancellationAndModeChangesStopBoundedJobsAndLeaveUndo(GameTestHelper h) {
        Fixture f = fixture(h, "reactor_controller", 0);
        Gate gate = new Gate(f.player.m_20148_());
        MinecraftForge.EVENT_BUS.register(gate);
        try {
            // With the veto active before the build, preflight must refuse with nothing recorded.
            gate.deny = true;
            h.m_246336_(!ConstructionService.build(f.player, InteractionHand.MAIN_HAND) && changed(h, f) == 0L,
                "Forge preflight veto left a partial structure");
            gate.deny = false;
            h.m_246336_(ConstructionService.build(f.player, InteractionHand.MAIN_HAND),
                "Allowed reactor construction did not queue");
            // A single tick on the large reactor layout must place between 1 and 512 cells and
            // leave the job busy, which shows placement is spread over several ticks.
            ConstructionService.tick(h.m_177100_());
            long first = changed(h, f);
            h.m_246336_(first > 0L && first <= 512L && ConstructionService.busy(f.player.m_20148_()),
                "Large structure bypassed the bounded placement budget");
            // A veto that starts mid-job must stop it within one tick with no more placements,
            // while the cells already placed stay undoable.
            gate.deny = true;
            ConstructionService.tick(h.m_177100_());
            h.m_246336_(changed(h, f) == first && !ConstructionService.busy(f.player.m_20148_()),
                "A new Forge veto was ignored after preflight");
            gate.deny = false;
            h.m_246336_(ConstructionService.undo(f.player, InteractionHand.MAIN_HAND),
                "Interrupted job lost its undo");
            finish(h, f);
            h.m_246336_(ConstructionService.build(f.player, InteractionHand.MAIN_HAND),
                "Second reactor construction rejected");
            ConstructionService.tick(h.m_177100_());
            long beforeMode = changed(h, f);
            // Switching to survival mid-job must stop the job on the next tick. Undo is refused
            // while in survival but is still available after switching back to creative.
            f.player.m_143403_(GameType.SURVIVAL);
            ConstructionService.tick(h.m_177100_());
            h.m_246336_(changed(h, f) == beforeMode && !ConstructionService.busy(f.player.m_20148_())
                    && !ConstructionService.undo(f.player, InteractionHand.MAIN_HAND),
                "Changing to survival continued or reversed creative work");
            f.player.m_143403_(GameType.CREATIVE);
            h.m_246336_(ConstructionService.undo(f.player, InteractionHand.MAIN_HAND),
                "Returning to creative lost the partial undo");
            finish(h, f);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(gate);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void borderHeightAndUnloadedChunksRefuseWithoutLoadingOrPlacing(GameTestHelper h) {
        Fixture f = fixture(h, "hydraulic_press", 0);
        // The world border is shared by the whole level, so its centre and size are saved here and
        // restored in the finally block even if the check fails.
        WorldBorder border = h.m_177100_().m_6857_();
        double x = border.m_6347_();
        double z = border.m_6345_();
        double size = border.m_61959_();
        try {
            border.m_61949_(f.surface.m_123341_() + 0.5D, f.surface.m_123343_() + 0.5D);
            // A border 6 wide centred on the site is too small for the layout, so build must
            // refuse without placing anything.
            border.m_61917_(6.0D);
            h.m_246336_(!ConstructionService.build(f.player, InteractionHand.MAIN_HAND) && changed(h, f) == 0L,
                "Structure crossed the actual world border");
        } finally {
            border.m_61949_(x, z);
            border.m_61917_(size);
        }
        // A surface four below the value from m_151558_ leaves no room above it for the layout, so
        // build must refuse.
        BlockPos high = new BlockPos(f.surface.m_123341_(), h.m_177100_().m_151558_() - 4, f.surface.m_123343_());
        h.m_177100_().m_7731_(high, Blocks.f_50069_.m_49966_(), 50);
        f.player.m_6034_(high.m_123341_() + 0.5D, high.m_123342_() + 1, high.m_123343_() + 0.5D);
        h.m_246336_(!ConstructionService.build(f.player, InteractionHand.MAIN_HAND) && changed(h, f) == 0L,
            "Structure crossed build height");
        h.m_177100_().m_7731_(high, Blocks.f_50016_.m_49966_(), 50);
        // The far coordinate is first confirmed unloaded, so the later loaded check shows that the
        // player's ray did not load its chunk.
        BlockPos remote = new BlockPos(1234560, 20, 1234560);
        h.m_246336_(!ConstructionService.loaded(h.m_177100_(), remote), "Unloaded test coordinate is already loaded");
        f.player.m_6034_(remote.m_123341_() + 0.5D, 40.0D, remote.m_123343_() + 0.5D);
        h.m_246336_(!ConstructionService.build(f.player, InteractionHand.MAIN_HAND)
                && !ConstructionService.loaded(h.m_177100_(), remote) && changed(h, f) == 0L,
            "Raycasting force-loaded a remote chunk or placed remotely");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant")
    public static void undoPersistsNbtPreservesLaterEditsAndCannotDuplicateContents(GameTestHelper h) {
        Fixture f = fixture(h, "hydraulic_press", 2);
        h.m_246336_(ConstructionService.build(f.player, InteractionHand.MAIN_HAND), "Construction failed");
        finish(h, f);
        ConstructionJournal journal = ConstructionJournal.get(h.m_177100_().m_7654_());
        ConstructionJournal.Entry original = journal.entry(f.player.m_20148_());
        // The journal is saved to a tag and loaded back. The restored entry must match the live
        // one in origin, change count, placed count, and for each change its position, before and
        // after states and after tag.
        ConstructionJournal.Entry restored = ConstructionJournal.load(journal.m_7176_(new CompoundTag())).entry(f.player.m_20148_());
        h.m_246336_(restored != null && restored.origin.equals(original.origin)
                && restored.changes.size() == original.changes.size()
                && restored.placed() == original.placed(), "Persistent undo lost its identity or changed cells");
        for (int i = 0; i < original.changes.size(); i++) {
            ConstructionJournal.Change a = original.changes.get(i), b = restored.changes.get(i);
            h.m_246336_(a.pos.equals(b.pos) && a.before == b.before && a.after == b.after
                    && Objects.equals(a.afterTag, b.afterTag),
                "Undo NBT round trip lost a state or block entity snapshot");
        }
        // The controller's block entity is saved, rebuilt from the tag and put back, so undo is
        // checked against a reloaded entity and not the one construction made.
        CompoundTag saved = h.m_177100_().m_7702_(f.origin).m_187480_();
        BlockEntity reloaded = BlockEntity.m_155241_(f.origin, h.m_177100_().m_8055_(f.origin), saved);
        h.m_177100_().m_46747_(f.origin);
        h.m_177100_().m_151523_(reloaded);
        MachineEntity controller = (MachineEntity) h.m_177100_().m_7702_(f.origin);
        // Once the controller holds 13 items, undo must refuse, leaving the items and a solid
        // layout cell in place, so no contents are lost.
        controller.inventory.setStackInSlot(0, new ItemStack(Items.f_42415_, 13));
        h.m_246336_(!ConstructionService.undo(f.player, InteractionHand.MAIN_HAND)
                && controller.inventory.getStackInSlot(0).m_41613_() == 13
                && h.m_177100_().m_8055_(solid(f)).m_60734_() != Blocks.f_50016_,
            "Undo dismantled a machine after it acquired contents");
        controller.inventory.setStackInSlot(0, ItemStack.f_41583_);
        // One built cell is changed after construction. Undo must still go ahead, keep that later
        // edit, clear the origin, and then refuse a second undo because the entry has been used.
        BlockPos later = solid(f);
        h.m_177100_().m_7731_(later, Blocks.f_50074_.m_49966_(), 50);
        h.m_246336_(ConstructionService.undo(f.player, InteractionHand.MAIN_HAND), "Undo rejected an unrelated later edit");
        finish(h, f);
        h.m_246336_(h.m_177100_().m_8055_(later).m_60713_(Blocks.f_50074_)
                && h.m_177100_().m_46859_(f.origin)
                && !ConstructionService.undo(f.player, InteractionHand.MAIN_HAND),
            "Undo overwrote a later edit or ran twice");
        // No item entities may appear within 18 blocks of the origin, since dropped items would
        // copy the machine's contents.
        h.m_246336_(h.m_177100_().m_45976_(ItemEntity.class, new AABB(f.origin).m_82400_(18.0D)).isEmpty(), "Undo dropped an item and could duplicate NBT contents");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_plant", m_177042_ = 180)
    public static void idleReactorAndDerivedDuctConnectionsRemainUndoableAfterWorldTicks(GameTestHelper h) {
        Fixture f = fixture(h, "reactor_controller", 1);
        h.m_246336_(ConstructionService.build(f.player, InteractionHand.MAIN_HAND), "Creative reactor did not queue");
        finish(h, f);
        valid(h, f);
        MachineEntity reactor = (MachineEntity) h.m_177100_().m_7702_(f.origin);
        // A freshly built reactor must start with zero energy and both coolants, uncommissioned,
        // not running, at ReactorModel.AMBIENT and with no fuel.
        h.m_246336_(reactor.energy == 0 && reactor.coolant == 0 && reactor.secondaryCoolant == 0
                && !reactor.commissioned && !reactor.reactor.running
                && reactor.reactor.temperature == ReactorModel.AMBIENT && reactor.reactor.fuelRemaining == 0,
            "Construction granted reactor fuel, progress or commissioning");
        // After 55 ticks of idle world time, the reactor must show as assembled, inactive and
        // motionless, and undo must still accept it despite the automatic state changes.
        h.m_177306_(55L, () -> {
            StructureVisualState presentation = StructureVisualState.snapshot(reactor);
            h.m_246336_(presentation.assembled() && !presentation.active()
                    && presentation.motionTurns() == 0.0D,
                "Idle built reactor lost its complete presentation or invented paid motion");
            h.m_246336_(ConstructionService.undo(f.player, InteractionHand.MAIN_HAND),
                "Idle reactor's automatic state changes incorrectly invalidated undo");
            finish(h, f);
            h.m_246336_(h.m_177100_().m_46859_(f.origin), "Idle reactor controller survived undo");

            Fixture duct = fixture(h, "hydraulic_press", 0);
            // An energy cable is placed next to the press origin before the build, so the
            // connections made at the end of the build must reach a block outside the layout.
            BlockPos outside = duct.origin.m_122012_();
            h.m_177100_().m_46747_(outside);
            h.m_177100_().m_7731_(outside, Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_(), 50);
            h.m_246336_(ConstructionService.build(duct.player, InteractionHand.MAIN_HAND), "Duct structure failed");
            finish(h, duct);
            valid(h, duct);
            // Counts connected faces across all thermal_duct cells. At least one must be set,
            // showing that connection states were computed after placement.
            int arms = 0;
            for (PlantLayouts.Cell c : PlantLayouts.get(duct.id).cells()) {
                if (c.id().equals("thermal_duct")) {
                    BlockState state = h.m_177100_()
                        .m_8055_(PlantLayouts.world(duct.origin, ConstructionService.facing(0), c));
                    for (BooleanProperty prop : ThermalDuctBlock.CONNECTIONS.values())
                        if (state.m_61143_(prop)) arms++;
                }
            }
            h.m_246336_(arms > 0, "Connection finalization left all thermal duct faces disconnected");
            h.m_246336_(h.m_177100_().m_8055_(outside).m_61143_(BlockStateProperties.f_61370_),
                "Finalization missed the external cable's new machine connection");
            // After a second 55-tick wait, undo must clear every layout cell, including derived
            // connection states, and reset the outside cable's connection property to false.
            h.m_177306_(55L, () -> {
                h.m_246336_(ConstructionService.undo(duct.player, InteractionHand.MAIN_HAND),
                    "Final connection topology invalidated an idle structure's undo");
                finish(h, duct);
                for (PlantLayouts.Cell c : PlantLayouts.get(duct.id).cells())
                    h.m_246336_(h.m_177100_().m_46859_(
                        PlantLayouts.world(duct.origin, ConstructionService.facing(0), c)),
                        "Undo left a derived connection block behind");
                h.m_246336_(!h.m_177100_().m_8055_(outside).m_61143_(BlockStateProperties.f_61370_),
                    "Undo left a stale external cable connection");
                h.m_177412_();
            });
        });
    }
}
