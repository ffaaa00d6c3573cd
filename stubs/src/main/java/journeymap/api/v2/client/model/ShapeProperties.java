// Stand-in for JourneyMap API's ShapeProperties: stroke and fill of a shape.
package journeymap.api.v2.client.model;

import java.util.Locale;

public class ShapeProperties {
    private int strokeColor;
    private float strokeOpacity = 1;
    private float strokeWidth = 2;
    private int fillColor;
    private float fillOpacity = 0.5f;

    public ShapeProperties setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public ShapeProperties setStrokeOpacity(float strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
        return this;
    }

    public ShapeProperties setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public ShapeProperties setFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public ShapeProperties setFillOpacity(float fillOpacity) {
        this.fillOpacity = fillOpacity;
        return this;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "stroke #%06X %.2f w%.1f, fill #%06X %.2f",
                strokeColor, strokeOpacity, strokeWidth, fillColor, fillOpacity);
    }
}
