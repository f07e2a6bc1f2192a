// Stand-in for Minecraft net.minecraft.world.phys.shapes.BooleanOp: members this mod calls, plain behaviour.
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    BooleanOp f_82695_ = (a, b) -> a || b;
    BooleanOp f_82689_ = (a, b) -> a && b;
    BooleanOp f_82687_ = (a, b) -> a != b;

    boolean m_82701_(boolean first, boolean second);
}
