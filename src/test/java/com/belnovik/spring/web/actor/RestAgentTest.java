/*
 * Runs RestAgent and REST.RetryFuture in a Spring context that supplies the actor system, the
 * async HTTP client and a RecordingTemplate, against one JDK HttpServer whose answer depends on
 * the path. The handler counts hits per path and holds /slow and /hang on latches. It answers 404
 * for paths starting with /missing, and 500 for /fail and for the first /flaky. Anything else gets
 * 200 with a body naming the path. Server, context, counters and latches are static and shared, so
 * each test uses its own paths to keep hit counts apart. The tests cover replies, merging of equal
 * in-flight queries, cancel on stop, failure replies and retry limits.
 */
package com.belnovik.spring.web.actor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.pattern.Patterns;
import akka.testkit.TestProbe;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.spring.HttpAsyncClientFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.nio.client.HttpAsyncClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsAsyncClientHttpRequestFactory;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.HttpClientErrorException;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * RestAgent and RetryFuture in a Spring context, against an HTTP server on 127.0.0.1.
 */
class RestAgentTest {
  private static final Duration WAIT = Duration.create(10, TimeUnit.SECONDS);
  /**
   * Handlers run on several threads at once, hence the concurrent map with one counter per path.
   */
  private static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();
  /**
   * SLOW is released by a test; HANG is released only at teardown, so /hang stays open until the
   * agent cancels it; both waits end after ten seconds so a handler thread is never stuck for
   * good.
   */
  private static final CountDownLatch SLOW = new CountDownLatch(1);
  private static final CountDownLatch HANG = new CountDownLatch(1);
  /**
   * Futures are appended in call order from actor threads and read by index from the test thread.
   */
  private static final List<ListenableFuture<?>> EXCHANGES = new CopyOnWriteArrayList<>();
  private static HttpServer server;
  private static AnnotationConfigApplicationContext context;
  private static ActorSystem system;

  /**
   * Keeps each exchange's future, so a test can see that it was cancelled.
   */
  static class RecordingTemplate extends AsyncRestTemplate {
    RecordingTemplate(HttpAsyncClient client) {
      super(new HttpComponentsAsyncClientHttpRequestFactory(client));
    }

    @Override
    public <T> ListenableFuture<ResponseEntity<T>> exchange(URI url, HttpMethod method, HttpEntity<?> entity,
        Class<T> responseType) {
      // The index the cancel test reads assumes the agent's requests go through this overload.
      ListenableFuture<ResponseEntity<T>> future = super.exchange(url, method, entity, responseType);
      EXCHANGES.add(future);
      return future;
    }
  }

  @Configuration
  @Import(RestAgent.class)
  static class Config {
    @Bean
    AkkaSpring.SystemFactory actorSystem() {
      return new AkkaSpring.SystemFactory("rest");
    }

    @Bean
    HttpAsyncClientFactory httpClient() {
      return new HttpAsyncClientFactory(10000);
    }

    @Bean
    AsyncRestTemplate restTemplate(HttpAsyncClient client) {
      return new RecordingTemplate(client);
    }
  }

