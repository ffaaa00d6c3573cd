// Stand-in for JourneyMap API's PolygonOverlay: a filled polygon (with holes) on the map of one dimension.
package journeymap.api.v2.client.display;

import java.util.List;

import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.MapPolygonWithHoles;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.model.TextProperties;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class PolygonOverlay {
    private final String modId;
    private final ResourceKey<Level> dimension;
    private final ShapeProperties shapeProperties;
    private final MapPolygonWithHoles polygon;
    private TextProperties textProperties;
    private String title;
    private String label;
    private int minZoom;
    private int maxZoom = 8;
    private int displayOrder;

    public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties,
            MapPolygonWithHoles polygon) {
        this.modId = modId;
        this.dimension = dimension;
        this.shapeProperties = shapeProperties;
        this.polygon = polygon;
    }

    public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties,
            MapPolygon polygon) {
        this(modId, dimension, shapeProperties, new MapPolygonWithHoles(polygon, List.of()));
    }

    public String getModId() {
        return modId;
    }

    public PolygonOverlay setMinZoom(int minZoom) {
        this.minZoom = minZoom;
        return this;
    }

    public PolygonOverlay setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        return this;
    }

    public PolygonOverlay setTitle(String title) {
        this.title = title;
        return this;
    }

    public PolygonOverlay setLabel(String label) {
        this.label = label;
        return this;
    }

    public PolygonOverlay setTextProperties(TextProperties textProperties) {
        this.textProperties = textProperties;
        return this;
    }

    public PolygonOverlay setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
        return this;
    }

    @Override
    public String toString() {
        return title + (label == null ? "" : " [" + label + "]") + " in " + dimension.identifier() + ": " + polygon
                + "; " + shapeProperties + (textProperties == null ? "" : "; " + textProperties)
                + "; zoom " + minZoom + ".." + maxZoom + ", order " + displayOrder;
    }
}
