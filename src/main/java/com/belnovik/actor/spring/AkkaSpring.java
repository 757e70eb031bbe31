/*
 * Lets Akka actors be created as Spring beans. SystemFactory builds the ActorSystem after
 * injection and binds the application context into that system's AkkaSpring extension. props then
 * wraps an actor class in Props driven by Producer, which asks the context for a bean of that
 * class each time Akka creates the actor. props should be called only after the binding, because
 * it captures whatever context the extension holds at that moment.
 */
package com.belnovik.actor.spring;

import akka.actor.AbstractExtensionId;
import akka.actor.Actor;
import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;
import akka.actor.Extension;
import akka.actor.IndirectActorProducer;
import akka.actor.Props;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class AkkaSpring implements Extension {

    /**
     * A single extension id shared by all actor systems. Akka keeps one AkkaSpring instance per
     * system under it.
     */
    private static Id ID = new Id();

    /**
     * Marked volatile so that a context bound on the Spring thread is visible to threads that call
     * props later.
     */
    private volatile ApplicationContext context;

    private AkkaSpring() {}

    public Props props(Class<? extends Actor> actorClass) {
        return Props.create(Producer.class, context, actorClass);
    }

    private void bind(ApplicationContext context) {
        this.context = context;
    }

    public static AkkaSpring get(ActorSystem system) {
        return ID.get(system);
    }

    private static class Id extends AbstractExtensionId<AkkaSpring> {

        @Override
        public AkkaSpring createExtension(ExtendedActorSystem system) {
            return new AkkaSpring();
        }
    }

    private static class Producer implements IndirectActorProducer {

        private final ApplicationContext context;
        private final Class<? extends Actor> actorClass;

        public Producer(ApplicationContext context, Class<? extends Actor> actorClass) {
            this.context = context;
            this.actorClass = actorClass;
        }

        @Override
        public Actor produce() {
            // The bean's scope decides whether each creation gets a new object. getBean throws if
            // no bean of actorClass is registered.
            return context.getBean(actorClass);
        }

        @Override
        public Class<? extends Actor> actorClass() {
            // Akka reads the actor class from here without calling produce.
            return actorClass;
        }
    }


    @Component
    public static class SystemFactory implements FactoryBean<ActorSystem> {

        private final String name;
        private final Map<String, Object> properties;
        private ActorSystem system;

        @Autowired
        private ApplicationContext context;

        public SystemFactory(String name) {
            this(name, null);
        }

        public SystemFactory(String name, Map<String, Object> properties) {
            this.name = name;
            this.properties = properties;
        }

        @PostConstruct
        public void init() {
            // Loads configuration through the context's class loader. Given properties are laid
            // over it with withFallback, so a map entry wins over the same path from the loaded
            // config.
            Config config = ConfigFactory.load(context.getClassLoader());
            if (properties != null)
                config = ConfigFactory.parseMap(properties).withFallback(config);

            system = ActorSystem.create(name, config);
            // Binds on the extension instance Akka registered for this system, which is the same
            // one AkkaSpring.get(system) returns.
            ID.get(system).bind(context);
        }

        @PreDestroy
        public void destroy() throws Exception {
            // Blocks Spring shutdown, with no time limit, until the actor system has fully
            // terminated.
            Await.ready(system.terminate(), Duration.Inf());
        }

        @Override
        public ActorSystem getObject() {
            return system;
        }

        @Override
        public Class<?> getObjectType() {
            return ActorSystem.class;
        }

        @Override
        public boolean isSingleton() {
            return true;
        }

    }

}
