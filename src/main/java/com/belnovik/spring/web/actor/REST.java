/*
 * Groups the types used to issue HTTP calls asynchronously and to re-send actor asks with backoff.
 * A RestHandle sends a RestQuery through AsyncRestTemplate. Its Scala promise then completes with
 * a RestResult or a RestException, and both carry the query back. RetryFuture wraps Patterns.ask
 * and, after a failure, asks again after a doubling delay. This stops when the strategy declines,
 * the attempt count runs out or the ask times out.
 */
package com.belnovik.spring.web.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.dispatch.Futures;
import akka.dispatch.Recover;
import akka.pattern.AskTimeoutException;
import akka.pattern.Patterns;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.HttpClientErrorException;

import scala.concurrent.Future;
import scala.concurrent.Promise;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public interface REST {
  /**
   * Decides whether a failure may be retried. Anything other than a RestException is retried. A
   * RestException is retried unless its cause is a Spring HttpClientErrorException (a 4xx
   * response), since repeating the same request would get the same client error.
   */
  RetryRecoverStrategy HTTP_RETRY_RECOVER_STRATEGY = cause -> {
    if (!(cause instanceof REST.RestException)) return true;
    return !(cause.getCause() instanceof HttpClientErrorException);
  };

  /**
   * Value object identifying one HTTP call. Equality and hashing use both the request and the
   * response type, so equal queries land on the same hash-map entry.
   */
  class RestQuery {
    public final RequestEntity<?> request;
    public final Class<?> responseType;

    public RestQuery(RequestEntity request, Class<?> responseType) {
      if (request == null && responseType == null) {
        throw new IllegalArgumentException("null parameter");
      }
      this.request = request;
      this.responseType = responseType;
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || this.getClass() != o.getClass()) return false;
      RestQuery query = (RestQuery) o;
      return this.request.equals(query.request) && this.responseType.equals(query.responseType);
    }

    @Override
    public final int hashCode() {
      int result = this.request.hashCode();
      // Standard 31-multiplier combination over the same two fields that equals compares, keeping
      // equal queries at equal hashes.
      result = 31 * result + this.responseType.hashCode();
      return result;
    }

    public final URI uri() {
      return request.getUrl();
    }

    public HttpMethod method() {
      return request.getMethod();
    }
  }

  class RestResult {
    public final RestQuery query;
    public final ResponseEntity<?> response;

    private RestResult(RestQuery query, ResponseEntity<?> response) {
      this.query = query;
      this.response = response;
    }
  }

  class RestException extends Exception {
    public final RestQuery query;

    public RestException(RestQuery query, Throwable cause) {
      super(cause);
      this.query = query;
    }
  }

  class RestHandle {
    public final RestQuery query;
    private final Promise<RestResult> promise;
    private final ListenableFuture<? extends ResponseEntity<?>> future;

    /**
     * Starts the exchange right away. The listenable future's callbacks then complete the promise,
     * so callers only ever see a Scala Future.
     */
    public RestHandle(RestQuery query, AsyncRestTemplate template) {
      this.query = query;
      this.future = template.exchange(this.query.uri(), this.query.method(), this.query.request, this.query.responseType);
      this.promise = Futures.promise();
      // Callbacks are registered only after the promise is assigned; an exchange that had already
      // finished would otherwise call back into a null promise.
      this.future.addCallback(this::success, this::failure);
    }

    public Future<RestResult> future() {
      return this.promise.future();
    }

    public void abort() {
      // Cancels the underlying HTTP future, allowing interruption.
      this.future.cancel(true);
    }

    private void success(ResponseEntity<?> result) {
      this.promise.success(new RestResult(this.query, result));
    }

    private void failure(Throwable ex) {
      // Wraps the cause together with the query so a receiver can tell which call failed.
      this.promise.failure(new RestException(this.query, ex));
    }
  }

  /**
   * Recover callback with a mutable attempt count and delay. The same instance is reattached to
   * every new ask, so both values carry across attempts.
   */
  class RetryFuture extends Recover<Future<Object>> {
    private static final FiniteDuration INITIAL_DELAY = Duration.create(200L, TimeUnit.MILLISECONDS);
    private static final FiniteDuration MAX_DELAY = Duration.create(30L, TimeUnit.SECONDS);
    private final Object message;
    private final ActorSystem system;
    private final ActorRef actor;
    private final int maxRetries;
    private final int askTimeout;
    private final RetryRecoverStrategy recoverStrategy;
    private int retries;
    private FiniteDuration delay;

    private RetryFuture(ActorRef actor, Object message, int maxRetries, ActorSystem system, FiniteDuration delay,
        RetryRecoverStrategy recoverStrategy, int askTimeout) {
      this.actor = actor;
      this.message = message;
      this.maxRetries = maxRetries;
      this.system = system;
      // A null delay falls back to the 200 ms initial delay.
      this.delay = delay == null ? INITIAL_DELAY : delay;
      this.recoverStrategy = recoverStrategy;
      this.askTimeout = askTimeout;
    }

    public static Future<Object> create(ActorRef actor, Object msg, int retries, ActorSystem system, int askTimeout) {
      return create(actor, msg, retries, system, null, null, askTimeout);
    }

    public static Future<Object> create(ActorRef actor, Object msg, int retries, ActorSystem system,
        FiniteDuration delay, RetryRecoverStrategy recoverStrategy, int askTimeout) {
      // The first ask is sent at once; only its failure starts the retry chain.
      return Patterns.ask(actor, msg, askTimeout)
          .recoverWith(new RetryFuture(actor, msg, retries, system, delay, recoverStrategy, askTimeout),
              system.dispatcher());
    }

    @Override
    public Future<Object> recover(Throwable failure) throws Throwable {
      // An ask timeout ends retrying immediately and is rethrown as RetryTimeoutException,
      // carrying the original message.
      if (failure instanceof AskTimeoutException) {
        throw new RetryTimeoutException(this.message, (AskTimeoutException) failure);
      }
      if (this.recoverStrategy != null && !this.recoverStrategy.recover(failure)) {
        throw failure;
      }
      // maxRetries counts all asks. With 3, the first and second failures schedule retries and the
      // third failure is rethrown, so the message is sent three times. With 1 it is never re-sent.
      if (++this.retries == this.maxRetries) {
        throw failure;
      }
      // The retry waits the delay as it was before doubling, so the waits run 200, 400, 800 ms and
      // so on up to 25.6 s. The next doubling gives 51.2 s, which is cut to 30 s.
      Future<Object> result = Patterns.after(this.delay, this.system.scheduler(), this.system.dispatcher(), this::retry);
      // exponential backoff, capped at MAX_DELAY
      if (this.delay.compare(MAX_DELAY) < 0) {
        this.delay = this.delay.mul(2L);
      }
      if (this.delay.compare(MAX_DELAY) > 0) {
        this.delay = MAX_DELAY;
      }
      return result;
    }

    private Future<Object> retry() {
      // Reattaches this same instance so the attempt count and delay continue from the previous
      // failure.
      return Patterns.ask(this.actor, this.message, this.askTimeout).recoverWith(this, this.system.dispatcher());
    }
  }

  class RetryTimeoutException extends Exception {
    public final Object message;

    /**
     * Keeps the message whose ask timed out.
     */
    public RetryTimeoutException(Object message, AskTimeoutException cause) {
      super(cause);
      this.message = message;
    }
  }

  interface RetryRecoverStrategy {
    /**
     * Returns true when the failure may be retried, false to have it rethrown.
     */
    boolean recover(Throwable cause);
  }
}
