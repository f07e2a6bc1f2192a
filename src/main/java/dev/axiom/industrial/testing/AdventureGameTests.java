/*
 * Game tests registered under the axiom namespace check three areas against live server state.
 * First, the handheld firearm ids in REMOVED_FIREARMS must be gone from registries, recipes, loot
 * tables, the processing catalogue and old saved inventories, while armor, the structure gun and
 * the armed vehicle keep working. Second, the streamer desk must turn FE into ledger credit
 * exactly once per paid cycle and expose energy only on its rear face. Third, both ruined-complex
 * structures must place rotated loot chests and themed spawners. Shared static helpers build fake
 * players, stacks, legacy NBT, desks and per-chunk structure placement, and each test ends with
 * the helper's success call after all its assertions.
 */
package dev.axiom.industrial.testing;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.Content;
import dev.axiom.industrial.adventure.RuinedComplexPiece;
import dev.axiom.industrial.adventure.RuinedComplexStructure;
import dev.axiom.industrial.adventure.StreamerDeskBlock;
import dev.axiom.industrial.adventure.StreamerDeskEntity;
import dev.axiom.industrial.adventure.StreamerIncome;
import dev.axiom.industrial.commerce.EconomyLedger;
import dev.axiom.industrial.construction.CreativeStructureGunItem;
import dev.axiom.industrial.vehicle.VehicleArmament;
import dev.axiom.industrial.vehicle.VehicleEntity;
import dev.axiom.industrial.vehicle.VehicleKind;
import dev.axiom.industrial.vehicle.VehicleRegistry;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The tests use the plain template names given in each annotation, such as test_empty and
 * test_plant, because the class prefix is turned off.
 */
