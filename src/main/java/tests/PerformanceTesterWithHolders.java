/*
 * Benchmarks pooled allocation of PacketHolder objects by running up to six allocator setups one
 * after another and comparing their time per operation and garbage collection cost. main reads the
 * optional arguments into the static settings, then builds each selected allocator and passes it
 * to runTest, which drives a warmup and a timed main loop through runTests and runSingleTest. GC
 * figures are deltas between calls to getGarbageCollectionStats, whose baseline is held in static
 * fields, so each test has a call before it and after it. Each test appends one row to a shared
 * StringBuilder, which is printed at the end.
 */
package tests;

import com.bratefen.softRefHolderPool.ArrayDequeQueueReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ArrayDequeStackReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ConcurrentLinkedQueueReusableObjectAllocator;
import com.bratefen.softRefHolderPool.DefaultReusableObjectAllocator;
import com.bratefen.softRefHolderPool.FixedSizeReusableObjectAllocatorFactory;
import com.bratefen.softRefHolderPool.PooledReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ReusableObjectBinStrategy;
import com.bratefen.softRefHolderPool.Shift7BitsRightReusableObjectBins;
import com.bratefen.softRefHolderPool.SoftRefHolderFactory;
import com.bratefen.softRefHolderPool.SpscUnboundedArrayQueueReusableObjectAllocator;
import com.bratefen.softRefHolderPool.SyncArrayDequeReusableObjectAllocator;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import org.xerial.snappy.Snappy;

public class PerformanceTesterWithHolders {

    private static final int MAXMTU = 16384;

    /**
     * Worst-case Snappy compressed size for a MAXMTU-byte input; every bin strategy is built with
     * this value.
     */
    private static final int MAXLEN = Snappy.maxCompressedLength(MAXMTU);

    private static int packetSize = 200;

    private static long WARMUP = 1000000;

    private static long MAINLOOPS = 10000000;

    /**
     * One character per test, in the order the tests appear in main; a test runs only when its
     * character parses to 1.
     */
    private static String testsToRun = "111111";

    /**
     * Number of holders the ring in runTests keeps allocated at once.
     */
    private static long fullness = 2000;

