// Stand-in for Minecraft BlockStateProperties: members this mod calls, plain behaviour.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final BooleanProperty f_61366_ = BooleanProperty.m_61465_("up");
    public static final BooleanProperty f_61367_ = BooleanProperty.m_61465_("down");
    public static final BooleanProperty f_61368_ = BooleanProperty.m_61465_("north");
    public static final BooleanProperty f_61369_ = BooleanProperty.m_61465_("east");
    public static final BooleanProperty f_61370_ = BooleanProperty.m_61465_("south");
    public static final BooleanProperty f_61371_ = BooleanProperty.m_61465_("west");
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");
    public static final DirectionProperty f_61372_ = DirectionProperty.m_156018_("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    public static final DirectionProperty f_61374_ = DirectionProperty.m_156018_("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    public static final DirectionProperty f_61373_ = DirectionProperty.m_156018_("facing",
            Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final IntegerProperty f_61409_ = IntegerProperty.m_61631_("age", 0, 7);
    public static final IntegerProperty f_61422_ = IntegerProperty.m_61631_("level", 0, 15);
    public static final IntegerProperty f_61423_ = IntegerProperty.m_61631_("moisture", 0, 7);
    public static final BooleanProperty f_61434_ = BooleanProperty.m_61465_("falling");
    public static final IntegerProperty f_61420_ = IntegerProperty.m_61631_("level", 1, 8);
    public static final EnumProperty<ChestType> f_61394_ = EnumProperty.m_61587_("type", ChestType.class);
    public static final EnumProperty<RailShape> f_61557_ = EnumProperty.m_61587_("shape", RailShape.class);
    public static final EnumProperty<RailShape> f_61558_ = EnumProperty.m_61594_("shape", RailShape.class,
            shape -> shape.ordinal() < 6);
}
