/*
 * Drives the adventure content through a live host server: anomaly mobs hatched from spawn eggs,
 * their attack timing, armour and tools, the streamer desk, ids of removed firearms in old saves,
 * and the generated ruin structures. Each test starts from a position offset from the player, set
 * before every test. The helpers use() and hatch() act as the player would, and ticks() advances
 * the whole server. Timing checks count server ticks from the moment an attack starts. The ledger
 * and awards are read back from server-wide state after the desk has run.
 */
package dev.axiom.industrial.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.HostTest;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.commerce.EconomyLedger;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Anomaly mobs and their eggs, armour and tools, the streamer desk, removed equipment, through the host. */
class AdventureTest extends HostTest {
    /**
     * Work position, set anew before each test at the player's position offset by (4, 0, 0).
     */
    private BlockPos at;

    @BeforeEach
    void start() {
        at = player.m_20183_().m_7918_(4, 0, 0);
    }

    /**
     * Advances the whole server, so mob goals, block entities and energy transfer all run each
     * tick.
     */
    private void ticks(int n) { for (int i = 0; i < n; i++) server.tickServer(); }

    /**
     * Puts the stack in the main hand, then uses it on the top face at the centre of pos through
     * the player's game-mode handler, the same path a real right click takes.
     */
    private void use(BlockPos pos, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.f_8941_.m_7179_(player, level, stack, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    private static String key(Object message) {
        return message instanceof net.minecraft.network.chat.Component c && c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : null;
    }

    /**
     * Uses a stack of two eggs on a block next to `at`. One egg must be used up, and exactly one
     * mob of the type must be found in a box around `at` grown by 2. Any more mobs nearby would
     * fail the size check.
     */
    private <T extends AnomalyMob> T hatch(String kind, Class<T> type) {
        ItemStack eggs = new ItemStack(Axiom.ITEM_MAP.get(kind + "_spawn_egg").get(), 2);
        use(at.m_7495_(), eggs);
        assertEquals(1, eggs.m_41613_(), "one egg is used up");
        List<T> mobs = level.m_45976_(type, new AABB(at).m_82400_(2));
        assertEquals(1, mobs.size());
        return mobs.get(0);
    }

    /**
     * Looks up the sound event for the mob's kind and cue, then compares it by identity with the
     * sounds the test level has recorded.
     */
    private boolean played(AnomalyMob mob, AnomalySounds.Cue cue) {
        SoundEvent sound = AnomalySounds.sound(mob.kind(), cue);
        return level.sounds.stream().anyMatch(s -> s.sound() == sound);
    }

    @Test
    void anomalyMobsAreRegisteredWithTheirNumbersAndThirtySounds() {
        for (AnomalyMob.Kind kind : AnomalyMob.Kind.values()) {
            var type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(Axiom.ID, kind.id));
            assertNotNull(type, kind.id);
            // Creating the entity from its type must yield the mod's mob class, with attributes
            // that match the kind's table.
            AnomalyMob mob = assertInstanceOf(AnomalyMob.class, type.m_20615_(level));
            assertEquals(kind, mob.kind());
            assertEquals(kind.health, mob.m_21133_(Attributes.f_22276_), kind.id);
            assertEquals(kind.damage, mob.m_21133_(Attributes.f_22281_), kind.id);
            assertEquals(kind.speed, mob.m_21133_(Attributes.f_22279_), 1e-9, kind.id);
            for (AnomalySounds.Cue cue : AnomalySounds.Cue.values())
                assertTrue(BuiltInRegistries.f_256894_.m_7804_(new ResourceLocation(Axiom.ID, "mob." + kind.id + "." + cue.name().toLowerCase(java.util.Locale.ROOT))), kind.id + " " + cue);
        }
        // Every kind has a sound for every cue, and the product of the two counts must come to 30.
        assertEquals(30, AnomalyMob.Kind.values().length * AnomalySounds.Cue.values().length);
    }

    @Test
    void labMutantHuntsThePlayerWithAWindupOneImpactAndACooldown() {
        LabMutant mutant = hatch("lab_mutant", LabMutant.class);
        float health = player.m_21223_();
        int n = 0;
        while (!mutant.isAttacking() && n++ < 200) server.tickServer();
        assertTrue(mutant.isAttacking(), "the mutant targets the player, closes in and starts an attack");
        assertTrue(played(mutant, AnomalySounds.Cue.WINDUP));
        assertEquals(health, player.m_21223_(), "nothing lands during the windup");
        // Counted from the tick the attack started: after 13 ticks nothing has landed, and after
        // 15 the single hit of 6 has.
        ticks(13);
        assertEquals(health, player.m_21223_(), "still winding up at tick 13");
        ticks(2);
        assertEquals(health - 6, player.m_21223_(), 1e-4, "one impact of 6 at tick 14");
        assertTrue(player.m_21023_(MobEffects.f_19614_), "the impact poisons");
        assertTrue(played(mutant, AnomalySounds.Cue.ATTACK));
        float after = player.m_21223_();
        // 15 + 13 = 28 ticks after the start, and the attack has ended.
        ticks(13);
        assertFalse(mutant.isAttacking(), "recovery ends at tick 28");
        // Poison may take a little health, but a second impact would remove 6 more, so the health
        // must stay above after − 6.
        assertTrue(player.m_21223_() > after - 6, "exactly one impact (poison aside)");
        // The cooldown holds the next attack until 62 ticks after the start.
        assertFalse(mutant.tryStartAttack(player));
        // 28 + 40 = 68 ticks from the start, which is past the cooldown of 62, so either an attack
        // is running or a new one can start.
        ticks(40);
        assertTrue(mutant.isAttacking() || mutant.tryStartAttack(player), "ready again after the cooldown");
    }

    @Test
    void attacksAreCancelledForCreativePlayersAndOnPeacefulAndSavedMobsWaitBeforeAttacking() {
        ArcWarden warden = hatch("arc_warden", ArcWarden.class);
        // Moves the player to a spot near `at`, close enough that the warden can start an attack
        // at once.
        player.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 2.5);
        assertTrue(warden.tryStartAttack(player));
        float health = player.m_21223_();
        // Switching to creative during the windup must cancel the attack, so 40 ticks later no
        // damage has landed.
        player.m_143403_(net.minecraft.world.level.GameType.CREATIVE);
        ticks(40);
        assertFalse(warden.isAttacking(), "a creative player is no target");
        assertEquals(health, player.m_21223_());
        player.m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
        // A warden saved mid-attack loads idle and waits at least 20 ticks.
        int n = 0;
        while (!warden.isAttacking() && n++ < 200) server.tickServer();
        assertTrue(warden.isAttacking(), "the warden's own goal attacks the survival player again");
        health = player.m_21223_();
        // 12 ticks into the attack is still before the hit, so the saved tag holds a running
        // attack.
        ticks(12);
        CompoundTag saved = warden.m_20240_(new CompoundTag());
        ArcWarden copy = (ArcWarden) AdventureRegistry.ARC_WARDEN.get().m_20615_(level);
        copy.m_20258_(saved);
        // The loaded copy starts idle, reports a negative attack tick and cannot start an attack
        // straight away.
        assertFalse(copy.isAttacking());
        assertTrue(copy.attackTick(0) < 0);
        assertFalse(copy.tryStartAttack(player));
        // Peaceful cancels a running attack before it lands.
        server.m_129827_(net.minecraft.world.Difficulty.PEACEFUL, true);
        ticks(1);
        assertFalse(warden.isAttacking());
        ticks(40);
        assertEquals(health, player.m_21223_(), 1e-4);
    }

