/*
 * Configures and runs the server side that moves packets between a tun device and a set of
 * configured network lines. The constructor reads a properties file into many public static
 * settings, registers each enabled line, sizes queues from the heap limit, picks a packet
 * allocator, and builds the workers, the tun handler and the selector director. startService
 * passes the allocator to those parts and starts their threads. stopService stops them in a fixed
 * order and blocks until every selector has terminated, woken through notifyServiceStopped. Other
 * classes read the static settings directly, so they must be parsed before anything that depends
 * on them is built.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.asyncLogging.AsyncLoggingThread;
import com.bratefen.comboTCP.RMIShared.LoginImplInterface;
import com.bratefen.comboTCP.licenseHandling.ComboxAuthLicenseChecker;
import com.bratefen.comboTCP.licenseHandling.Controllable;
import com.bratefen.comboTCP.nio.exceptions.InvalidStartupPropertiesException;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.linespecs.ServerLineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEventFactory;
import com.bratefen.comboTCP.nio.packetHolders.PacketFaceAnalyzer;
import com.bratefen.comboTCP.nio.sslPack.ssl.SSLChannelFactory;
import com.bratefen.comboTCP.nio.stats.AllPacketSizesCompressionStats;
import com.bratefen.comboTCP.nio.stats.SinglePacketSizeCompressionStats;
import com.bratefen.comboTCP.rmiChartSampler.ChartSampler;
import com.bratefen.commonUtils.BinToHexToBin;
import com.bratefen.commonUtils.BasicValidations;
import com.bratefen.commonUtils.TextFileUtils;
import com.bratefen.softRefHolderPool.ConcurrentLinkedQueueReusableObjectAllocator;
import com.bratefen.softRefHolderPool.DefaultReusableObjectAllocator;
import com.bratefen.softRefHolderPool.FixedSizeReusableObjectAllocatorFactory;
import com.bratefen.softRefHolderPool.PooledReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ReusableObjectBinStrategy;
import com.bratefen.softRefHolderPool.Shift7BitsRightReusableObjectBins;
import com.bratefen.softRefHolderPool.SoftRefHolderFactory;
import com.bratefen.softRefHolderPool.SyncArrayDequeStackReusableObjectAllocator;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xerial.snappy.Snappy;

/**
 * Implements Controllable so the license checker can switch forwarding and request a reload; the
 * static line and role tables outlive any one instance, which is why setupStartupProperties clears
 * them each time an instance is built.
 */
public class NioServer implements Controllable{

  /**
   * Chosen separately for each direction by COMPRESSION_OUT_ALG and COMPRESSION_IN_ALG; only the
   * outgoing zlib choice also carries a level, in ZLIB_LEVEL.
   */
  public enum CompressionAlgorithm {
    COMP_ALG_SNAPPY,
    COMP_ALG_ZLIB
  }

  /**
   * Parsed from exactly "packet", "line" or "no"; any other value keeps the current setting while
   * the log still reports NO compression.
   */
  public enum CompressionType {
    NO_COMPRESSION,
    PACKET_COMPRESSION,
    LINE_COMPRESSION
  }

  /**
   * MAXN takes a numeric parameter stored in latencyFilterParam, read from a value such as
   * "MAX-150".
   */
  public enum LatencyFilterType {
    MIN,
    MINMAXMEAN,
    MAXN
  }

  /**
   * ADAPTIVE may carry a percentage, which setupStartupProperties turns into
   * noNagleAdaptiveThresholdFactor.
   */
  public enum NONAGLE_STATUS {
    NONAGLE_FALSE,
    NONAGLE_TRUE,
    NONAGLE_ADAPTIVE
  }

  /**
   * Selected by an exact match on FIFO, SFQ, FQ_CODEL or HOST_FQ_CODEL; an unknown value leaves
   * QDISC_TYPE as it was.
   */
  public enum QDiscType {
    QDISC_FIFO,
    QDISC_SFQ,
    QDISC_FQ_CODEL,
    QDISC_HOST_FQ_CODEL
  }

  /**
   * WQB_AFT and WQB_BEF are matched by exact name; any other configured value falls back to
   * WQB_MIN.
   */
  public enum WQBCalculation {
    WQB_MIN,
    WQB_BEF,
    WQB_AFT
  }

  /**
   * Shared by all instances; the startup banner, the memory warning, the server-side notice and
   * license status changes are written to both this logger and bondingSummaryLogger.
   */
  static final AsyncLogger log4j = AsyncLogger.getRootLogger();
  static final AsyncLogger bondingSummaryLogger = AsyncLogger.getLogger("bondingSummaryLogger");
  public static int BBUF_REACTOR_CAPACITY = 5000;
  /**
   * Fixed upper bound, not read from configuration, unlike CHUNKSIZE.
   */
  public static int MAX_CHUNKSIZE = 256*1024;
  /**
   * Logged as a count of MTUs at startup and overwritten by the CHUNKSIZE property.
   */
  public static int CHUNKSIZE = 8*1024;
  /**
   * Base for MAXENCAPSULATEDPACKETLEN and GLOBALMAXPACKETLEN, and the largest key put into
   * perSizeCompStats; overwritten by the OVPNMTU property.
   */
  public static int OVPNMTU = 16436;
  
  public static final int ENCAPS_OVERHEAD = 8;
  
  /**
   * The total command length exceeds the operand length by 8, the same difference as
   * REPORTSEQNUMS_TOTALCOMMANDLENGTH (1032) over its 1024-byte argument.
   */
  public static final int SINGLE_SIMPLE_ARG_OPERAND_LEN = 4;
  public static final int SINGLE_SIMPLE_ARG_TOTAL_COMMAND_LEN = 12;
  
  /**
   * Evaluated once at class load as 16436 + 8 = 16444; because this initializer does not run
   * again, setupStartupProperties recomputes it whenever OVPNMTU is configured.
   */
  public static int MAXENCAPSULATEDPACKETLEN = OVPNMTU + ENCAPS_OVERHEAD;
  
  /**
   * Only an exact "false" in the UPLOADFASTER property turns this off; nothing here turns it back
   * on.
   */
  public static boolean UPLOADFASTER = true;
  public static final int UPLOADFASTER_THRESHOLD = 64000;
  
  private final S2FBekhoWorker s2FWorker;
  private final F2SBekhoWorker f2SWorker;
  private final FastQueueImpl fastOutQueue;
  private final SelectorDirector director;
  private final TunHandler tunHandler;
  /**
   * Working line table keyed by port, so two lines configured with the same port leave only the
   * later one.
   */
  public static final HashMap<Integer, LineSpecs> lineHashTable = new HashMap<>();
  /**
   * Holds a second ServerLineSpecs per port built from the same values, so changes to a working
   * entry leave it intact; both objects still share one purpose array.
   */
  protected static final HashMap<Integer, LineSpecs> originalLineHashTable = new HashMap<>();
  /**
   * Distinct roles of the registered lines, sorted ascending by the constructor so its last
   * element is the highest role.
   */
  protected static final List<Integer> rolesList = new ArrayList<>();

  
  /**
   * Compile-time constants: code guarded by them is fixed when compiled, not by configuration.
   */
  public static final boolean OVPNSERVERSIDE = true;
  public static final boolean LICENSEREQUIRED = true;
  public static final boolean COSMOTE_CUSTOM_LICENSE = false;
  public static final boolean ISBITCORE = false;
  
  public static boolean USE_KERNEL_LEG_PERF_METRICS = false;
  public static boolean DEV_DEBUG_202509 = false;
  public static boolean NO_BBR_BW_EST = false;
  public static boolean CALC_SEND_RATES_IN_WRITE = false;
  public static boolean ROCKYPLQUICKFIX = false;
  

  /**
   * Logged at startup to both loggers.
   */
  public static final String programDescription = "TreloProxy Server Version 8.2.2c+L-2025-09-22.\nMagic by Bratefen Data Services.";

  protected static boolean RUN_ON_ZS = true;
  /**
   * Ten seconds, expressed in milliseconds.
   */
  public static final long CONNECTION_TIMEOUT = 10L*1000L;
  protected static boolean TCP_NODELAY = false;
  
  protected static NONAGLE_STATUS USE_MY_NO_NAGLE = NONAGLE_STATUS.NONAGLE_FALSE;
  
  /**
   * Stays 0.0 unless USE_MY_NO_NAGLE matches adaptive@<1..99>%; for example adaptive@40% gives 40
   * / 800 = 0.05.
   */
  protected static double noNagleAdaptiveThresholdFactor = 0.0;
  
  /**
   * Null unless configured; handed to the license checker and to every ServerLineSpecs, so it is
   * parsed before any line is registered.
   */
  public static String FAST_SERVER_IP = null;
  
  /**
   * Zero means lines_available is not capped; a positive value limits how many listed ids are
   * considered and is passed to the license checker.
   */
  private int maxLegs = 0;

  /**
   * Instance field, unlike most settings; overwritten by the RMI_REG_PORT property.
   */
  public int RMI_REG_PORT = 1099;

  public static double REV_PATH_CONG_FACTOR = 0.90;

  public static final int MIN_SEND_BUFFER_SIZE = 1520;

  protected static final long HANDSHAKE_TIMEOUT = 5000;
  
  /**
   * Replaced by each constructor; registerLine adds per-line variables to it, so it must exist
   * before lines are registered.
   */
  public static ChartSampler chartSampler;
  
  /**
   * Set true for the duration of startService, false once selectors have been started.
   */
  private boolean serviceIsStarting = false;
  /**
   * Set at the start of startService and never reset here; stopService waits for selector
   * termination only when it is true.
   */
  private boolean serviceHasStarted = false;
  
  /**
   * Monitor on which stopService waits and notifyServiceStopped signals.
   */
  private Object serviceStoppedLock = new Object();
  
  /**
   * Left null when SSLChannelFactory construction fails in the static block.
   */
  protected static final SSLChannelFactory sslChannelFactory;
  
  

  /**
   * Starting value of the fast-queue byte limit; the constructor caps it by free heap and raises
   * it to at least 8,000,000.
   */
  private static long BEKHOFASTQUEUE_MAX_BYTES = 1*1024*1024;
  /**
   * Set by the constructor from the per-class heap estimate to one of 8, 16, 32, 64, 128 or 256.
   */
  public static long SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD;
  /**
   * 16 in every case except the smallest heap estimate, where it is 8.
   */
  public static int SFQ_ARRAYDEQUES_INITIAL_CAPACITY;
  
