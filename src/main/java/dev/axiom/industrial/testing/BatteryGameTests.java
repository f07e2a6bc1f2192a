/*
 * Game tests that place real battery, generator, cable and crusher blocks in an empty structure
 * and check their FE (Forge Energy) values. The tests check per-tick transfer limits, side modes,
 * reserve, portable drops, network delivery and generator buffering. Each test builds its layout
 * through place, reads the battery's energy capability through fe, and presets battery state
 * through stored before asserting. A test passes only if every assertion holds before the final
 * success call. The generator-to-load test instead chains two 12-tick delayed callbacks, so its
 * second phase runs only after the first phase's checks.
 */
package dev.axiom.industrial.testing;

import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.energy.BatteryEntity;
import dev.axiom.industrial.energy.EnergyNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class BatteryGameTests {
    /**
     * The coordinates are relative to the test structure and are made absolute first. Callers cast
     * the returned block entity, so the id must name a registered block whose entity matches that
     * cast.
     */
    private static BlockEntity place(GameTestHelper h, String id, int x, int y, int z) {
        BlockPos p = h.m_177449_(new BlockPos(x, y, z));
        h.m_177100_().m_46597_(p, Axiom.BLOCK_MAP.get(id).get().m_49966_());
        return h.m_177100_().m_7702_(p);
    }

    @GameTest(m_177046_ = "test_empty")
    public static void batteryHasSharedTransferBudgetModesReserveAndPortableCharge(GameTestHelper h) {
        BatteryEntity b = (BatteryEntity) place(h, "energy_battery", 3, 2, 3);
        for (Direction side : Direction.values())
            h.m_246336_(fe(b, side).canReceive() && fe(b, side).canExtract(), "AUTO port missing on " + side);
        // A 99,999 FE simulated offer is clipped to 8,192, the per-tick limit, and stored energy
        // must stay 0.
        h.m_246336_(fe(b, Direction.NORTH).receiveEnergy(99_999, true) == 8_192 && b.energy() == 0, "Simulation mutated charge");

        // Six sides offer 4,000 each against one shared 8,192 budget: two sides fill 8,000, the
        // third adds 192 and the rest get 0. Separate per-side budgets would accept 24,000.
        int accepted = 0;
        for (Direction side : Direction.values()) accepted += fe(b, side).receiveEnergy(4_000, false);
        h.m_246336_(accepted == 8_192 && b.energy() == 8_192, "Sides bypassed a shared per-tick charging budget");

        // Presets 600,000 FE with mode 0 and reserve 25. A null side queries the battery without a
        // face but must report the same 8,192 limit.
        stored(b, 600_000, 0, 25);
        h.m_246336_(fe(b, null).extractEnergy(Integer.MAX_VALUE, true) == 8_192 && b.energy() == 600_000, "Extraction simulation mutated storage");
        int extracted = 0;
        for (Direction side : Direction.values()) extracted += fe(b, side).extractEnergy(4_000, false);
        // 600,000 − 8,192 = 591,808, so output shares the same single budget and no FE is lost.
        h.m_246336_(extracted == 8_192 && b.energy() == 591_808, "Sides bypassed output budget or lost energy");
        // With reserve 25 the asserted floor is 500,000, so only the 10 FE above it can be drawn
        // even though 1,000 is requested.
        stored(b, 500_010, 0, 25);
        h.m_246336_(fe(b, null).extractEnergy(1_000, false) == 10 && b.energy() == 500_000, "Reserve was discharged");

        // Each button(0) press advances the mode. The asserted cycle is charge-only,
        // discharge-only, isolated, then back to both directions after the fourth press.
        b.button(0);
        h.m_246336_(fe(b, null).canReceive() && !fe(b, null).canExtract(), "Charge-only mode leaks energy");
        b.button(0);
        h.m_246336_(!fe(b, null).canReceive() && fe(b, null).canExtract(), "Discharge-only mode accepts charging");
        b.button(0);
        h.m_246336_(!fe(b, null).canReceive() && !fe(b, null).canExtract(), "Isolation still connects power");
        b.button(0);
        // A block placed directly above the battery must stop output while still allowing input.
        h.m_177100_().m_46597_(b.m_58899_().m_7494_(), Blocks.f_50330_.m_49966_());
        h.m_246336_(fe(b, null).canReceive() && !fe(b, null).canExtract(), "Redstone failed to block only output");

        // Mode 2 and reserve 50 are preset so that the dropped item and the re-placed block can be
        // checked for them. The loot context supplies position, an empty tool and the battery
        // itself so that the drop can copy its data.
        stored(b, 1_234_567, 2, 50);
        List<ItemStack> drops = b.m_58900_().m_287290_(new LootParams.Builder(h.m_177100_())
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(b.m_58899_()))
                .m_287286_(LootContextParams.f_81463_, ItemStack.f_41583_).m_287286_(LootContextParams.f_81462_, b));
        h.m_246336_(drops.size() == 1 && drops.get(0).m_41741_() == 1, "Battery drop was missing, duplicated, or stackable");
        CompoundTag tag = drops.get(0).m_41737_("BlockEntityTag");
        h.m_246336_(tag != null && tag.m_128451_("Energy") == 1_234_567, "Mining lost stored charge");
        // This handle is taken before the block is removed. Afterwards it must refuse both
        // directions, otherwise the same FE could be spent through the handle and again from the
        // dropped item.
        IEnergyStorage oldHandle = fe(b, null);
        h.m_177100_().m_7471_(b.m_58899_(), false);
        h.m_246336_(!oldHandle.canExtract() && !oldHandle.canReceive()
                && oldHandle.extractEnergy(8_192, false) == 0 && oldHandle.receiveEnergy(8_192, false) == 0,
                "A retained FE handle duplicated portable energy after dismantling");

        // A survival-mode fake player uses the dropped stack on the top face of a freshly placed
        // ground block. The stack must be used up, and the new battery above must carry the saved
        // energy, mode and reserve.
        BlockPos ground = h.m_177449_(new BlockPos(6, 1, 3));
        h.m_177100_().m_46597_(ground, Blocks.f_50069_.m_49966_());
        FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "BatteryTest"));
        player.m_143403_(GameType.SURVIVAL);
        player.m_6034_(ground.m_123341_() + 2.0, ground.m_123342_() + 1.0, ground.m_123343_());
        ItemStack portable = drops.get(0);
        player.m_21008_(InteractionHand.MAIN_HAND, portable);
        InteractionResult use = portable.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground).m_82520_(0, 0.5, 0), Direction.UP, ground, false)));
        h.m_246336_(use.m_19077_() && portable.m_41619_()
                && h.m_177100_().m_7702_(ground.m_7494_()) instanceof BatteryEntity,
                "Survival re-placement failed or did not consume portable battery");
        BatteryEntity restored = (BatteryEntity) h.m_177100_().m_7702_(ground.m_7494_());
        h.m_246336_(restored.energy() == 1_234_567 && restored.mode() == 2 && restored.reserve() == 50,
                "Portable storage lost settings");
        h.m_177412_();
    }

    /**
     * Timeout 35 covers two 12-tick waits. The single button press sets charge-only so that the
     * battery takes the generator's 4,000 FE. After the generator is swapped for a crusher at the
     * same spot, a second press switches to discharge-only so that the battery feeds it.
     */
    @GameTest(m_177046_ = "test_empty", m_177042_ = 35)
    public static void generatorsChargeBatteriesAndBatteriesFeedACableLoad(GameTestHelper h) {
        MachineEntity m = (MachineEntity) place(h, "coal_generator", 2, 2, 2);
        place(h, "energy_cable", 3, 2, 2);
        BatteryEntity b = (BatteryEntity) place(h, "energy_battery", 4, 2, 2);
        m.energy = 4_000;
        b.button(0);
        h.m_177306_(12, () -> {
            h.m_246336_(m.energy == 0 && b.energy() == 4_000, "Real generator ticks failed to charge attached battery");
            h.m_177100_().m_7471_(m.m_58899_(), false);
            MachineEntity load = (MachineEntity) place(h, "crusher", 2, 2, 2);
            b.button(0);
            h.m_177306_(12, () -> {
                h.m_246336_(b.energy() == 0 && load.energy == 4_000, "Battery failed to power a real machine through the cable or lost FE");
                h.m_177412_();
            });
        });
    }

    /**
     * Network priority: the crusher needs only 1,000 to reach capacity, so of the 4,000 delivered
     * it takes 1,000 and the two batteries share the other 3,000.
     */
    @GameTest(m_177046_ = "test_empty")
    public static void consumerPriorityIdleBatteryIsolationAndNetworkConservation(GameTestHelper h) {
        MachineEntity m = (MachineEntity) place(h, "coal_generator", 2, 2, 2);
        place(h, "energy_cable", 3, 2, 2);
        BatteryEntity b = (BatteryEntity) place(h, "energy_battery", 4, 2, 2);
        BatteryEntity second = (BatteryEntity) place(h, "energy_battery", 3, 3, 2);
        MachineEntity load = (MachineEntity) place(h, "crusher", 3, 2, 3);
        load.energy = 1_999_000;
        int moved = EnergyNetwork.deliver(h.m_177100_(), m, List.of(m.m_58899_()), 4_000, true);
        h.m_246336_(moved == 4_000 && load.energy == MachineEntity.CAPACITY && b.energy() + second.energy() == 3_000,
                "Consumers lack priority or surplus disappeared");
        int before = b.energy() + second.energy();
        // A battery used as the source with the last argument false must move nothing when no
        // consumer needs power. The sum check confirms that the two batteries did not trade FE.
        h.m_246336_(EnergyNetwork.deliver(h.m_177100_(), b, List.of(b.m_58899_()), b.energy(), false) == 0,
                "Battery charged another battery on an idle network");
        h.m_246336_(before == b.energy() + second.energy(), "Idle storage oscillation lost energy");
        // Removing the only cable splits the generator from the emptied crusher, so delivery must
        // return 0.
        h.m_177100_().m_7471_(h.m_177449_(new BlockPos(3, 2, 2)), false);
        load.energy = 0;
        h.m_246336_(EnergyNetwork.deliver(h.m_177100_(), m, List.of(m.m_58899_()), 1_000, true) == 0, "FE jumped across a removed cable");

        // A second layout whose cable route reaches the crusher only from above.
        MachineEntity source = (MachineEntity) place(h, "coal_generator", 7, 2, 7);
        place(h, "energy_cable", 7, 3, 7);
        place(h, "energy_cable", 8, 2, 7);
        place(h, "energy_cable", 8, 3, 7);
        place(h, "energy_cable", 8, 3, 8);
        BlockEntity target = place(h, "crusher", 8, 2, 8);
        // This replacement entity refuses energy on every face except UP, so delivery must keep
        // searching faces instead of stopping at the first refusal.
        MachineEntity sided = new MachineEntity(target.m_58899_(), target.m_58900_()) {
            @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
                return cap == ForgeCapabilities.ENERGY && side != Direction.UP
                        ? LazyOptional.empty() : super.getCapability(cap, side);
            }
        };
        h.m_177100_().m_151523_(sided);
        h.m_246336_(EnergyNetwork.deliver(h.m_177100_(), source, List.of(source.m_58899_()), 1_500, true) == 1_500
                && sided.energy == 1_500, "A closed first face hid a valid sided FE input");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void coalBufferIsSmallButLegacyReservesRemainDrainable(GameTestHelper h) {
        MachineEntity m = (MachineEntity) place(h, "coal_generator", 3, 2, 3);
        IEnergyStorage cap = m.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow(() -> new AssertionError("No generator FE"));
        // 8,162 plus one burn tick reaches the 8,192 cap, so lastEnergy records 30, the clipped
        // gain.
        m.energy = 8_162;
        m.burn = 20;
        MachineEntity.tick(h.m_177100_(), m.m_58899_(), m.m_58900_(), m);
        h.m_246336_(m.energy == 8_192 && m.lastEnergy == 30 && cap.getMaxEnergyStored() == 8_192,
                "Coal still fills a 2 MFE internal buffer");
        // Once full, a tick must neither consume burn time nor produce energy.
        int burn = m.burn;
        MachineEntity.tick(h.m_177100_(), m.m_58899_(), m.m_58900_(), m);
        h.m_246336_(m.burn == burn && m.lastEnergy == 0, "Full generator burned fuel");

        // Writes a 1,500,000 FE value from an older, larger buffer into the generator's saved tag
        // and loads it back. The value must survive, and ticking must not add more FE above the
        // buffer.
        CompoundTag saved = m.m_187482_();
        saved.m_128405_("Energy", 1_500_000);
        m.m_142466_(saved);
        MachineEntity.tick(h.m_177100_(), m.m_58899_(), m.m_58900_(), m);
        h.m_246336_(m.energy == 1_500_000 && m.burn == burn && cap.getMaxEnergyStored() >= m.energy,
                "Upgrade deleted old FE or added new energy above buffer");
        h.m_246336_(cap.extractEnergy(1_495_000, false) == 1_495_000 && m.energy == 5_000,
                "Legacy surplus could not drain");
        MachineEntity.tick(h.m_177100_(), m.m_58899_(), m.m_58900_(), m);
        // Below the cap again, one tick raises 5,000 to 5,080, which shows an unclipped gain of 80
        // per tick.
        h.m_246336_(m.energy == 5_080 && cap.getMaxEnergyStored() == 8_192, "Generator did not resume after legacy reserve drained");
        h.m_177412_();
    }

    /**
     * A null side is passed through unchanged. A missing capability fails the test with the side
     * in the message.
     */
    private static IEnergyStorage fe(BatteryEntity b, Direction side) {
        return b.getCapability(ForgeCapabilities.ENERGY, side)
                .orElseThrow(() -> new AssertionError("Battery has no FE on " + side));
    }

    /**
     * Builds the tag by hand and passes it to the entity, so the three values take effect without
     * charging or pressing buttons.
     */
    private static void stored(BatteryEntity b, int energy, int mode, int reserve) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Energy", energy);
        tag.m_128405_("Mode", mode);
        tag.m_128405_("Reserve", reserve);
        b.m_142466_(tag);
    }

}
