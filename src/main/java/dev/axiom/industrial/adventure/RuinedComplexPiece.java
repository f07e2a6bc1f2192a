/*
 * Builds one ruined complex, either a laboratory or an industrial ruin, inside a local box of 15
 * by 8 by 21 cells, writing only the blocks that fall in the chunk being generated. Each pass
 * first trims the chunk box, then rebuilds the shell in a fixed rule order where later rules
 * override earlier ones. It then adds furnishings and corner pillars and tries the two chests and
 * the two spawners. A chest or spawner bit is set only after that placement succeeds, is saved
 * with the piece, and stops a later pass from placing it again.
 */
package dev.axiom.industrial.adventure;

import dev.axiom.industrial.Axiom;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** A single ruin generated block by block from the complex footprint: floor, walls, supports,
 * furnishings, loot chests and themed spawners. Chest and spawner placement is tracked in bit
 * masks so each is placed only once across chunks. */
public final class RuinedComplexPiece extends StructurePiece {
    /**
     * Selects the window block, roof coverage, loot table, first spawner entity and spawner theme.
     */
    public final boolean laboratory;
    /**
     * Bit 1 marks the chest at local (3,1,16); bit 2 marks the chest at (11,1,5).
     */
    private final AtomicInteger chests = new AtomicInteger();
    /**
     * Bit 1 marks the spawner at local (7,1,16); bit 2 marks the spawner at (11,1,12).
     */
    private final AtomicInteger spawners = new AtomicInteger();

