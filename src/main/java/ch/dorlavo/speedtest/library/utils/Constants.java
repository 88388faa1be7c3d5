/*
 * Shared string constants for the speedtest library: pieces for assembling HTTP/1.1 requests by
 * hand (request-line prefixes, separators, line endings, header names and content types), query
 * parameter names, reply fragments and status codes, fixed IPv4 and IPv6 addresses and prefixes,
 * and key names for remote values. Every member is a public static final String, and the private
 * constructor keeps the class from being instantiated.
 */
package ch.dorlavo.speedtest.library.utils;

public class Constants {

  public static final String HTTP_CLOSE_CONNECTION = "Connection: Close";

  /**
   * UpcServiceTrigger appends this to "/speedtest/" to form the trigger request path.
   */
  public static final String HTTP_UPC_TRIGGER = "triggerUpcServices.php";

  /**
   * Used as query parameter names, together with the series id, test id and trace keys below, in
   * the UPC trigger request.
   */
  public static final String HTTP_TEST_USER_ID = "testuserid";

  public static final String HTTP_TEST_ID = "testid";

  public static final String HTTP_SERIES_ID = "seriesid";

  public static final String HTTP_CONTROL = "control";

  public static final String HTTP_LOGTRAFFIC = "logtraffic";

  public static final String HTTP_DURATION = "duration";

  public static final String HTTP_TRACE = "trace";

  public static final String HTTP_IP = "ip";

  public static final String HTTP_MSS = "mss";

  public static final String HTTP_QUESTION_MARK = "?";

  public static final String HTTP_AMPERSAND = "&";

  public static final String HTTP_EQAUL_SIGN = "=";

  public static final String HTTP_COLON = ":";

  public static final String HTTP_EMPTY = "";

  /**
   * The trailing slash is part of the prefix, so a path appended after it must not start with its
   * own slash.
   */
  public static final String HTTP_GET = "GET /";

  public static final String HTTP_POST = "POST /";

  public static final String HTTP_WHITESPACE = " ";

  public static final String HTTP_SLASH = "/";

  public static final String HTTP_1_1 = "HTTP/1.1";

  public static final String HTTP_CRLF = "\r\n";

  public static final String HTTP_CRLF_RR = "\r\r";

  public static final String HTTP_CRLF_NN = "\n\n";

  public static final String HTTP_CONTENT_TYPE = "Content-Type";

  public static final String HTTP_CONTENT_LENGTH = "Content-Length";

  public static final String HTTP_HOST = "Host";

  public static final String HTTP_URI_START = "http://";

  /**
   * Kept as a string; UpcServiceTrigger turns it into a port number with Integer.parseInt.
   */
  public static final String HTTPS_PORT = "443";

  public static final String HTTP_CONTENT_TYPE_APPLICATION_OCTET_STREAM =
    "application/octet-stream";

  /**
   * The boundary is part of the value, so the multipart body has to use that same boundary text.
   */
  public static final String HTTP_CONTENT_TYPE_MULTIPART_FORM_DATA =
    "multipart/form-data; boundary=willnotoccur";

  public static final String HTTP_MOBILE_SUBSCRIPTION_ERROR =
    "no subscription information available";

  public static final String HTTP_503_ERROR = "503";

  public static final String HTTP_500_ERROR = "500";

  public static final String CLIENT_HOSTNAME = "Client-Hostname";

  /**
   * Public DNS resolver addresses for IPv4 and IPv6.
   */
  public static final String GOOGLE_DNS = "8.8.8.8";

  public static final String GOOGLE_DNSV6 = "2001:4860:4860::8888";

  public static final String IPV4_INTERNET_0 = "0.0.0.0";

  public static final String IPV6_LINK_LOCAL_PREFIX = "fe80::";

  public static final String IPV6_LOCAL_HOST = "::/0";

  public static final String IPV6_TEREDO_PREFIX = "2001:0:";

  public static final String MSS = "MSS";

  public static final String PUBLIC_IP = "Remote-IP";

  public static final String R_WIN_RESV = "MaxRwinRcvd";

  public static final String R_WIN_SENT = "MaxRwinSent";

  public static final String SACK = "SACK";

  public static final String SERVER_IP = "Server-IP";

  public static final String TIMESTAMP = "Timestamp";

  public static final String WIN_SCALE_RESV = "WinScaleRcvd";

  public static final String WIN_SCALE_SENT = "WinScaleSent";

  private Constants() {
    // private constructor
  }
}
