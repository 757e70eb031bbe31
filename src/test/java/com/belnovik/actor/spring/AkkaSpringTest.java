/*
 * Checks the Spring binding for Akka. A SystemFactory bean yields an ActorSystem whose config
 * includes the extra map entries. AkkaSpring.get(system).props(type) builds each actor as a new
 * prototype bean of the context that owns the system. Closing the context terminates the system.
 * SelfActor replies with itself and its injected context, so two asks through one Props show
 * whether a fresh bean is made each time and which context wired it.
 */
package com.belnovik.actor.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.pattern.Patterns;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

class AkkaSpringTest {

    /**
     * Replies with itself and the context that built it.
     */
    @Scope("prototype")
    @Component
    static class SelfActor extends UntypedActor {

        /**
         * The field is filled only when the actor is created as a Spring bean, so a non-null value
         * proves Spring wiring.
         */
        @Autowired
        private ApplicationContext context;

        @Override
        public void onReceive(Object message) {
            // Sending this back exposes the actor instance itself, so the test can compare
            // identities across asks.
            getSender().tell(new Object[] {this, context}, getSelf());
        }
    }

    /**
     * Import registers SelfActor as a bean, which props(SelfActor.class) needs in order to find it
     * by type.
     */
    @Configuration
    @Import(SelfActor.class)
    static class Config {

        @Bean
        AkkaSpring.SystemFactory actorSystem() {
            return new AkkaSpring.SystemFactory("spring", Map.of("belnovik.greeting", "hello"));
        }
    }

    private static Object[] ask(ActorSystem system, Props props) throws Exception {
        ActorRef actor = system.actorOf(props);
        // Both the ask and the wait are limited to five seconds; an actor that never replies fails
        // the test with a timeout.
        return (Object[]) Await.result(Patterns.ask(actor, "who", 5000), Duration.create(5, TimeUnit.SECONDS));
    }

    @Test
    void actorsAreNewPrototypeBeansOfTheBoundContextAndCloseTerminatesTheSystem() throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class);
        ActorSystem system = context.getBean(ActorSystem.class);
        assertEquals("hello", system.settings().config().getString("belnovik.greeting"));

        Props props = AkkaSpring.get(system).props(SelfActor.class);
        Object[] first = ask(system, props);
        Object[] second = ask(system, props);
        // Prototype scope means each actorOf makes a distinct instance even though the Props are
        // shared.
        assertNotSame(first[0], second[0]);
        assertSame(context, first[1]);

        context.close();
        // The assertion runs right after close, so it expects close to wait until the system has
        // terminated.
        assertTrue(system.whenTerminated().isCompleted());
    }
}
