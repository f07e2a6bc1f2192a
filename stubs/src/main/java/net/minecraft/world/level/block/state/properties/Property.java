// Stand-in for Minecraft Property: members this mod calls, plain behaviour.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String m_61708_() { return name; }

    public Class<T> m_61709_() { return clazz; }

    public abstract Collection<T> m_6908_();

    public abstract String m_6940_(T value);

    public Optional<T> m_6215_(String text) {
        for (T value : m_6908_()) if (m_6940_(value).equals(text)) return Optional.of(value);
        return Optional.empty();
    }

    @Override public boolean equals(Object other) {
        return other instanceof Property<?> property && clazz == property.clazz && name.equals(property.name)
                && m_6908_().equals(property.m_6908_());
    }

    @Override public int hashCode() { return 31 * clazz.hashCode() + name.hashCode(); }

    @Override public String toString() { return name; }
}
