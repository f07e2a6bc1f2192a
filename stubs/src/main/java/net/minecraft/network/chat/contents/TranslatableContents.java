// Stand-in for Minecraft net.minecraft.network.chat.contents.TranslatableContents: members this mod calls, plain behaviour.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String m_237508_() {
        return key;
    }

    public Object[] m_237523_() {
        return args;
    }

    /** The translation with its %s / %1$s arguments; a template it cannot fill shows as written, as in Minecraft. */
    @Override
    public String resolve() {
        // The template is looked up and parsed again on every call here, while Minecraft keeps the
        // parsed parts until the language changes.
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
            out.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
        }
        String rest = pattern.substring(last);
        return rest.indexOf('%') >= 0 ? pattern : out.append(rest).toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
