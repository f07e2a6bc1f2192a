/*
 * Checks what the mod does as the test server starts: its blocks, items and block entities are
 * registered, a first login hands out one field manual, and the /axiom commands answer. Every test
 * runs against the host server and player that HostTest prepares. Commands go through run(), and
 * the replies are read back from the player's received list with last(), key() and args(). A fresh
 * login with the same name stands in for a returning player.
 */
package dev.axiom.industrial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.axiom.industrial.commerce.TradeBlock;
import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.energy.BatteryItem;
import dev.axiom.industrial.logistics.LogisticsBlock;
import dev.axiom.industrial.logistics.PipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.GlassBlock;

import org.junit.jupiter.api.Test;

/** The jobs of the server start: the mod loads, the login welcome and the /axiom commands. */
class ServerStartTest extends HostTest {

    /**
     * Sends the command as the player and returns the dispatcher's result. The tests expect 1 when
     * a command succeeds and 0 when it is refused.
     */
    private int run(String command) {
        return server.m_129892_().performPrefixedCommand(player.m_20203_(), command);
    }

    /**
     * Returns the newest message sent to the player. It throws if the player has received nothing
     * yet, so call it only after a command has replied.
     */
    private Component last() {
        return player.received.get(player.received.size() - 1);
    }

    /**
     * Gives the translation key of a translatable component, or null for anything else. A null key
     * never equals a literal key, so a stream match simply skips plain-text messages.
     */
    private static String key(Object message) {
        return message instanceof Component c && c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : null;
    }

    /**
     * Returns the format arguments of a translatable message. A message with any other contents
     * fails the cast.
     */
    private static Object[] args(Component message) {
        return ((TranslatableContents) message.m_214077_()).m_237523_();
    }

