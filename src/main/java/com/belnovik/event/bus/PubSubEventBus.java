/*
 * Topic-based publish/subscribe on Akka's lookup event bus. Subscribers register for a topic
 * string, and each published payload is told to every subscriber of that topic. bus hands out one
 * bus per actor system name and forgets it when that system terminates.
 */
package com.belnovik.event.bus;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.event.japi.LookupEventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PubSubEventBus
    extends
        LookupEventBus<PubSubEventBus.Publish, ActorRef, String> {

    private static final Map<String, PubSubEventBus> buses = new ConcurrentHashMap<>();

    public static PubSubEventBus bus(ActorSystem system)
    {
        // The termination hook is registered only when a bus is first created for a name, so it is
        // never added twice.
        return buses.computeIfAbsent(system.name(), k -> {
            system.registerOnTermination(() -> { buses.remove(system.name()); });
            return new PubSubEventBus();
        });
    }


    public static final PubSubEventBus DEFAULT = new PubSubEventBus();


    public static class Publish
    {
        public final String topic;
        public final Object payload;

        public Publish(String topic, Object payload)
        {
            this.topic = topic;
            this.payload = payload;
        }
    }

    private PubSubEventBus()
    {

    }

    @Override
    public String classify(Publish event) {
        return event.topic;
    }

    @Override
    public void publish(Publish e, ActorRef sub) {
        // Subscribers receive only the payload, without the topic and with no sender.
        sub.tell(e.payload, ActorRef.noSender());
    }

    public void publish(String topic, Object msg)
    {
        publish(new Publish(topic, msg));
    }

    @Override
    public int compareSubscribers(ActorRef a, ActorRef b) {
        // The bus uses this ordering to keep its subscriber sets; it takes ActorRef's natural
        // order.
        return a.compareTo(b);
    }

    @Override
    public int mapSize() {
        return 128;
    }
}
