/*
 * Tests MdcKeyFilter inside a logback setup built from inline XML. logThrough configures a private
 * LoggerContext whose ListAppender carries the filter, with ACCEPT on match and DENY on mismatch.
 * It logs one line without and one with the MDC key "request", then returns the messages that got
 * through. With a key only the tagged line passes. With no key element both lines pass, so the
 * filter neither accepts nor denies.
 */
package com.belnovik.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.MDC;

class MdcKeyFilterTest {

    /**
     * Configures a fresh logback context whose only appender has an MdcKeyFilter with the given
     * key element, logs one line without and one with the MDC key "request", and gives back the
     * lines that were appended.
     */
    private static List<String> logThrough(String keyElement) throws Exception {
        // Single-quoted attributes avoid escaping inside the Java string; keyElement is spliced
        // directly into the filter element, so an empty string leaves the filter without a key.
        String xml = "<configuration>"
                + "<appender name='LIST' class='ch.qos.logback.core.read.ListAppender'>"
                + "<filter class='com.belnovik.logging.MdcKeyFilter'>" + keyElement
                + "<onMatch>ACCEPT</onMatch><onMismatch>DENY</onMismatch></filter>"
                + "</appender>"
                + "<root level='INFO'><appender-ref ref='LIST'/></root>"
                + "</configuration>";
        // A new LoggerContext keeps this configuration apart from the global logback setup and
        // from other tests.
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        Logger logger = context.getLogger("test");
        logger.info("plain");
        MDC.put("request", "42");
        try {
            logger.info("tagged");
        } finally {
            // MDC is thread-bound, so the key is removed in finally to keep it from leaking into
            // later logging on this thread.
            MDC.remove("request");
        }
        // The cast is unchecked because getAppender returns a plain Appender; Joran has already
        // started the appender, which is why it recorded the events.
        ListAppender<ILoggingEvent> list =
                (ListAppender<ILoggingEvent>) context.getLogger("ROOT").getAppender("LIST");
        return list.list.stream().map(ILoggingEvent::getMessage).collect(Collectors.toList());
    }

    @Test
    void keyPresentGivesOnMatchAndKeyMissingGivesOnMismatch() throws Exception {
        assertEquals(List.of("tagged"), logThrough("<key>request</key>"));
    }

    @Test
    void withoutAKeyTheFilterStaysNeutral() throws Exception {
        assertEquals(List.of("plain", "tagged"), logThrough(""));
    }
}
