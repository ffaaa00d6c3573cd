/*
 * Defines the wire form of a custom packet. The stream codec writes dimension, radius and the home
 * list in that order, and reads them back in the same order to rebuild the record. Each home is
 * encoded by its own nested codec.
 */
package de.selleria.grenzland.network;

import de.selleria.grenzland.Grenzland;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A dimension's start radius and the homes that go with it. */
public record StartAreasPayload(String dimension, int radius, List<Home> homes) implements CustomPacketPayload {
    public static final Type<StartAreasPayload> TYPE = new Type<>(Grenzland.id("start_areas"));

    public record Home(String name, int x, int z, int color) {
        /**
         * Coordinates go out as VarInts, which are short for small values, while the colour is a
         * fixed four-byte int, so a colour with high bits set costs no more.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Home> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Home::name,
                ByteBufCodecs.VAR_INT, Home::x,
                ByteBufCodecs.VAR_INT, Home::z,
                ByteBufCodecs.INT, Home::color,
                Home::new);
    }

    /**
     * A home list longer than 1024 entries is rejected by the codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StartAreasPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, StartAreasPayload::dimension,
            ByteBufCodecs.VAR_INT, StartAreasPayload::radius,
            Home.CODEC.apply(ByteBufCodecs.list(1024)), StartAreasPayload::homes,
            StartAreasPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