    public static void main( String[] args )
    {
        // Only a full set of five arguments replaces the defaults, and a numeric argument that
        // does not parse throws NumberFormatException.
        if (args.length == 5) {
            testsToRun = args[0];
            packetSize = Integer.valueOf(args[1]);
            WARMUP = Long.valueOf(args[2]);
            MAINLOOPS = Long.valueOf(args[3]);
            fullness = Long.valueOf(args[4]);
        }
        else {
            System.out.println("Usage: java -jar ByteArrayPoolTester.jar <TestsToRunBits> <packetSize> <warmup> <mainloops> <fullness>");
            System.out.println("For this run we will be using the default argument values...");
        }

        final int MAXTESTS = 6;
        boolean[]runTests = new boolean[MAXTESTS];

        for (int i=0; i<MAXTESTS; i++) {
            // testsToRun needs at least six characters or substring throws, and each character
            // must parse as an integer.
            runTests[i] = Integer.valueOf(testsToRun.substring(i, i+1)) == 1;
            System.out.println("Test no #"+(i+1)+(runTests[i]? " will run." : " will NOT run."));
        }


        StringBuilder sb = new StringBuilder();


        // Sets the GC baseline so that collections made during startup are not charged to the
        // first test.
        getGarbageCollectionStats();

        final SoftRefHolderFactory<PacketHolder> packetHolderFactory = new PacketHolderFactory();

        if(runTests[0]) {
            ReusableObjectAllocator<PacketHolder> roal;
            roal = new DefaultReusableObjectAllocator<PacketHolder>(packetHolderFactory);

            System.out.println("Here comes the DefaultByteArrayAllocator test:");
            runTest(roal, sb);
            // The forced collection runs after the test, and the stats call that follows moves the
            // baseline past it, so it is counted in neither this test nor the next.
            roal = null;
            System.gc();
            getGarbageCollectionStats();
        }

        if(runTests[1]) {
            // Tests two to six share one shape: a fixed-size allocator factory feeds
            // Shift7BitsRightReusableObjectBins, which PooledReusableObjectAllocator wraps, and
            // only the factory type changes.
            final FixedSizeReusableObjectAllocatorFactory<PacketHolder> fsroaf = new ConcurrentLinkedQueueReusableObjectAllocator.Factory<PacketHolder>(packetHolderFactory);
            ReusableObjectBinStrategy<PacketHolder> mhb;
            mhb = new Shift7BitsRightReusableObjectBins<PacketHolder>(MAXLEN, fsroaf);

            ReusableObjectAllocator<PacketHolder> roal;
            roal = new PooledReusableObjectAllocator<PacketHolder>(mhb);

            System.out.println("Here comes the ConcurrentLinkedQueueReusableObjectAllocator test:");
            runTest(roal, sb);
            roal = null;
            mhb = null;
            System.gc();
            getGarbageCollectionStats();
        }

        if(runTests[2]) {
            final FixedSizeReusableObjectAllocatorFactory<PacketHolder> fsroaf = new SyncArrayDequeReusableObjectAllocator.Factory<PacketHolder>(packetHolderFactory);
            ReusableObjectBinStrategy<PacketHolder> mhb;
            mhb = new Shift7BitsRightReusableObjectBins<PacketHolder>(MAXLEN, fsroaf);

            ReusableObjectAllocator<PacketHolder> roal;
            roal = new PooledReusableObjectAllocator<PacketHolder>(mhb);

            System.out.println("Here comes the SyncArrayDequeReusableObjectAllocator test:");
            runTest(roal, sb);
            roal = null;
            mhb = null;
            System.gc();
            getGarbageCollectionStats();
        }

        if(runTests[3]) {
            final FixedSizeReusableObjectAllocatorFactory<PacketHolder> fsroaf = new ArrayDequeQueueReusableObjectAllocator.Factory<PacketHolder>(packetHolderFactory);
            ReusableObjectBinStrategy<PacketHolder> mhb;
            mhb = new Shift7BitsRightReusableObjectBins<PacketHolder>(MAXLEN, fsroaf);

            ReusableObjectAllocator<PacketHolder> roal;
            roal = new PooledReusableObjectAllocator<PacketHolder>(mhb);

            System.out.println("Here comes the ArrayDequeQueueReusableObjectAllocator test:");
            runTest(roal, sb);
            roal = null;
            mhb = null;
            System.gc();
            getGarbageCollectionStats();
        }

        if(runTests[4]) {
            final FixedSizeReusableObjectAllocatorFactory<PacketHolder> fsroaf = new ArrayDequeStackReusableObjectAllocator.Factory<PacketHolder>(packetHolderFactory);
            ReusableObjectBinStrategy<PacketHolder> mhb;
            mhb = new Shift7BitsRightReusableObjectBins<PacketHolder>(MAXLEN, fsroaf);

            ReusableObjectAllocator<PacketHolder> roal;
            roal = new PooledReusableObjectAllocator<PacketHolder>(mhb);

            System.out.println("Here comes the ArrayDequeStackReusableObjectAllocator test:");
            runTest(roal, sb);
            roal = null;
            mhb = null;
            System.gc();
            getGarbageCollectionStats();
        }

        if(runTests[5]) {
            final FixedSizeReusableObjectAllocatorFactory<PacketHolder> fsroaf = new SpscUnboundedArrayQueueReusableObjectAllocator.Factory<PacketHolder>(packetHolderFactory);
            ReusableObjectBinStrategy<PacketHolder> mhb;
            mhb = new Shift7BitsRightReusableObjectBins<PacketHolder>(MAXLEN, fsroaf);

            ReusableObjectAllocator<PacketHolder> roal;
            roal = new PooledReusableObjectAllocator<PacketHolder>(mhb);

            System.out.println("Here comes the SpscGrowableArrayQueueReusableObjectAllocator test:");
            runTest(roal, sb);
            roal = null;
            mhb = null;
            System.gc();
            getGarbageCollectionStats();
        }

        System.out.println("Final results:");
        System.out.println(sb);
    }

    private static void runTest(ReusableObjectAllocator<PacketHolder> roal, StringBuilder sb) {
        final TestStats stats = runTests(roal, WARMUP, MAINLOOPS, fullness);
        GcStats gcStats = getGarbageCollectionStats();
        // GC time covers everything since the previous stats call, warmup included, while the
        // divisor is only the main loop's milliseconds. Example: 120 ms of GC over a 1500 ms loop
        // gives 8.00. A totalTimeMs of 0 yields Infinity or NaN.
        final double percentage = 100 * ((double)gcStats.getGcTime() / (double)stats.getTotalTimeMs());
        final String percentStr = String.format("%.2f", percentage);
        printStats(gcStats, percentStr);
        // Row columns, space separated: main loops, packet size, fullness, ns per op, ops per
        // second, loop ms, GC ms, GC percentage, GC count.
        sb.append(MAINLOOPS +" "+packetSize+" "+fullness+" "+stats.getSingleOPNs()+" "+stats.getOpsPerSec()+" "+stats.getTotalTimeMs()+" "+gcStats.getGcTime()+" "+percentStr+" "+gcStats.getGcCount()+"\n");
    }

