/*
 * Runs a traceroute toward the configured reference server and turns the tool's text output into a
 * list of per-hop records. runMeasurement first resolves and caches the server's IP in the shared
 * configuration. It then picks a command and a matching regex by operating system, with mtr
 * preferred over traceroute on Unix, traceroute or traceroute6 on Mac, and tracert on Windows.
 * Each output line the regex matches becomes one TraceHopData holding the smallest probe time in
 * nanoseconds. getResult yields that list only after runMeasurement has returned;
 * prepareMeasurement and notifyListener do nothing.
 */
package ch.dorlavo.speedtest.library.measurement.traceroute;

import ch.dorlavo.speedtest.library.data.traceroute.TraceHopData;
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;
import ch.dorlavo.speedtest.library.utils.os.SystemDetection;
import lombok.SneakyThrows;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class performs a traceroute measurement. Depending on the current
 * operating system the appropriate OS command is selected to do the trace route measurement.
 */
public class TraceRouteMeasurement implements Measurement<Long> {

    /**
     * One logger for all instances, used for progress, the raw tool output and a trace line per
     * parsed hop.
     */
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TraceRouteMeasurement.class.getName());

    /**
     * Windows tracert pattern: group 1 is the hop number, groups 2 to 4 are three probe times such
     * as "<1 ms" or "*", group 5 is an optional host name and group 6 an optional bracketed IP
     * without its brackets.
     */
    private static final String PING_REGEX_WIN = "(\\d+)\\s+((?:[<0-9]+\\sms)|\\*)\\s+((?:[<0-9]+\\sms)|\\*)\\s+((?:[<0-9]+\\sms)|\\*)\\s*([a-zA-Z_\\-.0-9:]+)?\\s*(?:\\[([.0-9a-fA-F:]+)\\])?";
    /**
     * Unix and Mac traceroute pattern: group 1 is the hop, group 2 the host or "*", group 3 the
     * parenthesised IP or "*", and groups 4 to 6 the probe times, of which only the first is
     * required.
     */
    private static final String PING_REGEX_UNIX_TRACEROUTE = "(\\d+)\\s+((?:[a-zA-Z_\\-.0-9:]+)|\\*)\\s+((?:\\([.0-9a-fA-F:]+\\))|\\*)\\s+((?:[<.0-9]+\\sms)|\\*)\\s*((?:[<.0-9]+\\sms)|\\*)?\\s*((?:[<.0-9]+\\sms)|\\*)?";
    /**
     * mtr report pattern: group 1 is the hop before ".|--", group 2 the host or "???", group 3 an
     * optional parenthesised IP with its leading whitespace, and groups 4 to 9 the six numbers
     * that follow the loss percentage.
     */
    private static final String PING_REGEX_UNIX_MTR = "(\\d+)\\.\\|--\\s+((?:[a-zA-Z_\\-.0-9:]+)|\\?\\?\\?)(\\s+(?:\\([.0-9a-fA-F:]+\\)))?\\s+(?:[.0-9]+)%*\\s+((?:[<.0-9]+))\\s+((?:[<.0-9]+))\\s+((?:[<.0-9]+))\\s+((?:[<.0-9]+))\\s+((?:[<.0-9]+))\\s+((?:[<.0-9]+))";

    /**
     * Shared with the caller and changed by runMeasurement, which stores the resolved reference
     * server IP in it.
     */
    private final MeasurementConfiguration config;

    /**
     * Stays null until runMeasurement completes without throwing.
     */
    private TraceRouteResult traceRouteResult;

    /**
     * Wait per probe in milliseconds, passed to tracert -w.
     */
    private int pingWaitTime = 1000;
    /**
     * Wait in whole seconds, passed to traceroute -w on Unix and Mac.
     */
    private int pingWaitTimeUnix = 1;
    private int pingCountUnix = 3;
    /**
     * Hop limit for every tool except mtr, which is started without one.
     */
    private int maxHopCount = 16;

    public TraceRouteMeasurement(MeasurementConfiguration config) {
        this.config = config;
    }

    /**
     * Only the two wait times depend on maxPingCount. For example, 1000 gives pingWaitTime 1100
     * and a Unix wait of round(1.0 + 0.1) = 1, while 1500 gives 1600 and round(1.6) = 2; values
     * below about 400 round down to a Unix wait of 0.
     */
    public TraceRouteMeasurement(MeasurementConfiguration config, int maxPingCount) {
        this.config = config;
        this.pingWaitTime = maxPingCount + 100; //assume this to be in MILLISECONDS
        this.pingWaitTimeUnix = Math.round(maxPingCount / 1000.0f + 0.1f); // this is in SECONDS, plus the same 100 ms
    }

    @Override
    public Long getCurrentResult() {
        // No running value is tracked, so callers always get null here.
        return null;
    }

    @Override
    public TraceRouteResult getResult() {
        return traceRouteResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareMeasurement() {
        //no preparation needed
    }

    /**
     * Parses a string in the format "key: value" returned by the "whereis" OS command.
     *
     * @param task The task that has be used to call whereis
     * @param expectedKey The key that is expected.
     * @return true if the key matches.
     * @throws PerformanceException if expectedKey is null
     */
    private boolean checkWhereisMatch(final OsCommandTask task, final String expectedKey) throws PerformanceException {
        // A null key is treated as a programming error, not as "not found".
        if (expectedKey == null) {
            throw new PerformanceException("checkWhereisMatch called without a command to match against");
        }

        // Any stderr output counts as a failed lookup, even if stdout has a path.
        if (!task.getStderrLines().isEmpty()) {
            return false;
        }
        List<String> lines = task.getStdoutLines();

        if (lines.size() > 0) {
            // Only the first stdout line is read. "mtr: /usr/bin/mtr" splits into two parts and
            // passes. "mtr:" with nothing after it splits into one part, because String.split
            // drops trailing empty strings, so it fails. A line with a second colon gives more
            // than two parts and also fails.
            String[] parts = lines.get(0).split(":");
            if (parts.length != 2) {
                return false;
            }

            if (!expectedKey.equalsIgnoreCase(parts[0])) {
                return false;
            }

            // Matching the key is not enough; a path must follow the colon.
            return !parts[1].trim().isEmpty();
        }

        return false;
    }

    /**
     * Detects the type of traceroute that is available on the running system.
     *
     * @return the type of traceroute
     * @throws PerformanceException, if error detecting which method is installed
     */
    private TracerouteType detectTracerouteType() throws PerformanceException {
        // mtr is looked up first, so when both tools are installed MTR wins.
        OsCommandTask task = new OsCommandTask("whereis", "-b", "mtr");
        // Forces English output so the "key: value" format that checkWhereisMatch parses is the
        // one produced.
        task.getEnvironment().put("LANG","EN");
        task.execute();

        boolean mtrPresent = checkWhereisMatch(task, "mtr");
        if (mtrPresent) {
            return TracerouteType.MTR;
        }

        OsCommandTask task2 = new OsCommandTask("whereis", "-b", "traceroute");
        task2.getEnvironment().put("LANG","EN");
        task2.execute();

        boolean tracerouteProgPresent = checkWhereisMatch(task2, "traceroute");
        if (tracerouteProgPresent) {
            return TracerouteType.TRACEROUTE;
        }

        // NONE makes runMeasurement throw on Unix.
        return TracerouteType.NONE;
    }

    /**
     * Runs a traceroute on the target specified in the measurement configuration.
     *
     * This method first tries to find the most appropriate traceroute program on the
     * running system and then tries to use it.
     */
    @Override
    @SneakyThrows
    public void runMeasurement() {
        // Lombok's @SneakyThrows lets the checked PerformanceException thrown below leave this
        // method even though its override does not declare it.
        LOGGER.info("Start Traceroute Measurement");
        // Taken before name resolution and the tool run, and stored as the result's start time.
        Date startDate = new Date();

        IpAddressUtils refServer = null;
        OsCommandTask task;
        TracerouteType installedTraceroute = TracerouteType.NONE;

        // Resolution happens only once per configuration; later runs reuse the IP cached here,
        // even if forceIpv4 changes.
        if (config.getReferenceServerIp() == null) {
            try {
                refServer = new IpAddressUtils(config.getReferenceServer());
                // With forceIpv4 the IPv4 address is stored; otherwise the resolver's default
                // address is used, which may be IPv6.
                config.setReferenceServerIp((config.isForceIpv4()) ? refServer.getIPv4Address() : refServer.getIPAddress());
            } catch (UnknownHostException e) {
                LOGGER.fatal("Could not get IP Address of Referenz Server " + config.getReferenceServer(), e);
                throw new PerformanceException("Could not get IP Address of Referenz Server " + config.getReferenceServer() + "\n" + e.getLocalizedMessage(), e.fillInStackTrace());
            }
        }

        //last check
        if (config.getReferenceServerIp() == null) {
            // Reached when resolution succeeded but produced no address of the requested family;
            // the message lists both family lookups to show which was missing.
            throw new PerformanceException("TraceRouteMeasurement with invalid reference server ip: "
                    + config.getReferenceServer() + ", forceV4=" + config.isForceIpv4()
                    + ", refServerV4=" + ((refServer != null) ? refServer.getIPv4Address() : "--")
                    + ", refServerV6=" + ((refServer != null) ? refServer.getIPv6Address() : "--"));
        }

        // From here on the IP is only used to choose the address family; the commands below are
        // given the server name, not the IP.
        LOGGER.info("Using IP: " + this.config.getReferenceServerIp().toString());


        final Pattern fmt;
        // Each branch sets both fmt and task, and the parsing loop repeats these same OS checks to
        // choose how to read the regex groups, so the two must stay in step.
        if (SystemDetection.isUnix()) {
            installedTraceroute = detectTracerouteType();
            if (installedTraceroute == TracerouteType.TRACEROUTE) {
                fmt = Pattern.compile(PING_REGEX_UNIX_TRACEROUTE);
                // traceroute6 is chosen only when IPv4 is not forced and the cached address is a
                // valid IPv6 literal.
                if (config.isForceIpv4() || !NetworkUtils.isValidIpv6(config.getReferenceServerIp().getHostAddress())) {
                    final String traceRoute = OsCommandTask.findUnixCommand("traceroute").orElseThrow(() -> new PerformanceException("The command 'traceroute' is not installed on this system."));
                    task = new OsCommandTask(traceRoute, "-w", String.valueOf(pingWaitTimeUnix), "-m", String.valueOf(maxHopCount), "-q", String.valueOf(pingCountUnix), config.getReferenceServer());
                } else {
                    final String traceRoute6 = OsCommandTask.findUnixCommand("traceroute6").orElseThrow(() -> new PerformanceException("The command 'traceroute6' is not installed on this system."));
                    task = new OsCommandTask(traceRoute6, "-w", String.valueOf(pingWaitTimeUnix), "-m", String.valueOf(maxHopCount), "-q", String.valueOf(pingCountUnix), config.getReferenceServer());
                }
            } else if (installedTraceroute == TracerouteType.MTR) {
                fmt = Pattern.compile(PING_REGEX_UNIX_MTR);
                final String mtr = OsCommandTask.findUnixCommand("mtr").orElseThrow(() -> new PerformanceException("The command 'mtr' is not installed on this system."));
                if (config.isForceIpv4() || !NetworkUtils.isValidIpv6(config.getReferenceServerIp().getHostAddress())) {
                    // One mtr cycle (-c1) in wide report mode (-w) with both names and IPs (-b);
                    // the parser relies on this report layout.
                    task = new OsCommandTask(mtr, "-4", "-b", "-c1", "-w", config.getReferenceServer());
                } else {
                    task = new OsCommandTask(mtr, "-6", "-b", "-c1", "-w", config.getReferenceServer());
                }
            } else {
                LOGGER.debug("Could not detect traceroute program on UNIX system, skip test.");
                throw new PerformanceException("Could not detect traceroute program on UNIX system.");
            }
        } else if (SystemDetection.isMac()) {
            // Mac has no tool detection, so traceroute or traceroute6 must exist; otherwise
            // findUnixCommand's empty result becomes a PerformanceException.
            fmt = Pattern.compile(PING_REGEX_UNIX_TRACEROUTE);
            if (config.isForceIpv4() || !NetworkUtils.isValidIpv6(config.getReferenceServerIp().getHostAddress())) {
                final String traceRoute = OsCommandTask.findUnixCommand("traceroute").orElseThrow(() -> new PerformanceException("The command 'traceroute' is not installed on this system."));
                // this way we force use of ICMP not UDP
                task = new OsCommandTask(traceRoute, "-P", "ICMP", "-w", String.valueOf(pingWaitTimeUnix), "-m", String.valueOf(maxHopCount), "-q", String.valueOf(pingCountUnix), config.getReferenceServer());
            } else {
                final String traceRoute6 = OsCommandTask.findUnixCommand("traceroute6").orElseThrow(() -> new PerformanceException("The command 'traceroute6' is not installed on this system."));
                task = new OsCommandTask(traceRoute6, "-w", String.valueOf(pingWaitTimeUnix), "-m", String.valueOf(maxHopCount), "-l", "-q", String.valueOf(pingCountUnix), config.getReferenceServer());
            }
        } else if (SystemDetection.isWindows()) {
            fmt = Pattern.compile(PING_REGEX_WIN);
            if (config.isForceIpv4() || !NetworkUtils.isValidIpv6(config.getReferenceServerIp().getHostAddress())) {
                // tracert takes its wait in milliseconds (-w) and its hop limit as -h, so it gets
                // pingWaitTime rather than the Unix value.
                task = new OsCommandTask("tracert", "-4", "-w", String.valueOf(pingWaitTime), "-h", String.valueOf(maxHopCount), config.getReferenceServer());
            } else {
                task = new OsCommandTask("tracert", "-6", "-w", String.valueOf(pingWaitTime), "-h", String.valueOf(maxHopCount), config.getReferenceServer());
            }
        } else {
            LOGGER.debug("Could not detect OS, skip test.");
            throw new PerformanceException("Could not detect OS.");
        }

        // English output is requested so the "ms" units and layout match the patterns.
        task.getEnvironment().put("LANG","EN");

        //call traceroute program and parse the output
        task.execute();
        // Only stdout is parsed; stderr is logged but does not fail the run.
        List<String> tracerouteResponse = task.getStdoutLines();
        List<String> tracerouteError = task.getStderrLines();
        LOGGER.info("Traceroute Measurement - response " + tracerouteResponse.toString());
        LOGGER.info("Traceroute Measurement - error " + tracerouteError.toString());

        List<TraceHopData> traceRouteResultList = new ArrayList<>(tracerouteResponse.size());
        // Header and other non-matching lines are skipped because find() returns false, so the
        // list holds one entry per recognised hop, in output order.
        for (String tmp : tracerouteResponse) {
            String hop, timePart1, timePart2, timePart3, hopHost, hopIp;
            Matcher matcher = fmt.matcher(tmp);

            if (matcher.find()) {
                if (SystemDetection.isUnix() && installedTraceroute == TracerouteType.MTR) {
                    hop = matcher.group(1);
                    hopHost = matcher.group(2);
                    // mtr prints the IP in parentheses only when it also resolved a name;
                    // otherwise group 2 already holds the address.
                    if (matcher.group(3) != null) {
                        // the group includes the whitespace in front of the bracketed ip
                        hopIp = matcher.group(3).trim();
                    } else {
                        hopIp = matcher.group(2);
                    }

                    if (!"???".equals(hopHost)) {
                        // Group 7 is the fourth number after the loss column; with a single cycle
                        // it is copied into all three slots, so the minimum below equals it.
                        timePart1 = matcher.group(7);
                        timePart2 = matcher.group(7);
                        timePart3 = matcher.group(7);
                    } else {
                        // An unresponsive mtr hop ("???") is forced into the timeout path.
                        timePart1 = "*";
                        timePart2 = "*";
                        timePart3 = "*";
                    }


                } else if ((SystemDetection.isUnix() && installedTraceroute == TracerouteType.TRACEROUTE) || SystemDetection.isMac()) {
                    hop = matcher.group(1);
                    hopHost = matcher.group(2);
                    hopIp = matcher.group(3);
                    timePart1 = matcher.group(4);
                    timePart2 = matcher.group(5);
                    timePart3 = matcher.group(6);

                    // A hop shown only as "*", with no IP or a "*" IP, is treated as a full
                    // timeout whatever times were captured.
                    if (("*".equals(hopHost) && "*".equals(hopIp)) || ("*".equals(hopHost) && hopIp == null)) {
                        timePart1 = "*";
                        timePart2 = "*";
                        timePart3 = "*";
                        hopIp = "*";
                    }
                } else if (SystemDetection.isWindows()) {
                    hop = matcher.group(1);
                    timePart1 = matcher.group(2);
                    timePart2 = matcher.group(3);
                    timePart3 = matcher.group(4);
                    hopHost = matcher.group(5);
                    hopIp = matcher.group(6);

                } else {
                    LOGGER.debug("Could not detect OS, skip test.");
                    throw new PerformanceException("Could not detect OS.");
                }

                // Optional time groups that did not take part in the match come back null and are
                // treated as lost probes.
                if (timePart1 == null) {
                    timePart1 = "*";
                }

                if (timePart2 == null) {
                    timePart2 = "*";
                }

                if (timePart3 == null) {
                    timePart3 = "*";
                }

                LOGGER.trace(hop + " - " + timePart1 + " - " + timePart2 + " - " + timePart3 + " - " + hopHost + " - " + hopIp);

                TraceHopData hopData = new TraceHopData();

                //hop with timeout: "* * *"
                if ("*".equals(timePart1) && "*".equals(timePart2) && "*".equals(timePart3)) {
                    // A full timeout keeps its hop number but stores -1 as the time and "n/a" for
                    // both address fields.
                    hopData.setHop(Long.parseLong(hop));
                    hopData.setMinIcmp(-1L);
                    hopData.setHopIp("n/a");
                    hopData.setHopHostName("n/a");
                } else {
                    if ("*".equals(timePart1)) {
                        // A lost probe gets a very large placeholder so it only wins the minimum
                        // below when no real time exists, which this branch already excludes.
                        timePart1 = "99999999";
                    }
                    if ("*".equals(timePart2)) {
                        timePart2 = "99999999";
                    }
                    if ("*".equals(timePart3)) {
                        timePart3 = "99999999";
                    }

                    // Drops the " ms" suffix: "12.345 ms" becomes "12.345".
                    timePart1 = timePart1.trim().split(" ")[0];
                    timePart2 = timePart2.trim().split(" ")[0];
                    timePart3 = timePart3.trim().split(" ")[0];

                    // Windows reports sub-millisecond replies as "<1"; stripping the sign turns
                    // "<1" into "1", which is counted as 1 ms.
                    if (timePart1.contains("<")) {
                        timePart1 = timePart1.substring(1);
                    }
                    if (timePart2.contains("<")) {
                        timePart2 = timePart2.substring(1);
                    }
                    if (timePart3.contains("<")) {
                        timePart3 = timePart3.substring(1);
                    }

                    //host might not be resolvable in a hostname, only ip is available
                    if (hopIp == null) {
                        // On Windows, group 6 is null when tracert shows only an address, and
                        // group 5 then holds the IP.
                        hopIp = hopHost;
                    }

                    //remove leading and trailing brackets
                    if (hopIp.contains("(")) {
                        hopIp = hopIp.substring(1, hopIp.length() - 1);
                    }

                    hopData.setHop(Long.parseLong(hop));
                    hopData.setHopHostName(hopHost);

                    if (SystemDetection.isUnix() || SystemDetection.isMac()) {
                        //parse in millisecond and convert to ns
                        long time = (long) (Math.min(Double.parseDouble(timePart3), Math.min(Double.parseDouble(timePart1), Double.parseDouble(timePart2))) * 1000.0 * 1000.0);
                        // Decimal Unix times survive, for example 0.512 ms becomes 512000 ns.
                        hopData.setMinIcmp(time);
                    } else if (SystemDetection.isWindows()) {
                        //parse in millisecond and convert to ns
                        long time = Math.min(Long.parseLong(timePart3), Math.min(Long.parseLong(timePart1), Long.parseLong(timePart2))) * 1000 * 1000;
                        // Windows times are whole milliseconds parsed as longs, so "1" becomes
                        // 1000000 ns.
                        hopData.setMinIcmp(time);
                    }

                    hopData.setHopIp(hopIp);
                }

                traceRouteResultList.add(hopData);
            }
        }

        // Replaces any earlier result; each run starts with a fresh hop list.
        traceRouteResult = new TraceRouteResult(startDate, traceRouteResultList);
        LOGGER.trace(traceRouteResult.toString());
        LOGGER.info("END of Traceroute Measurement");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyListener() {
        //nothing to do here
    }

    /**
     * Result of whereis detection on Unix; NONE means neither tool was found.
     */
    public enum TracerouteType {
        TRACEROUTE,
        MTR,
        NONE,
    }
}
