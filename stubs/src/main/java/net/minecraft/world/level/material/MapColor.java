// Stand-in for Minecraft's MapColor: a map colour id with its RGB, packed with a brightness like map pixels.
package net.minecraft.world.level.material;

public final class MapColor {
    /**
     * Holds only the colours declared below; Minecraft declares many more ids, so a packed id that
     * is valid there can hit an empty slot here.
     */
    private static final MapColor[] MATERIAL_COLORS = new MapColor[64];
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor WOOL = new MapColor(3, 0xC7C7C7);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(19, 0x7FCC19);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);
    public static final MapColor NETHER = new MapColor(35, 0x700200);

    private final int id;
    private final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        MATERIAL_COLORS[id] = this;
    }

    public byte getPackedId(Brightness brightness) {
        return (byte) (id << 2 | brightness.id);
    }

    // ARGB of a packed map pixel; an id without a colour fails (NullPointerException).
    public static int getColorFromPackedId(int packedId) {
        MapColor color = MATERIAL_COLORS[packedId >> 2 & 63];
        if (color.id == 0) {
            return 0;
        }
        int m = Brightness.values()[packedId & 3].modifier;
        int r = (color.col >> 16 & 0xFF) * m / 255;
        int g = (color.col >> 8 & 0xFF) * m / 255;
        int b = (color.col & 0xFF) * m / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    public enum Brightness {
        LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);

        private final int id;
        private final int modifier;

        Brightness(int id, int modifier) {
            this.id = id;
            this.modifier = modifier;
        }
    }
}
