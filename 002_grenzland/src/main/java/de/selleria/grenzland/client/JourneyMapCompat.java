/*
 * Mirrors the client's border columns and start areas onto the JourneyMap map as polygon overlays.
 * initialize stores the API, registers refresh as a ClientBorders listener and also reruns refresh
 * whenever mapping starts. refresh removes every overlay under the mod id and rebuilds all of them
 * from the current ClientBorders state. Each dimension's columns are merged into an Area by toArea
 * and split into polygons with holes, and each start area becomes a labelled square.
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

/** Spiegelt die erreichbaren Flächen und die Startgebiete in der JourneyMap-Karte. */
@JourneyMapPlugin(apiVersion = "2.0.0")
public class JourneyMapCompat implements IClientPlugin {
    /** Höhe, auf der die Kartenpolygone liegen. */
    private static final int MAP_Y = 64;

    /**
     * Null until initialize runs; refresh does nothing before then.
     */
    private IClientAPI api;

    @Override
    public String getModId() {
        return "grenzland";
    }

    @Override
    public void initialize(IClientAPI api) {
        this.api = api;
        // After this registration, each later border or start-area change redraws the map.
        ClientBorders.onChange(this::refresh);
        // Bei jedem Kartenstart neu zeichnen.
        ClientEventRegistry.MAPPING_EVENT.subscribe("grenzland", event -> {
            if (event.getStage() == MappingEvent.Stage.MAPPING_STARTED) {
                // Runs refresh on the client thread instead of inside the event callback.
                Minecraft.getInstance().execute(this::refresh);
            }
        });
        refresh();
    }

    /** Neu zeichnen: einfach alles eigene entfernen und aus dem aktuellen Stand neu legen. */
    private void refresh() {
        if (api == null) {
            return;
        }
        // Removing everything first means repeated calls leave one set of overlays rather than
        // duplicates.
        api.removeAll("grenzland");

        ShapeProperties shape = new ShapeProperties()
                .setStrokeColor(0xFF2020)
                .setStrokeOpacity(0.9f)
                .setStrokeWidth(2.0f)
                .setFillColor(0x40D040)
                .setFillOpacity(0.18f);

        int shown = 0;
        for (Map.Entry<String, LongOpenHashSet> entry : ClientBorders.all().entrySet()) {
            Identifier dimId = Identifier.tryParse(entry.getKey());
            // Skips keys that are not valid identifiers, and dimensions with no columns.
            if (dimId == null || entry.getValue().isEmpty()) {
                continue;
            }
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimId);
            // All columns of a dimension become one Area, which PolygonHelper splits into outlines
            // with holes; every polygon lies at the fixed height MAP_Y.
            List<MapPolygonWithHoles> polygons = PolygonHelper.createPolygonFromArea(toArea(entry.getValue()), MAP_Y);
            for (MapPolygonWithHoles polygon : polygons) {
                PolygonOverlay overlay = new PolygonOverlay("grenzland", dimension, shape, polygon);
                overlay.setMinZoom(0).setMaxZoom(Integer.MAX_VALUE).setTitle("Grenzland");
                // A failing overlay is logged and skipped so the rest still show; shown counts
                // only the overlays that succeeded.
                try {
                    api.show(overlay);
                    shown++;
                } catch (Exception e) {
                    Grenzland.LOGGER.warn("JourneyMap-Fläche konnte nicht angezeigt werden", e);
                }
            }
        }

        int starts = showStartAreas();
        Grenzland.LOGGER.info("JourneyMap: {} Grenzland-Flächen und {} Startgebiete angezeigt", shown, starts);
    }

    /** Zeigt jedes Startgebiet als Quadrat mit seinem Namen. */
    private int showStartAreas() {
        ShapeProperties shape = new ShapeProperties()
                .setStrokeColor(0xFFD21F)
                .setStrokeOpacity(1.0f)
                .setStrokeWidth(2.0f)
                .setFillColor(0xFFD21F)
                .setFillOpacity(0.28f);
        TextProperties text = new TextProperties()
                .setColor(0xFFFFFF)
                .setBackgroundColor(0x000000)
                .setBackgroundOpacity(0.55f)
                .setOpacity(1.0f)
                .setFontShadow(true)
                .setScale(1.0f);

        // The same radius is used for every dimension.
        int r = ClientBorders.startRadius();
        int shown = 0;
        for (Map.Entry<String, List<StartAreasPayload.Home>> entry : ClientBorders.startAreas().entrySet()) {
            Identifier dimId = Identifier.tryParse(entry.getKey());
            if (dimId == null) {
                continue;
            }
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimId);
            for (StartAreasPayload.Home home : entry.getValue()) {
                // The square covers 2r + 1 columns on each axis with the home in the middle, and
                // the far corner lies one past the last column: with r = 2 and home x = 10, x0 = 8
                // and x1 = 13, covering columns 8 to 12.
                int x0 = home.x() - r;
                int z0 = home.z() - r;
                int x1 = home.x() + r + 1;
                int z1 = home.z() + r + 1;
                MapPolygon square = new MapPolygon(new BlockPos[] {
                        new BlockPos(x0, MAP_Y, z0),
                        new BlockPos(x1, MAP_Y, z0),
                        new BlockPos(x1, MAP_Y, z1),
                        new BlockPos(x0, MAP_Y, z1)});
                PolygonOverlay overlay = new PolygonOverlay("grenzland", dimension, shape, square);
                String label = I18n.get("grenzland.map.start_area", home.name());
                // The title is the translated text with the name as argument, while the label
                // shows the bare name; only the squares get display order 10.
                overlay.setMinZoom(0).setMaxZoom(Integer.MAX_VALUE).setTitle(label).setLabel(home.name())
                        .setTextProperties(text).setDisplayOrder(10);
                try {
                    api.show(overlay);
                    shown++;
                } catch (Exception e) {
                    Grenzland.LOGGER.warn("JourneyMap-Startgebiet konnte nicht angezeigt werden", e);
                }
            }
        }
        return shown;
    }

    /** Macht aus einer Kachelmenge eine Fläche aus waagrechten Streifen. */
    private static Area toArea(LongOpenHashSet columns) {
        // Repacks each key with z in the high 32 bits and x in the low 32 bits, so a plain long
        // sort groups the keys row by row.
        long[] sorted = new long[columns.size()];
        int n = 0;
        var it = columns.iterator();
        while (it.hasNext()) {
            long k = it.nextLong();
            sorted[n++] = (long) DimBorder.keyZ(k) << 32 | (DimBorder.keyX(k) & 0xFFFFFFFFL);
        }
        Arrays.sort(sorted); // nach z, dann x

        Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO);
        int i = 0;
        // Each pass takes one row and extends the run while the next key is in the same row and
        // has x one greater: row z = 3 with x = 5, 6, 7 and 9 yields strips from 5 to 8 and from 9
        // to 10.
        while (i < n) {
            int z = (int) (sorted[i] >> 32);
            // Casting to int keeps the low 32 bits, which gives back x with its sign.
            int startX = (int) sorted[i];
            int endX = startX;
            i++;
            while (i < n && (int) (sorted[i] >> 32) == z && (int) sorted[i] == endX + 1) {
                endX++;
                i++;
            }
            // Each run becomes a closed rectangle one block deep, from z to z + 1; the Area built
            // from the path unites touching rectangles into one shape.
            path.moveTo(startX, z);
            path.lineTo(endX + 1, z);
            path.lineTo(endX + 1, z + 1);
            path.lineTo(startX, z + 1);
            path.closePath();
        }
        return new Area(path);
    }
}