    public RuinedComplexPiece(BlockPos origin, Direction facing, boolean laboratory) {
            // The box starts at origin and spans local x 0..14, y 0..7 and z 0..20, turned by
            // facing; the generation loops below use the same sizes.
            super(AdventureRegistry.COMPLEX_PIECE.get(), 0,
                    BoundingBox.m_71031_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_(), 0, 0, 0, 15, 8, 21, facing));
            this.laboratory = laboratory;
            m_73519_(facing);
    }

    public RuinedComplexPiece(CompoundTag tag) {
            super(AdventureRegistry.COMPLEX_PIECE.get(), tag);
        laboratory = tag.m_128471_("Laboratory");
        // Masking with 0b11 keeps only the two known bits and drops any other bits in the saved
        // value.
        chests.set(tag.m_128451_("Chests") & 0b11);
        spawners.set(tag.m_128451_("Spawners") & 0b11);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        // These keys must match the ones the tag constructor reads, or chests and spawners that
        // were already placed would be placed again after a reload.
        tag.m_128379_("Laboratory", laboratory);
        tag.m_128405_("Chests", chests.get());
        tag.m_128405_("Spawners", spawners.get());
    }

    /**
     * Maps piece-local coordinates to a world position through the piece's transform. Every
     * chunkBox check for chests, spawners and pillars relies on this mapping.
     */
    public BlockPos local(int x, int y, int z) {
        return m_163582_(x, y, z).m_7949_();
    }

    public int chestMask() {
        return chests.get();
    }

    public int spawnerMask() {
        return spawners.get();
    }

    /**
     * Marks the four y = 1 cells kept for the chests and spawners, so the shell loop never
     * overwrites them.
     */
    private boolean reserved(int x, int y, int z) {
        return y == 1 && ((x == 3 && z == 16) || (x == 11 && z == 5)
                || (x == 7 && z == 16) || (x == 11 && z == 12));
    }

    /**
     * id must be a key in Axiom.BLOCK_MAP; the method returns that block's default state.
     */
    private BlockState part(String id) {
        return Axiom.BLOCK_MAP.get(id).get().m_49966_();
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos origin) {
        // Intersects the given box with this chunk's columns and the level's height range, so
        // every write stays inside one chunk.
        int minX = Math.max(chunkBox.m_162395_(), chunk.m_45604_());
        int maxX = Math.min(chunkBox.m_162399_(), chunk.m_45608_());
        int minZ = Math.max(chunkBox.m_162398_(), chunk.m_45605_());
        int maxZ = Math.min(chunkBox.m_162401_(), chunk.m_45609_());
        int minY = Math.max(chunkBox.m_162396_(), level.m_141937_());
        int maxY = Math.min(chunkBox.m_162400_(), level.m_151558_() - 1);
        // When the intersection is empty, no part of the piece lies in this chunk and the pass
        // ends.
        if (minX > maxX || minY > maxY || minZ > maxZ) return;
        chunkBox = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
        // When the chunk lookup returns null, the whole pass is skipped, including the chest and
        // spawner attempts.
        ChunkAccess target = level.m_6522_(chunk.f_45578_, chunk.f_45579_, ChunkStatus.f_62314_, false);
        if (target == null) return;

        // Each cell starts as f_50016_ and later rules override it in order: floor, walls with
        // windows and doorway, roof, partition, then beams. The top layer, y = 7, keeps the
        // starting state.
        for (int x = 0; x < 15; x++) for (int z = 0; z < 21; z++) for (int y = 0; y < 8; y++) {
            if (reserved(x, y, z)) continue;
            BlockState state = Blocks.f_50016_.m_49966_();
            boolean perimeter = x == 0 || x == 14 || z == 0 || z == 20;
            // The floor uses f_50223_ where (x + z) % 7 == 0, for example x = 3, z = 4, and
            // f_50222_ everywhere else.
            if (y == 0) state = ((x + z) % 7 == 0 ? Blocks.f_50223_ : Blocks.f_50222_).m_49966_();
            else if (perimeter && y <= 5) {
                // Example: x = 0, z = 1, y = 2 gives 0 + 7 + 2 = 9, so that wall block is
                // f_50224_.
                state = ((x * 3 + z * 7 + y) % 9 == 0 ? Blocks.f_50224_
                        : Blocks.f_50222_).m_49966_();
                // Windows fill y 2..3 on the x = 0 and x = 14 walls where z % 5 >= 2, and on the z
                // = 20 wall where x % 5 >= 2. The z = 0 wall gets no windows.
                if (y >= 2 && y <= 3 && (((x == 0 || x == 14) && z % 5 >= 2) || (z == 20 && x % 5 >= 2))) {
                    state = part(laboratory ? "sterile_glass" : "reinforced_window");
                }
                // Opens a doorway 3 wide, at x 6..8 and y 1..3, in the z = 0 wall; y = 0 is left
                // alone because the floor rule handles it.
                if (z == 0 && x >= 6 && x <= 8 && y <= 3) state = Blocks.f_50016_.m_49966_();
            } else if (y == 6 && (laboratory || ((x + z * 3) % 7 < 4) || x == 0 || x == 14 || z == 0 || z == 20)) {
                state = Blocks.f_50405_.m_49966_();
            }
            // Splits the interior at z = 10 and leaves the same 3-wide opening as the front
            // doorway.
            if (z == 10 && x >= 1 && x <= 13 && y >= 1 && y <= 4
                    && !(x >= 6 && x <= 8 && y <= 3)) {
                state = Blocks.f_50183_.m_49966_();
            }
            // Beams at the four inner corners are set last, so no other rule overrides them.
            if ((x == 1 || x == 13) && (z == 1 || z == 19) && y >= 1 && y <= 5) state = part("reinforced_beam");
            m_73434_(level, state, x, y, z, chunkBox);
        }
        // Furnishings are placed after the shell so they replace its cells; each placement is
        // clipped to chunkBox.
        for (int x : new int[]{2, 3, 4}) {
            m_73434_(level, Blocks.f_50470_.m_49966_(), x, 1, 7, chunkBox);
            m_73434_(level, x == 3 ? Blocks.f_50255_.m_49966_() : Blocks.f_50033_.m_49966_(), x, 2, 7, chunkBox);
        }
        m_73434_(level, Blocks.f_50091_.m_49966_(), 12, 1, 3, chunkBox);
        for (int z : new int[]{3, 6, 14, 18}) m_73434_(level, part("ventilation_grille"), 14, 4, z, chunkBox);
        m_73434_(level, Blocks.f_50682_.m_49966_(), 7, 5, 4, chunkBox);

        // Corner supports extend downward until they reach solid ground.
        for (int x : new int[]{0, 14}) for (int z : new int[]{0, 20}) for (int below = 1; below <= 6; below++) {
            // Pillars reach at most six cells below local y 0 under the four outer corners. A cell
            // outside this chunk or below the level's lower bound is skipped, but the search keeps
            // going down.
            BlockPos pillar = local(x, -below, z);
            if (chunkBox.m_71051_(pillar) && pillar.m_123342_() >= level.m_141937_()) {
                // The search stops at the first block for which m_280296_ holds, so a pillar ends
                // on the ground and never replaces it.
                if (level.m_8055_(pillar).m_280296_()) break;
                level.m_7731_(pillar, Blocks.f_50222_.m_49966_(), 2);
            }
        }

        ResourceLocation loot = new ResourceLocation("axiom",
                "chests/" + (laboratory ? "abandoned_laboratory" : "industrial_ruin"));
        // The bit is set only when the chest call returns true, so a failed attempt leaves the bit
        // clear for another try.
        if ((chests.get() & 1) == 0 && chunkBox.m_71051_(local(3, 1, 16))
                && m_213787_(level, chunkBox, random, 3, 1, 16, loot)) chests.getAndUpdate(value -> value | 1);
        if ((chests.get() & 2) == 0 && chunkBox.m_71051_(local(11, 1, 5))
                && m_213787_(level, chunkBox, random, 11, 1, 5, loot)) chests.getAndUpdate(value -> value | 2);
        // The first spawner's entity depends on laboratory; the second always starts with
        // SENTINEL.
        spawn(level, chunkBox, random, target, 7, 1, 16, 1, laboratory);
        spawn(level, chunkBox, random, target, 11, 1, 12, 2, false);
        target.m_8092_(true);
    }

    /**
     * Places one spawner at most once. It returns early when the bit is already set or pos lies
     * outside chunkBox, and it sets the bit only if a SpawnerBlockEntity is found at pos.
     */
    private void spawn(WorldGenLevel level, BoundingBox chunkBox, RandomSource random, ChunkAccess target,
            int x, int y, int z, int bit, boolean lead) {
        BlockPos pos = local(x, y, z);
        if ((spawners.get() & bit) != 0 || !chunkBox.m_71051_(pos)) return;
        m_73434_(level, Blocks.f_50085_.m_49966_(), x, y, z, chunkBox);
        if (level.m_7702_(pos) instanceof SpawnerBlockEntity spawner) {
            spawner.m_59801_().m_253197_(lead ? AdventureRegistry.MUTANT.get() : AdventureRegistry.SENTINEL.get(), null, random, pos);
            // Saves the spawner's current settings into a tag, overrides the listed keys, then
            // loads the tag back, so every other setting keeps its value.
            CompoundTag nbt = spawner.m_59801_().m_186381_(new CompoundTag());
            nbt.m_128376_("MinSpawnDelay", (short) 500);
            nbt.m_128376_("MaxSpawnDelay", (short) 900);
            nbt.m_128376_("SpawnCount", (short) 2);
            nbt.m_128376_("MaxNearbyEntities", (short) 4);
            nbt.m_128376_("RequiredPlayerRange", (short) 12);
            nbt.m_128365_("SpawnPotentials", themedPotentials(laboratory));
            spawner.m_59801_().m_151328_(null, pos, nbt);
            target.m_8092_(true);
            spawners.getAndUpdate(value -> value | bit);
        }
    }

    /**
     * Builds one entry per id in the form {weight, data: {entity: {id}}}, with each id prefixed by
     * the axiom namespace.
     */
    private static ListTag themedPotentials(boolean laboratory) {
        ListTag potentials = new ListTag();
        String[] ids = laboratory ? new String[]{"lab_mutant", "spore_carrier"}
                : new String[]{"security_sentinel", "scrap_crawler", "arc_warden"};
        // Weights pair with ids by index: 7 and 3 out of 10 for a laboratory, otherwise 6, 3 and 1
        // out of 10, so arc_warden is picked once in ten draws.
        int[] weights = laboratory ? new int[]{7, 3} : new int[]{6, 3, 1};
        for (int i = 0; i < ids.length; i++) {
            CompoundTag entity = new CompoundTag();
            entity.m_128359_("id", "axiom:" + ids[i]);
            CompoundTag data = new CompoundTag();
            data.m_128365_("entity", entity);
            CompoundTag potential = new CompoundTag();
            potential.m_128405_("weight", weights[i]);
            potential.m_128365_("data", data);
            potentials.add(potential);
        }
        return potentials;
    }
}
