// Stand-in for Minecraft net.minecraft.network.chat.MutableComponent: members this mod calls, plain behaviour.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent translatable(String key, Object[] args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent copyOf(Component c) {
        MutableComponent copy = c instanceof MutableComponent m ? new MutableComponent(m.literal, m.key, m.args) : literal(c.contentString());
        copy.siblings.addAll(c.m_7360_());
        copy.style = c.m_7383_();
        return copy;
    }

    /** The translation with its %s / %1$s arguments; a template it cannot fill shows as written, as in Minecraft. */
    @Override
    public String contentString() {
        if (key == null) return literal;
        String pattern = Language.m_128107_().m_6834_(key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int last = 0, next = 0;
        while (m.find()) {
            String between = pattern.substring(last, m.start());
            if (between.indexOf('%') >= 0) return pattern;
            out.append(between);
            last = m.end();
            String kind = m.group(2);
            if (kind.equals("%") && m.group(1) == null) {
                out.append('%');
                continue;
            }
            if (!kind.equals("s")) return pattern;
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return pattern;
            out.append(argString(args[index]));
        }
        String rest = pattern.substring(last);
        return rest.indexOf('%') >= 0 ? pattern : out.append(rest).toString();
    }

    private static String argString(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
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
        return m_7220_(literal(text));
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return m_6270_(style.m_131157_(format));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(m.literal, literal) && Objects.equals(m.key, key)
                && Arrays.equals(m.args, args) && m.siblings.equals(siblings) && m.style.equals(style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args), siblings, style);
    }

    @Override
    public String toString() {
        return key != null ? "translation{key='" + key + "', args=" + Arrays.toString(args) + "}" + siblings : "literal{" + literal + "}" + siblings;
    }
}
