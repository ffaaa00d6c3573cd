// Stand-in for JourneyMap API's TextProperties: how an overlay label is drawn.
package journeymap.api.v2.client.model;

import java.util.Locale;

public class TextProperties {
    private int color = 0xFFFFFF;
    private int backgroundColor;
    private float backgroundOpacity = 0.7f;
    private float opacity = 1;
    private boolean fontShadow = true;
    private float scale = 1;

    public TextProperties setColor(int color) {
        this.color = color;
        return this;
    }

    public TextProperties setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TextProperties setBackgroundOpacity(float backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
        return this;
    }

    public TextProperties setOpacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public TextProperties setFontShadow(boolean fontShadow) {
        this.fontShadow = fontShadow;
        return this;
    }

    public TextProperties setScale(float scale) {
        this.scale = scale;
        return this;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "text #%06X %.2f on #%06X %.2f, shadow %s, scale %.1f",
                color, opacity, backgroundColor, backgroundOpacity, fontShadow, scale);
    }
}
