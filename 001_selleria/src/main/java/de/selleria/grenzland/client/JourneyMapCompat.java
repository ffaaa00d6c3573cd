/*
 * Draws the border areas held by ClientBorders on the JourneyMap map as polygon overlays, and adds
 * one square per start area in its own colour with its name as label. initialize stores the API
 * and hooks refresh to three triggers: border changes, each mapping start (run on the client
 * thread) and one immediate call. Every refresh removes all overlays of the shared group and
 * rebuilds them. For borders, toArea merges each dimension's cell set into a java.awt Area, and
 * PolygonHelper turns it into polygons with holes at the fixed height MAP_Y. showStartAreas then
 * adds the start areas. A failing overlay is logged and skipped.
 */
package de.selleria.grenzland.client;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.border.DimBorder;
import de.selleria.grenzland.network.StartAreasPayload;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.MapPolygonWithHoles;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.model.TextProperties;
import journeymap.api.v2.client.util.PolygonHelper;
import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.api.v2.common.event.ClientEventRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Zeigt die Grenzland-Flächen in JourneyMap als Polygone an (roter Rand, grüne transparente Füllung),
 * dazu die Startgebiete in ihrer Farbe mit Namen.
 *
 * Alle Overlays teilen sich den Gruppen-Namen "grenzland".
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public class JourneyMapCompat implements IClientPlugin {

    /**
     * Group name shared by every overlay, so that refresh can drop all of them with a single
     * removeAll before redrawing.
     */
    private static final String GROUP = "grenzland";

    /**
     * Set once in initialize; before that it is null, which makes refresh do nothing.
     */
    private IClientAPI api;

    @Override
    public String getModId() {
        return "grenzland";
    }

    @Override
    public void initialize(IClientAPI jmAPI) {
        this.api = jmAPI;
        // neu zeichnen bei jeder Änderung der Grenzen und beim Start der Kartierung
        ClientBorders.onChange(this::refresh);
        // Only the MAPPING_STARTED stage triggers a redraw; other stages are ignored.
        ClientEventRegistry.MAPPING_EVENT.subscribe("grenzland", jmEvent -> {
            if (jmEvent.getStage() == MappingEvent.Stage.MAPPING_STARTED) {
                // auf dem Client-Thread ausführen
                Minecraft.getInstance().execute(this::refresh);
            }
        });
        // Draws the current state at once instead of waiting for the first change or mapping
        // event.
        refresh();
    }

    private void refresh() {
        if (api == null) return;
        // Clearing first keeps overlays from piling up, since every call adds the full set again.
        api.removeAll(GROUP);
        ShapeProperties shape = new ShapeProperties()
                .setStrokeColor(0xFF2020)
                .setStrokeOpacity(0.9f)
                .setStrokeWidth(2.0f)
                .setFillColor(0x40D040)
                .setFillOpacity(0.18f);
        // Counts only overlays that show() accepted; used just for the log line.
        int shown = 0;
        for (var e : ClientBorders.all().entrySet()) {
            Identifier dimId = Identifier.tryParse(e.getKey());
            // Keys that don't parse as an identifier and dimensions without cells are skipped, so
            // toArea never gets an empty set.
            if (dimId == null || e.getValue().isEmpty()) continue;
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, dimId);
            // All cells of one dimension become one Area, so touching strips merge. PolygonHelper
            // may split it into several polygons, each with its own holes, and each gets its own
            // overlay.
            List<MapPolygonWithHoles> polys = PolygonHelper.createPolygonFromArea(toArea(e.getValue()), MAP_Y);
            for (MapPolygonWithHoles poly : polys) {
                PolygonOverlay overlay = new PolygonOverlay(GROUP, dim, shape, poly);
                overlay.setMinZoom(0).setMaxZoom(Integer.MAX_VALUE).setTitle("Grenzland");
                // A failing show only skips this polygon; the others still appear.
                try {
                    api.show(overlay);
                    shown++;
                } catch (Exception ex) {
                    Grenzland.LOGGER.warn("JourneyMap-Fläche konnte nicht angezeigt werden", ex);
                }
            }
        }
        int starts = showStartAreas();
        Grenzland.LOGGER.info("JourneyMap: {} Grenzland-Flächen und {} Startgebiete angezeigt", shown, starts);
    }

    /** Startgebiete als Quadrate in ihrer Farbe, mit dem Namen als Label. */
    private int showStartAreas() {
        ShapeProperties base = new ShapeProperties()
                .setStrokeColor(0xFFD21F).setStrokeOpacity(1.0f).setStrokeWidth(2.0f)
                .setFillColor(0xFFD21F).setFillOpacity(0.28f);
        TextProperties label = new TextProperties()
                .setColor(0xFFFFFF).setBackgroundColor(0x000000).setBackgroundOpacity(0.55f)
                .setOpacity(1.0f).setFontShadow(true).setScale(1.0f);
        // One radius in blocks, used for every home in every dimension.
        int r = ClientBorders.startRadius();
        int shown = 0;
        for (Map.Entry<String, List<StartAreasPayload.Home>> e : ClientBorders.startAreas().entrySet()) {
            Identifier dimId = Identifier.tryParse(e.getKey());
            if (dimId == null) continue;
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, dimId);
            for (StartAreasPayload.Home s : e.getValue()) {
                // Corners are block edges, so the square runs from centre minus r to centre plus r
                // plus one: with r = 2 and x = 10, x0 = 8 and x1 = 13, covering the five blocks 8
                // to 12.
                int x0 = s.x() - r, z0 = s.z() - r, x1 = s.x() + r + 1, z1 = s.z() + r + 1;
                // Homes in the default colour reuse base; any other colour gets new properties
                // with the same opacities and stroke width.
                MapPolygon quad = new MapPolygon(new BlockPos[]{
                        new BlockPos(x0, MAP_Y, z0), new BlockPos(x1, MAP_Y, z0),
                        new BlockPos(x1, MAP_Y, z1), new BlockPos(x0, MAP_Y, z1)});
                // Standardfarbe teilt sich die vorbereiteten Eigenschaften
                ShapeProperties color = s.color() == 0xFFD21F ? base : new ShapeProperties()
                        .setStrokeColor(s.color()).setStrokeOpacity(1.0f).setStrokeWidth(2.0f)
                        .setFillColor(s.color()).setFillOpacity(0.28f);
                PolygonOverlay overlay = new PolygonOverlay(GROUP, dim, color, quad);
                // Display order 10 is set only on start areas; border polygons keep the default.
                overlay.setMinZoom(0).setMaxZoom(Integer.MAX_VALUE)
                        .setTitle(I18n.get("grenzland.map.start_area", s.name())).setLabel(s.name())
                        .setTextProperties(label).setDisplayOrder(10);
                try {
                    api.show(overlay);
                    shown++;
                } catch (Exception ex) {
                    Grenzland.LOGGER.warn("JourneyMap-Startgebiet konnte nicht angezeigt werden", ex);
                }
            }
        }
        return shown;
    }

    /** Block-Spalten → zeilenweise zusammenhängende Streifen → eine Area. */
    private static Area toArea(LongOpenHashSet columns) {
        // Each key is repacked with z in the upper 32 bits and x in the lower 32; x is masked so
        // that a negative x does not overwrite the z bits.
        long[] keys = new long[columns.size()];
        int n = 0;
        for (long k : columns) {
            keys[n++] = (long) DimBorder.keyZ(k) << 32 | DimBorder.keyX(k) & 0xFFFFFFFFL;
        }
        // Within a row the masked x sorts as unsigned, so non-negative x come before negative x. A
        // run crossing from -1 to 0 therefore becomes two strips, which the Area joins again.
        Arrays.sort(keys); // nach z, dann x → aufeinanderfolgende x einer Zeile werden ein Streifen
        Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO);
        // Each pass takes the next cell and grows x1 while the following key is in the same row
        // and exactly one step further. Example: cells x = 0, 1, 2 and 4 in row z = 5 give the
        // rectangles 0–3 × 5–6 and 4–5 × 5–6.
        for (int i = 0; i < n; ) {
            int z = (int) (keys[i] >> 32);
            int x0 = (int) keys[i], x1 = x0;
            i++;
            while (i < n && (int) (keys[i] >> 32) == z && (int) keys[i] == x1 + 1) {
                x1++;
                i++;
            }
            // Rectangle corners are cell edges, so a strip ends at x1 + 1 and z + 1.
            path.moveTo(x0, z);
            path.lineTo(x1 + 1, z);
            path.lineTo(x1 + 1, z + 1);
            path.lineTo(x0, z + 1);
            path.closePath();
        }
        // Area unions the touching rectangles into one outline, including any holes.
        return new Area(path);
    }

    /**
     * Fixed height given to every polygon corner; only x and z carry the shape.
     */
    private static final int MAP_Y = 64;
}
