/*
 * Keeps running totals of compressed and uncompressed traffic. Callers report each packet through
 * submitCompressible or submitUncompressible, and getStatsString renders the five counters as one
 * comma-separated line. The constructor can seed the counters from a restore file, but only when
 * that file has exactly six fields and its first field equals today's local date. Totals therefore
 * carry over a restart within the same day and start from zero otherwise. The counters are
 * LongAdders, so submissions from several threads add up without locking.
 */
package com.bratefen.comboTCP.nio.stats;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.commonUtils.TextFileUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.LongAdder;

public class AllPacketSizesCompressionStats {
    static final AsyncLogger log4j = AsyncLogger.getRootLogger();

    /**
     * LongAdder sums are not an atomic snapshot, so under concurrent submits the five values
     * printed together may be read at slightly different moments.
     */
    private final LongAdder
        compressiblePacketCount       = new LongAdder(),
        compressibleByteAccumulator   = new LongAdder(),
        compressedBytesAccumulator    = new LongAdder(),
        uncompressiblePacketCount     = new LongAdder(),
        uncompressibleByteAccumulator = new LongAdder();

    public final static String
        SAVEFILE = "/dev/shm/overallCompStats",
        PREVDAYSAVEFILE = "/dev/shm/overallCompStats_yesterday",
        RESTOREFILE = "/opt/log/compStats/todaytotals.txt";

    public AllPacketSizesCompressionStats(boolean restore){
        if (restore) {
            String contents = TextFileUtils.loadTextFile(RESTOREFILE);
            if (contents == null) return;

            // The trailing newline is removed so that the last field parses as a number.
            contents = contents.replaceAll("\n$", "");

            log4j.info("hey the restore file contents:\n" + contents);

            if (contents == null || contents.length() <= 0) return;

            // Expected layout: date, compressible packets, compressible bytes, uncompressible
            // packets, uncompressible bytes, compressed bytes. This is getStatsString's field
            // order with the date in front, and any other field count makes the constructor ignore
            // the file.
            String[] parts = contents.split(",");
            if (parts.length != 6) return;

            final String nowStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

            if (!nowStr.equals(parts[0])) return;

            long cpc, cba, upc, uba, cdba;

            // All five fields are parsed before any counter is touched, so one bad number leaves
            // every counter at zero rather than partly restored.
            try {
                cpc  = Long.parseLong(parts[1]);
                cba  = Long.parseLong(parts[2]);
                upc  = Long.parseLong(parts[3]);
                uba  = Long.parseLong(parts[4]);
                cdba = Long.parseLong(parts[5]);
            }
            catch (NumberFormatException nfe) {
                log4j.warn("Failed to load preexisting overall compression stats.");
                return;
            }
            this.compressiblePacketCount.add(cpc);
            this.compressibleByteAccumulator.add(cba);
            this.uncompressiblePacketCount.add(upc);
            this.uncompressibleByteAccumulator.add(uba);
            this.compressedBytesAccumulator.add(cdba);
        }
    }

    public void reset() {}//no-op: the stats keep accumulating

    public void submitUncompressible(long packetSize) {
        uncompressiblePacketCount.increment();
        uncompressibleByteAccumulator.add(packetSize);
    }

    public void submitCompressible(final long packetSize, final long compressedSize) {
        compressiblePacketCount.increment();
        compressibleByteAccumulator.add(packetSize);
        compressedBytesAccumulator.add(compressedSize);
    }

    public String getStatsString() {
        return new String(
                new StringBuilder( String.valueOf(compressiblePacketCount.sum()) )
                   .append(",").append( compressibleByteAccumulator.sum() )
                .append(",").append( uncompressiblePacketCount.sum() )
                .append(",").append( uncompressibleByteAccumulator.sum() )
                .append(",").append( compressedBytesAccumulator.sum() )
        );
    }

}
