// Stand-in for Fabric API's ServerPlayNetworking: sends registered clientbound payloads through a hook the start can set.
package net.fabricmc.fabric.api.networking.v1;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    /** Whether the player's client takes this payload type; the start sets it (default: every client has the mod). */
    public static BiPredicate<ServerPlayer, CustomPacketPayload.Type<?>> accepts = (player, type) -> true;
    /** Delivers a payload to the player's client; the start sets it (default: print the packet with its fields). */
    public static BiConsumer<ServerPlayer, CustomPacketPayload> delivery = (player, payload) ->
            System.out.println("[" + player.getName().getString() + "] packet: " + payload.type().id() + " " + fields(payload));

    private ServerPlayNetworking() {
    }

    /** A record payload's fields as name=value (arrays with their elements). */
    static String fields(CustomPacketPayload payload) {
        StringJoiner out = new StringJoiner(", ");
        for (RecordComponent c : payload.getClass().getRecordComponents()) {
            try {
                Object value = c.getAccessor().invoke(payload);
                out.add(c.getName() + "=" + (value instanceof long[] a ? Arrays.toString(a) : value));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return out.toString();
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.clientboundPlay().get(type) != null && accepts.test(player, type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        delivery.accept(player, payload);
    }
}
