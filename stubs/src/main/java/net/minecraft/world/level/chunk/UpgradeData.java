// Stand-in for Minecraft net.minecraft.world.level.chunk.UpgradeData: members this mod calls, plain behaviour.
package net.minecraft.world.level.chunk;

/** Old-format fix-ups for a chunk; none here. */
public class UpgradeData {
    public static final UpgradeData f_63320_ = new UpgradeData();

    private UpgradeData() {
    }
}
