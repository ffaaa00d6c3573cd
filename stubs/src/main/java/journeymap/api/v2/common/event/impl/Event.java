// Stand-in for JourneyMap API's event: subscribers by mod id, called in order.
package journeymap.api.v2.common.event.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Event<T> {
    private record Subscriber<T>(String modId, Consumer<T> listener) {
    }

    private final List<Subscriber<T>> subscribers = new ArrayList<>();

    public void subscribe(String modId, Consumer<T> listener) {
        subscribers.add(new Subscriber<>(modId, listener));
    }

    public void invoke(T event) {
        for (Subscriber<T> subscriber : List.copyOf(subscribers)) {
            subscriber.listener().accept(event);
        }
    }
}
