// Stand-in for Minecraft net.minecraft.network.chat.MutableComponent: members this mod calls, plain behaviour.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    static MutableComponent copyOf(Component c) {
        MutableComponent copy = new MutableComponent(c.m_214077_());
        copy.siblings.addAll(c.m_7360_());
        copy.style = c.m_7383_();
        return copy;
    }

    @Override
    public ComponentContents m_214077_() {
        return contents;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(new MutableComponent(new LiteralContents(text)));
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return m_6270_(style.m_131157_(format));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.siblings.equals(siblings) && m.style.equals(style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, siblings, style);
    }

    @Override
    public String toString() {
        // Minecraft writes any non-empty style and the siblings inside brackets, as style= and
        // siblings=, while this stub leaves style out and prints siblings as a bare list.
        return contents + (siblings.isEmpty() ? "" : siblings.toString());
    }
}
