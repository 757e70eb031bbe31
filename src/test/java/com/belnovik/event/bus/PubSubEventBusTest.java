/*
 * Tests PubSubEventBus, the bus that PubSubEventBus.bus(system) returns for an actor system. One
 * test publishes to a topic and checks that only that topic's subscriber gets the payload
 * unchanged and without a sender. The other checks that repeated calls give the same bus for one
 * system. It also checks that a new system with the same name, made after the first has
 * terminated, gets a different bus. Each test creates and terminates its own system.
 */
package com.belnovik.event.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import akka.actor.ActorSystem;
import akka.testkit.TestProbe;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

class PubSubEventBusTest {

    private static final Duration WAIT = Duration.create(5, TimeUnit.SECONDS);

    @Test
    void topicSubscribersGetTheBarePayloadWithNoSender() throws Exception {
        ActorSystem system = ActorSystem.create("bus");
        try {
            TestProbe news = new TestProbe(system);
            TestProbe sport = new TestProbe(system);
            PubSubEventBus.bus(system).subscribe(news.ref(), "news");
            PubSubEventBus.bus(system).subscribe(sport.ref(), "sport");

            PubSubEventBus.bus(system).publish("news", "extra");

            news.expectMsg("extra");
            // A message told with no sender reports deadLetters as its sender.
            assertEquals(system.deadLetters(), news.lastSender());
            // The subscriber to the other topic must stay silent for 200 ms.
            sport.expectNoMessage(FiniteDuration.create(200, TimeUnit.MILLISECONDS));
        } finally {
            Await.ready(system.terminate(), WAIT);
        }
    }

    @Test
    void busIsOnePerSystemNameAndFreshAfterTermination() throws Exception {
        ActorSystem system = ActorSystem.create("renewed");
        PubSubEventBus bus = PubSubEventBus.bus(system);
        assertSame(bus, PubSubEventBus.bus(system));
        // Termination is awaited before the name is reused, so the new system is created only
        // after the old one is gone.
        Await.ready(system.terminate(), WAIT);

        ActorSystem again = ActorSystem.create("renewed");
        try {
            assertNotSame(bus, PubSubEventBus.bus(again));
        } finally {
            Await.ready(again.terminate(), WAIT);
        }
    }
}
