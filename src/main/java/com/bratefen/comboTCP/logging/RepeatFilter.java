/*
 * Drops a log4j event whose text equals the last passed event from the same logger within 60
 * seconds, counting each drop. The next passed event first logs a summary of that count at the
 * stored level.
 */
package com.bratefen.comboTCP.logging;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class RepeatFilter extends Filter {

    private final Map<Category, Repeat> repeats = new HashMap<Category, Repeat>();

    private static final long MAXTIME_NS = 60 * 1000000000L; // 60 secs

    @Override
    public int decide(LoggingEvent event) {

        String message = event.getRenderedMessage();
        // Summary lines pass untouched, so the summary logged inside this method is not itself
        // counted.
        if (message == null || message.startsWith("Last message repeated "))
            return NEUTRAL;

        final Category logger = event.getLogger();

        Repeat r = repeats.get(logger);
        if (r == null)
            repeats.put(logger, r = new Repeat());

        final long nowns = System.nanoTime();

        if (message.equals(r.message) && nowns < r.expire_ns) {
            r.count++;
            return DENY;
        } 
        else {
            if (r.count > 0) {
                logger.log(r.level, "Last message repeated " + r.count + " time(s).");
                r.count = 0;
            }

            r.message = message;
            r.level = event.getLevel();
            // Only a passed event resets the window, so a run of repeats still ends 60 seconds
            // after its first message.
            r.expire_ns = nowns + MAXTIME_NS;
            return NEUTRAL;
        }
    }

    private final class Repeat {

        Priority level;
        String message;
        int count;
        long expire_ns;

    }

}
