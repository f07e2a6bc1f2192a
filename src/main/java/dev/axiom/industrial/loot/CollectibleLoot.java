/*
 * Queues the codecs of two global loot modifiers, the pear and mining-bonus ones, in a deferred
 * register under the "axiom" namespace; the static block adds both entries when the class loads,
 * and register attaches the register to an event bus so the entries are created when that bus
 * fires registry events.
 */
package dev.axiom.industrial.loot;

import com.mojang.serialization.Codec;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/** Registers the codecs of the mod's global loot modifiers: pears from leaves
 *  and the mining collectible. */
public final class CollectibleLoot {
    private static final DeferredRegister<Codec<? extends IGlobalLootModifier>> MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "axiom");

    static {
        MODIFIERS.register("pear_from_leaves", () -> PearLootModifier.CODEC);
        MODIFIERS.register("mining_collectible", () -> MiningBonusLootModifier.CODEC);
    }

    /**
     * Both codecs are already queued by the static block, so this only has to be called once with
     * the bus before registries are built.
     */
    public static void register(IEventBus bus) {
        MODIFIERS.register(bus);
    }

    private CollectibleLoot() {}
}
