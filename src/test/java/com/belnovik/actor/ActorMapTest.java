/*
 * Tests ActorMap.Mutable, which files actors under a name within a namespace that a resolver
 * derives from each actor. Here the resolver reads the "tenant-" prefix of the path name. The
 * first test looks actors up by explicit namespace, by the requesting actor's namespace and by the
 * default namespace. The second checks that remove drops only the default entry while removeAll
 * empties a whole namespace. One ActorSystem is shared by both tests, and every actor is a named
 * TestProbe ref.
 */
package com.belnovik.actor;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.testkit.TestProbe;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActorMapTest {

    private static ActorSystem system;

    /**
     * Actors named "tenant-..." live in the namespace "tenant"; all others resolve to null.
     */
    private static final ActorMap.NamespaceResolver RESOLVER =
            actor -> actor.path().name().startsWith("tenant-") ? "tenant" : null;

    @BeforeAll
    static void start() {
        system = ActorSystem.create("map");
    }

    @AfterAll
    static void stop() {
        system.terminate();
    }

    private static ActorRef actor(String name) {
        // A TestProbe gives a real ActorRef whose path name carries the given name, which is what
        // RESOLVER inspects.
        return new TestProbe(system, name).ref();
    }

    @Test
    void actorsAreFiledAndFoundByTheirNamespace() {
        ActorMap.Mutable map = new ActorMap.Mutable(RESOLVER);
        ActorRef tenantWorker = actor("tenant-worker");
        ActorRef sharedWorker = actor("shared-worker");
        map.add("worker", tenantWorker);
        // The shared worker resolves to null, and the lookups below show that null files it under
        // the default namespace.
        map.add("worker", sharedWorker);

        assertSame(tenantWorker, map.get("tenant", "worker"));
        // The requestor's name resolves to "tenant", so it finds the tenant worker without naming
        // a namespace.
        assertSame(tenantWorker, map.get(actor("tenant-requestor"), "worker"));
        assertSame(sharedWorker, map.get("worker"));
        assertSame(sharedWorker, map.get(ActorMap.DEFAULT, "worker"));
        // A requestor that resolves to null falls back to the default entry.
        assertSame(sharedWorker, map.get(actor("shared-requestor"), "worker"));
        assertNull(map.get("unknown", "worker"));
        assertNull(map.get("tenant", "unknown"));
    }

    @Test
    void removeAllDropsANamespaceAndRemoveTouchesOnlyDefault() {
        ActorMap.Mutable map = new ActorMap.Mutable(RESOLVER);
        ActorRef tenantWorker = actor("tenant-cleaner");
        map.add("cleaner", tenantWorker);
        map.add("cleaner", actor("shared-cleaner"));

        map.remove("cleaner");
        assertNull(map.get("cleaner"));
        assertSame(tenantWorker, map.get("tenant", "cleaner"));

        map.removeAll("tenant");
        assertNull(map.get("tenant", "cleaner"));

        // Clearing an already empty default namespace and removing a missing name are expected to
        // pass quietly and leave lookups at null.
        map.removeAll(ActorMap.DEFAULT);
        map.remove("cleaner");
        assertNull(map.get("cleaner"));
    }
}