  public static String CONGESTION_CONTROL;
  public static double TC_TUN_RATIO = 0.78;
  public static String TUN_DEV_NAME = "tun0";

  public static boolean ENABLE_TC = false;

  public static boolean AUTO_TCP_BUFFERS = false;
  
  public static int FIXED_RCVBUFSIZE = 0;
  
  
  
  /**
   * Enabled by any value starting with "true"; see SELF_TUNE_RATES_AND_TC for the "+tc" suffix.
   */
  public static boolean SELF_TUNE_RATES = false;
  protected static boolean SELF_TUNE_RATES_AND_TC = false;
  public static double SELF_TUNE_SENSITIVITY = 5.0;//in percent
  public static boolean SELF_TUNE_LATENCY = false;
  public static boolean PRESERVE_ORDERING = true;
  public static boolean SELECTIVELY_PRESERVE_ORDERING = false;


  /**
   * Must hold an odd number of entries; PL_RESPONSE_ARRAY values with an even count are rejected.
   */
  public static double[] plResponseArray = {2.0};
  public static boolean EXCLUDE_ACKS_FOR_PL_DENOMINATOR = false;
  
  /**
   * Its length is the number of traffic classes used in the heap estimate and in
   * setUNUSED_CLASS_COUNT; CLASS_PRIORITIES fills it in reverse order of the configured segments.
   */
  public static double[] classPriorities = {0.1, 0.9};
  /**
   * One entry per class, filled in the same reversed order as classPriorities.
   */
  public static boolean[] classFEC = new boolean[2];
  /**
   * One row per configured line and one column per class; each enabled line takes the next row in
   * registration order.
   */
  public static boolean[][] splPurpose = {{true, true}, {true, true}};
  
  public static boolean ALLOW_FEC = false;
  public static boolean ALLOW_SPL = false;
  
  /**
   * Milliseconds; configuring it also sets PERIOD_INTERVAL to a thirtieth of it.
   */
  public static long STAT_INTERVAL = 500;
  public static long LOGSTAT_INTERVAL = 1500;
  
  
  protected static int PL_MOVING_SUM_MAX_N = 600;
  protected static int PL_MOVING_SUM_MIN_N = 50;
  protected static int PL_MOVING_SUM_MIN_SUM = 3000;
  public static int PL_MIN_RETRANS_SUM = 3;
  public static double MAXUPRATE_CANCEL_PL = 100.0;
  protected static double EXP_SMOOTH_A = 0.5;
  protected static int PL_MOVING_MEDIAN_N = 11;
  
  public static int MAXRATE_MOVING_MAXIMUM_N = 3;
  public static int MAXRATE_MOVING_MAX_VALIDITY_MS = 30_000;
  public static int INSTRATE_MOVING_MINIMUM_N = 3;

  
  /**
   * Only read and set here; the hash and salt constants below go with it.
   */
  public static QDiscType QDISC_TYPE = QDiscType.QDISC_FIFO;
      
  public static final int QDISC_SALT_LENGTH = 2;
  public static final int QDISC_SALTLESS_HASH_LENGTH = 13;
  /**
   * 2 + 13 = 15 bytes.
   */
  public static final int QDISC_HASH_LENGTH = QDISC_SALT_LENGTH+QDISC_SALTLESS_HASH_LENGTH;
  public static final int QDISC_SALTLESS_HOST_HASH_LENGTH = 4;
  /**
   * 2 + 4 = 6 bytes.
   */
  public static final int QDISC_HOST_HASH_LENGTH = QDISC_SALT_LENGTH+QDISC_SALTLESS_HOST_HASH_LENGTH;
  public static byte[] salt = new byte[QDISC_SALT_LENGTH];
  public static int saltInteger = 0;
  
  /**
   * One hour in milliseconds.
   */
  public static final long PERTURB_INTERVAL_MS = 3600_000L;
  /**
   * Milliseconds taken from System.nanoTime, so it is comparable only with other nanoTime-derived
   * values, never with wall-clock time.
   */
  public static long timeForNextPerturbation = (System.nanoTime()/1_000_000L);
  
  public static double CODEL_TARGET_MS = 5.0;
  public static double CODEL_INTERVAL_MS = 100.0;
  
  public static int MINIMUM_REASONABLE_OUTRATE_KBYTES_PER_SEC = 2;
  
  public static final CompressionType DEFAULT_COMPRESSION = CompressionType.NO_COMPRESSION;
  public static final CompressionAlgorithm COMP_ALG_DEFAULT = CompressionAlgorithm.COMP_ALG_SNAPPY;
  
  public static CompressionType COMPRESSION_OUT = DEFAULT_COMPRESSION;
  public static CompressionAlgorithm COMPRESSION_OUT_ALG = COMP_ALG_DEFAULT;
  
  public static CompressionType COMPRESSION_IN = DEFAULT_COMPRESSION;
  public static CompressionAlgorithm COMPRESSION_IN_ALG = COMP_ALG_DEFAULT;
  
  /**
   * Changed only through a COMPRESSION_OUT_ALG value of the form "zlib<n>".
   */
  public static int ZLIB_LEVEL = 6;
  
    
  public static final long INITIAL_LAT_PROBE_DELAY = 2*1000L;
  /**
   * Five seconds by default; overwritten by LAT_PROBES_INTERVAL.
   */
  public static long LAT_PROBES_INTERVAL = 5*1000L;
  /**
   * Ten seconds, twice the default probe interval.
   */
  public static final long LAT_PROBES_TIMEOUT = 10*1000L;
  
  public static int latencyFilterHistory_N = 15;
  public static int latencyFilterParam = 0;
  public static LatencyFilterType LATENCY_FILTER_TYPE = LatencyFilterType.MIN;
  
  public static boolean USE_ECN = false;
  
  /**
   * On by default; the USE_ENCRYPTION property can only turn it off, by "false", "off" or "no" in
   * any letter case.
   */
  public static boolean USE_ENCRYPTION = true;
  
  public static final String DEFAULT_CIPHER_SUITE = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384";
  /**
   * Stays null unless the CIPHER property is present and non-empty.
   */
  public static String SELECTED_CIPHER_SUITE = null;
  
  
  public static WQBCalculation WQB_AREA_MODE = WQBCalculation.WQB_MIN;
  public static boolean WQB_CORRECTION = true;
  public static boolean USE_MIN_CWND = false;
  
  
  /**
   * Null until the constructor creates it; getMaxLegs reports -99 while it is null.
   */
  private static ComboxAuthLicenseChecker lc = null;
  
  

  /**
   * Static, so the last constructed instance's login object is the one reloadConfig uses.
   */
  protected static LoginImplInterface parentLoginImpl;
  private static DatagramTriggerListener datagramTriggerListener = null;
  
  
  /**
   * A process-wide logging thread, set up when the class is loaded rather than per instance.
   */
  private static final AsyncLoggingThread loggingThread;
  static {
    // getInstance may hand back a thread already running; starting an already started thread
    // throws IllegalThreadStateException, hence the isAlive check.
    loggingThread = AsyncLoggingThread.getInstance("log4j/log4j_comboTCP.xml");
    if (!loggingThread.isAlive()) {
      loggingThread.setName("AsyncLoggingThread");
      loggingThread.start();
    }
    // A failure here is logged but not rethrown, so the class still loads and sslChannelFactory
    // ends up null.
    SSLChannelFactory tempF = null;
    try {
      tempF = new SSLChannelFactory();
    } catch (Exception e) {
      log4j.fatal("Error trying to initialize sslChannelFactory. Possibly because of invalid keys. Details: ", e);
    }
    sslChannelFactory = tempF;
  }

  protected static int MAX_READ_PACKETS_PER_LOOP = 0; //0 for unlimited
  /**
   * High mark of 10,000,000 bytes, paired with the 3,000,000-byte low mark below it.
   */
  protected static int MAX_DECAPS_QUEUES_BYTES = 10*1000*1000;
  protected static int LOWMARK_DECAPS_QUEUES_BYTES = 3*1000*1000;
  
  public static boolean EAGERLY_ANALYZE_COMPRESS = true;
  
  public static int STPRIO = 5;
  public static int BTPRIO = 5;
  public static int FRTPRIO = 5;
  public static int FWTPRIO = 5;
  /**
   * The constructor applies ALPRIO only when it is above zero, so 0 also leaves the thread's
   * priority unchanged.
   */
  public static int ALPRIO = -1;//-1: will not change log4j thread priority

  /**
   * ByteBuffer only when FASTWRITER is exactly "BB"; every other value selects ByteArray.
   */
  public static FastWriter.WriterType FASTWRITERTYPE = FastWriter.WriterType.ByteArray;
  /**
   * Each of these is overwritten by the property of the same name, except
   * KERNEL_3_16_MAX_SELECTED_WQB_FACTOR, which is read from KMSWF.
   */
  public static int BSC = 4;
  public static double MSQ = 0.08;
  public static double ESBS = 0.1;
  public static double XLBS = 0.0;
  public static double EFBL = 0.7;
  public static int QSTRATEGY = 4;
  public static double KERNEL_3_16_MAX_SELECTED_WQB_FACTOR = 1.17;
  public static boolean DO_PL_PDM = true;
  
  
  /**
   * setupStartupProperties reduces this to "DEFAULT", "CLQ" or "SYNCAD", so the constructor's
   * allocator branch only has to handle those three.
   */
  public static String PACKET_ALLOCATOR = "DEFAULT";
  
  public static boolean debug_DUMPDROPS = false;
  public static boolean debug_TRACE_PACKETS = false;
  /**
   * Non-null only when debug.packetTracePattern is configured, in which case debug_TRACE_PACKETS
   * is also true.
   */
  public static byte[] packetTracePattern = null;//set in setupStartupProperties
  
  /**
   * Captured once at class load, so later log-level changes are not seen by code that tests these
   * flags.
   */
  public static final boolean isInfoEnabled = log4j.isInfoEnabled();
  public static final boolean isDebugEnabled = log4j.isDebugEnabled();
  public static final boolean isTraceEnabled = log4j.isTraceEnabled();
  
  
  public static final int TCP_HEADERS_SIZE = 52;
  public static final int ACK_SIZE = 52;
  
  
  /**
   * Milliseconds; 50 by default, recomputed as max(1, STAT_INTERVAL / 30) when STAT_INTERVAL is
   * configured.
   */
  public static long PERIOD_INTERVAL = 50;
  public static final long MINNONAGLEADAPTIVE_INTERVAL = 500;
  public static final String MINMAXMSS_PATH = "/dev/shm/minmaxmss";
  public static final String TOTALRECEIVERATE_PATH = "/dev/shm/totalreceiverate";
  
