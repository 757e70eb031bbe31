/*
 * Builds a Spring context by hand and uses it to send one GET through the REST actor layer for
 * each command-line URL. The context holds an Akka system factory, an async HTTP client factory,
 * an AsyncRestTemplate on that client and the RestAgent bean. Each URL becomes a RestQuery that
 * REST.RetryFuture asks of one agent actor, with up to three asks, the HTTP retry strategy and a
 * 10000 ms ask timeout. The caller blocks up to one minute per URL. The context is closed in a
 * finally block, so a failed request still shuts the actor system down.
 */
import akka.actor.ActorRef;
import akka.actor.ActorSystem;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.spring.HttpAsyncClientFactory;
import com.belnovik.spring.web.actor.REST;
import com.belnovik.spring.web.actor.RestAgent;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.nio.client.HttpAsyncClient;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.RequestEntity;
import org.springframework.http.client.HttpComponentsAsyncClientHttpRequestFactory;
import org.springframework.web.client.AsyncRestTemplate;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

/**
 * Wires the library's beans as a caller would, then asks a RestAgent, through REST.RetryFuture,
 * for each URL on the command line and prints the status and body.
 */
public class RestExample {

    public static void main(String[] args) throws Exception {
        // With no URLs the program prints usage and returns before any context or actor system is
        // created.
        if (args.length == 0) {
            System.out.println("usage: java -cp CLASSPATH example/RestExample.java URL...");
            return;
        }
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The ActorSystem looked up after refresh comes from this factory bean, named "example".
        context.registerBean(AkkaSpring.SystemFactory.class, () -> new AkkaSpring.SystemFactory("example"));
        context.registerBean(HttpAsyncClientFactory.class, () -> new HttpAsyncClientFactory(10000));
        // The supplier runs lazily during refresh, so getBean(HttpAsyncClient.class) is answered
        // by the HttpAsyncClientFactory registered just above.
        context.registerBean(AsyncRestTemplate.class, () -> new AsyncRestTemplate(
                new HttpComponentsAsyncClientHttpRequestFactory(context.getBean(HttpAsyncClient.class))));
        context.registerBean(RestAgent.class);
        // Every registerBean call has to come before refresh, which creates the beans.
        context.refresh();
        try {
            ActorSystem system = context.getBean(ActorSystem.class);
            ActorRef agent = system.actorOf(RestAgent.props(system));
            for (String url : args) {
                REST.RestQuery query = new REST.RestQuery(RequestEntity.get(URI.create(url)).build(), String.class);
                // Await rethrows a failed or timed-out future out of main; the finally block still
                // closes the context.
                REST.RestResult result = (REST.RestResult) Await.result(
                        REST.RetryFuture.create(agent, query, 3, system, null, REST.HTTP_RETRY_RECOVER_STRATEGY, 10000),
                        Duration.create(1, TimeUnit.MINUTES));
                System.out.println(result.response.getStatusCode() + " " + url);
                System.out.println(result.response.getBody());
            }
        } finally {
            context.close();
        }
    }
}
