/*
 * Checks that the removal handler on the real Forge event bus ignores exactly the six removed
 * axiom items and nothing else. Each mapping is a subclass that records its ignore() call, so
 * after posting a built event the test reads the flags. A second event on the block registry
 * confirms that a block with a removed item's path is left alone.
 */
package dev.axiom.industrial.testing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

@GameTestHolder("axiom")
@PrefixGameTestTemplate(false)
public final class RemovedEquipmentGameTests {
    private static final class ObservedMapping<T> extends MissingMappingsEvent.Mapping<T> {
        boolean ignored;
        ObservedMapping(net.minecraftforge.registries.IForgeRegistry<T> registry, String namespace, String path) {
            // The same registry fills both registry arguments and the numeric id is 0; the key is
            // built from the namespace and path.
            super(registry, registry, new ResourceLocation(namespace, path), 0);
        }
        /**
         * Records the call and still runs the normal ignore action.
         */
        @Override public void ignore() { ignored = true; super.ignore(); }
    }

    @GameTest(m_177046_ = "test_empty")
    public static void migrationIgnoresOnlyRemovedAxiomItemsOnActualForgeBus(GameTestHelper helper) {
        ArrayList<ObservedMapping<Item>> removed = new ArrayList<>();
        for (String id : List.of("industrial_pistol", "industrial_carbine", "industrial_shotgun", "pistol_cartridge", "rifle_cartridge", "shotgun_shell"))
            removed.add(new ObservedMapping<>(ForgeRegistries.ITEMS, "axiom", id));
        // Three controls follow: a removed path under another namespace, an unknown axiom id, and
        // another axiom id outside the removed list; none may be ignored.
        ObservedMapping<Item> otherMod = new ObservedMapping<>(ForgeRegistries.ITEMS, "another_mod", "industrial_pistol");
        ObservedMapping<Item> unrelated = new ObservedMapping<>(ForgeRegistries.ITEMS, "axiom", "unrelated_missing_item");
        ObservedMapping<Item> builder = new ObservedMapping<>(ForgeRegistries.ITEMS, "axiom", "creative_structure_gun");
        ArrayList<MissingMappingsEvent.Mapping<?>> mappings = new ArrayList<>(); mappings.addAll(removed); mappings.add(otherMod); mappings.add(unrelated); mappings.add(builder);

        // Posted on MinecraftForge.EVENT_BUS, so whatever handlers are actually subscribed there
        // will run.
        MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(Registries.f_256913_, ForgeRegistries.ITEMS, mappings));

        for (ObservedMapping<Item> entry : removed) helper.m_246336_(entry.ignored, "Removed item was not handled: " + entry.getKey());
        helper.m_246336_(!otherMod.ignored && !unrelated.ignored && !builder.ignored, "Removal handler suppressed an unrelated missing mapping");
        // A removed item's path on the block registry shows the handler must check the registry,
        // not only the name.
        ObservedMapping<Block> block = new ObservedMapping<>(ForgeRegistries.BLOCKS, "axiom", "industrial_pistol");
        MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(Registries.f_256747_, ForgeRegistries.BLOCKS, List.of(block)));
        helper.m_246336_(!block.ignored, "Removal handler incorrectly handled a block registry entry");
        helper.m_177412_();
    }

    /**
     * The class holds only static tests, so it is never instantiated.
     */
    private RemovedEquipmentGameTests() { }
}