@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class AdventureGameTests {
    private AdventureGameTests() {}

    /**
     * Each call makes a new fake player with a random UUID, so two calls give distinct owners. The
     * desk test relies on this to tell the owner from a stranger.
     */
    private static FakePlayer player(GameTestHelper h) {
        var p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "AdventureTest"));
        p.m_143403_(GameType.SURVIVAL);
        p.m_20242_(true);
        return p;
    }
    private static ItemStack item(String id, int n) { return new ItemStack(Axiom.ITEM_MAP.get(id).get(), n); }

    /**
     * These are the bare ids, without a namespace, of items that must no longer exist anywhere.
     * The same set drives the registry checks, the JSON scans and the legacy NBT built in
     * legacyFirearm.
     */
    private static final Set<String> REMOVED_FIREARMS = Set.of(
        "industrial_pistol", "industrial_carbine", "industrial_shotgun",
        "pistol_cartridge", "rifle_cartridge", "shotgun_shell");

    /**
     * Walks a JSON tree depth-first and returns true as soon as any string equals a removed id,
     * either bare or with the six-character "axiom:" prefix. For example, "axiom:shotgun_shell"
     * matches after substring(6). Object keys are checked as well as values, so a key naming a
     * removed item also counts. Numbers, booleans and null never match.
     */
    private static boolean removedReference(JsonElement value) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            String id = value.getAsString();
            return REMOVED_FIREARMS.contains(id)
                || id.startsWith("axiom:") && REMOVED_FIREARMS.contains(id.substring(6));
        }
        if (value.isJsonArray()) {
            for (var child : value.getAsJsonArray()) if (removedReference(child)) return true;
        }
        if (value.isJsonObject()) {
            for (var e : value.getAsJsonObject().entrySet()) {
                if (removedReference(new JsonPrimitive(e.getKey()))
                    || removedReference(e.getValue())) return true;
            }
        }
        return false;
    }

    /**
     * Scans every loaded recipe and loot table JSON from every namespace for a reference to a
     * removed item. It then requires that at least one axiom recipe and one axiom loot table were
     * seen, so an empty scan cannot pass unnoticed.
     */
    private static void absentRecipeAndLootResources(GameTestHelper h) {
        int recipes = 0, loot = 0;
        for (String directory : List.of("recipes", "loot_tables")) {
            // Lists resources under the directory whose paths end in .json, using the server's
            // loaded resource manager rather than files on disk.
            var resources = h.m_177100_().m_7654_().m_177941_()
                .m_214159_(directory, id -> id.m_135815_().endsWith(".json"));
            for (var entry : resources.entrySet()) {
                // The reader is closed by try-with-resources. An unreadable resource is rethrown
                // as IllegalStateException, which fails the test instead of being skipped.
                try (var reader = entry.getValue().m_215508_()) {
                    h.m_246336_(!removedReference(JsonParser.parseReader(reader)),
                        "Runtime " + directory + " still references a removed firearm/ammunition: " + entry.getKey());
                } catch (IOException ex) {
                    throw new IllegalStateException("Cannot inspect loaded data resource " + entry.getKey(), ex);
                }
                // Only axiom resources count toward the coverage totals checked at the end,
                // although resources from all namespaces are scanned for references.
                if (entry.getKey().m_135827_().equals("axiom")) {
                    if (directory.equals("recipes")) recipes++; else loot++;
                }
            }
        }
        h.m_246336_(recipes > 0 && loot > 0, "Removal scan did not inspect any AXIOM recipes or loot tables");
        // Gson turns the processing catalogue into a JSON tree so the same recursive matcher
        // covers process inputs and outputs.
        h.m_246336_(!removedReference(new Gson().toJsonTree(Content.PROCESSES)),
            "Processing catalogue still consumes or produces removed firearms");
    }

    /** The removed handheld firearm registrations, recipes and loot tables must
     * not load, while vehicle armament, owner boarding, vehicle ammunition,
     * armor and the noncombat construction gun remain intact. */
    @GameTest(m_177046_ = "test_empty")
    public static void removedHandheldFirearmsHaveNoRegistryRecipeOrLootWhileEquipmentAndVehicleWeaponsRemain(GameTestHelper h) {
        // Checks each removed id in three places: the Forge item registry, the mod's own item map
        // and the Content item catalogue. It also checks that no recipe is loaded under the same
        // axiom id.
        for (String id : REMOVED_FIREARMS) {
            var key = new ResourceLocation("axiom", id);
            h.m_246336_(!ForgeRegistries.ITEMS.containsKey(key) && !Axiom.ITEM_MAP.containsKey(id)
                && Content.ITEMS.stream().noneMatch(row -> row.id().equals(id)),
                "Removed firearm is still registered or catalogued: " + id);
            h.m_246336_(h.m_177100_().m_7465_().m_44043_(key).isEmpty(),
                "Removed firearm recipe is still loaded: " + id);
        }
        absentRecipeAndLootResources(h);

        // Armor ids are built as material plus "_" plus the armor type name, for example
        // "tatyrzhiy_chestplate". Each one must still be an ArmorItem of that type with positive
        // defense.
        for (String material : List.of("industrial_combat", "tatyrzhiy")) {
            for (ArmorItem.Type type : ArmorItem.Type.values()) {
                var stack = item(material + "_" + type.m_266355_(), 1);
                h.m_246336_(stack.m_41720_() instanceof ArmorItem armor
                    && armor.m_266204_() == type && armor.m_40404_() > 0,
                    "Removing firearms damaged real armor: " + material + " " + type);
            }
        }
        h.m_246336_(item("creative_structure_gun", 1).m_41720_() instanceof CreativeStructureGunItem,
            "The noncombat structure builder was removed with firearms");
        h.m_246336_(!item("vehicle_ammunition", 1).m_41619_() && !item("tatyrzhiy", 1).m_41619_(),
            "Unrelated retained items disappeared");

        // The area around the origin is cleared of non-player entities and filled with air first,
        // so leftover entities or blocks cannot block the spawn or the muzzle ray.
        var p = player(h);
        var origin = h.m_177449_(new BlockPos(12, 4, 5));
        var area = new AABB(origin.m_7918_(-3, -1, -3), origin.m_7918_(4, 5, 14));
        h.m_177100_().m_6443_(Entity.class, area, e -> !(e instanceof Player))
            .forEach(Entity::m_146870_);
        for (var pos : BlockPos.m_121940_(origin.m_7918_(-3, 0, -3), origin.m_7918_(3, 4, 13))) {
            h.m_177100_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
        // The tank is an armored vehicle owned by the fake player. Ownership matters later for
        // boarding and for the shot that uses that player.
        var tank = new VehicleEntity(VehicleRegistry.VEHICLE.get(), h.m_177100_());
        tank.configure(VehicleKind.ARMORED, p.m_20148_());
        tank.m_20242_(true);
        tank.m_146884_(Vec3.m_82539_(origin));
        tank.m_146922_(0F);
        h.m_246336_(h.m_177100_().m_7967_(tank), "Retained armed vehicle could not spawn");

        // The retained vehicle ammunition item still reloads the vehicle.
        p.m_146884_(tank.m_20182_().m_82520_(2, 0, 0));
        // The player stands 2 blocks beside the tank with zero rotation before interacting, so the
        // interaction happens from a fixed pose.
        p.m_146922_(0F);
        p.m_146926_(0F);
        var ammunition = item("vehicle_ammunition", 2);
        p.m_21008_(InteractionHand.MAIN_HAND, ammunition);
        // Interacting with a stack of 2 vehicle ammunition must use up the whole stack and load
        // exactly 2 rounds. That is why the stack itself is checked for emptiness afterwards.
        tank.m_6096_(p, InteractionHand.MAIN_HAND);
        h.m_246336_(ammunition.m_41619_() && tank.ammunition() == 2,
            "Retained vehicle ammunition cannot reload the real weapon");
        h.m_246336_(p.m_20329_(tank), "Owner cannot board the retained armed vehicle");
        // A real entity occupies the muzzle ray, so the shot must actually hit it.
        tank.m_7332_(p);
        // The gun pose is read after the owner has boarded, so the muzzle point and direction
        // match the seated firing state used by fire.
        VehicleArmament.GunPose muzzle = VehicleArmament.pose(tank);
        var target = EntityType.f_20458_.m_20615_(h.m_177100_());
        target.m_21557_(true);
        target.m_20242_(true);
        // The target is placed 6 blocks along the muzzle direction and then lowered by 0.8. An
        // entity's position is its feet, so lowering it puts its body across the ray rather than
        // under it.
        target.m_146884_(muzzle.muzzle().m_82549_(muzzle.direction().m_82490_(6)).m_82520_(0, -0.8, 0));
        h.m_246336_(h.m_177100_().m_7967_(target), "Vehicle weapon target did not spawn");
        float health = target.m_21223_();
        // A valid shot must do four things: return true, spend exactly one round (2 to 1), lower
        // the target's health and record an origin within 1e-6 of the computed muzzle.
        h.m_246336_(tank.fire(p) && tank.ammunition() == 1 && target.m_21223_() < health
            && tank.lastShotOrigin().m_82554_(muzzle.muzzle()) < 1e-6,
            "Removing handheld firearms disabled the real paid muzzle shot");
        // A second shot fired at once, with no ticks in between, must be refused by the cooldown
        // and must leave the round count at 1.
        h.m_246336_(!tank.fire(p) && tank.ammunition() == 1,
            "Retained vehicle cooldown accepted a duplicate shot");
        // The player dismounts and both entities are discarded, so nothing stays in the shared
        // test level.
        p.m_8127_();
        target.m_146870_();
        tank.m_146870_();
        h.m_177412_();
    }

    /**
     * Builds item NBT in the old layout: a namespaced id, a byte Count, a byte Slot and a custom
     * tag payload. Ids ending in "cartridge" or "shell" get Count 32 and the rest get 1, so
     * "shotgun_shell" becomes 32 and "industrial_pistol" becomes 1.
     */
    private static CompoundTag legacyFirearm(String id, int slot) {
        var tag = new CompoundTag();
        tag.m_128359_("id", "axiom:" + id);
        tag.m_128344_("Count", (byte) (id.endsWith("cartridge") || id.endsWith("shell") ? 32 : 1));
        tag.m_128344_("Slot", (byte) slot);
        var oldData = new CompoundTag();
        oldData.m_128405_("Magazine", 7);
        oldData.m_128405_("Damage", 13);
        oldData.m_128359_("OldCustomTag", "retired item");
        tag.m_128365_("tag", oldData);
        return tag;
    }

    /**
     * Saves a current stack to NBT and adds a Slot byte, giving the same entry shape that
     * legacyFirearm produces.
     */
    private static CompoundTag slotted(ItemStack stack, int slot) {
        var tag = stack.m_41739_(new CompoundTag());
        tag.m_128344_("Slot", (byte) slot);
        return tag;
    }

    /** Uses old-format NBT from every removed item in its natural player
     * and container representation.  The firearm stacks must reduce to true
     * empty stacks, retained NBT/armor/vehicle ammunition/structure
     * tools must retain their exact slot, payload and durability, and a second
     * normal save must preserve the migrated inventory unchanged. */
    @GameTest(m_177046_ = "test_empty")
    public static void legacyFirearmStacksDisappearOnInventoryLoadWithoutChangingRetainedItems(GameTestHelper h) {
        // The six removed ids fill NBT slots 0 to 5 in set iteration order. Retained items use
        // slots 6 to 9, the armor slots 102 and 103 and the offhand slot 150.
        var inventory = new ListTag();
        int slot = 0;
        for (String id : REMOVED_FIREARMS) {
            var old = legacyFirearm(id, slot++);
            // A copy is parsed so the list entry stays untouched for the later player and
            // container loads.
            h.m_246336_(ItemStack.m_41712_(old.m_6426_()).m_41619_(),
                "Old firearm NBT did not become an empty stack: " + id);
            inventory.add(old);
        }

        var retained = new LinkedHashMap<Integer, ItemStack>();
        retained.put(6, item("tatyrzhiy", 3));
        retained.put(7, item("vehicle_ammunition", 19));
        retained.put(8, item("creative_structure_gun", 1));
        retained.put(9, new ItemStack(Items.f_42415_, 11));
        retained.put(102, item("industrial_combat_chestplate", 1));
        retained.put(103, item("tatyrzhiy_helmet", 1));
        retained.put(150, item("tatyrzhiy_sword", 1));
        for (var entry : retained.entrySet()) {
            var stack = entry.getValue();
            // Each retained stack gets a sentinel tag naming its slot, and every damageable stack
            // is set to damage 7. The exact-match checks then prove that tag data and durability
            // survive the load.
            stack.m_41784_().m_128359_("MigrationSentinel", "keep-slot-" + entry.getKey());
            if (stack.m_41763_()) stack.m_41721_(7);
            inventory.add(slotted(stack, entry.getKey()));
        }

        var owner = player(h);
        // Loads a copy of the mixed list into a fresh player inventory. Slots 0 to 5 must then be
        // empty, showing that the firearm entries left no placeholder.
        owner.m_150109_().m_36035_(inventory.m_6426_());
        for (int i = 0; i < 6; i++) {
            h.m_246336_(owner.m_150109_().m_8020_(i).m_41619_(),
                "Old firearm occupied a loaded player inventory slot " + i);
        }
        for (var entry : retained.entrySet()) {
            int index = entry.getKey();
            // Converts a saved slot number to a player inventory index: 0 to 35 stay as they are,
            // 100 and up map to 36 plus the offset (102 becomes 38, 103 becomes 39) and 150
            // becomes index 40.
            int actual = index == 150 ? 40 : index >= 100 ? 36 + (index - 100) : index;
            h.m_246336_(ItemStack.m_41728_(owner.m_150109_().m_8020_(actual), entry.getValue()),
                "Migration changed an unrelated stack or its NBT at slot " + index);
        }

        // Saving writes only non-empty stacks, so the list size must equal the 7 retained entries.
        // A leftover empty firearm stack or a lost item would change that count.
        var saved = owner.m_150109_().m_36026_(new ListTag());
        h.m_246336_(saved.size() == retained.size(),
            "Saving retained empty firearm placeholders or lost another inventory stack");
        var reloaded = player(h);
        // Loading the saved list into a second player and saving again must give an equal list,
        // which shows the migrated data is stable across repeated saves.
        reloaded.m_150109_().m_36035_(saved.m_6426_());
        h.m_246336_(reloaded.m_150109_().m_36026_(new ListTag()).equals(saved),
            "A second inventory save/load changed the migrated data");

        var containerTag = new CompoundTag();
        containerTag.m_128365_("Items", inventory.m_6426_());
        // The same legacy list is loaded into a 27-slot container. The entries for slots 102, 103
        // and 150 fall outside the container's range and are not checked here. Slots 0 to 5 must
        // be empty and slots 6 to 9 must match exactly.
        var contents = NonNullList.m_122780_(27, ItemStack.f_41583_);
        ContainerHelper.m_18980_(containerTag, contents);
        for (int i = 0; i < 6; i++) {
            h.m_246336_(contents.get(i).m_41619_(), "Old firearm survived normal container loading");
        }
        for (int i = 6; i <= 9; i++) {
            h.m_246336_(ItemStack.m_41728_(contents.get(i), retained.get(i)),
                "Container migration damaged a retained item at slot " + i);
        }
        h.m_177412_();
    }

    /** The photo equipment must occupy real armor slots with Diamond defense,
     * dig as a real Diamond-tier pickaxe and wear when the wearer actually
     * takes damage. */
    @GameTest(m_177046_ = "test_empty")
    public static void photoEquipmentUsesRealArmorSlotsAndMiningCapabilities(GameTestHelper h) {
        // Each photo armor piece must have the same defense as diamond armor of its type and more
        // maximum durability than diamond's value for that type.
        for (ArmorItem.Type type : ArmorItem.Type.values()) {
            String suffix = type.m_266355_();
            var stack = item("tatyrzhiy_" + suffix, 1);
            var armor = (ArmorItem) stack.m_41720_();
            h.m_246336_(armor.m_266204_() == type
                && armor.m_40404_() == ArmorMaterials.DIAMOND.m_7366_(type)
                && stack.m_41776_() > ArmorMaterials.DIAMOND.m_266425_(type),
                "Photo armor is only a cosmetic item: " + type);
        }
        var pick = item("tatyrzhiy_pickaxe", 1);
        var sword = item("tatyrzhiy_sword", 1);
        // The pickaxe must be the correct tool for one vanilla block and dig another faster than
        // bare speed 1.
        h.m_246336_(pick.m_41735_(Blocks.f_50080_.m_49966_())
            && pick.m_41691_(Blocks.f_50069_.m_49966_()) > 1F
            && sword.m_41720_() instanceof SwordItem,
            "Photo tools lack real mining/combat behavior");

        var wearer = player(h);
        wearer.m_8061_(EquipmentSlot.CHEST, item("tatyrzhiy_chestplate", 1));
        // Damage is routed through the inventory's armor-hurt path for armor index 2, which
        // matches the chest slot filled just above. The chestplate must then show wear.
        wearer.m_150109_().m_150072_(h.m_177100_().m_269111_().m_269264_(), 8.0F, new int[] {
            2
        });
        h.m_246336_(wearer.m_6844_(EquipmentSlot.CHEST).m_41773_() > 0,
            "Actual player armor damage did not wear the equipped photo armor");
        h.m_177412_();
    }

    /**
     * Places a streamer desk block at the test-relative position, casts its block entity and
     * claims it for the given owner. The cast assumes that placing the block creates a
     * StreamerDeskEntity.
     */
    private static StreamerDeskEntity desk(GameTestHelper h, BlockPos relative, UUID owner) {
        var pos = h.m_177449_(relative);
        h.m_177100_().m_46597_(pos, Axiom.BLOCK_MAP.get("streamer_desk").get().m_49966_());
        var desk = (StreamerDeskEntity) h.m_177100_().m_7702_(pos);
        desk.claim(owner);
        return desk;
    }

    /**
     * Calls the desk's static tick directly count times, so the test controls progress exactly
     * without waiting for real server ticks.
     */
    private static void work(GameTestHelper h, StreamerDeskEntity desk, int count) {
        for (int t = 0; t < count; t++) {
            StreamerDeskEntity.tick(h.m_177100_(), desk.m_58899_(), desk.m_58900_(), desk);
        }
    }

    @GameTest(m_177046_ = "test_empty")
    public static void streamerPayoutUsesExactPowerPersistsAndRejectsCopiedProgressOrForeignOwners(GameTestHelper h) {
        var owner = player(h);
        var stranger = player(h);
        var desk = desk(h, new BlockPos(4, 3, 4), owner.m_20148_());
        var ledger = EconomyLedger.get(h.m_177100_().m_7654_());
        h.m_246336_(!desk.toggle(stranger) && desk.enabled(),
            "A stranger toggled another player's stream");

        var power = desk.getCapability(ForgeCapabilities.ENERGY, Direction.SOUTH).orElseThrow(AssertionError::new);
        int budget = 38400;
        // A simulated receive must accept the whole budget and leave stored energy at 0, so
        // simulation never changes the desk.
        h.m_246336_(power.receiveEnergy(budget, true) == budget && desk.energy() == 0,
            "Power simulation mutated the desk");
        power.receiveEnergy(budget, false);
        work(h, desk, 600);
        var saved = desk.m_187482_();

        // Reload is real block-entity persistence.  The copy also
        // proves that equal progress cannot be redeemed by a second desk.
        var restored = new StreamerDeskEntity(desk.m_58899_(), desk.m_58900_());
        restored.m_142339_(h.m_177100_());
        restored.m_142466_(saved);
        // The restored desk must have progress 600, energy 38400 / 2 = 19200 and the original
        // owner, and it must refuse the stranger.
        h.m_246336_(restored.progress() == 600
            && restored.energy() == budget / 2 && restored.permits(owner) && !restored.permits(stranger),
            "Reload lost paid progress, energy or ownership");
        var duplicate = new StreamerDeskEntity(desk.m_58899_(), desk.m_58900_());
        duplicate.m_142339_(h.m_177100_());
        duplicate.m_142466_(saved);
        work(h, restored, 600);
        // Six hundred more ticks bring the restored desk to 1200. It pays exactly 1 credit, drains
        // to 0 FE and resets its progress to 0.
        h.m_246336_(ledger.account(owner.m_20148_()).balance == 1 && restored.energy() == 0
            && restored.progress() == 0, "Stream did not exchange exactly38400FE for1CR");
        work(h, duplicate, 600);
        // The duplicate also reaches 1200 from the same saved state, but the owner's balance stays
        // 1. Because no payout was accepted, its progress stays at 1200 instead of resetting.
        h.m_246336_(ledger.account(owner.m_20148_()).balance == 1
            && duplicate.progress() == 1200
            && duplicate.energy() == 0, "Copied paid progress duplicated the owner's payout");

        // Saved deduplication rejects a reused streamer/tick after the
        // SavedData object itself is reloaded.
        var income = StreamerIncome.get(h.m_177100_().m_7654_());
        // Saving the income data and loading it into a new object must keep its deduplication
        // record. Paying the same owner again at the current game time is then refused and the
        // balance stays 1.
        var reload = StreamerIncome.load(income.m_7176_(new CompoundTag()));
        h.m_246336_(!reload.pay(h.m_177100_().m_7654_(), owner.m_20148_(), h.m_177100_().m_46467_())
            && ledger.account(owner.m_20148_()).balance == 1,
            "Payout deduplication was lost after world data reload");

        // A second desk owned by the stranger, funded with the same budget and run for one PERIOD,
        // must pay the stranger exactly 1 credit. This shows that deduplication is per owner and
        // does not block everyone.
        var second = desk(h, new BlockPos(9, 3, 4), stranger.m_20148_());
        second.getCapability(ForgeCapabilities.ENERGY).orElseThrow(AssertionError::new)
            .receiveEnergy(budget, false);
        work(h, second, StreamerDeskEntity.PERIOD);
        h.m_246336_(ledger.account(stranger.m_20148_()).balance == 1,
            "Distinct owners cannot receive their own stream income");

        // Rotating the model must immediately revoke the previously obtained
        // SOUTH capability; a cached handler cannot retain the old face.
        h.m_177100_().m_7731_(desk.m_58899_(), desk.m_58900_()
            .m_61124_(StreamerDeskBlock.FACING, Direction.EAST), 3);
        h.m_246336_(!power.canReceive() && power.receiveEnergy(100, false) == 0,
            "A cached connector ignored rotation away from the rear port");
        // With the desk facing EAST, energy is offered on the WEST face instead of SOUTH, and a
        // simulated receive of 100 FE must be accepted in full.
        var rotated = desk.getCapability(ForgeCapabilities.ENERGY, Direction.WEST).orElseThrow(AssertionError::new);
        h.m_246336_(rotated.receiveEnergy(100, true) == 100,
            "Rotated rear connector no longer accepted FE");

        // The capability is fetched before the block is removed, so the check that follows proves
        // removal invalidates handles that were already obtained.
        var cap = desk.getCapability(ForgeCapabilities.ENERGY);
        h.m_177100_().m_7471_(desk.m_58899_(), false);
        h.m_246336_(!cap.isPresent() && !rotated.canReceive()
            && rotated.receiveEnergy(100, false) == 0, "Removed desk left a live cached automation handler");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "test_empty")
    public static void streamingPausesWithoutPowerRedstoneAndDisabledOwnerSwitch(GameTestHelper h) {
        var owner = player(h);
        var desk = desk(h, new BlockPos(5, 3, 5), owner.m_20148_());
        work(h, desk, 50);
        h.m_246336_(desk.progress() == 0, "Unpowered desk generated progress");

        desk.getCapability(ForgeCapabilities.ENERGY).orElseThrow(AssertionError::new).receiveEnergy(3_200, false);
        h.m_177100_().m_46597_(desk.m_58899_().m_122029_(), Blocks.f_50330_.m_49966_());
        work(h, desk, 50);
        h.m_246336_(desk.progress() == 0 && desk.energy() == 3_200,
            "Redstone stopped neither streaming nor power draw");

        h.m_177100_().m_7471_(desk.m_58899_().m_122029_(), false);
        desk.toggle(owner);
        work(h, desk, 20);
        h.m_246336_(desk.progress() == 0 && desk.energy() == 3_200,
            "Disabled streaming still spent power");
        desk.toggle(owner);
        work(h, desk, 10);
        h.m_246336_(desk.progress() == 10
            && desk.energy() == 3_200 - 32 * 10, "Paid streaming failed to resume");
        h.m_177412_();
    }

    private static void placeRuinChunks(ServerLevel level,
            RuinedComplexPiece piece, long seed) {
        // Place the piece once per chunk it crosses, clipped to that chunk's
        // full column so rotated placement stays bounded.
        var bounds = piece.m_73547_();
        // Shifting by 4 turns block coordinates into chunk coordinates. For example, x from 37 to
        // 70 covers chunks 2 to 4. Each chunk is loaded and then placed with its own clip box.
        for (int z = bounds.m_162398_() >> 4; z <= bounds.m_162401_() >> 4; z++) {
            for (int x = bounds.m_162395_() >> 4; x <= bounds.m_162399_() >> 4; x++) {
                var chunk = new ChunkPos(x, z);
                level.m_6325_(x, z);
                var clip = new BoundingBox(chunk.m_45604_(), level.m_141937_(),
                    chunk.m_45605_(), chunk.m_45608_(), level.m_151558_() - 1,
                    chunk.m_45609_());
                // The random source is seeded with the given seed xor the packed chunk position.
                // This gives each chunk a repeatable seed that differs from its neighbours.
                piece.m_213694_(level, level.m_215010_(), level.m_7726_().m_8481_(),
                    RandomSource.m_216335_(seed ^ chunk.m_45588_()), clip, chunk, bounds.m_162394_());
            }
        }
    }

    /** Both registered structures must place their loot chest and themed
     * spawner at positions that rotate with the placed piece, and replaying a
     * saved piece must not refill an opened chest. */
    @GameTest(m_177046_ = "test_plant")
    public static void registeredStructuresPlaceRotatedLootAndThemedSpawnersWithoutRefillingOnReplay(GameTestHelper h) {
        var level = h.m_177100_();
        // Both ids must exist as a RuinedComplexStructure in the structure registry and also as an
        // entry in the structure set registry.
        var registry = level.m_9598_().m_175515_(Registries.f_256944_);
        var sets = level.m_9598_().m_175515_(Registries.f_256998_);
        for (String id : new String[] {"abandoned_laboratory", "industrial_ruin"}) {
            h.m_246336_(registry.m_7745_(new ResourceLocation("axiom", id)) instanceof RuinedComplexStructure
                && sets.m_7804_(new ResourceLocation("axiom", id)), "Natural structure registration is missing: " + id);
        }

        int iteration = 0;
        // Covers two themes times four facings, eight placements in all, each at the same origin
        // with its own seed from 116 to 123.
        for (boolean lab : new boolean[] {true, false}) {
            for (var direction : new Direction[] {Direction.SOUTH, Direction.EAST,
                Direction.NORTH, Direction.WEST}) {
                var origin = h.m_177449_(new BlockPos(50, 4, 50));
                var piece = new RuinedComplexPiece(origin, direction, lab);
                var bounds = piece.m_73547_();
                // The piece's whole bounding box is set to air first, so blocks from the previous
                // rotation cannot satisfy this iteration's checks.
                for (var pos : BlockPos.m_121976_(bounds.m_162395_(), bounds.m_162396_(),
                    bounds.m_162398_(), bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_())) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                }
                placeRuinChunks(level, piece, 116L + iteration++);

                h.m_246336_(piece.chestMask() == 3 && piece.spawnerMask() == 3,
                    "Rotated piece lost its loot or monster stations");
                // Local piece coordinates are converted to world positions through the piece, so
                // the same local point follows each rotation. The chest must carry a LootTable tag
                // rather than pre-filled items.
                var chest = (ChestBlockEntity) level.m_7702_(piece.local(3, 1, 16));
                h.m_246336_(chest != null && chest.m_187482_().m_128441_("LootTable"),
                    "Generated chest has no real loot table");
                // Putting 7 items in slot 0 marks the chest as already opened, so the replay below
                // can detect a refill.
                chest.m_6836_(0, new ItemStack(Items.f_42415_, 7));
                var spawner = (SpawnerBlockEntity) level.m_7702_(piece.local(7, 1, 16));
                // The spawner logic is saved to NBT so the entity id inside SpawnData can be
                // compared with the theme's expected monster.
                var n = spawner.m_59801_().m_186381_(new CompoundTag());
                h.m_246336_(n.m_128469_("SpawnData").m_128469_("entity").m_128461_("id")
                    .equals("axiom:" + (lab ? "lab_mutant" : "security_sentinel")),
                    "Themed spawner contains the wrong entity");

                var saved = piece.m_192644_(StructurePieceSerializationContext.m_192770_(level));
                var restored = new RuinedComplexPiece(saved);
                // The piece is rebuilt from its saved tag and placed again with a different seed.
                // The chest read fresh from the level and the earlier chest handle must both still
                // hold the 7 inserted items.
                placeRuinChunks(level, restored, 998L);
                h.m_246336_(((ChestBlockEntity) level.m_7702_(piece.local(3, 1, 16)))
                    .m_8020_(0).m_150930_(Items.f_42415_)
                    && chest.m_8020_(0).m_41613_() == 7,
                    "Replaying a saved piece refilled or erased an opened chest");
            }
        }
        h.m_177412_();
    }

    /** Delegates to the shared themed-monster combat scenario. */
    @GameTest(m_177046_ = "test_empty")
    public static void themedMonstersHaveRealAttacksAndSentinelCannotShootThroughWalls(GameTestHelper h) {
        // All scenario logic lives in AnomalyGameTests.legacyMonstersCombat; this method only
        // registers it with the empty template in this class.
        AnomalyGameTests.legacyMonstersCombat(h);
    }
}