  @BeforeAll
  static void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The hit is counted before any wait, so a held request already shows in the count.
      int hit = HITS.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
      int status = 200;
      try {
        if (path.equals("/slow")) SLOW.await(10, TimeUnit.SECONDS);
        if (path.equals("/hang")) HANG.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // The interrupt flag is restored, and the response is still sent afterwards.
        Thread.currentThread().interrupt();
      }
      if (path.startsWith("/missing")) status = 404;
      // For /flaky, hit 1 gives 500 and hit 2 gives 200, which the retry test counts as exactly
      // two hits.
      if (path.equals("/fail") || (path.equals("/flaky") && hit == 1)) status = 500;
      byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    // Without an executor the server handles exchanges on one thread, so a held /slow would stall
    // every other request.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    context = new AnnotationConfigApplicationContext(Config.class);
    system = context.getBean(ActorSystem.class);
  }

  @AfterAll
  static void stop() {
    // Held handlers are released first so their threads finish; closing the context then stops the
    // actor system.
    SLOW.countDown();
    HANG.countDown();
    context.close();
    server.stop(0);
  }

  private static REST.RestQuery query(String path) {
    // The URI is built per call because the port is known only after the server starts.
    URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    return new REST.RestQuery(RequestEntity.get(uri).build(), String.class);
  }

  private static int hits(String path) {
    // computeIfAbsent makes a path that was never hit read 0 instead of failing on a missing
    // entry.
    return HITS.computeIfAbsent(path, p -> new AtomicInteger()).get();
  }

  private static Object ask(ActorRef agent, Object message) throws Exception {
    // The ask timeout of 10000 ms matches the ten-second wait.
    return Await.result(Patterns.ask(agent, message, 10000), WAIT);
  }

  @Test
  void agentRepliesTheResponseOfItsQuery() throws Exception {
    ActorRef agent = system.actorOf(RestAgent.props(system));
    REST.RestQuery query = query("/ok");

    REST.RestResult result = (REST.RestResult) ask(agent, query);

    assertSame(query, result.query);
    assertEquals(HttpStatus.OK, result.response.getStatusCode());
    assertEquals("body of /ok", result.response.getBody());
  }

  @Test
  void equalQueriesInFlightShareOneRequestAndStoppingCancelsWhatIsInFlight() throws Exception {
    ActorRef agent = system.actorOf(RestAgent.props(system));
    // The two queries are separate but equal objects, so merging has to go by equality, not
    // identity.
    Future<Object> first = Patterns.ask(agent, query("/slow"), 10000);
    Future<Object> second = Patterns.ask(agent, query("/slow"), 10000);
    // The agent handles its mailbox in order, so both slow queries are taken once this returns.
    ask(agent, query("/ok"));
    SLOW.countDown();

    REST.RestResult one = (REST.RestResult) Await.result(first, WAIT);
    REST.RestResult two = (REST.RestResult) Await.result(second, WAIT);
    // One response object for both callers, together with a single hit, shows that one exchange
    // served both.
    assertSame(one.response, two.response);
    assertEquals(1, hits("/slow"));

    // The next exchange recorded will be the one for /hang, at this index.
    int before = EXCHANGES.size();
    agent.tell(query("/hang"), ActorRef.noSender());
    // As above, the reply for /ok means /hang was already taken and its exchange recorded.
    ask(agent, query("/ok"));
    ListenableFuture<?> hanging = EXCHANGES.get(before);
    // gracefulStop waits until the agent has stopped; the hanging exchange must then be cancelled.
    Patterns.gracefulStop(agent, java.time.Duration.ofSeconds(10)).toCompletableFuture().get();
    assertTrue(hanging.isCancelled());
  }

  @Test
  void failedExchangeRepliesRestExceptionWithItsQuery() {
    ActorRef agent = system.actorOf(RestAgent.props(system));
    REST.RestQuery query = query("/missing");

    // A 404 comes back as RestException, which keeps the original query and has the client error
    // as its cause.
    REST.RestException failure = assertThrows(REST.RestException.class, () -> ask(agent, query));

    assertSame(query, failure.query);
    assertInstanceOf(HttpClientErrorException.class, failure.getCause());
  }

  @Test
  void retryFutureRetriesAFailedAskUntilItSucceeds() throws Exception {
    ActorRef agent = system.actorOf(RestAgent.props(system));

    // With three asks allowed, the first /flaky answer is 500 and the second is 200, so the result
    // arrives after two hits.
    Object result = Await.result(REST.RetryFuture.create(agent, query("/flaky"), 3, system, 10000), WAIT);

    assertEquals("body of /flaky", ((REST.RestResult) result).response.getBody());
    assertEquals(2, hits("/flaky"));
  }

  @Test
  void retryFutureStopsAfterItsAsksAndOnClientErrorsAndTimeouts() throws Exception {
    ActorRef agent = system.actorOf(RestAgent.props(system));

    // /fail answers 500 every time, so the strategy uses all three asks and then surfaces
    // RestException.
    Future<Object> serverError = REST.RetryFuture.create(agent, query("/fail"), 3, system, null,
        REST.HTTP_RETRY_RECOVER_STRATEGY, 10000);
    assertThrows(REST.RestException.class, () -> Await.result(serverError, WAIT));
    assertEquals(3, hits("/fail"));

    // The path starts with /missing, so it gets 404; a client error is not retried, which leaves
    // one hit.
    Future<Object> clientError = REST.RetryFuture.create(agent, query("/missing/retried"), 3, system, null,
        REST.HTTP_RETRY_RECOVER_STRATEGY, 10000);
    assertThrows(REST.RestException.class, () -> Await.result(clientError, WAIT));
    assertEquals(1, hits("/missing/retried"));

    Object message = "unanswered";
    // A TestProbe never replies, so with a 100 ms timeout the asks time out and the exception
    // carries the message that was sent.
    Future<Object> timeout = REST.RetryFuture.create(new TestProbe(system).ref(), message, 3, system, 100);
    REST.RetryTimeoutException thrown =
        assertThrows(REST.RetryTimeoutException.class, () -> Await.result(timeout, WAIT));
    assertSame(message, thrown.message);
  }
}
