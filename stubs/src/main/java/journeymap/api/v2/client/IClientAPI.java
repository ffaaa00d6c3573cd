// Stand-in for JourneyMap API's client API: the overlays on the map, in the order shown.
package journeymap.api.v2.client;

import java.util.ArrayList;
import java.util.List;

import journeymap.api.v2.client.display.PolygonOverlay;

public class IClientAPI {
    private final List<PolygonOverlay> shown = new ArrayList<>();

    public void show(PolygonOverlay overlay) throws Exception {
        shown.add(overlay);
    }

    public void removeAll(String modId) {
        shown.removeIf(overlay -> overlay.getModId().equals(modId));
    }

    public List<PolygonOverlay> getShown() {
        return shown;
    }
}
