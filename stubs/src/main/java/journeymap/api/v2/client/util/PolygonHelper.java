// Stand-in for JourneyMap API's PolygonHelper: turns an AWT Area into outer rings, each with the holes inside it.
package journeymap.api.v2.client.util;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.MapPolygonWithHoles;
import net.minecraft.core.BlockPos;

public final class PolygonHelper {
    private PolygonHelper() {
    }

    public static List<MapPolygonWithHoles> createPolygonFromArea(Area area, int y) {
        // Collect the closed rings of the area outline.
        List<List<double[]>> rings = new ArrayList<>();
        List<double[]> ring = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
            int seg = it.currentSegment(c);
            if (seg == PathIterator.SEG_MOVETO && !ring.isEmpty()) {
                rings.add(ring);
                ring = new ArrayList<>();
            }
            if (seg == PathIterator.SEG_CLOSE) {
                rings.add(ring);
                ring = new ArrayList<>();
            } else {
                ring.add(new double[] {c[0], c[1]});
            }
        }
        if (!ring.isEmpty()) {
            rings.add(ring);
        }
        rings.removeIf(r -> r.size() < 3);
        if (rings.isEmpty()) {
            return List.of();
        }
        // Outer rings turn the same way as the largest ring, holes the other way.
        rings.sort((a, b) -> Double.compare(Math.abs(signedArea(b)), Math.abs(signedArea(a))));
        boolean outerSign = signedArea(rings.get(0)) > 0;
        Map<List<double[]>, List<MapPolygon>> hulls = new LinkedHashMap<>();
        List<List<double[]>> holes = new ArrayList<>();
        for (List<double[]> r : rings) {
            if (signedArea(r) > 0 == outerSign) {
                hulls.put(r, new ArrayList<>());
            } else {
                holes.add(r);
            }
        }
        // Each hole belongs to the smallest outer ring around a point just inside it.
        for (List<double[]> hole : holes) {
            double[] inside = pointInside(hole);
            List<double[]> owner = null;
            for (List<double[]> hull : hulls.keySet()) {
                if (path(hull).contains(inside[0], inside[1])
                        && (owner == null || Math.abs(signedArea(hull)) < Math.abs(signedArea(owner)))) {
                    owner = hull;
                }
            }
            if (owner != null) {
                hulls.get(owner).add(polygon(hole, y));
            }
        }
        List<MapPolygonWithHoles> result = new ArrayList<>();
        hulls.forEach((hull, inner) -> result.add(new MapPolygonWithHoles(polygon(hull, y), inner)));
        return result;
    }

    private static double signedArea(List<double[]> ring) {
        double sum = 0;
        for (int i = 0; i < ring.size(); i++) {
            double[] a = ring.get(i);
            double[] b = ring.get((i + 1) % ring.size());
            sum += a[0] * b[1] - b[0] * a[1];
        }
        return sum / 2;
    }

    private static Path2D.Double path(List<double[]> ring) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(ring.get(0)[0], ring.get(0)[1]);
        for (int i = 1; i < ring.size(); i++) {
            path.lineTo(ring.get(i)[0], ring.get(i)[1]);
        }
        path.closePath();
        return path;
    }

    /** A point a hair off the middle of the first edge, on the side inside the ring. */
    private static double[] pointInside(List<double[]> ring) {
        double[] a = ring.get(0);
        double[] b = ring.get(1);
        double mx = (a[0] + b[0]) / 2;
        double mz = (a[1] + b[1]) / 2;
        double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
        double nx = -(b[1] - a[1]) / len * 0.01;
        double nz = (b[0] - a[0]) / len * 0.01;
        return path(ring).contains(mx + nx, mz + nz) ? new double[] {mx + nx, mz + nz} : new double[] {mx - nx, mz - nz};
    }

    /** Corner points only: points lying on a straight run are left out. */
    private static MapPolygon polygon(List<double[]> ring, int y) {
        List<BlockPos> points = new ArrayList<>();
        int n = ring.size();
        for (int i = 0; i < n; i++) {
            double[] a = ring.get((i + n - 1) % n);
            double[] p = ring.get(i);
            double[] b = ring.get((i + 1) % n);
            if ((p[0] - a[0]) * (b[1] - p[1]) != (p[1] - a[1]) * (b[0] - p[0])) {
                points.add(new BlockPos((int) Math.round(p[0]), y, (int) Math.round(p[1])));
            }
        }
        return new MapPolygon(points);
    }
}
