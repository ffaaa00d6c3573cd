/*
 * Carries one dimension's border columns to clients as a flat long array, together with a
 * client-render flag. pack groups column keys into 16x16 regions and writes each region's key
 * followed by a 256-bit occupancy mask spread over four longs. unpack turns that array back into a
 * key set, and count reads the number of columns straight from the masks without unpacking. The
 * codec writes dimension, array and flag in the same order the record constructor takes them.
 */
package de.selleria.grenzland.network;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.border.DimBorder;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Packed border columns per dimension: five longs (key + 4 mask longs)
 * per 16x16 column group.
 */
public record BorderSyncPayload(String dimension, long[] chunks, boolean clientRender) implements CustomPacketPayload {

	public static final Type<BorderSyncPayload> TYPE =
		new Type<>(Grenzland.id("border_chunks"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BorderSyncPayload> CODEC = StreamCodec.composite(
		ByteBufCodecs.STRING_UTF8, BorderSyncPayload::dimension,
		ByteBufCodecs.LONG_ARRAY, BorderSyncPayload::chunks,
		ByteBufCodecs.BOOL, BorderSyncPayload::clientRender,
		BorderSyncPayload::new);

	/** Packs coordinate keys into batched longs (key + 4 mask longs, 16x16
	 *  positions per region as a bitset). */
	public static long[] pack(long[] columns) {
		// Maps a region key to its four mask words. A duplicate input key only sets the same bit
		// again, so it adds nothing.
		var masks = new Long2ObjectOpenHashMap<long[]>();
		for (long k : columns) {
			int x = DimBorder.keyX(k), z = DimBorder.keyZ(k);
			long[] mask = masks.computeIfAbsent(
				DimBorder.key(x >> 4, z >> 4), c -> new long[4]);
			// Bit index = local x + 16 * local z, ranging 0..255. For example, local (3, 2) gives
			// 35 (word 0, bit 35), and local (0, 4) gives 64 (word 1, bit 0). For x = -1, x >> 4
			// is -1 and x & 15 is 15, so negative coordinates land in the correct region and slot.
			int bit = (x & 15) | ((z & 15) << 4);
			mask[bit >> 6] |= 1L << (bit & 63);
		}
		long[] packed = new long[masks.size() * 5];
		int i = 0;
		for (var e : masks.long2ObjectEntrySet()) {
			packed[i++] = e.getLongKey();
			System.arraycopy(e.getValue(), 0, packed, i, 4);
			i += 4;
		}
		return packed;
	}

	/** Unpacks back into a key set. */
	public static LongOpenHashSet unpack(long[] packed) {
		var columns = new LongOpenHashSet();
		// The i + 4 < length test ignores a trailing group with fewer than five longs.
		for (int i = 0; i + 4 < packed.length; i += 5) {
			int baseX = DimBorder.keyX(packed[i]) << 4, baseZ = DimBorder.keyZ(packed[i]) << 4;
			for (int word = 0; word < 4; word++) {
				long bits = packed[i + 1 + word];
				while (bits != 0L) {
					int bit = word * 64 + Long.numberOfTrailingZeros(bits);
					// Clears the lowest set bit, so each pass of the loop handles exactly one set
					// bit.
					bits &= bits - 1L;
					columns.add(DimBorder.key(baseX + (bit & 15), baseZ + (bit >> 4)));
				}
			}
		}
		return columns;
	}

	/** Number of columns in the packed mask words. */
	public static int count(long[] packed) {
		int n = 0;
		for (int i = 0; i + 4 < packed.length; i += 5)
			for (int word = 1; word <= 4; word++)
				n += Long.bitCount(packed[i + word]);
		return n;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
