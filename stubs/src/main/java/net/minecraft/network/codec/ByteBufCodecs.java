// Stand-in for Minecraft's ByteBufCodecs: the basic stream codecs over FriendlyByteBuf.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);
    StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);
    StreamCodec<FriendlyByteBuf, long[]> LONG_ARRAY = StreamCodec.of(FriendlyByteBuf::writeLongArray, FriendlyByteBuf::readLongArray);

    static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((buf, list) -> {
            // This stub throws IllegalStateException in both directions, where Minecraft throws
            // Netty's EncoderException when writing and DecoderException when reading.
            if (list.size() > maxSize) throw new IllegalStateException(list.size() + " elements exceeded max size of: " + maxSize);
            buf.writeVarInt(list.size());
            list.forEach(v -> codec.encode(buf, v));
        }, buf -> {
            int size = buf.readVarInt();
            if (size > maxSize) throw new IllegalStateException(size + " elements exceeded max size of: " + maxSize);
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) list.add(codec.decode(buf));
            return list;
        });
    }
}