  public static final long OPT_MSS_INTERVAL_MS = 300*1000;
  /**
   * Starts one full interval in the past, so the five-minute interval counted from it has already
   * run out at startup.
   */
  public static long timeLastOptimizedMss = (System.nanoTime()/1_000_000L)-OPT_MSS_INTERVAL_MS;

  
  
  public static boolean DO_COMPRESSION_STATS = false;
  public static long nextCompressionStatsF1DumpExpiration = 0L;
  public static long compressionStatsF1IntervalMs = 1_000L;
  public static long nextCompressionStatsF2DumpExpiration = 0L;
  public static long compressionStatsF2IntervalMs = 60_000L;
  /**
   * Keyed by packet size from 1 to OVPNMTU once reset; filled only when DO_COMPRESSION_STATS is
   * on.
   */
  public static final HashMap<Integer, SinglePacketSizeCompressionStats> perSizeCompStats = new HashMap<>();
  public static AllPacketSizesCompressionStats overallCompStats = new AllPacketSizesCompressionStats(true);
  
  public static final String PACKETDROPS_PATH = "/dev/shm/dropped";
  public static final String PACKETMARKS_PATH = "/dev/shm/marked";
  public static final long DROPS_REPORT_INTERVAL_MS = 500L;
  
  private Properties startupProperties;
  
  
  public static final int BEKHO_MAXFLOWS = 256;
  
  public static final int REPORTSEQNUMS_ARGUMENTLENGTH = 1024;
  /**
   * Argument length 1024 plus 8.
   */
  public static final int REPORTSEQNUMS_TOTALCOMMANDLENGTH = 1032;
  public static final int CMD_SETLATENCY = 1000;
  public static final int CMD_ISETSENDRATE = 1001;
  public static final int CMD_REPORTSEQNUMS = 1002;
  public static final int CMD_HEARTBEAT = 0;
  
  /**
   * Set by the constructor to the larger of the inbound and outbound packet limits; it also bounds
   * the pooled allocator's bins.
   */
  public static int GLOBALMAXPACKETLEN;


  /**
   * Shared by the director, both workers and the tun reader and writer, and used to allocate each
   * line's buffers.
   */
  private final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;

  private static final Logger logger = LoggerFactory.getLogger(NioServer.class);

  
  /**
   * The step order matters: the chart sampler before the config parse, the config parse before the
   * heap estimate, license checker, roles, packet length and allocator, and the allocator before
   * the lines' buffers and the workers.
   */
  public NioServer(LoginImplInterface parentLoginImpl) throws IOException, InvalidStartupPropertiesException {
    
    // Stored statically so reloadConfig, which is an instance callback, can reach it.
    NioServer.parentLoginImpl = parentLoginImpl;

    String startupLogMsg =  "Starting up "+programDescription;
    if (isInfoEnabled) {
      log4j.info(startupLogMsg);
    }
    bondingSummaryLogger.info(startupLogMsg);
    
    logger.info(" If you see this, the slf4j subsystem is logging successfully.");
    
    // Runs the DNS check in parallel with the rest of startup and ends the whole JVM with status
    // -1 if the check reports false.
    new Thread() {
        public void run() {
          this.setName("DNSCHECK");
          if (!parentLoginImpl.checkLocalManagedDns(true) ) {
            System.exit(-1);
          }
        }
      }
    .start();
    
    // Created before setupStartupProperties because registerLine registers per-line variables on
    // this sampler.
    chartSampler = new ChartSampler();
    
    chartSampler.registerMeanVariable("totalUp");
    chartSampler.registerMeanVariable("totalDown");
    chartSampler.registerVariable("EncryptionOverhead%");
    chartSampler.registerVariable("BekhoTimer");
    chartSampler.registerVariable("ReceiveQueueTimer");
    chartSampler.registerVariable("BekhoSlowQueue");
    chartSampler.registerVariable("BekhoFastQueue");
    chartSampler.registerVariable("FastQ AbsFullness");
    chartSampler.registerVariable("BekhoDataLen Fast");//todo: add max IN
    chartSampler.registerVariable("BekhoDataLen Slow");//todo: add max IN
    chartSampler.registerVariable("BekhoNeoLen");//todo: add max IN
    chartSampler.registerVariable("BekhoNeoThisLen");
    
    chartSampler.registerVariable("EncryptedLenUp");//todo: add max IN
    chartSampler.registerVariable("EncryptedLenDown");//todo: add max IN
    
    chartSampler.registerVariable("@BekhoLeftovers");
    chartSampler.registerVariable("CompressionRatio");
    
    chartSampler.registerVariable("EncFirstFinalDeqAttemptDelay");
    
    
    // Every later step reads settings parsed here, including classPriorities, maxLegs, OVPNMTU,
    // COMPRESSION_OUT and PACKET_ALLOCATOR.
    setupStartupProperties();
    
    
    
    long maxMemory = Runtime.getRuntime().maxMemory();
    int configuredClasses = classPriorities.length;
    long STATIC_HEAP_USAGE = 50_000_000;//50 MB
    // Fifty million bytes plus twenty million per class; with the default two classes this is
    // 90,000,000 bytes.
    long minStaticMemoryRequirements = STATIC_HEAP_USAGE + configuredClasses * 20_000_000;
    long memoryAvailableForBekhoFastQueue = maxMemory - minStaticMemoryRequirements;
    // The configured queue limit is kept unless free heap is smaller; with the 1 MiB default and
    // no tweak.BEKHOFASTQUEUE_MAX_BYTES, the value then falls to the 8,000,000 floor below.
    BEKHOFASTQUEUE_MAX_BYTES = Math.min(BEKHOFASTQUEUE_MAX_BYTES, memoryAvailableForBekhoFastQueue);

    final long MINIMUM_BEKHOFASTQUEUE_MAX_BYTES = 8_000_000L;
    
    // Below the floor, the limit is raised to 8,000,000 even though that exceeds the free-heap
    // estimate, and a warning goes to both loggers.
    if (BEKHOFASTQUEUE_MAX_BYTES < MINIMUM_BEKHOFASTQUEUE_MAX_BYTES) {
      String unsufficientMemoryMsg = "Insufficient Memory! Increase maximum heap size!"+
        " Determined MAX_MEMORY for this runtime: "+maxMemory+" bytes, calculated BEKHOFASTQUEUE_MAX_BYTES="+BEKHOFASTQUEUE_MAX_BYTES+", final BEKHOFASTQUEUE_MAX_BYTES="+MINIMUM_BEKHOFASTQUEUE_MAX_BYTES;
      log4j.warn(unsufficientMemoryMsg);
      bondingSummaryLogger.warn(unsufficientMemoryMsg);
      BEKHOFASTQUEUE_MAX_BYTES = MINIMUM_BEKHOFASTQUEUE_MAX_BYTES;
    } else {
      log4j.info("Determined MAX_MEMORY for this runtime: "+maxMemory+" bytes, BEKHOFASTQUEUE_MAX_BYTES="+BEKHOFASTQUEUE_MAX_BYTES);
    }
    
    
    // per-class heap left after the fast queue and static usage, expressed in capacity units
    double maxCapacity = ((double)(maxMemory - BEKHOFASTQUEUE_MAX_BYTES - STATIC_HEAP_USAGE)/((double)configuredClasses)-11_310_888.0)/524288.0;
    
    // For example, a 1,073,741,824-byte heap, an 8,000,000-byte queue and two classes give
    // ((1,073,741,824 − 8,000,000 − 50,000,000) / 2 − 11,310,888) / 524,288 ≈ 947.1, which is
    // above 256, so the threshold is 256.
    SFQ_ARRAYDEQUES_INITIAL_CAPACITY = 16;
    if (maxCapacity>256) {
      SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD = 256L;
    } else if (maxCapacity>128) {
      SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD = 128L;
    } else if (maxCapacity>64) {
      SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD = 64L;
    } else if (maxCapacity>32) {
      SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD = 32L;
    } else if (maxCapacity>16) {
      SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD = 16L;
    } else {
      SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD = 8L;
      SFQ_ARRAYDEQUES_INITIAL_CAPACITY = 8;
    }
    
    log4j.info("Determined SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD="+SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD
      +	", and SFQ_ARRAYDEQUES_INITIAL_CAPACITY="+SFQ_ARRAYDEQUES_INITIAL_CAPACITY);
    
    log4j.info("Details: maxMemory="+maxMemory+", configuredClasses="+configuredClasses+", STATIC_HEAP_USAGE="+STATIC_HEAP_USAGE+", BEKHOFASTQUEUE_MAX_BYTES="+BEKHOFASTQUEUE_MAX_BYTES+", maxCapacity="+maxCapacity);
    
    
    if (DO_COMPRESSION_STATS) {
      // Must come after the config parse, because OVPNMTU sets how many size entries are created.
      initializePerSizeCompStats();
    }
    
    if (ALPRIO > 0) {
      if (isInfoEnabled) {
        log4j.info("Setting "+loggingThread.getName()+" thread's priority to "+ALPRIO+".");
      }
      loggingThread.setPriority(ALPRIO);
    }
    
    // Built after the config parse because it needs maxLegs and FAST_SERVER_IP.
    lc = new ComboxAuthLicenseChecker(this, maxLegs, FAST_SERVER_IP);
    
    Runnable licenseCheckerRunnable = new Runnable() {
          public void run() {
              lc.performInitialLicenseCheck();
          }
      };
      
      // The initial check runs asynchronously, so construction does not wait for it; its outcome
      // reaches the server through blockForwarding.
      Thread licenseCheckerThread = new Thread(licenseCheckerRunnable);
      licenseCheckerThread.setName("LicenseChecking");
      licenseCheckerThread.start();
    
    
    // Collects each distinct role among the registered lines; non-backup lines carry role -1.
    for (Integer integer : lineHashTable.keySet()) {
      int i = integer;
      int role = lineHashTable.get(i).getRole();
      if (!rolesList.contains(role)) {
        if (log4j.isInfoEnabled()) {
          log4j.info("Adding role="+role+" to the list of roles.");
        }
        rolesList.add(role);
      }
    }
    
    Collections.sort(rolesList);
    
    for (int i = 0; i<rolesList.size(); i++) {
      // Gives each role its own counter in SelectingWorker before any selector runs.
      SelectingWorker.roleToActiveConnectionCounts.put(rolesList.get(i), new LongAdder());
    }
    // Takes the highest role; with no registered lines the list is empty and this get throws
    // IndexOutOfBoundsException, so at least one line must register.
    SelectingWorker.currentRoleLevel = rolesList.get(rolesList.size()-1);
    
    if (isInfoEnabled) {
      log4j.info("Using a Chunksize of "+CHUNKSIZE+" MTUs");
    }
    
    String comboxSideMsg = "Combox 4 Server Side";
    if (isInfoEnabled) {
      log4j.info(comboxSideMsg);
    }
    bondingSummaryLogger.info(comboxSideMsg);
    
    
    int MAXPACKETLENF2S = OVPNMTU;
    int MAXPACKETLENS2F;
    // With outbound compression, room is made for Snappy's worst-case output plus 8 bytes: for
    // 16436 that is 32 + 16436 + 16436/6 = 19207, plus 8 = 19215.
    if (COMPRESSION_OUT != CompressionType.NO_COMPRESSION) {
      MAXPACKETLENS2F = Snappy.maxCompressedLength(OVPNMTU)+8;//8=ENCAPS
    } else {
      MAXPACKETLENS2F = OVPNMTU;
    }
    NioServer.GLOBALMAXPACKETLEN = Math.max(MAXPACKETLENF2S, MAXPACKETLENS2F);
    
    
    SoftRefHolderFactory<ChunkDataEvent> chunkDataEventFactory = new ChunkDataEventFactory();
    
    // Any value but "DEFAULT" here is "CLQ" or "SYNCAD", so the factory below is never left null.
    if (PACKET_ALLOCATOR.equals("DEFAULT")) {
      chunkDataEventAllocator = new DefaultReusableObjectAllocator<ChunkDataEvent>(chunkDataEventFactory);
    } else {
      FixedSizeReusableObjectAllocatorFactory<ChunkDataEvent> fsroaf = null;
      if (PACKET_ALLOCATOR.equals("CLQ")) {
        fsroaf = new ConcurrentLinkedQueueReusableObjectAllocator.Factory<ChunkDataEvent>(chunkDataEventFactory);
      } else if (PACKET_ALLOCATOR.equals("SYNCAD")) {
        fsroaf = new SyncArrayDequeStackReusableObjectAllocator.Factory<ChunkDataEvent>(chunkDataEventFactory);
      }
      // Bins cover sizes up to the largest packet plus the 8-byte encapsulation.
      ReusableObjectBinStrategy<ChunkDataEvent> mhb = new Shift7BitsRightReusableObjectBins<>(NioServer.GLOBALMAXPACKETLEN+8, fsroaf);//8=ENCAPS
      chunkDataEventAllocator = new PooledReusableObjectAllocator<ChunkDataEvent>(mhb);
    }

    Collection<LineSpecs> lsValues = lineHashTable.values();
    for (LineSpecs ls : lsValues) {
      // Buffers are taken from the allocator just chosen, so the lines must be registered before
      // this loop runs.
      ls.allocateBuffers(chunkDataEventAllocator);
    }
    
    // The director is a singleton, shared with any other instance in the same JVM.
    director = SelectorDirector.getInstance();
    fastOutQueue = new FastQueueImpl();
    s2FWorker = new S2FBekhoWorker(director, fastOutQueue);
    f2SWorker = new F2SBekhoWorker(director, BEKHOFASTQUEUE_MAX_BYTES, chunkDataEventAllocator);
    // The tun handler links both workers, the fast queue and the director, and owns the fast
    // reader and writer that startService later starts.
    tunHandler = new TunHandler(s2FWorker, f2SWorker, fastOutQueue, director);
    
    // Started here rather than in startService, so it runs as soon as the object exists;
    // stopService is what stops it.
    datagramTriggerListener = new DatagramTriggerListener(this);
    Thread datagramTriggerListenerThread = new Thread(datagramTriggerListener);
    datagramTriggerListenerThread.setName("DatagramListener");
    datagramTriggerListenerThread.start();
    
    if (isDebugEnabled) {
      log4j.debug("End of NioServer Constructor");
    }
    
  }

