/*
 * Carries a dimension's start areas to clients: the dimension name, one radius shared by all
 * areas, and a list of named home points with x and z. Both codecs write fields in declaration
 * order, encoding the ints as VarInts. The homes list is capped at 1024 entries by its list codec.
 */
package de.selleria.grenzland.network;

import de.selleria.grenzland.Grenzland;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** All start areas in a dimension. */
public record StartAreasPayload(String dimension, int radius, List<Home> homes) implements CustomPacketPayload {

	/**
	 * Coordinates use VAR_INT, so small absolute values take few bytes, while negative values
	 * always take the full five bytes.
	 */
	public record Home(String name, int x, int z) {
		public static final StreamCodec<RegistryFriendlyByteBuf, Home> CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, Home::name,
			ByteBufCodecs.VAR_INT, Home::x,
			ByteBufCodecs.VAR_INT, Home::z,
			Home::new);
	}

	public static final Type<StartAreasPayload> TYPE =
		new Type<>(Grenzland.id("start_areas"));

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
