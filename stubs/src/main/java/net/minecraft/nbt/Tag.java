// Stand-in for Minecraft net.minecraft.nbt.Tag: members this mod calls, plain behaviour.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte f_178196_ = 3;
    byte f_178202_ = 9;
    byte f_178203_ = 10;
    int f_178206_ = 99;

    byte m_7060_();

    Tag m_6426_();

    void m_6434_(DataOutput out) throws IOException;

    default String m_7916_() {
        return toString();
    }
}