    @Test
    void armourHasItsDefenceAndDurabilityAndToolsTheirTier() {
        ItemStack chest = new ItemStack(Axiom.ITEM_MAP.get("tatyrzhiy_chestplate").get());
        ArmorItem armour = assertInstanceOf(ArmorItem.class, chest.m_41720_());
        assertEquals(ArmorMaterials.DIAMOND.m_7366_(ArmorItem.Type.CHESTPLATE), armour.m_40404_());
        // The tatyrzhiy chestplate matches diamond's defence but lasts longer than a diamond
        // chestplate.
        assertTrue(chest.m_41776_() > ArmorMaterials.DIAMOND.m_266425_(ArmorItem.Type.CHESTPLATE));
        for (String piece : List.of("helmet", "chestplate", "leggings", "boots")) {
            ArmorItem industrial = (ArmorItem) Axiom.ITEM_MAP.get("industrial_combat_" + piece).get();
            assertTrue(industrial.m_40404_() > 0, piece);
            ArmorItem tatyrzhiy = (ArmorItem) Axiom.ITEM_MAP.get("tatyrzhiy_" + piece).get();
            assertEquals(ArmorMaterials.DIAMOND.m_7366_(tatyrzhiy.m_266204_()), tatyrzhiy.m_40404_(), piece);
        }
        // Worn armour takes wear when the wearer is hurt.
        player.m_8061_(EquipmentSlot.CHEST, chest);
        // Damages the armour in the chest slot as though the wearer took 8 points of harm, so the
        // worn chestplate must pick up damage.
        player.m_150109_().m_150072_(player.m_269291_().m_269264_(), 8.0F, new int[]{EquipmentSlot.CHEST.m_20749_()});
        assertTrue(player.m_6844_(EquipmentSlot.CHEST).m_41773_() > 0, "the chestplate wore");
        // Tools: diamond tier; the pickaxe mines what a diamond pickaxe mines.
        TieredItem pick = assertInstanceOf(TieredItem.class, Axiom.ITEM_MAP.get("tatyrzhiy_pickaxe").get());
        assertEquals(Tiers.DIAMOND, pick.m_43314_());
        ItemStack tool = new ItemStack(pick);
        // On the same block state, the tatyrzhiy pickaxe must mine at the same speed as the
        // vanilla pickaxe here, and faster than bare-hand speed 1.0.
        assertEquals(new ItemStack(Items.f_42390_).m_41691_(Blocks.f_50069_.m_49966_()), tool.m_41691_(Blocks.f_50069_.m_49966_()));
        assertTrue(tool.m_41691_(Blocks.f_50069_.m_49966_()) > 1.0F);
    }

