// Stand-in for Minecraft's MutableComponent: literal text or a translation key with args, a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) {
        return setStyle(op.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) {
            style = style.applyFormat(f);
        }
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, fallback, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : format());
        for (Component s : siblings) {
            out.append(s.getString());
        }
        return out.toString();
    }

    /** The clickable pieces of this text, "label -> what a click does", as the player's client offers them. */
    public List<String> clickTargets() {
        List<String> out = new ArrayList<>();
        if (style.getClickEvent() != null) {
            String own = key == null ? text : format();
            out.add((own.isBlank() ? getString() : own) + " -> " + switch (style.getClickEvent()) {
                case ClickEvent.RunCommand run -> "run " + run.command();
                case ClickEvent.SuggestCommand suggest -> "suggest " + suggest.command();
                case ClickEvent.OpenUrl url -> "open " + url.uri();
                default -> style.getClickEvent().toString();
            });
        }
        for (Object part : args) {
            if (part instanceof MutableComponent m) {
                out.addAll(m.clickTargets());
            }
        }
        for (Component sibling : siblings) {
            if (sibling instanceof MutableComponent m) {
                out.addAll(m.clickTargets());
            }
        }
        return out;
    }

    // Fills %s / %1$s like Minecraft's translatable text; Component args render as their text.
    private String format() {
        // This stub looks up and parses the pattern again on every getString call, while
        // Minecraft's translatable text caches the parsed pattern until the language changes.
        String pattern = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        StringBuilder out = new StringBuilder();
        Matcher m = ARG.matcher(pattern);
        int next = 0;
        int last = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            if ("%".equals(m.group(2))) {
                out.append('%');
                continue;
            }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (!"s".equals(m.group(2)) || i < 0 || i >= args.length) {
                out.append(m.group());
            } else if (args[i] instanceof Component c) {
                out.append(c.getString());
            } else {
                out.append(args[i]);
            }
        }
        return out.append(pattern.substring(last)).toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
