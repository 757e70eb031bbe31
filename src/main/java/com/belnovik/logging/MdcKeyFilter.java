/*
 * Logback filter that answers onMatch when an event's MDC contains the configured key, and
 * onMismatch otherwise.
 */
package com.belnovik.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.AbstractMatcherFilter;
import ch.qos.logback.core.spi.FilterReply;

public class MdcKeyFilter extends AbstractMatcherFilter<ILoggingEvent> {

    String key;

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (!isStarted()) {
            return FilterReply.NEUTRAL;
        }

        return event.getMDCPropertyMap().containsKey(key) ? onMatch : onMismatch;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public void start() {
        // Without a key the filter never starts, and decide then returns NEUTRAL for every event.
        if (key != null) {
            super.start();
        }
    }
}