  /**
   * Runs a command through /bin/sh with output appended to a log file; with runSeriously false it
   * only logs what it would run, and waitToComplete decides whether to block until the process
   * ends.
   */
  public static boolean runCommands(String cmdString, boolean runSeriously, boolean waitToComplete) {
    String logfile = "/opt/log/BITCORE.log";
    // The command is first stored in the shell variable CMD and then run by an inner /bin/sh -c,
    // with stdout and stderr appended to the log file.
    String cmdAct = "CMD='"+cmdString+"';/bin/sh -c \"$CMD\" >> "+logfile+" 2>&1";
    String [] cmdArgs = {"/bin/sh", "-c", cmdAct};
    boolean logIt = true;
    // Always true, so every call is logged.
    if (logIt) {
      String logmsg = "I will now try to execute the following commands:";
      if (!runSeriously) {
        logmsg = "Had this been for real (runSeriously) I would now execute the following commands:";
      }
      logmsg = (logmsg + cmdArgs[2]);
      log4j.info(logmsg);
    }
    if (runSeriously) {
      try {
        Process p = Runtime.getRuntime().exec(cmdArgs);
        if (waitToComplete) {
          boolean plzWait = true;
          // Retries waitFor after each interrupt, so an interrupt cannot cut the wait short; the
          // interrupt is swallowed.
          while (plzWait) {
            try {
              p.waitFor();
              plzWait = false;
            } catch (InterruptedException e) {
            }
          }
        }
      } catch (IOException e) {
        log4j.warn("Exception thrown while executing cmd:"+cmdAct+". Details:"+e);
        // False only when the process could not be started.
        return false;
      }
    }
    // True also when nothing was run or the command exited with a nonzero status, since the exit
    // value is never checked.
    return true;
  }
  
  /**
   * Loads today's saved per-size stats from a file whose first line is today's date as yyyy-MM-dd,
   * followed by lines of "size,cpc,upc,cdba"; any other case leaves every entry freshly reset.
   */
  public void initializePerSizeCompStats() {
    // Done first so every size from 1 to OVPNMTU has an entry before setInitialValues is called on
    // it.
    resetPerSizeCompStats();
    
    String contents = TextFileUtils.loadTextFile("/opt/log/compStats/todaypersize.txt");
    if (contents == null || contents.length()<=0) {
      return;
    }
    String[] lines = contents.split("\n");
    // A file holding only the date line has nothing to load.
    if (lines.length<=1) {
      return;
    }
    String nowStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    // A file from another day is ignored, so stats restart from zero each new day.
    if (!nowStr.equals(lines[0])) {
      return;
    }
    boolean successful = true;
    for (int i = 1; i<lines.length; i++) {
      String[] parts = lines[i].split(",");
      // Exactly four fields are required; for example "1400,10,20,300" sets size 1400's values to
      // 10, 20 and 300.
      if (parts.length != 4) {
        successful = false;
        break;
      }
      try {
        int packetSize = Integer.parseInt(parts[0]);
        long cpc = Long.parseLong(parts[1]);
        long upc = Long.parseLong(parts[2]);
        long cdba = Long.parseLong(parts[3]);
        perSizeCompStats.get(packetSize).setInitialValues(cpc, upc, cdba);
      } catch (NumberFormatException nfe) {
        successful = false;
        break;
      }
    }
    if (!successful) {
      log4j.warn("Failed to load preexisting per size compression stats.");
      // Entries already filled from earlier lines are discarded, so a partly valid file loads
      // nothing.
      resetPerSizeCompStats();
    }
    
  }
  
  public void resetPerSizeCompStats() {
    // Replaces the objects for every size from 1 to OVPNMTU; with the default MTU that is 16,436
    // entries.
    for (int i = 1; i<= OVPNMTU; i++) {
      perSizeCompStats.put(i, new SinglePacketSizeCompressionStats(i));    
    }
  }
  
