/*
 * Actor that runs HTTP queries and merges identical ones while they are in flight. Each new
 * RestQuery starts a RestHandle whose future is piped both to the requester and back to this
 * actor. An equal query arriving while that call is pending is simply piped the same future. The
 * returning RestResult or Status.Failure removes the entry, so the pending map is touched only on
 * the actor's own thread.
 */
package com.belnovik.spring.web.actor;

import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.Status;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.pattern.Patterns;

import com.belnovik.actor.spring.AkkaSpring;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.client.AsyncRestTemplate;

@Scope("prototype")
@Component
public class RestAgent extends UntypedActor implements REST {
  public static Props props(ActorSystem system) {
    return AkkaSpring.get(system).props(RestAgent.class);
  }

  private final LoggingAdapter log = Logging.getLogger(this.context().system(), this);
  private final AsyncRestTemplate template;
  private final HashMap<RestQuery, RestHandle> pending;

  @Autowired
  public RestAgent(AsyncRestTemplate template) {
    this.pending = new HashMap<>();
    this.template = template;
  }

  public void postStop() throws Exception {
    // Cancels every exchange still in flight when the actor stops.
    this.pending.forEach((r, h) -> h.abort());
  }

  @Override
  public void onReceive(Object message) throws Exception {
    if (message instanceof RestQuery) {
      this.onQuery((RestQuery) message);
    }
    else if (message instanceof RestResult) {
      this.onResult((RestResult) message);
    }
    else if (message instanceof Status.Failure) {
      this.onFailure(((Status.Failure) message).cause());
    }
    else {
      this.unhandled(message);
    }
  }

  private void onQuery(RestQuery query) {
    RestHandle handle = this.pending.get(query);
    if (handle != null) {
      // sender() is read now, while this message is handled, so the reply goes to this requester.
      Patterns.pipe(
          handle.future(),
          this.context().dispatcher())
          .to(this.sender());
      return;
    }

    handle = new RestHandle(query, this.template);

    // The pipe delivers to both targets. A failed future arrives as Status.Failure.
    Patterns.pipe(
        handle.future(),
        this.context().dispatcher())
        .to(this.self())
        .to(this.sender());

    this.pending.put(query, handle);
  }

  private void onResult(RestResult result) {
    this.pending.remove(result.query);
  }

  private void onFailure(Throwable cause) {
    // Any other failure is rethrown, leaving it to the actor's supervisor.
    if (!(cause instanceof RestException)) {
      throw new RuntimeException("Unexpected failure cause.", cause);
    }

    RestException failure = (RestException) cause;

    this.pending.remove(failure.query);
    this.log.error(failure, "Rest query to [{}] failed.", failure.query.uri());
  }
}
