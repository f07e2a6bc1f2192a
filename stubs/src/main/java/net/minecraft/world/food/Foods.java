// Stand-in for Minecraft Foods: members this mod calls, plain behaviour.
package net.minecraft.world.food;

public final class Foods {
    public static final FoodProperties f_38810_ = new FoodProperties.Builder().m_38760_(4).m_38758_(0.3F).m_38767_();

    private Foods() {}
}