  /**
   * Blocks until both the fast reader and fast writer report done, then closes the tun device.
   */
  public void stopFastReaderAndWriter() {
    // Both are told to stop before either is waited on, so they wind down at the same time.
    tunHandler.getFastReader().stopExecution();
    tunHandler.getFastWriter().stopExecution();
    while (!tunHandler.getFastReader().isDoneRunning()) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {
      }
    }
    while (!tunHandler.getFastWriter().isDoneRunning()) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {
      }
    }
    
    // Closed only after both loops have reported done.
    tunHandler.closeTunDevice();

  }
  
  

  /**
   * Reports the licensed leg count, or -99 while no license checker exists.
   */
  protected static int getMaxLegs() {
    if (lc != null) {
      return lc.getMaxLegs();
    } else {
      return -99;
    }
  }

  /**
   * Callback from the license checker: true stops forwarding and false resumes it, and resuming
   * also logs the licensed maxLegs.
   */
  @Override
  public void blockForwarding(boolean block) {
    SelectingWorker.nowForwarding = !block;
    String forwardingStatusMsg = "[LICENSE] Now setting forwarding status to "+!block;
    if (isInfoEnabled) {
      log4j.info(forwardingStatusMsg);
    }
    bondingSummaryLogger.info(forwardingStatusMsg);
    if (!block) {
      forwardingStatusMsg = "[LICENSE] Licensed maxLegs: "+getMaxLegs();
      bondingSummaryLogger.info(forwardingStatusMsg);
      if (isInfoEnabled) {
        log4j.info(forwardingStatusMsg);
      }
    }
  }
  

  /**
   * Does not reread the file itself; it asks the login object to restart the service, which is
   * expected to build a fresh server.
   */
  @Override
  public void reloadConfig() {
    if (isInfoEnabled) {
      log4j.info("Will now reload the\tconfiguration file...");
    }
    parentLoginImpl.requestServiceRestart();
  }

  /**
   * Starts every thread built by the constructor; call it once per instance and only after
   * construction completes.
   */
  public void startService() throws IOException {
    // Set before anything else, so stopService will wait for selector termination even if a later
    // step throws.
    serviceHasStarted = true;
    serviceIsStarting = true;
    
    // The director gets all parts and the allocator before any worker or selector thread runs.
    director.initialize(s2FWorker, f2SWorker, tunHandler, chunkDataEventAllocator, this);
    s2FWorker.setChunkDataEventAllocator(chunkDataEventAllocator);
    tunHandler.getFastWriter().setChunkDataEventAllocator(chunkDataEventAllocator);
    tunHandler.getFastReader().setChunkDataEventAllocator(chunkDataEventAllocator);
    
    // Worker threads start before the selectors, so they are ready when traffic arrives.
    new Thread(s2FWorker).start();
    new Thread(f2SWorker).start();
    tunHandler.startFastReader();
    tunHandler.startFastWriter();
    
    director.startSelectors();
    // Stays true if an earlier step throws, because the exception leaves this method before this
    // line.
    serviceIsStarting = false;
  }
  
  /**
   * Shutdown order: license tasks, the datagram listener, the metrics thread, selectors, the tun
   * reader and writer, then the workers. The static logging thread goes on for the next start.
   */
  public void stopService() throws IOException {
    // The license tasks are cancelled first, so they cannot toggle forwarding during shutdown.
    if (lc != null) {
      lc.cancelTasks();
    }
    
    if (datagramTriggerListener != null) {
      datagramTriggerListener.stopExecution();
      // Polls every 50 ms until the listener's loop has ended; interrupts are swallowed.
      while (!datagramTriggerListener.isDoneLooping()) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
        }
      }
    }
    
    f2SWorker.shutdownLegPerformanceMetricsSourceThread();
    if (isTraceEnabled){
      log4j.trace("stopService() - checkpoint-0");
    }
    // Selectors are asked to stop here; waiting for them happens only at the end of the method.
    director.requestToStopAllSelectors();
    stopFastReaderAndWriter();
    
    if (isTraceEnabled) {
      log4j.trace("stopService() - checkpoint-1");
    }
    
    s2FWorker.shutDownThread();
    f2SWorker.shutDownThread();
    // Loops on isServiceTerminated rather than on the notification alone, so a notify sent before
    // this wait, or a spurious wakeup, cannot hang or end the wait too early.
    if (serviceHasStarted) {
      synchronized(serviceStoppedLock) {
        while (!isServiceTerminated()) {
          try {
            serviceStoppedLock.wait();
          } catch (InterruptedException e) {
          }
        }
      }
    }
    if (isTraceEnabled) {
      log4j.trace("stopService() - checkpoint-6");
    }
    
  }
  
  /**
   * Wakes one thread waiting in stopService, which then rechecks isServiceTerminated, so a call
   * made before all selectors are done only causes another wait.
   */
  public void notifyServiceStopped() {
    synchronized(serviceStoppedLock) {
      serviceStoppedLock.notify();
    }
  }
  
  /**
   * True only while startService is running.
   */
  public boolean isServiceStarting() {
    return serviceIsStarting;
  }
  
  /**
   * Stays true once startService has begun.
   */
  public boolean hasServiceStarted() {
    return serviceHasStarted;
  }
  
  /**
   * Reads config/last_startup.properties into the static settings and registers every enabled line
   * with a valid IPv4 source address; each setting keeps its current value when its key is absent.
   */
  private void setupStartupProperties() throws InvalidStartupPropertiesException {

    startupProperties = initStartupProperties();
    // The tables are static, so entries from an earlier instance would otherwise be kept.
    lineHashTable.clear();
    originalLineHashTable.clear();
    rolesList.clear();

    // Dumps every key and value at debug level.
    if (isDebugEnabled) {
      StringBuffer propertiesList = new StringBuffer();
      for (Enumeration<Object> keys = startupProperties.keys(); keys.hasMoreElements();) {
        String key = (String) keys.nextElement();
        String value = (String) startupProperties.get(key);
        propertiesList.append(key + "=" + value + "\n");
      }
      log4j.debug(propertiesList.toString());
    }

    String propStr = startupProperties.getProperty("FAST_SERVER_IP");
    if (propStr != null) {
      FAST_SERVER_IP = propStr;
    }
    
    propStr = startupProperties.getProperty("RMI_REG_PORT");
    if (propStr != null)
      RMI_REG_PORT = Integer.valueOf(propStr);
    
    propStr = startupProperties.getProperty("CHUNKSIZE");
    if (propStr != null)
      CHUNKSIZE = Integer.valueOf(propStr);
    
    propStr = startupProperties.getProperty("OVPNMTU");
    if (propStr != null) {
      OVPNMTU = Integer.valueOf(propStr);
      MAXENCAPSULATEDPACKETLEN = OVPNMTU + ENCAPS_OVERHEAD;
    }
    
    propStr = startupProperties.getProperty("RUN_ON_ZS");
    if (propStr != null) {
      // Exact, case-sensitive "true" is required; any other value turns it off.
      RUN_ON_ZS = (propStr.equals("true"));
    }

    propStr = startupProperties.getProperty("EAGERLY_ANALYZE_COMPRESS");
    if (propStr != null) {
      // Defaults to on; only "false" or "no" turn it off.
      EAGERLY_ANALYZE_COMPRESS = !(propStr.equals("false")||propStr.equals("no"));
    }
    
    propStr = startupProperties.getProperty("DO_COMPRESSION_STATS");
    if (propStr != null) {
      // Accepts "true" or "yes"; anything else turns it off.
      DO_COMPRESSION_STATS = (propStr.equals("true")||propStr.equals("yes"));
    }
    
    propStr = startupProperties.getProperty("TCP_NODELAY");
    if (propStr != null) {
      TCP_NODELAY = (propStr.equals("true"));
    }
    
    propStr = startupProperties.getProperty("tweak.BEKHOFASTQUEUE_MAX_BYTES");
    if (propStr != null) {
      // Parsed as an int and widened to long, so values above Integer.MAX_VALUE fail to parse.
      BEKHOFASTQUEUE_MAX_BYTES = Integer.valueOf(propStr);
    }
    
    propStr = startupProperties.getProperty("CONGESTION_CONTROL");
    if (propStr != null) {
      CONGESTION_CONTROL = propStr;
    }

    propStr = startupProperties.getProperty("USE_MY_NO_NAGLE");
    if (propStr != null) {
      // "true" gives TRUE, anything starting with "adaptive" gives ADAPTIVE, and everything else
      // gives FALSE.
      USE_MY_NO_NAGLE = propStr.equals("true")?NONAGLE_STATUS.NONAGLE_TRUE:
        propStr.startsWith("adaptive")?NONAGLE_STATUS.NONAGLE_ADAPTIVE:
                                       NONAGLE_STATUS.NONAGLE_FALSE;
      if (USE_MY_NO_NAGLE == NONAGLE_STATUS.NONAGLE_ADAPTIVE) {
        // Only a one- or two-digit percentage not starting with 0 sets the factor; plain
        // "adaptive" keeps the previous factor.
        if (propStr.matches("adaptive@[1-9][0-9]?%")) {
          Pattern pattern = Pattern.compile("[1-9][0-9]?");
          Matcher matcher = pattern.matcher(propStr);
          matcher.find();
          // For example "adaptive@25%" finds "25" and gives 25 / 800 = 0.03125.
          noNagleAdaptiveThresholdFactor = Double.parseDouble(matcher.group())/800.0;
        }
      }
    }
    
    propStr = startupProperties.getProperty("TC_TUN_RATIO");
    if (propStr != null) {
      TC_TUN_RATIO = Double.valueOf(propStr);
    }
    
    propStr = startupProperties.getProperty("TUN_DEV_NAME");
    if (propStr != null) {
      TUN_DEV_NAME = propStr;
    }
    
    propStr = startupProperties.getProperty("ENABLE_TC");
    if (propStr != null) {
      ENABLE_TC = propStr.equals("true");
    }
    
    propStr = startupProperties.getProperty("ROCKYPLQUICKFIX");
    if (propStr != null) {
      ROCKYPLQUICKFIX = propStr.equals("true");
    }

    
    propStr = startupProperties.getProperty("AUTO_TCP_BUFFERS");
    if (propStr != null) {
      AUTO_TCP_BUFFERS = propStr.equals("true");
    }
    
    propStr = startupProperties.getProperty("FIXED_RCVBUFSIZE");
    if (propStr != null) {
      FIXED_RCVBUFSIZE = Integer.valueOf(propStr);
    }
    
    propStr = startupProperties.getProperty("SELF_TUNE_RATES");
    if (propStr != null) {
      // "true+tc" enables both flags; "true" alone enables only the first, and "false+tc" enables
      // only the second.
      SELF_TUNE_RATES = propStr.startsWith("true");
      SELF_TUNE_RATES_AND_TC = propStr.contains("+tc");
    }
    
    propStr = startupProperties.getProperty("SELF_TUNE_LATENCY");
    if (propStr != null) {
      SELF_TUNE_LATENCY = propStr.equals("true");
    }
    
    propStr = startupProperties.getProperty("SELF_TUNE_SENSITIVITY_PERCENT");
    if (propStr != null) {
      SELF_TUNE_SENSITIVITY = Double.parseDouble(propStr);
    }
    
    propStr = startupProperties.getProperty("REV_PATH_CONG_FACTOR");
    if (propStr != null) {
      REV_PATH_CONG_FACTOR = Double.parseDouble(propStr);
    }
    
    propStr = startupProperties.getProperty("PRESERVE_ORDERING");
    if (propStr != null) {
      // "true" keeps ordering for all traffic, a value starting with "select" keeps it
      // selectively, and anything else turns both flags off.
      if (propStr.equals("true") || propStr.startsWith("select")) {
        PRESERVE_ORDERING = true;
        if (propStr.startsWith("select")) {
          SELECTIVELY_PRESERVE_ORDERING = true;
        } else {
          SELECTIVELY_PRESERVE_ORDERING = false;
        }
      } else {
        PRESERVE_ORDERING = false;
        SELECTIVELY_PRESERVE_ORDERING = false;
      }
    }   

    propStr = startupProperties.getProperty("LOGSTAT_INTERVAL");
    if (propStr != null) {
      LOGSTAT_INTERVAL = Long.parseLong(propStr);
    }
    
    
    propStr = startupProperties.getProperty("STAT_INTERVAL");
    if (propStr != null) {
      STAT_INTERVAL = Long.parseLong(propStr);
      // For example 1500 gives 50 and 500 gives 16; max keeps it at least 1 for values under 30.
      PERIOD_INTERVAL = Math.max(1, STAT_INTERVAL / 30);//50 for 1500, 20 for 600
    }
    
    propStr = startupProperties.getProperty("EXP_SMOOTH_A");
    if (propStr != null) {
      EXP_SMOOTH_A = Double.parseDouble(propStr);
    }
    
    propStr = startupProperties.getProperty("PL_MOVING_MEDIAN_N");
    if (propStr != null) {
      PL_MOVING_MEDIAN_N = Integer.parseInt(propStr);
    }
    
    
    propStr = startupProperties.getProperty("PL_MOVING_SUM_MAX_N");
    if (propStr != null) {
      PL_MOVING_SUM_MAX_N = Integer.parseInt(propStr);
    }
    
    propStr = startupProperties.getProperty("PL_MOVING_SUM_MIN_N");
    if (propStr != null) {
      PL_MOVING_SUM_MIN_N = Integer.parseInt(propStr);
    }
    
    propStr = startupProperties.getProperty("PL_MOVING_SUM_MIN_SUM");
    if (propStr != null) {
      PL_MOVING_SUM_MIN_SUM = Integer.parseInt(propStr);
    }
    
    propStr = startupProperties.getProperty("PL_MIN_RETRANS_SUM");
    if (propStr != null) {
      PL_MIN_RETRANS_SUM = Integer.parseInt(propStr);
    }
    
    propStr = startupProperties.getProperty("MAXUPRATE_CANCEL_PL");
    if (propStr != null) {
      MAXUPRATE_CANCEL_PL = Double.parseDouble(propStr);
    }
    
    
    propStr = startupProperties.getProperty("INSTRATE_MOVING_MINIMUM_N");
    if (propStr != null) {
      INSTRATE_MOVING_MINIMUM_N = Integer.parseInt(propStr);
    }
    
    propStr = startupProperties.getProperty("MAXRATE_MOVING_MAXIMUM_N");
    if (propStr != null) {
      MAXRATE_MOVING_MAXIMUM_N = Integer.parseInt(propStr);
    }
    
    propStr = startupProperties.getProperty("MAXRATE_MOVING_MAX_VALIDITY_MS");
    if (propStr != null) {
      MAXRATE_MOVING_MAX_VALIDITY_MS = Integer.parseInt(propStr);
    }
    
    propStr = startupProperties.getProperty("LATENCY_FILTER_HISTORY_N");
    if (propStr != null) {
      latencyFilterHistory_N = Integer.parseInt(propStr);
    }
    
    propStr = startupProperties.getProperty("LATENCY_FILTER_TYPE");
    if (propStr != null) {
      // "MAX-150" selects MAXN with parameter 150; "MAX" alone selects MAXN and keeps the previous
      // parameter, and a non-numeric tail logs a warning and keeps it too.
      if (propStr.startsWith("MAX")) {
        LATENCY_FILTER_TYPE = LatencyFilterType.MAXN;
        String paramStr = propStr.substring(3);//MAX followed by -150 percent, for example
        if (paramStr.startsWith("-")) {
          String paramNumber = paramStr.substring(1);
          //here we will not check if it ends with % -> just parse it and use it, or complain...
          try {latencyFilterParam = Integer.parseInt(paramNumber);}catch(NumberFormatException nfe){
            log4j.warn("Invalid LATENCY_FILTER_PARAM value specified in configuration: "+paramNumber);
          }
        }
      } else if (propStr.equals("MINMAXMEAN") || propStr.equals("MMM")) {
        LATENCY_FILTER_TYPE = LatencyFilterType.MINMAXMEAN;
      } else {
        LATENCY_FILTER_TYPE = LatencyFilterType.MIN;
      }
    }
    
    
    propStr = startupProperties.getProperty("QDISC_TYPE");
    if (propStr != null) {
      if (propStr.equals("FIFO")) {
        QDISC_TYPE = QDiscType.QDISC_FIFO;
      } else if (propStr.equals("SFQ")) {
        QDISC_TYPE = QDiscType.QDISC_SFQ;
      } else if (propStr.equals("FQ_CODEL")) {
        QDISC_TYPE = QDiscType.QDISC_FQ_CODEL;
      } else if (propStr.equals("HOST_FQ_CODEL")) {
        QDISC_TYPE = QDiscType.QDISC_HOST_FQ_CODEL;
      }
    }
    
    propStr = startupProperties.getProperty("CODEL_TARGET_MS");
    if (propStr != null) {
      CODEL_TARGET_MS = Double.parseDouble(propStr);
    }
    propStr = startupProperties.getProperty("CODEL_INTERVAL_MS");
    if (propStr != null) {
      CODEL_INTERVAL_MS = Double.parseDouble(propStr);
    }

    
    propStr = startupProperties.getProperty("USE_ECN");
    if (propStr != null) {
      USE_ECN = propStr.equals("true");
    }

    propStr = startupProperties.getProperty("USE_ENCRYPTION");
    if (propStr != null) {
      // Compared in lower case, so "Off" and "NO" also disable encryption; no value here turns it
      // back on.
      if (propStr.toLowerCase().equals("false") || propStr.toLowerCase().equals("off") || propStr.toLowerCase().equals("no")) {
        USE_ENCRYPTION = false;
      }
    }

    propStr = startupProperties.getProperty("CIPHER");
    if (propStr != null) {
      // An empty CIPHER value keeps the previous suite, null by default.
      if (!propStr.isEmpty()) {
        SELECTED_CIPHER_SUITE = new String(propStr);
      }
    }

    
    propStr = startupProperties.getProperty("CUTOFF_PL_HEARTBEAT_FACTOR");
    if (propStr != null) {
      // Passed straight to the queues manager rather than stored in this class.
      QueuesManagerAbstract.setCutoffPlHeartbeatFactor(Double.parseDouble(propStr));
    }
    
    propStr = startupProperties.getProperty("PL_RESPONSE_ARRAY");
    if (propStr != null) {
      String[] values = propStr.split(",");
      int i;
      // An odd count is required: "2.0" and "1,2,3" are accepted, while "1,2" is rejected with a
      // warning and the previous array is kept.
      if (values.length%2 == 1) {
        plResponseArray = new double[values.length];
        for (i = 0; i<values.length; i++) {
          plResponseArray[i] = Double.parseDouble(values[i]);
        }
      } else {
        log4j.warn("INVALID FORMAT for PL_RESPONSE_ARRAY in configuration file. Ignoring...");
      }
      
    }
    
    propStr = startupProperties.getProperty("EXCLUDE_ACKS_FOR_PL_DENOMINATOR");
    if (propStr != null) {
      EXCLUDE_ACKS_FOR_PL_DENOMINATOR  = (propStr.equals("true"));
    }
    
    propStr = startupProperties.getProperty("WQB_AREA_MODE");
    if (propStr != null) {
      if(propStr.equals("WQB_AFT")) {
        WQB_AREA_MODE = WQBCalculation.WQB_AFT;
      } else if (propStr.equals("WQB_BEF")){
        WQB_AREA_MODE = WQBCalculation.WQB_BEF;
      } else {
        WQB_AREA_MODE = WQBCalculation.WQB_MIN;
      }
    }
    
    propStr = startupProperties.getProperty("WQB_CORRECTION");
    if (propStr != null) {
      WQB_CORRECTION  = (propStr.equals("true"));
    }

    propStr = startupProperties.getProperty("USE_MIN_CWND");
    if (propStr != null) {
      USE_MIN_CWND  = (propStr.equals("true"));
    }
    

    
    propStr = startupProperties.getProperty("COMPRESSION_OUT");
    if (propStr != null) {
      // Only the three exact words change the setting; any other value keeps it and logs NO
      // compression.
      if(propStr.equals("packet")) {
        COMPRESSION_OUT = CompressionType.PACKET_COMPRESSION;
        log4j.info("Using PACKET compression for OUTGOING traffic");
      } else if (propStr.equals("line")){
        COMPRESSION_OUT = CompressionType.LINE_COMPRESSION;
        log4j.info("Using LINE compression for OUTGOING traffic");
      } else if (propStr.equals("no")) {
        COMPRESSION_OUT = CompressionType.NO_COMPRESSION;
        log4j.info("Using NO compression for OUTGOING traffic");
      } else {
        log4j.info("Using NO compression for OUTGOING traffic");
      }
    }
    
    propStr = startupProperties.getProperty("COMPRESSION_IN");
    if (propStr != null) {
      if(propStr.equals("packet")) {
        COMPRESSION_IN = CompressionType.PACKET_COMPRESSION;
        log4j.info("Using PACKET decompression for INCOMING traffic");
      } else if (propStr.equals("line")){
        COMPRESSION_IN = CompressionType.LINE_COMPRESSION;
        log4j.info("Using LINE decompression for INCOMING traffic");
      } else if (propStr.equals("no")) {
        COMPRESSION_IN = CompressionType.NO_COMPRESSION;
        log4j.info("Using NO decompression for INCOMING traffic");
      } else {
        log4j.info("Using NO decompression for INCOMING traffic");
      }
    }
    
    propStr = startupProperties.getProperty("COMPRESSION_OUT_ALG");
    if (propStr != null) {
      if(propStr.equals("snappy")) {
        COMPRESSION_OUT_ALG = CompressionAlgorithm.COMP_ALG_SNAPPY;
        log4j.info("Using SNAPPY as a compression algorithm for OUTGOING traffic (ignore this message if outgoing compression is disabled).");
      } else if (propStr.startsWith("zlib")){
        COMPRESSION_OUT_ALG = CompressionAlgorithm.COMP_ALG_ZLIB;
        int level = ZLIB_LEVEL;
        // "zlib9" sets level 9; plain "zlib" or a non-numeric tail throws NumberFormatException
        // here and keeps the current level.
        try {level = Integer.parseInt(propStr.substring(4));} catch (NumberFormatException nfex) {level = ZLIB_LEVEL;};
        ZLIB_LEVEL = level;
        log4j.info("Using ZLIB LEVEL-"+ZLIB_LEVEL+" (1:MaxSpeed,...,6:Default,...,9:MaxCompression) as a compression algorithm for OUTGOING traffic (ignore this message if outgoing compression is disabled).");
      } else {
        log4j.info("Using SNAPPY as a compression algorithm for OUTGOING traffic (ignore this message if outgoing compression is disabled).");
      }
    }
    
    propStr = startupProperties.getProperty("COMPRESSION_IN_ALG");
    if (propStr != null) {
      if(propStr.equals("snappy")) {
        COMPRESSION_IN_ALG = CompressionAlgorithm.COMP_ALG_SNAPPY;
        log4j.info("Using SNAPPY as a decompression algorithm for INCOMING traffic (ignore this message if incoming decompression is disabled).");
      } else if (propStr.startsWith("zlib")){
        COMPRESSION_IN_ALG = CompressionAlgorithm.COMP_ALG_ZLIB;
        // Inbound zlib takes no level; only the algorithm is set.
        log4j.info("Using ZLIB as a decompression algorithm for INCOMING traffic (ignore this message if incoming decompression is disabled).");
      } else {
        log4j.info("Using SNAPPY as a decompression algorithm for INCOMING traffic (ignore this message if incoming decompression is disabled).");
      }
    }
    
    
    propStr = startupProperties.getProperty("LAT_PROBES_INTERVAL");
    if (propStr != null) {
      LAT_PROBES_INTERVAL = Long.parseLong(propStr);
    }

    
    
    propStr = startupProperties.getProperty("MINIMUM_REASONABLE_OUTRATE_KBYTES_PER_SEC");
    if (propStr != null) {
      // Parsed as a double and truncated, so "2.9" becomes 2.
      MINIMUM_REASONABLE_OUTRATE_KBYTES_PER_SEC = (int)(Double.parseDouble(propStr));
    }

    
    propStr = startupProperties.getProperty("UPLOADFASTER");
    if (propStr != null && propStr.equals("false")) {
      UPLOADFASTER = false;
    }
    
    propStr = startupProperties.getProperty("MAX_READ_PACKETS_PER_LOOP");
    if (propStr != null) {
      MAX_READ_PACKETS_PER_LOOP = Integer.parseInt(propStr);
    }
    
    
    //thread priorities
    
    propStr = startupProperties.getProperty("STPRIO");
    if (propStr != null) {
      STPRIO = Integer.parseInt(propStr);
    }
    
    propStr = startupProperties.getProperty("BTPRIO");
    if (propStr != null) {
      BTPRIO = Integer.parseInt(propStr);
    }
    
    propStr = startupProperties.getProperty("FRTPRIO");
    if (propStr != null) {
      FRTPRIO = Integer.parseInt(propStr);
    }

    propStr = startupProperties.getProperty("FWTPRIO");
    if (propStr != null) {
      FWTPRIO = Integer.parseInt(propStr);
    }

    propStr = startupProperties.getProperty("ALPRIO");
    if (propStr != null) {
      ALPRIO = Integer.parseInt(propStr);
    }
    
    
    propStr = startupProperties.getProperty("MAX_DECAPS_QUEUES_BYTES");
    if (propStr != null) {
      MAX_DECAPS_QUEUES_BYTES = Integer.parseInt(propStr);
    }
    
    propStr = startupProperties.getProperty("LOWMARK_DECAPS_QUEUES_BYTES");
    if (propStr != null) {
      LOWMARK_DECAPS_QUEUES_BYTES = Integer.parseInt(propStr);
    }

    propStr = startupProperties.getProperty("FASTWRITER");
    if (propStr!= null) {
      if (propStr.equals("BB")) {
        FASTWRITERTYPE = FastWriter.WriterType.ByteBuffer;
      } else {
        FASTWRITERTYPE = FastWriter.WriterType.ByteArray;
      }
    }
    
    propStr = startupProperties.getProperty("PACKET_ALLOCATOR");
    if (propStr != null) {
      // Any unknown allocator name falls back to "DEFAULT".
      if(propStr.equals("CLQ")) {
        PACKET_ALLOCATOR = "CLQ";
      } else if (propStr.equals("SYNCAD")) {
        PACKET_ALLOCATOR = "SYNCAD";
      } else {
        PACKET_ALLOCATOR = "DEFAULT";
      }
    }
    
    
    propStr = startupProperties.getProperty("BBUF_REACTOR_CAPACITY");
    if (propStr != null) {
      BBUF_REACTOR_CAPACITY = Integer.parseInt(propStr);
    }
    
    
    propStr = startupProperties.getProperty("debug.DUMPDROPS");
    if (propStr != null) {
      debug_DUMPDROPS = propStr.equals("true");
    }
    
    
    propStr = startupProperties.getProperty("debug.packetTracePattern");
    if (propStr == null) {
      // Presence alone enables tracing; the value is read as hex into the byte pattern.
      debug_TRACE_PACKETS = false;
    } else {
      debug_TRACE_PACKETS = true;
      packetTracePattern = BinToHexToBin.hexToBytes(propStr);
    }
    
    propStr = startupProperties.getProperty("maxLegs");
    if (propStr != null) {
      // Parsed before the line loop because it caps how many listed ids are considered there.
      maxLegs = Integer.parseInt(propStr);
      if (isInfoEnabled) {
        log4j.info("Will be using "+maxLegs+" licensed connection legs.");
      }
    }
    
    int maxLines;
    int j;
    int linesEnabled = 0;
    int linesConfigured = 0;
    
    boolean[] purpose;

    { /* determine how many lines just enabled, and how many configured */
      maxLines = 0;
      // lines_available is a comma-separated id list, for example "1,3,5" checks line1, line3 and
      // line5.
      propStr = startupProperties.getProperty("lines_available");
      if (propStr != null) {
        String[] ids = propStr.split(",");
        maxLines = ids.length;
        if (maxLegs > 0) {
          maxLines = Math.min(maxLines, maxLegs);
        }
        for (int i = 0; i<maxLines; i++) {
          propStr = startupProperties.getProperty("lines_available");
          if (propStr != null) {
            String linePropertyName = "line" + ids[i]; // e.g. line5.enabled=true
            propStr = startupProperties.getProperty(linePropertyName + ".enabled");
            if (propStr != null) {
              // Any .enabled value counts as configured, and the count sizes the rows of
              // splPurpose; only "true" or a value starting with "backup" also counts as enabled.
              ++linesConfigured;
              if (propStr.equals("true") | propStr.startsWith("backup")) {
                ++linesEnabled;
              }
            }
          }
        }
      }

      propStr = startupProperties.getProperty("ALLOW_FEC");
      if (propStr != null) {
          ALLOW_FEC = propStr.equals("true");
        }
      propStr = startupProperties.getProperty("ALLOW_SPL");
      if (propStr != null) {
        ALLOW_SPL = propStr.equals("true");
      }
      propStr = startupProperties.getProperty("BSC");
      if (propStr != null) {
        BSC = Integer.parseInt(propStr);
        if (isInfoEnabled) {
          log4j.info("Will be using BSC="+BSC);
        }
      }
      propStr = startupProperties.getProperty("MSQ");
      if (propStr != null) {
        MSQ = Double.parseDouble(propStr);
        if (isInfoEnabled) {
          log4j.info("Will be using MSQ="+MSQ);
        }
      }
      propStr = startupProperties.getProperty("ESBS");
      if (propStr != null) {
        ESBS = Double.parseDouble(propStr);
        if (isInfoEnabled) {
          log4j.info("Will be using ESBS="+ESBS);
        }
      }
      propStr = startupProperties.getProperty("XLBS");
      if (propStr != null) {
        XLBS = Double.parseDouble(propStr);
        if (isInfoEnabled) {
          log4j.info("Will be using XLBS="+XLBS);
        }
      }
      propStr = startupProperties.getProperty("EFBL");
      if (propStr != null) {
        EFBL = Double.parseDouble(propStr);
        if (isInfoEnabled) {
          log4j.info("Will be using EFBL="+EFBL);
        }
      }
      propStr = startupProperties.getProperty("QSTRATEGY");
      if (propStr != null) {
        QSTRATEGY = Integer.parseInt(propStr);
        if (isInfoEnabled) {
          log4j.info("Will be using QSTRATEGY="+QSTRATEGY);
        }
      }
      propStr = startupProperties.getProperty("KMSWF");
      if (propStr != null) {
        KERNEL_3_16_MAX_SELECTED_WQB_FACTOR = Double.parseDouble(propStr);
        if (isInfoEnabled) {
          log4j.info("Will be using KMSWF="+KERNEL_3_16_MAX_SELECTED_WQB_FACTOR);
        }
      }
      
      propStr = startupProperties.getProperty("USE_KERNEL_LEG_PERF_METRICS");
      if (propStr != null) {
        USE_KERNEL_LEG_PERF_METRICS = propStr.equals("true") || propStr.equals("yes");
      }
      
      propStr = startupProperties.getProperty("DEV_DEBUG_202509");
      if (propStr != null) {
        DEV_DEBUG_202509 = propStr.equals("true") || propStr.equals("yes");
      }
      
      propStr = startupProperties.getProperty("NO_BBR_BW_EST");
      if (propStr != null) {
        NO_BBR_BW_EST = propStr.equals("true") || propStr.equals("yes");
      }
      
      propStr = startupProperties.getProperty("CALC_SEND_RATES_IN_WRITE");
      if (propStr != null) {
        CALC_SEND_RATES_IN_WRITE = propStr.equals("true") || propStr.equals("yes");
      }
      
      propStr = startupProperties.getProperty("DO_PL_PDM");
      if (propStr != null) {
        DO_PL_PDM = !(propStr.equals("false")||propStr.equals("no"));
      }
      
      
      propStr = startupProperties.getProperty("MAX_SELECTORS");
      if (propStr != null) {
        // Sets a static in SelectorDirector before the director instance is created later in the
        // constructor.
        SelectorDirector.MAXIMUM_SELECTING_THREADS = Integer.parseInt(propStr);
      }

      // Colon-separated segments, one per class; each segment holds a share and may add "FEC" or
      // "S<n>" tokens separated by commas.
      propStr = startupProperties.getProperty("CLASS_PRIORITIES");
      if (propStr != null) {
        // Percent signs are dropped first, so "10%:90%" and "10:90" are read the same.
        String clean = propStr.replaceAll("%", "");
        String[] values = clean.split(":");
        int usedClassCount = values.length;
        classPriorities = new double[usedClassCount];
        classFEC = new boolean[usedClassCount];
        boolean[] fecValues = new boolean[usedClassCount];
        double[] shareValues = new double[usedClassCount];
        String fecMark = new String("FEC");
        String splMark = new String("S");
        int i, k;
        boolean[][] purposeArray = null;
        final int legCount = linesConfigured;
        // One row per configured line, as counted above, not per enabled line.
        splPurpose = new boolean[legCount][usedClassCount];

        if (ALLOW_SPL) {
          purposeArray = new boolean[legCount][usedClassCount];
          for (k = 0; k<legCount; k++) {
            // Row k is matched against the mark S<k+1>.
            int lineNumber = k+1;
            // "S<n>" anywhere in the string, followed by a comma, a colon or the end of the string,
            // makes row n−1 serve no class except those whose segment names it. Rows without such
            // a mark serve every class.
            if (Pattern.compile(splMark+lineNumber+"(,|:|$)").matcher(clean).find()) {//e.g. S3,
              for (i = 0; i<usedClassCount; i++)
                purposeArray[k][i] = false;
            } else {
              for (i = 0; i<usedClassCount; i++)
                purposeArray[k][i] = true;
            }
          }
        } else {
          for (i = 0; i<legCount; i++)
            for (j = 0; j<usedClassCount; j++)
              splPurpose[i][j] = true;
        }

        double sum = 0.0;

        // For example "30,FEC:70,S2" with both ALLOW flags on gives shares 30 and 70, FEC on the
        // first segment, and row 1 opened for the second segment only.
        for (i = 0; i<usedClassCount; i++) {
          String[] parts = values[i].split(",");
          fecValues[i] = false;
          for (j = 0; j<parts.length; j++) {
            if (parts[j].toUpperCase().equals(fecMark)) {
              // FEC tokens are ignored unless ALLOW_FEC is on.
              if (ALLOW_FEC) {
                fecValues[i] = true;
              }
            } else if ((parts[j].toUpperCase()).startsWith(splMark)) {
              if (ALLOW_SPL) {
                // "S2" gives line number 2 and so row 1; with ALLOW_SPL off the token is skipped.
                int lineNumber = Integer.parseInt(parts[j].substring(splMark.length()));
                purposeArray[lineNumber-1][i] = true;
              }
            } else {
              // Every token that is neither FEC nor an S mark is parsed as a number and added to
              // the share total.
              shareValues[i] = Double.parseDouble(parts[j]);
              sum += shareValues[i];
            }
          }
        }

        for (i = 0; i<usedClassCount; i++) {
          // Stored in reverse order: "10:90" gives classPriorities[1] = 10/100 = 0.1 and
          // classPriorities[0] = 0.9, so the last segment lands at index 0.
          classPriorities[usedClassCount-1-i] = shareValues[i]/sum;
          classFEC[usedClassCount-1-i] = fecValues[i];
          if (ALLOW_SPL) {
            for (k = 0; k<purposeArray.length; k++) {
              splPurpose[k][usedClassCount-1-i] = purposeArray[k][i];
            }
          }
          log4j.info("ClassPriorities["+(usedClassCount-1-i)+"]="+classPriorities[usedClassCount-1-i]);
        }
      } else {
        // Without CLASS_PRIORITIES, every configured line serves every class of the default or
        // earlier array.
        splPurpose = new boolean[linesConfigured][classPriorities.length];
        for (boolean[] row : splPurpose) {
          Arrays.fill(row, true);
        }
      }
      // With the default two classes this passes 6.
      PacketFaceAnalyzer.setUNUSED_CLASS_COUNT(8-classPriorities.length);
      
    }

    purpose = null;
    // Rows are handed out in order only to lines that pass the srcip check, so a skipped line
    // takes no row.
    j = 0;          // index into splPurpose for the enabled lines
    for (int i = 0; i<maxLines; i++) {
      propStr = startupProperties.getProperty("lines_available");
      if (propStr == null) {
        log4j.fatal("Could not find lines_available directive in the configuration file. Exiting program...");
        // Ends the JVM with status -100 when the list is missing at this point.
        System.exit(-100);
      }
      String[] ids = propStr.split(",");
      String linePropertyName = "line" + ids[i]; // e.g. line5.enabled=true
      propStr = startupProperties.getProperty(linePropertyName + ".enabled");
      if (propStr != null && (propStr.equals("true") | propStr.startsWith("backup"))) {
        String srcip = startupProperties.getProperty(linePropertyName + ".srcip");
        // A missing or non-IPv4 srcip skips the line with a warning instead of failing startup.
        if (srcip == null || !BasicValidations.isIPv4(srcip)) {
          log4j.warn(linePropertyName + ".srcip=#" + srcip + "# This is NOT an ipv4 IP Address. We will disable this line altogether.");
        } else {
          purpose = splPurpose[j++];
          registerLine(startupProperties, Integer.parseInt(ids[i]), purpose);
        }
      }
    }
  }
    
  /**
   * Returns null when the file cannot be opened; when loading fails partway, it returns whatever
   * was read before the error, and in both cases only a fatal log entry marks the failure.
   */
  public static Properties initStartupProperties() throws InvalidStartupPropertiesException {
    Properties tempstartupProperties = null;
    
    // The path is relative to the process's working directory.
    try (FileInputStream is = new FileInputStream("config/last_startup.properties")) {
      tempstartupProperties = new Properties();
      tempstartupProperties.load(is);
    } catch (IOException e1) {
      log4j.fatal("Could not load conf file: config/last_startup.properties. Details: ",e1);
    }
    
    return tempstartupProperties;
  }

  /**
   * Builds the working and original specs for one line, keyed by its port, and registers its chart
   * variables; .latency, .port, .downRate and .upRate must be present integers, or
   * NumberFormatException leaves the constructor.
   */
  private void registerLine(Properties startupProperties, int lineId, boolean[] purpose) {
    int role = -1;
    String linePropertyName = "line"+lineId;
    String roleStr = startupProperties.getProperty(linePropertyName+".enabled");
    // Role -1 for a normal line; "backup" gives 1, "backup3" gives 3, and a non-numeric suffix
    // such as "backupX" gives 1.
    if (roleStr.startsWith("backup")) {
      if (roleStr.length() == 6) {
        role = 1;
      } else {
        try { role = Integer.parseInt(roleStr.substring(6)); } catch (NumberFormatException e) {role=1;}
      }
    }
    String name = startupProperties.getProperty(linePropertyName+".name");
    int latency = Integer.valueOf(startupProperties.getProperty(linePropertyName+".latency"));
    int port = Integer.valueOf(startupProperties.getProperty(linePropertyName+".port"));
    int downRate = Integer.valueOf(startupProperties.getProperty(linePropertyName+".downRate"));
    int upRate = Integer.valueOf(startupProperties.getProperty(linePropertyName+".upRate"));
    String srcIp = startupProperties.getProperty(linePropertyName+".srcip");
    // Boolean.parseBoolean gives false for a missing key or any value but "true" in any case.
    boolean fixedOutRate = Boolean.parseBoolean(startupProperties.getProperty(linePropertyName+".fixedOutRate"));
    boolean fixedLatency = Boolean.parseBoolean(startupProperties.getProperty(linePropertyName+".fixedLatency"));
    
    LineSpecs anestLine = new ServerLineSpecs(lineId, name, latency, downRate, upRate, FAST_SERVER_IP, port, srcIp, role, purpose, fixedOutRate, fixedLatency);
    // A second object with the same arguments, so that later changes to the working entry do not
    // reach this copy.
    LineSpecs originalAnestLine = new ServerLineSpecs(lineId, name, latency, downRate, upRate, FAST_SERVER_IP, port, srcIp, role, purpose, fixedOutRate, fixedLatency);
    lineHashTable.put(port, anestLine);
    originalLineHashTable.put(port, originalAnestLine);
    
    // Variable names are the line's .name plus a suffix, so two lines with the same name would
    // register the same variables.
    chartSampler.registerMeanVariable(startupProperties.getProperty(linePropertyName+".name")+"Up");
    chartSampler.registerMeanVariable(startupProperties.getProperty(linePropertyName+".name")+"Down");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"SecretKofterQueueSize");
  
    
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"RelFullness");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"@WbefWRITE");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"@WaftWRITE");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"@UbefWRITE");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"@UaftWRITE");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"@CWNDbefWRITE");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"@UatRelSize");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"@WriteBufferLeftovers");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"@NoNagleLeftovers");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"@KERNEL_SET_SENDBUFFER");
    
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"###totalOutQueuesSize");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"###maxTotalOutQueuesSize");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"###FullAfterSend");
    
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"^^^^^^^IPTABLES-PACKET_LOSS");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"^^^^^^^IPT-PACKET_LOSS-MOVINGSUM");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"^^^^^^^IPTABLES-UPRATE");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"^^^^^^^IPTABLES-INBYTERATE");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"^^^^^^^IPTABLES-INPACKETRATE");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"^^^^^^^IPTABLES-INPLAINACKRATE");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"^^^^^^^IPTABLES-MAXINRATE");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"^^^^^^^IPTABLES-MAXUPRATE");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"^^^^^^^IPTABLES-MAXUPRATE-MOVING_MAXIMUM");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"###!!!ackOutRate");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"_PureDataSpeed");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"_MinNoNagleActive");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"_LatencyProbeMeasuredRtt");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"_LatencyProbeCorrectedRtt");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"_LatencyProbeFilteredRtt");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"_Enq-Deq_DelayMs");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"_Enq-FinalDeq_DelayMs");
    chartSampler.registerVariable(startupProperties.getProperty(linePropertyName+".name")+"_writeMs");
    
  }

  public Properties getStartupProperties() {
    return startupProperties;
  }

  /**
   * Overwrites the same file that initStartupProperties reads, so the saved values are used at the
   * next startup; returns false and logs an error if writing fails.
   */
  public boolean saveStartupProperties(Properties propertiesToSave) {
    try (FileOutputStream out = new FileOutputStream("config/last_startup.properties")) {
      propertiesToSave.store(out, "Anestey last startupProperties list");
    } catch (IOException e1) {
      log4j.error("Failed to save to conf file: config/last_startup.properties. Details: ",e1);
      return false;
    }
    return true;
  }

  /**
   * Delegates to the static sampler, which reflects the most recently constructed instance.
   */
  public Hashtable<?, ?>[] getMonitoredVariableValues() {
    return chartSampler.getValues();
  }
  
  /**
   * Holds once the director reports every selector terminated; stopService waits on this
   * condition.
   */
  public boolean isServiceTerminated() {
    return director.areAllSelectorsTerminated();
  }
  
  /**
   * Runs a kill script and waits for it to finish; if the script cannot be started, the JVM exits
   * with status -11 instead.
   */
  protected static void killTrelo() {
    String cmd = "/opt/bratefen-scripts/killtrelo.sh";
    log4j.warn("We will now run "+cmd);
    try {Thread.sleep(100L);} catch (InterruptedException e) {};//give some time for the .warn(..) to be logged ...
    
    Process myOwnDeath;
    try {
      myOwnDeath = Runtime.getRuntime().exec(cmd);
      boolean plzWait = true;
      // Waits on the script regardless of interrupts; if the script ends this process, the wait
      // never returns.
      while (plzWait) {
        try {
          myOwnDeath.waitFor();
          plzWait = false;
        } catch (InterruptedException e) {
        }
      }
    } catch (IOException e1) {
      log4j.error("Exception while trying to run "+cmd+". We will now simply System.exit(). Details:", e1);
      System.exit(-11);
    }
    
  }

}