    /**
     * Adds up the counts of every inventory slot that holds the field manual. Two manuals stacked
     * in one slot count as 2.
     */
    private static int manuals(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) if (p.m_150109_().m_8020_(i).m_150930_(Axiom.ITEM_MAP.get("field_manual").get())) n += p.m_150109_().m_8020_(i).m_41613_();
        return n;
    }

    @Test
    void modRegistersEveryContentIdWithTheClassItsKindPicks() {
        for (var d : Content.BLOCKS) assertTrue(BuiltInRegistries.f_256975_.m_7804_(new ResourceLocation(Axiom.ID, d.id())), d.id());
        for (var d : Content.ITEMS) assertTrue(BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation(Axiom.ID, d.id())), d.id());
        // Each block also has an item, so the item map holds one entry per block plus one per
        // plain item.
        assertEquals(Content.BLOCKS.size() + Content.ITEMS.size(), Axiom.ITEM_MAP.size());
        assertInstanceOf(MachineBlock.class, Axiom.BLOCK_MAP.get("crusher").get());
        assertEquals(80, ((CableBlock) Axiom.BLOCK_MAP.get("energy_cable").get()).ampLimit());
        assertEquals(1600, ((CableBlock) Axiom.BLOCK_MAP.get("busbar_cable").get()).ampLimit());
        assertInstanceOf(ThermalDuctBlock.class, Axiom.BLOCK_MAP.get("thermal_duct").get());
        assertTrue(((TradeBlock) Axiom.BLOCK_MAP.get("grid_export_meter").get()).meter);
        assertFalse(((TradeBlock) Axiom.BLOCK_MAP.get("trade_computer").get()).meter);
        assertInstanceOf(DropExperienceBlock.class, Axiom.BLOCK_MAP.get("tin_ore").get());
        // Ores are not all the same class; this one is registered without the experience-dropping
        // block type.
        assertFalse(Axiom.BLOCK_MAP.get("tatyrzhiy_ore").get() instanceof DropExperienceBlock);
        assertInstanceOf(GlassBlock.class, Axiom.BLOCK_MAP.get("reactor_glass").get());
        assertInstanceOf(PipeBlock.class, Axiom.BLOCK_MAP.get("item_pipe").get());
        assertInstanceOf(LogisticsBlock.class, Axiom.BLOCK_MAP.get("fluid_pump").get());
        assertInstanceOf(CommerceDecorBlock.class, Axiom.BLOCK_MAP.get("factory_window").get());
        assertInstanceOf(BatteryItem.class, Axiom.ITEM_MAP.get("energy_battery").get());
        assertInstanceOf(ManualItem.class, Axiom.ITEM_MAP.get("field_manual").get());
        // Block-entity types are joined: placing a machine, a port and a pipe creates their entities.
        var level = server.m_129783_();
        // Sets the block states directly, so any entity that appears must come from the
        // block-entity types bound to these blocks.
        level.m_46597_(new BlockPos(0, 64, 0), Axiom.BLOCK_MAP.get("crusher").get().m_49966_());
        level.m_46597_(new BlockPos(4, 64, 0), Axiom.BLOCK_MAP.get("reactor_port").get().m_49966_());
        level.m_46597_(new BlockPos(8, 64, 0), Axiom.BLOCK_MAP.get("item_pipe").get().m_49966_());
        assertInstanceOf(MachineEntity.class, level.m_7702_(new BlockPos(0, 64, 0)));
        assertInstanceOf(ReactorPortEntity.class, level.m_7702_(new BlockPos(4, 64, 0)));
        assertTrue(level.m_7702_(new BlockPos(8, 64, 0)) instanceof dev.axiom.industrial.logistics.LogisticsEntity);
        // The host runs on EXPERT, and the status and difficulty tests below rely on that.
        assertEquals(Difficulty.EXPERT, Axiom.DIFFICULTY.get());
    }

    @Test
    void firstLoginGivesOneManualAndASecondLoginNone() {
        // The host's own login already ran before the test, so exactly one manual is here.
        assertEquals(1, manuals(player));
        // This boolean in the persisted player data marks that the manual was given, and the
        // second login reads it.
        assertTrue(player.getPersistentData().m_128469_("PlayerPersisted").m_128471_("axiom_manual"));
        assertTrue(player.received.stream().anyMatch(m -> "message.axiom.manual_received".equals(key(m))));
        server.m_6846_().logout(player);
        // Logging in again by the same profile name builds a new player object, which reloads the
        // saved data and checks the flag.
        ServerPlayer again = server.m_6846_().login(player.m_36316_().getName());
        assertEquals(1, manuals(again));
        assertTrue(again.received.stream().noneMatch(m -> "message.axiom.manual_received".equals(key(m))));
    }

    @Test
    void guideGivesAManualEveryTime() {
        assertEquals(1, run("/axiom guide"));
        assertEquals(1, run("/axiom guide"));
        // 3 = 1 from the first login + 1 for each of the two guide commands.
        assertEquals(3, manuals(player));
    }

    @Test
    void statusReportsVersionDifficultyAndProcesses() {
        assertEquals(1, run("/axiom status"));
        assertEquals("message.axiom.status", key(last()));
        Object[] args = args(last());
        assertEquals("1.0.0", args[0]);
        assertEquals("difficulty.axiom.expert", key(args[1]));
        // The third argument is the number of registered processes, passed as a plain number and
        // not as text.
        assertEquals(Content.PROCESSES.size(), args[2]);
    }

    @Test
    void progressionReportsTheEndGate() {
        assertEquals(1, run("/axiom progression"));
        // The command's reply must render exactly like the progression status built for this
        // player.
        assertEquals(IndustrialProgression.status(player).getString(), last().getString());
        assertTrue(last().getString().contains("Энд закрыт"));
    }

    @Test
    void difficultyReportsTheLockAndFails() {
        // Refused, the command returns 0, but it still sends the locked message naming the current
        // difficulty.
        assertEquals(0, run("/axiom difficulty"));
        assertEquals("message.axiom.difficulty_locked", key(last()));
        assertEquals("difficulty.axiom.expert", key(args(last())[0]));
        Component shown = last();
        // The rendered text must not show the raw key, so the translation has to resolve to a real
        // string.
        assertFalse(shown.getString().contains("message.axiom"));
    }
}