    @Test
    void streamerDeskFedByCablePaysItsOwnerOnceAPeriodAndGrantsTheFirstStreamAward() {
        // The desk faces north, so its back is the south face, the only side that accepts energy.
        level.m_46597_(at, Axiom.BLOCK_MAP.get("streamer_desk").get().m_49966_().m_61124_(StreamerDeskBlock.FACING, Direction.NORTH));
        StreamerDeskEntity desk = (StreamerDeskEntity) level.m_7702_(at);
        player.m_20260_(true);
        // Sneaking makes the click claim the desk without switching it off, so it stays enabled
        // under the new owner.
        use(at, ItemStack.f_41583_); // a sneaking right click claims without toggling
        player.m_20260_(false);
        assertEquals(player.m_20148_(), desk.owner());
        assertTrue(desk.enabled());
        assertTrue(desk.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).resolve().isEmpty(), "only the back takes energy");
        // Generator - cable - back of the desk.
        level.m_46597_(at.m_122019_(), Axiom.BLOCK_MAP.get("energy_cable").get().m_49966_());
        level.m_46597_(at.m_122019_().m_122019_(), Axiom.BLOCK_MAP.get("coal_generator").get().m_49966_());
        ((MachineEntity) level.m_7702_(at.m_122019_().m_122019_())).energy = 60_000;
        // A second desk of the same owner, one step from its payment.
        BlockPos other = at.m_122030_(3);
        level.m_46597_(other, Axiom.BLOCK_MAP.get("streamer_desk").get().m_49966_());
        StreamerDeskEntity second = (StreamerDeskEntity) level.m_7702_(other);
        CompoundTag tag = new CompoundTag();
        // The second desk is loaded already owned, holding 1,000 FE, one step short of its period
        // (1,199) and switched off, so it does not pay during the first run.
        tag.m_128362_("Owner", player.m_20148_()); tag.m_128405_("Energy", 1_000); tag.m_128405_("Progress", 1_199); tag.m_128379_("Enabled", false);
        second.m_142466_(tag);
        // After 1,195 ticks neither desk has finished a period, so the owner's balance is still 0.
        ticks(1_195);
        assertEquals(0L, EconomyLedger.get(server).account(player.m_20148_()).balance);
        int n = 0;
        while (desk.progress() != 0 && n++ < 40) server.tickServer();
        assertEquals(1L, EconomyLedger.get(server).account(player.m_20148_()).balance, "1 CR after 1,200 steps of 32 FE");
        assertTrue(AdventureAwards.has(player, "first_stream"));
        assertTrue(player.received.stream().anyMatch(m -> "award.axiom.first_stream".equals(key(m))));
        // The second desk reaches its period in the same 1,200 ticks: refused, it waits at 1,200.
        second.toggle(player);
        ticks(5);
        assertEquals(1_200, second.progress());
        assertEquals(1L, EconomyLedger.get(server).account(player.m_20148_()).balance);
        // A redstone signal stops the desk.
        level.m_46597_(at.m_122029_(), Blocks.f_50330_.m_49966_());
        int progress = desk.progress();
        ticks(20);
        assertEquals(progress, desk.progress());
        // A stranger may not use it.
        ServerPlayer stranger = server.m_6846_().login("Stranger");
        stranger.f_8941_.m_7179_(stranger, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false));
        assertEquals("message.axiom.streamer.owner", key(stranger.received.get(stranger.received.size() - 1)));
        // The owner's right click switches it off and reports the state.
        use(at, ItemStack.f_41583_);
        assertFalse(desk.enabled());
        var status = player.received.get(player.received.size() - 1);
        assertEquals("message.axiom.streamer.status", key(status));
        assertEquals("status.axiom.streamer.disabled", key(((TranslatableContents) status.m_214077_()).m_237523_()[0]));
        assertTrue(status.getString().startsWith("Streamer desk: switched off"), status.getString());
        // Takes the back-face energy handler before the block is removed, to show that a handler
        // kept from earlier accepts 0 once the desk is gone.
        IEnergyStorage back = desk.getCapability(ForgeCapabilities.ENERGY, Direction.SOUTH).resolve().orElseThrow();
        level.m_7471_(at, false);
        assertEquals(0, back.receiveEnergy(100, false), "a removed desk takes nothing");
    }

    @Test
    void loadingAWorldWithTheRemovedFirearmsDropsThemAndOnlyThem() {
        List<ResourceLocation> saved = new java.util.ArrayList<>();
        for (String id : List.of("industrial_pistol", "industrial_carbine", "industrial_shotgun", "pistol_cartridge", "rifle_cartridge", "shotgun_shell"))
            saved.add(new ResourceLocation(Axiom.ID, id));
        saved.add(new ResourceLocation(Axiom.ID, "tatyrzhiy_sword"));
        saved.add(new ResourceLocation("another_mod", "industrial_pistol"));
        saved.add(new ResourceLocation(Axiom.ID, "laser_rifle"));
        // Loads a snapshot of item ids: the six removed firearm ids, one id that still exists, the
        // same path under a foreign namespace, and an unknown id of the mod. Only the last two
        // come back as failed.
        var failed = net.minecraftforge.registries.GameData.injectSnapshot(java.util.Map.of(net.minecraft.core.registries.Registries.f_256913_, saved));
        assertEquals(java.util.Map.of(net.minecraft.core.registries.Registries.f_256913_,
                List.of(new ResourceLocation("another_mod", "industrial_pistol"), new ResourceLocation(Axiom.ID, "laser_rifle"))), failed,
                "only the six removed ids are handled");
        // A block registry gap with the same name is not the mod's to drop.
        var blocks = net.minecraftforge.registries.GameData.injectSnapshot(java.util.Map.of(net.minecraft.core.registries.Registries.f_256747_,
                List.of(new ResourceLocation(Axiom.ID, "industrial_pistol"))));
        assertEquals(1, blocks.size());
        // The saved stacks of a dropped id load as nothing.
        CompoundTag pistol = new CompoundTag();
        pistol.m_128359_("id", "axiom:industrial_pistol"); pistol.m_128344_("Count", (byte) 1);
        // A saved stack with a dropped id loads as an empty stack instead of failing.
        assertTrue(ItemStack.m_41712_(pistol).m_41619_());
    }

    @Test
    void generatedChunksHoldTheRuinedComplexWithLootChestsAndThemedSpawners() {
        var sets = net.minecraft.world.level.chunk.ChunkGenerator.structureSets(level);
        var structures = level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_);
        for (String id : List.of("abandoned_laboratory", "industrial_ruin")) {
            assertTrue(sets.m_7804_(new ResourceLocation(Axiom.ID, id)), id);
            assertInstanceOf(RuinedComplexStructure.class, structures.m_7745_(new ResourceLocation(Axiom.ID, id)), id);
        }
        for (String id : List.of("abandoned_laboratory", "industrial_ruin")) {
            boolean lab = id.equals("abandoned_laboratory");
            // Finds where each structure set starts for the generator seed, so the test knows
            // where to look.
            var start = sets.m_7745_(new ResourceLocation(Axiom.ID, id)).startChunk(net.minecraft.world.level.chunk.ChunkGenerator.SEED, 1, 1);
            // The player walks there: the chunks around the start are generated.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) level.m_6325_(start.f_45578_ + dx, start.f_45579_ + dz);
            List<CompoundTag> chests = new java.util.ArrayList<>(), spawners = new java.util.ArrayList<>();
            BlockPos chestAt = null;
            // Scans only the layer at y = −60, over 80 × 80 columns from 32 blocks before the
            // start chunk's first block to 47 after it. Every chest and spawner must sit on that
            // layer to be found.
            for (int x = start.m_45604_() - 32; x < start.m_45604_() + 48; x++) for (int z = start.m_45605_() - 32; z < start.m_45605_() + 48; z++) {
                BlockPos pos = new BlockPos(x, -60, z);
                if (level.m_7702_(pos) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest) { chests.add(chest.m_187482_()); chestAt = pos; }
                if (level.m_7702_(pos) instanceof net.minecraft.world.level.block.entity.SpawnerBlockEntity spawner) spawners.add(spawner.m_187482_());
            }
            assertEquals(2, chests.size(), id + " chests");
            // The loot table is read from the chest's saved tag before anyone opens it, so it
            // still names the table and has not been rolled yet.
            for (CompoundTag chest : chests) assertEquals("axiom:chests/" + id, chest.m_128461_("LootTable"));
            assertEquals(2, spawners.size(), id + " spawners");
            String potentials = spawners.toString();
            assertTrue(potentials.contains(lab ? "axiom:spore_carrier" : "axiom:arc_warden"), potentials);
            // Each spawner must spawn 2 mobs at a time and activate with a player within 12
            // blocks. The mob id is found anywhere in the tags' text.
            assertTrue(spawners.stream().allMatch(t -> t.m_128448_("SpawnCount") == 2 && t.m_128448_("RequiredPlayerRange") == 12), potentials);
            // Only the ruin chest is opened. Both structures share the checks above.
            if (lab) continue;
            // The player opens a ruin chest: it fills from its table.
            player.m_6034_(chestAt.m_123341_() + 0.5, chestAt.m_123342_() + 1, chestAt.m_123343_() + 1.5);
            use(chestAt, ItemStack.f_41583_);
            var menu = assertInstanceOf(net.minecraft.world.inventory.ChestMenu.class, player.f_36096_);
            List<String> held = new java.util.ArrayList<>();
            // The first 27 menu slots belong to the chest. It collects the registry id of every
            // item in them.
            for (int i = 0; i < 27; i++) if (menu.m_38853_(i).m_6657_()) held.add(ForgeRegistries.ITEMS.getKey(menu.m_38853_(i).m_7993_().m_41720_()).toString());
            // Opening the chest must roll its table into at least two filled slots, each holding
            // one of the three listed items.
            assertTrue(held.size() >= 2 && List.of("axiom:steel_ingot", "minecraft:coal", "minecraft:redstone").containsAll(held), held.toString());
        }
    }
}
