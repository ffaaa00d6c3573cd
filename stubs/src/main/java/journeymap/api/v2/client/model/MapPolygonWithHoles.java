// Stand-in for JourneyMap API's MapPolygonWithHoles: an outer ring and the holes in it.
package journeymap.api.v2.client.model;

import java.util.List;

public record MapPolygonWithHoles(MapPolygon hull, List<MapPolygon> holes) {
    @Override
    public String toString() {
        return hull + (holes.isEmpty() ? "" : " with " + holes.size() + " holes");
    }
}
