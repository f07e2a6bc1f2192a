// Stand-in for Minecraft net.minecraft.world.level.chunk.ChunkStatus: members this mod calls, plain behaviour.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    /**
     * Only four of Minecraft's many statuses exist here.
     */
    public static final ChunkStatus f_62314_ = new ChunkStatus("empty");
    public static final ChunkStatus f_62320_ = new ChunkStatus("liquid_carvers");
    public static final ChunkStatus f_62322_ = new ChunkStatus("features");
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
