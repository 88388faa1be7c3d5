/*
 * Gathers details about the host's network connection on Linux and merges them into one
 * InterfaceInformation record. collectNetworkInfo reads the default route from /proc/net/route,
 * then runs arp, ifconfig, ethtool, lspci, iwconfig, iwlist and nslookup with LANG set to EN, and
 * feeds their output lines through regex tables. The per-interface records built from ifconfig
 * blocks go into the shared interfaces list, are enriched one by one, and are then folded into the
 * aggregate record. At the end the list holds only that aggregate, which getInterfaceInformation
 * returns; before the first collectNetworkInfo call it returns null.
 */
package ch.dorlavo.speedtest.library.measurement.utils.os;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkUtils;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// ================================================================================================
public class InterfaceInformationTaskLinux
// ================================================================================================
{
  /**
   * Key-to-pattern tables for ifconfig, ethtool and iwconfig output; they are filled once in the
   * static block and then only read by applyPatterns, and each key becomes a property name on
   * InterfaceInformation.
   */
  private static final Map<String, ParsedPattern> ifconfigPatterns = new HashMap<String, ParsedPattern>();
  private static final Map<String, ParsedPattern> ethtoolPatterns = new HashMap<String, ParsedPattern>();
  private static final Map<String, ParsedPattern> iwconfigPatterns = new HashMap<String, ParsedPattern>();

  /**
   * Holds the per-interface records while collectNetworkInfo runs, and only the merged record once
   * it returns.
   */
  private final List<InterfaceInformation> interfaces = new ArrayList<InterfaceInformation>();
  private final SpeedtestLogger logger = SpeedtestLoggerFactory.getLogger(InterfaceInformationTaskLinux.class.getName());

  static
  {
    ifconfigPatterns.put("macAddress", new ParsedPattern("((?:\\p{XDigit}{2}:){5}\\p{XDigit}{2})"));
    ifconfigPatterns.put("ipv4Address", new ParsedPattern("inet\\s*\\S*:((?:\\d{1,3}\\.){3}\\d{1,3})\\s*\\S*:((?:\\d{1,3}\\.){3}\\d{1,3})\\s*\\S*:((?:\\d{1,3}\\.){3}\\d{1,3})", 1));
    ifconfigPatterns.put("ipv6Address", new ParsedPattern("inet6\\s*\\S*: (.*?) \\S*"));
    ifconfigPatterns.put("broadcastAddress", new ParsedPattern("inet\\s*\\S*:((?:\\d{1,3}\\.){3}\\d{1,3})\\s*\\S*:((?:\\d{1,3}\\.){3}\\d{1,3})\\s*\\S*:((?:\\d{1,3}\\.){3}\\d{1,3})", 2));
    ifconfigPatterns.put("netmask", new ParsedPattern("inet\\s*\\S*:((?:\\d{1,3}\\.){3}\\d{1,3})\\s*\\S*:((?:\\d{1,3}\\.){3}\\d{1,3})\\s*\\S*:((?:\\d{1,3}\\.){3}\\d{1,3})", 3));
    // The lookahead keeps the byte-count line out of the packet stats: "RX packets:1234" yields
    // 1234, while "RX bytes:..." fails here and is caught by rxBytes instead.
    ifconfigPatterns.put("rxStats", new ParsedPattern("RX(?:\\s|\\S)(?![Bb]yte[s]?)\\S+[:](\\d+)"));
    ifconfigPatterns.put("txStats", new ParsedPattern("TX(?:\\s|\\S)(?![Bb]yte[s]?)\\S+[:](\\d+)"));
    // From "collisions:0 txqueuelen:1000", group 1 gives collisions 0 and group 2 gives
    // txQueueLength 1000.
    ifconfigPatterns.put("collisions", new ParsedPattern("\\s*collisions[:](\\d+)\\s+txqueuelen[:](\\d+)\\s*", 1));
    ifconfigPatterns.put("txQueueLength", new ParsedPattern("\\s*collisions[:](\\d+)\\s+txqueuelen[:](\\d+)\\s*", 2));
    ifconfigPatterns.put("rxBytes", new ParsedPattern("RX(?:\\S|\\s)[Bb]yte[s]?:(\\d+)"));
    ifconfigPatterns.put("txBytes", new ParsedPattern("TX(?:\\S|\\s)[Bb]yte[s]?:(\\d+)"));
    ifconfigPatterns.put("mtu", new ParsedPattern("MTU:(\\d+)"));

    ethtoolPatterns.put("linkDetected", new ParsedPattern("Link detected: (\\w+)"));
    // Anchored to a whole line, so "Speed: 1000Mb/s" gives 1000.
    ethtoolPatterns.put("speed", new ParsedPattern("^\\s*Speed:\\s(\\d+)\\S*$"));
    ethtoolPatterns.put("port", new ParsedPattern("Port: (\\S+ ?\\S*)"));

    iwconfigPatterns.put("wlanRouterMac", new ParsedPattern("Access Point: ((\\p{XDigit}{2}:){5}\\p{XDigit}{2})"));
    iwconfigPatterns.put("wlanRadioType", new ParsedPattern("IEEE (\\S+)"));
    // wlanResv and wlanTran share one regex, so both get the same bit-rate text, for example "54"
    // from "Bit Rate=54 Mb/s".
    iwconfigPatterns.put("wlanResv", new ParsedPattern("Bit Rate=(.*?) "));
    iwconfigPatterns.put("wlanTran", new ParsedPattern("Bit Rate=(.*?) "));
    // "Link Quality=52/70" stores 52 as wlanSignalPegel1 and 70 as wlanSignalPegel2;
    // collectNetworkInfo later turns the pair into a percentage.
    iwconfigPatterns.put("wlanSignalPegel1", new ParsedPattern(".*Link Quality=(\\d+)/(\\d+)", 1));
    iwconfigPatterns.put("wlanSignalPegel2", new ParsedPattern(".*Link Quality=(\\d+)/(\\d+)", 2));
  }

  // ------------------------------------------------------------------------------------------------
  private static void applyPatterns(List<String> inputLines, InterfaceInformation interfaceInformation, Map<String, ParsedPattern> patterns)
  // ------------------------------------------------------------------------------------------------
  {
    // Tests every line against every pattern, so a key is put again for each further line it
    // matches, in line order.
    for (String inputLine : inputLines)
    {
      for (Map.Entry<String, ParsedPattern> entry : patterns.entrySet())
      {
        String key = entry.getKey();
        ParsedPattern parsedPattern = entry.getValue();
        Matcher matcher = parsedPattern.pattern.matcher(inputLine);
        String result;
        // groupCount comes from the pattern alone, so a pattern without groups is never searched
        // and never sets its key.
        if (matcher.groupCount() != 0 && matcher.find())
        {
          result = matcher.group(parsedPattern.group);
        }
        else
        {
          result = null;
        }
        if (result != null)
        {
          interfaceInformation.putProperty(key, result);
        }
      }
    } // End For
  }

  // ----------------------------------------------------------------------
  private String findEthernetController(String pciId)
  // ----------------------------------------------------------------------
  {
    String newInfo = null;

    if (pciId != null)
    {
      // Runs lspci again on each call and sets LANG=EN so the English "Ethernet controller" label
      // that the regex expects appears.
      OsCommandTask subTask = new OsCommandTask("lspci", new String[0], (byte) 0);
      subTask.getEnvironment().put("LANG", "EN");
      subTask.execute();

      List<String> inputLines;
      try
      {
        inputLines = subTask.getStdoutLines();
      }
      catch (PerformanceException e1)
      {
        logger.error(e1.getMessage(), e1);
        inputLines = new ArrayList<String>();
      }

      for (String inputLine : inputLines)
      {
        // pciId comes from readPciId, so "02:00.0" selects a line like "02:00.0 Ethernet
        // controller: <name>", and the text after the label becomes the result; if nothing matches
        // the result stays null.
        if (inputLine.startsWith(pciId))
        {
          Pattern pPattern = Pattern.compile(".*Ethernet controller: (.+)");
          Matcher matchPattern = pPattern.matcher(inputLine);
          if (matchPattern.find())
          {
            newInfo = matchPattern.group(1);
            break;
          }
        }
      }
    }

    return newInfo;
  }

  // ----------------------------------------------------------------------
  private String findNetworkController(String pciId)
  // ----------------------------------------------------------------------
  {
    String newInfo = null;

    if (pciId != null)
    {
      OsCommandTask subTask = new OsCommandTask("lspci", new String[0], (byte) 0);
      subTask.getEnvironment().put("LANG", "EN");
      subTask.execute();

      List<String> inputLines;
      try
      {
        inputLines = subTask.getStdoutLines();
      }
      catch (PerformanceException e1)
      {
        logger.error(e1.getMessage(), e1);
        inputLines = new ArrayList<String>();
      }

      for (String inputLine : inputLines)
      {
        // Only the "Network controller" line whose bus id matches pciId is taken.
        if (inputLine.startsWith(pciId) && inputLine.contains("Network controller"))
        {
          Pattern pPattern = Pattern.compile(".*Network controller: (.+)");
          Matcher matchPattern = pPattern.matcher(inputLine);
          if (matchPattern.find())
          {
            newInfo = matchPattern.group(1);
            break;
          }
        }
      }
    }

    return newInfo;
  }

  // ----------------------------------------------------------------------
  private List<InterfaceInformation> readInterfaces()
  // ----------------------------------------------------------------------
  {
    List<InterfaceInformation> newInterfaces = new ArrayList<InterfaceInformation>();

    // ifconfig prints one block per interface, and each block is closed by a blank line.
    OsCommandTask subTask = new OsCommandTask("ifconfig", new String[0], (byte) 0);
    subTask.getEnvironment().put("LANG", "EN");
    subTask.execute();

    List<String> inputLines;
    try
    {
      inputLines = subTask.getStdoutLines();
    }
    catch (PerformanceException e1)
    {
      logger.error(e1.getMessage(), e1);
      inputLines = new ArrayList<String>();
    }

    Pattern patternStart = Pattern.compile("^(\\w+)");
    List<List<String>> ifconfigDevices = new ArrayList<List<String>>();
    List<String> device = new ArrayList<String>();
    for (String inputLine : inputLines)
    {
      // A blank line closes the current block; several blank lines in a row add empty blocks,
      // which the next loop skips.
      if (inputLine.trim().isEmpty())
      {
        ifconfigDevices.add(device);
        device = new ArrayList<String>();
      }
      else
      {
        device.add(inputLine);
      }
    }
    for (List<String> ifconfigDevice : ifconfigDevices)
    {
      if (!ifconfigDevice.isEmpty())
      {
        // Only the block's first line carries the name at column 0, for example "eth0" from "eth0
        // Link encap:Ethernet".
        Matcher matchPattern = patternStart.matcher(ifconfigDevice.get(0));
        if (matchPattern.find())
        {
          String name = matchPattern.group(1);
          // The loopback interface is left out, so it gets no ethtool, lspci or iwconfig queries
          // later.
          if (!"lo".equals(name))
          {
            InterfaceInformation newInterface = new InterfaceInformation(name);
            applyPatterns(ifconfigDevice, newInterface, ifconfigPatterns);
            newInterfaces.add(newInterface);
          }
        }
      }
    }

    return newInterfaces;
  }

  // ----------------------------------------------------------------------
  private static String readPciId(String interfaceName)
  // ----------------------------------------------------------------------
  {
    String pciId = null;

    // /sys/class/net/<name>/device is a link to the device's sysfs directory, which
    // getCanonicalFile resolves.
    File file1 = new File("/sys/class/net", interfaceName);
    File file2 = new File(file1, "device");
    try
    {
      String strPciId = file2.getCanonicalFile().getName();

      // For a resolved name such as "0000:02:00.0", the part after the first colon is "02:00.0",
      // which is the slot prefix that lspci lines start with; a name without a colon, or an
      // IOException, leaves the result null.
      int idx = strPciId.indexOf(':');
      if (idx != -1)
      {
        pciId = strPciId.substring(idx + 1);
      }
    }
    catch (IOException e)
    {
    }

    return pciId;
  }

  // ----------------------------------------------------------------------
  public final void collectNetworkInfo()
  // ----------------------------------------------------------------------
  {
    // Starts from an empty list, so repeated calls don't stack records from earlier runs.
    interfaces.clear();

    // The empty-named record collects the merged result that is the only list entry at the end.
    InterfaceInformation localInfoDevice = new InterfaceInformation("");

    try (BufferedReader br = new BufferedReader(new FileReader("/proc/net/route")))
    {
      String line;
      while ((line = br.readLine()) != null)
      {
        String[] s = Tokenizer.split(line.trim(), '\t');
        // Column 1 of /proc/net/route is the destination, and 00000000 marks the default route;
        // column 0 is its interface and column 2 its gateway.
        if ((s.length > 1) && (s[1].equals("00000000")))
        {
          String gw = s[2];
          if (gw.length() == 8)
          {
            String ip[] = new String[4];

            ip[3] = String.valueOf(Integer.parseInt(gw.substring(0, 2), 16));
            ip[2] = String.valueOf(Integer.parseInt(gw.substring(2, 4), 16));
            ip[1] = String.valueOf(Integer.parseInt(gw.substring(4, 6), 16));
            ip[0] = String.valueOf(Integer.parseInt(gw.substring(6, 8), 16));

            localInfoDevice.putProperty("defaultGateway", ip[0] + "." + ip[1] + "." + ip[2] + "." + ip[3]);
          }

          // The first IPv4 address of the default-route interface becomes the local address; later
          // routes are ignored because of the break below.
          NetworkInterface thisNIC = NetworkInterface.getByName(s[0]);
          Enumeration<InetAddress> e = thisNIC.getInetAddresses();
          while (e.hasMoreElements())
          {
            InetAddress address = e.nextElement();
            if (address instanceof Inet4Address) // Nur IPv4-Adressen (keine IPv6).
            {
              String adr = address.toString();
              if (adr.startsWith("/"))
                adr = adr.substring(1);
              localInfoDevice.putProperty("ipv4Address", adr);
              break;
            }
          }
          break;
        }
      }
    }
    catch (IOException e)
    {
      logger.error(e.getMessage());
    }

    // This must follow the route parsing because it needs the IPv4 address found there.
    localInfoDevice.putProperty("macAddress", NetworkUtils.getMacAddressForHost(localInfoDevice.getIpv4Address()));

    OsCommandTask subTask = new OsCommandTask("arp", new String[]{"-a"}, (byte) 0);
    subTask.getEnvironment().put("LANG", "EN");
    subTask.execute();

    List<String> inputLines;
    try
    {
      inputLines = subTask.getStdoutLines();
    }
    catch (PerformanceException e1)
    {
      logger.error(e1.getMessage(), e1);
      inputLines = new ArrayList<String>();
    }

    for (String inputLine : inputLines)
    {
      String[] s = Tokenizer.split(inputLine.trim(), ' ');

      if (s.length >= 4)
      {
        if (s[1].equals("(" + localInfoDevice.getDefaultGateway() + ")"))
        {
          localInfoDevice.putProperty("defaultGatewayMac", s[3]);
        }
      }
    } // End - splitting

    // A RuntimeException in this block ends the per-interface queries early but keeps the records
    // already added, and the rest of the method still runs.
    try
    {
      // Read interface information by using ifconfig
      List<InterfaceInformation> ifaceInfos = readInterfaces();
      interfaces.addAll(ifaceInfos);

      // Interface-Info holen
      for (InterfaceInformation interfaceInformation : interfaces)
      {
        subTask = new OsCommandTask("ethtool", new String[]{interfaceInformation.getInterfaceName()}, (byte) 0);
        subTask.getEnvironment().put("LANG", "EN");
        subTask.execute();

        try
        {
          inputLines = subTask.getStdoutLines();
        }
        catch (PerformanceException e1)
        {
          logger.error(e1.getMessage(), e1);
          inputLines = new ArrayList<String>();
        }
        // ethtool's output adds linkDetected, speed and port to the interface record.
        applyPatterns(inputLines, interfaceInformation, ethtoolPatterns);

        // PCI-ID readout for used network device
        String pciId = readPciId(interfaceInformation.getInterfaceName());
        interfaceInformation.setPciId(pciId);

        // Identify the network card
        if (interfaceInformation.getInterfaceName().toLowerCase().startsWith("wlan"))
        {
          interfaceInformation.setManufacturer(findNetworkController(interfaceInformation.getPciId()));
          interfaceInformation.putProperty("wlanChip", interfaceInformation.getManufacturer());
        }
        else
        {
          interfaceInformation.setManufacturer(findEthernetController(interfaceInformation.getPciId()));
        }

        // iwconfig runs for any interface whose controller was found, wired ones included.
        if (interfaceInformation.getManufacturer() != null)
        {
          // Query iwconfig for the interface
          subTask = new OsCommandTask("iwconfig", new String[]{interfaceInformation.getInterfaceName()}, (byte) 0);
          subTask.getEnvironment().put("LANG", "EN");
          subTask.execute();

          try
          {
            inputLines = subTask.getStdoutLines();
          }
          catch (PerformanceException e1)
          {
            logger.error(e1.getMessage(), e1);
            inputLines = new ArrayList<String>();
          }

          applyPatterns(inputLines, interfaceInformation, iwconfigPatterns);

          // A matched Access Point MAC means the interface is associated, so its own MAC is stored
          // as wlanMac.
          if (interfaceInformation.getWlanRouterMac() != null)
          {
            interfaceInformation.putProperty("wlanMac", interfaceInformation.getMacAddress());
          }
        }
        else
        {
          // Only reached when no controller was found, so a wlan-named card that lspci does not
          // list as a Network controller gets a second chance as an Ethernet controller.
          interfaceInformation.setManufacturer(findEthernetController(interfaceInformation.getPciId()));
        }
      }

    }
    catch (RuntimeException e)
    {
      // nothing to do
    }

    for (InterfaceInformation interfaceInformation : interfaces)
    {
      if (interfaceInformation.hasWlanMac())
      {
        // The interface speed is copied first, and the branch below overwrites it with the
        // bit-rate text when both checks hold.
        localInfoDevice.putProperty("speed", interfaceInformation.getSpeed());

        if ((interfaceInformation.isMacSameAsWlan()) && (interfaceInformation.hasWlanMac()))
        {
          localInfoDevice.putProperty("wlanChip", interfaceInformation.getWlanChip());
          localInfoDevice.putProperty("wlanMac", interfaceInformation.getWlanMac());
          localInfoDevice.putProperty("wlanRouterMac", interfaceInformation.getWlanRouterMac());
          localInfoDevice.putProperty("wlanRadioType", interfaceInformation.getWlanRadioType());
          localInfoDevice.putProperty("wlanResv", interfaceInformation.getWlanResv());
          localInfoDevice.putProperty("wlanTran", interfaceInformation.getWlanTrans());
          localInfoDevice.putProperty("speed", interfaceInformation.getWlanTrans());

          try
          {
            NumberFormat format = NumberFormat.getInstance();
            format.setMaximumFractionDigits(0);
            // The two quality numbers become a whole-number percentage: 52/70*100 = 74.28 formats
            // as "74"; text that is not a number leaves the property unset.
            localInfoDevice.putProperty("wlanSignalPegel", format.format(Double.valueOf(interfaceInformation.getProperty("wlanSignalPegel1")) / Double.valueOf(interfaceInformation.getProperty("wlanSignalPegel2")) * 100));
          }
          catch (NumberFormatException e)
          {
            // nothing to do
          }
        }
      }
    }

    // iwlist blocks start with a line such as "Cell 01 - Address: AA:BB:CC:DD:EE:FF", whose "Cell
    // 01" part keys the cell map.
    Pattern pCellId = Pattern.compile(".*(Cell (\\d+)) -.*");
    Pattern pEssid = Pattern.compile(".*ESSID:(.*)");
    Pattern pAddress = Pattern.compile(".*Address:\\w*(.*)");
    Pattern pChannel = Pattern.compile(".*Channel:(.*)");
    Pattern pSignal = Pattern.compile(".*Quality=(\\d+)/(\\d+)");

    for (InterfaceInformation interfaceInformation : interfaces)
    {
      // Scanning happens only for an interface with a wlan MAC whose MAC equals the one found for
      // the default-route address.
      if (localInfoDevice.getMacAddress().equalsIgnoreCase(interfaceInformation.getMacAddress()) && (interfaceInformation.isMacSameAsWlan()) && (interfaceInformation.hasWlanMac()))
      {
        // Fuehrt ein Scan des WLAN durch, stellt aber sicher, dass es sich um das WLAN-Device handelt, mit dem man auch verbunden ist.
        subTask = new OsCommandTask("iwlist", new String[]{interfaceInformation.getInterfaceName(), "scanning"}, (byte) 0);
        subTask.getEnvironment().put("LANG", "EN");
        subTask.execute();

        try
        {
          inputLines = subTask.getStdoutLines();
        }
        catch (PerformanceException e1)
        {
          logger.error(e1.getMessage(), e1);
          inputLines = new ArrayList<String>();
        }

        Map<String, List<String>> cells = new HashMap<String, List<String>>();
        String currentCellId = "";
        for (String line : inputLines)
        {
          // Lines that contain the interface name, like the "wlan0     Scan completed" header, are
          // skipped; every other line joins the cell most recently opened.
          if (!line.contains(interfaceInformation.getInterfaceName()))
          {
            Matcher m = pCellId.matcher(line);
            if (m.find())
            {
              currentCellId = m.group(1);
              List<String> newCell = new ArrayList<String>();
              newCell.add(line);
              cells.put(currentCellId, newCell);
            }
            else
            {
              cells.get(currentCellId).add(line);
            }
          }
        }

        // cells is a HashMap, so networks are added in hash order, not scan order.
        for (String cell : cells.keySet())
        {
          List<String> cellInfo = cells.get(cell);

          // das Cell-Objekt
          WlanInformation wlanInformation = null;

          // das BSSID-Objekt
          BssidInformation bssidInformation = new BssidInformation();

          for (String cellLine : cellInfo)
          {
            // The first ESSID line makes the cell a network: ESSID:"HomeNet" becomes HomeNet;
            // cells without one are dropped.
            Matcher m = pEssid.matcher(cellLine);
            if (m.find())
            {
              wlanInformation = new WlanInformation();
              String essid = m.group(1);
              if (essid.startsWith("\""))
              {
                essid = essid.substring(1);
              }
              if (essid.endsWith("\""))
              {
                essid = essid.substring(0, essid.length() - 1);
              }
              wlanInformation.setSsid(essid.trim());
              break;
            }
          }
          if (wlanInformation != null)
          {
            for (String cellLine : cellInfo)
            {
              // On "Cell 01 - Address: AA:BB:CC:DD:EE:FF" the group is " AA:BB:CC:DD:EE:FF",
              // trimmed, and the cell counts as connected when it equals the router MAC that
              // iwconfig reported.
              Matcher m = pAddress.matcher(cellLine);
              if (m.find())
              {
                bssidInformation.setBssid(m.group(1).trim());
                bssidInformation.setConnectedToBssid(localInfoDevice.getWlanRouterMac().equals(bssidInformation.getBssid()));
              }
              else
              {
                m = pChannel.matcher(cellLine);
                if (m.find())
                {
                  bssidInformation.setChannel(m.group(1));
                }
                else
                {
                  // Same percentage as the aggregate signal level, with an empty string when a
                  // number fails to parse.
                  m = pSignal.matcher(cellLine);
                  if (m.find())
                  {
                    try
                    {
                      NumberFormat format = NumberFormat.getInstance();
                      format.setMaximumFractionDigits(0);
                      bssidInformation.setSignalPegel(format.format(Double.valueOf(m.group(1)) / Double.valueOf(m.group(2)) * 100));
                    }
                    catch (NumberFormatException e)
                    {
                      bssidInformation.setSignalPegel("");
                    }
                  }
                }
              }
            }

            bssidInformation.setRadioType("");
            // Each network gets exactly one BSSID entry, built from its own cell lines.
            wlanInformation.getBssidList().add(bssidInformation);
            localInfoDevice.addWlanInfo(wlanInformation);
          }
        }
      }
    }

    localInfoDevice.putProperty("dnsTestServer", "google.com");
    subTask = new OsCommandTask("nslookup", new String[]{localInfoDevice.getDnsTestServer()}, (byte) 0);
    subTask.getEnvironment().put("LANG", "EN");
    subTask.execute();

    try
    {
      inputLines = subTask.getStdoutLines();
    }
    catch (PerformanceException e1)
    {
      logger.error(e1.getMessage(), e1);
      inputLines = new ArrayList<String>();
    }

    // DNS-Server-Name ermitteln
    try
    {
      // s[1] is the text after the first colon of the "Server" line; too few lines or tokens leave
      // the property unset.
      String[] s = Tokenizer.split(inputLines.get(0).trim(), ':');
      localInfoDevice.putProperty("dnsServerName", s[1]);
    }
    catch (IndexOutOfBoundsException | NumberFormatException e)
    {
      // nothing to do
    }

    // DNS-Server-IP-Adresse ermitteln
    try
    {
      String[] s = Tokenizer.split(inputLines.get(1).trim(), ':');
      String t = s[1];
      localInfoDevice.putProperty("dnsServerIpAddress", t.substring(0, t.indexOf("#")));
    }
    catch (IndexOutOfBoundsException | NumberFormatException e)
    {
      // nothing to do
    }

    // The per-interface records are discarded, so callers only see the merged record.
    interfaces.clear();
    interfaces.add(localInfoDevice);
  }

  // ----------------------------------------------------------------------
  public InterfaceInformation getInterfaceInformation()
  // ----------------------------------------------------------------------
  {
    // Returns the merged record after a collectNetworkInfo call, and null while the list is empty.
    return interfaces.isEmpty() ? null : interfaces.get(0);
  }

  // ----------------------------------------------------------------------
  public List<InterfaceInformation> getInterfaceInformations()
  // ----------------------------------------------------------------------
  {
    // Returns the field itself, so callers see the list that the next collectNetworkInfo call
    // clears and refills.
    return this.interfaces;
  }
}
// End - Class InterfaceInformationTaskLinux
// ================================================================================================
