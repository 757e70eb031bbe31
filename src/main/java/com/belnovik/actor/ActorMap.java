/*
 * Stores actor references by name within namespaces. A resolver picks the namespace from an actor.
 * add files an actor under its own namespace, and the requestor-based get looks in the requestor's
 * namespace, so actors in the same namespace find each other by plain names. The name-only get and
 * remove work on DEFAULT alone.
 */
package com.belnovik.actor;

import akka.actor.ActorRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface ActorMap {

    String DEFAULT = "_default";

    interface NamespaceResolver {

        String namespaceOf(ActorRef actor);

    }

    ActorRef get(ActorRef requestor, String name);

    ActorRef get(String namespace, String name);

    ActorRef get(String name);

    class Mutable implements ActorMap {

        /**
         * The outer key is the namespace and the inner key is the actor name. A second add with
         * the same name in the same namespace replaces the earlier reference.
         */
        private final Map<String, Map<String, ActorRef>> actors = new ConcurrentHashMap<>();
        private final NamespaceResolver resolver;

        public Mutable()
        {
            // With no resolver, every actor resolves to DEFAULT, so all adds and lookups share one
            // namespace.
            this(actor -> DEFAULT);
        }

        public Mutable(NamespaceResolver resolver)
        {
            this.resolver = resolver;
            // The DEFAULT namespace is created up front, so it exists before the first add.
            actors.put(DEFAULT, new ConcurrentHashMap<>());
        }

        public void add(String name, ActorRef actor)
        {
            String ns = resolver.namespaceOf(actor);
            if (ns == null)
                ns = DEFAULT;

            // ConcurrentHashMap.compute runs as one step per key. This means two concurrent first
            // adds to a namespace cannot each install their own inner map and lose an entry.
            actors.compute(ns, (n, actors) -> {
                if (actors == null)
                    actors = new ConcurrentHashMap<>();
                actors.put(name, actor);
                return actors;
            });
        }


        @Override
        public ActorRef get(ActorRef requestor, String name)
        {
            String ns = resolver.namespaceOf(requestor);
            // As in add, a requestor whose namespace resolves to null looks in DEFAULT.
            return get(ns == null ? DEFAULT : ns, name);
        }

        @Override
        public ActorRef get(String namespace, String name)
        {
            Map<String,ActorRef> actors = this.actors.get(namespace);
            // Returns null both for an unknown namespace, for example after removeAll, and for a
            // name that is absent from a known namespace.
            return actors == null ? null : actors.get(name);
        }

        @Override
        public ActorRef get(String name)
        {
            return get(DEFAULT, name);
        }

        public void removeAll(String namespace)
        {
            // Drops the whole namespace. A later add resolving to it creates a fresh inner map.
            actors.remove(namespace);

        }

        public void remove(String name)
        {
            // Only the DEFAULT namespace is affected; it may be gone after removeAll(DEFAULT).
            Map<String, ActorRef> defaults = actors.get(DEFAULT);
            if (defaults != null)
                defaults.remove(name);
        }

    }

}