    /**
     * Printing sum after each run gives the byte reads an observable result; touchIndex carries
     * over between calls and between tests.
     */
    static double sum;
    static int touchIndex = 0;
    private static TestStats runTests(ReusableObjectAllocator<PacketHolder> roal, long WARMUP, long MAINLOOPS, long fullness)
    {
        // Ring of held objects; each slot is released when its turn comes round again
        PacketHolder []inUse = new PacketHolder[(int) fullness];

        System.out.println("Test params: packetSize="+packetSize+" WARMUP="+WARMUP+" MAINLOOPS="+MAINLOOPS+" fullness="+fullness);
        // Primes the allocator with one holder that is allocated and released straight away.
        runSingleTest(roal, true, null);

        long warmstart = System.nanoTime();
        for (long k = 0; k < WARMUP; k++) {
            // The first fullness iterations fill empty slots without releasing anything. Later
            // iterations release the holder stored in their slot and store the new one. Example
            // with fullness 2000: k from 0 to 1999 fills the slots, and k 2000 releases the holder
            // from k 0. A fullness of 0 makes the modulus throw.
            int inUseIndex = (int)(k % fullness);
            if(inUse[inUseIndex] == null) {
                inUse[inUseIndex] = runSingleTest(roal, false, null);
            }
            else {
                inUse[inUseIndex] = runSingleTest(roal, true, inUse[inUseIndex]);
            }
        }
        long warmend = System.nanoTime();
        System.out.println("The warmup took "+((warmend - warmstart)/1000000)+"ms to finish.");

        long start = System.nanoTime();
        // The timed loop reuses the ring the warmup left, so when WARMUP is at least fullness,
        // every timed iteration does one allocate and one release.
        for (long k = 0; k < MAINLOOPS; k++) {
            int inUseIndex = (int)(k % fullness);
            if(inUse[inUseIndex] == null) {
                inUse[inUseIndex] = runSingleTest(roal, false, null);
            }
            else {
                inUse[inUseIndex] = runSingleTest(roal, true, inUse[inUseIndex]);
            }
        }
        long end = System.nanoTime();

        final long durationNs = end - start;
        // These are integer divisions: 500,000,000 ns over 10,000,000 loops gives 50 ns per op and
        // 20,000,000 ops per second. A MAINLOOPS of 0, or an average below 1 ns, makes a divisor
        // zero.
        final long singleOPDurationNs = durationNs / MAINLOOPS;
        final long opsPerSec = 1000000000 / singleOPDurationNs;
        System.out.println("The test run in " + (durationNs/1000000) + "ms");
        System.out.println("A single op would take "+singleOPDurationNs+"ns");
        System.out.println("So we are talking about "+opsPerSec+" ops per second");
        System.out.println();
        System.out.println("sum="+sum);
        return new TestStats(singleOPDurationNs, durationNs/1000000, opsPerSec);
    }

    /**
     * Returns the new holder even when it was the one released, which happens only on the priming
     * call, where the caller discards the result.
     */
    private static PacketHolder runSingleTest(ReusableObjectAllocator<PacketHolder> roal, boolean doRelease, PacketHolder releaseObject) {
        PacketHolder packetHolder;
        packetHolder = roal.allocate(packetSize);
        // The byte touch below relies on getData returning at least packetSize bytes.
        byte []packet = packetHolder.getData();
        // Touch the buffer so the allocation is actually used
        touchIndex = (touchIndex+111111) % (packetSize-1);
        // touchIndex is now in 0..packetSize-2, so both indexes stay below packetSize. A packetSize of 1
        // makes the modulus zero and throws. Example: with packetSize 200 and touchIndex 0, 111111 % 199
        // = 69, which writes packet[70] and reads packet[69].
        packet[touchIndex+1] = (byte)sum;
        sum += packet[touchIndex];
        if(doRelease) {
            if(releaseObject == null)
                roal.release(packetHolder);
            else
                roal.release(releaseObject);
        }
        return packetHolder;
    }

    /**
     * Totals seen by the previous getGarbageCollectionStats call, shared by every test.
     */
    private static long previousCollectionTime = 0;
    private static long previousCollectionCount = 0;

    /**
     * Sums time and count over every collector bean, returns the change since the previous call
     * and stores the new totals, so each call both measures and resets. Example: a total of 340 ms
     * against a baseline of 300 ms gives 40 ms.
     */
    private static GcStats getGarbageCollectionStats()
    {
        long collectionTime = 0;
        long collectionCount = 0;

        for (GarbageCollectorMXBean garbageCollectorMXBean : ManagementFactory.getGarbageCollectorMXBeans())
        {
            collectionTime += garbageCollectorMXBean.getCollectionTime();
            collectionCount += garbageCollectorMXBean.getCollectionCount();
        }

        final long resultColTime = collectionTime - previousCollectionTime;
        final long resultColCount = collectionCount - previousCollectionCount;

        previousCollectionTime = collectionTime;
        previousCollectionCount = collectionCount;

        return new GcStats(resultColTime, resultColCount);
    }

    /**
     * The percentage arrives already formatted by runTest, and three blank lines separate one
     * test's output from the next.
     */
    private static void printStats(GcStats gcStats, String percentage)
    {
        System.out.println("Now let the GC stats speak:");
        System.out.println("          Garbage Collection Time:" + gcStats.getGcTime()+"ms");
        System.out.println("Garbage Collection Time/TotalTime:"+percentage+"%");
        System.out.println("         Garbage Collection Count:" + gcStats.getGcCount());
        System.out.println();
        System.out.println();
        System.out.println();
    }

}
