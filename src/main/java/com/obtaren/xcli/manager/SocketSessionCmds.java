/*
 * Opens one TLS connection to a machine, either directly or through a SOCKS proxy, and runs XML
 * command batches over it. The constructor calls initialize, which resolves the address, connects
 * the plain socket, layers TLS on it and builds the writer and reader. Any failure records a
 * status string (and certificate details for trust failures) and closes everything, so the
 * constructor never throws; callers read the outcome through isActiveSession and the getters.
 * runAdminCommand writes a command's XML, reads reply lines until each command's end tag, parses
 * the collected text and checks every status attribute. The fields instanceFree, dataOnPipe and
 * startTimeMS are shared with isSocketRebindNeeded, which uses them to spot a call stuck waiting
 * for a reply.
 */
package com.obtaren.xcli.manager;

import com.obtaren.core.communication.ResponseErrors;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.msms.ResponseHandler;
import com.obtaren.ssl.SSLCertificatesManager;
import com.obtaren.xcli.XcliConstants;
import com.obtaren.xcli.XcliUtils;
import com.obtaren.xcli.common.XIVProperties;
import com.obtaren.xcli.common.logging.XIVLogMessage;
import com.obtaren.xcli.common.util.Util;
import com.obtaren.xcli.common.xml.XMLMachine;
import com.obtaren.xcli.common.xml.XMLParser;
import com.obtaren.xcli.common.xml.XMLParserFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

import socks.CProxy;
import socks.SocksSocket;

/**
 * <h1>SocketSessionCmds</h1> The object is responsible to run a machine side
 * session.
 */
public class SocketSessionCmds {
  private final static Logger log = Logger.getLogger(SocketSessionCmds.class);
  /**
   * The "connect" property is read in seconds once, when the class loads, and turned into
   * milliseconds: the default of 8 gives 8000 ms.
   */
  private final static int CONNECT_TIMEOUT = 1000 * Integer.parseInt(XIVProperties.getInstance().getProperty("connect", Integer.toString(8)));
  private final static String STATUS_OK = "DELIVERY_SUCCESSFUL";
  /**
   * A quoted field longer than this is cut by cutLongFieldData to 97 characters plus "...", which
   * is exactly 100.
   */
  private final int MAX_FIELD_LENGTH = 100;
  /* Socket connection parameters */
  private boolean activeSession = false;
  /**
   * Set by calcQuickSocketAddress before any socket is created.
   */
  private InetSocketAddress machineSocketAddress = null;
  /**
   * The plain socket that carries the TLS socket below; close shuts down both.
   */
  private Socket machineSocket = null;
  private SSLSocket machineSSLSocket = null;
  private PrintWriter pw = null;
  private BufferedReader br = null;
  /**
   * Collects the reply lines of the current runAdminCommand call; it is also what gets logged when
   * that call fails.
   */
  private StringBuffer buff = null;
  /**
   * Stays zero until the first command is sent, which keeps isSocketRebindNeeded false on an idle
   * new session.
   */
  private long startTimeMS = 0;

  /**
   * True from the first reply line until all replies are read, so a slow but flowing reply is
   * never treated as stuck.
   */
  private boolean dataOnPipe = false;
  /**
   * False only while a command is in flight; set true after a successful connect, after a
   * completed command and when a status check fails.
   */
  private boolean instanceFree = false;
  /**
   * Success also leaves this value, so it tells a failure apart only together with
   * isActiveSession.
   */
  private String connectionStatus = "Communication Loss";
  private String managerAddress;
  private int managerPort;
  /**
   * An empty string selects a direct connection; a null here throws inside initialize and ends in
   * its generic catch with the session inactive.
   */
  private String proxyIP = "";
  private int proxyPort;
  private String managerName;
  // certificate info in case of certificate error:
  private boolean isCertificateError = false;
  /**
   * This field and cert are filled only when the handshake fails on a certificate, and are cleared
   * before each handshake.
   */
  private CertificateErrorHolder.CERTIFICATE_PROBLEM certProblem = null;
  private X509Certificate cert = null;

  /**
   * Creates the session and connects the socket to the machine.
   *
   * @param managerAddress - address of the machine to connect to
   * @param proxyIP        - IP of proxy machine through which there is protocol of
   *                       Socks (Empty string in case where there is no proxy)
   * @param proxyPort      - port of the proxy machine
   * @param managerName    - name used in the log messages
   */
  public SocketSessionCmds(String managerAddress, String proxyIP, int proxyPort, String managerName) {
    this.managerAddress = managerAddress;
    // The port always comes from the second entry of REMOTE_SOCKET_PORT; the constructor takes no
    // port argument.
    managerPort = XcliConstants.REMOTE_SOCKET_PORT[1];
    this.proxyIP = proxyIP;
    this.proxyPort = proxyPort;
    this.managerName = managerName;
    // Connecting happens inside the constructor, so a failed instance stays inactive: nothing else
    // ever sets activeSession back to true.
    initialize();
  }


  /**
   * Checks if it's IP address and then if not - make it IP
   *
   * @param AddressAndAliasIP
   * @param Port
   * @throws UnknownHostException
   */
  private void calcQuickSocketAddress(String AddressAndAliasIP, int Port) throws UnknownHostException {
    // A host name is resolved through DNS, which is where UnknownHostException comes from. A
    // dotted IPv4 string is instead built from its four numbers with no lookup.
    if (!Util.isValidIP(AddressAndAliasIP)) {
      InetAddress pp = InetAddress.getByName(AddressAndAliasIP);
      machineSocketAddress = new InetSocketAddress(pp, Port);
    } else {
      String[] splited = AddressAndAliasIP.split("\\.");
      byte[] addrr = new byte[4];
      for (int i = 0; i < addrr.length; i++) {
        // byteValue keeps the low 8 bits, so an octet of 200 becomes -56; this is the same bit
        // pattern, so the address is unchanged.
        addrr[i] = new Integer(splited[i]).byteValue();
      }
      // Passing the original string as the host name attaches it to the address without any
      // reverse lookup.
      InetAddress predictNew = InetAddress.getByAddress(AddressAndAliasIP, addrr);
      machineSocketAddress = new InetSocketAddress(predictNew, Port);
    }
  }


  /**
   * get Connect Wait time, longer when there are many systems
   *
   * @return wait time in milliseconds
   */
  private int getConnectWaitTime() {
    // With more than 8 systems the wait grows: 10 systems with the default timeout give 8000 +
    // 1000 * (12 + 10) = 30000 ms. With 8 or fewer it is CONNECT_TIMEOUT alone.
    int logicalMachines = SystemsManager.getInstance().getSystemsAmount();
    if (logicalMachines > 8) {
      return (CONNECT_TIMEOUT + 1000 * (12 + logicalMachines));
    }
    return CONNECT_TIMEOUT;
  }


  /**
   * Handles configurations and sessions management
   */
  private void initialize() {
    if (XcliUtils.DEBUG_MODE) {
      log.info(new XIVLogMessage(managerName, managerAddress + ": Initializing Socket Manager ... "));
    }
    try {
      calcQuickSocketAddress(managerAddress, managerPort);
      if (proxyIP.length() == 0) {
        //normal connection
        int connectWaitTime = getConnectWaitTime();
        if (XcliUtils.DEBUG_MODE)
          log.debug(new XIVLogMessage(managerName, "Regular protocol to " + managerAddress + ":" + managerPort
              + ". Wait " + connectWaitTime + " MS to connect ..."));
        machineSocket = SocketFactory.getDefault().createSocket();
        // Every later read, including reads through the TLS layer, gives up after 60 s with a
        // SocketTimeoutException, which runAdminCommand handles as a failed command.
        machineSocket.setSoTimeout(60000);
        // Connect unencrypted:
        machineSocket.connect(machineSocketAddress, connectWaitTime);

        if (XcliUtils.DEBUG_MODE)
          log.debug(new XIVLogMessage(managerName, "=> Moving to SSL protocol to " + managerAddress + ":" + managerPort
              + ". Wait " + connectWaitTime + " MS to connect ..."));
      } else {
        // Socks V5 is used when property "proxyUser" is not set, Socks V4 otherwise
        String socks4user = XIVProperties.getInstance().getProperty("proxyUser");
        if (XcliUtils.DEBUG_MODE)
          log.debug(new XIVLogMessage(managerName, "Socks protocol (5? " + (socks4user == null) + ") through "
              + proxyIP + ":" + proxyPort + " to " + managerAddress + ":" + managerPort));
        // The default proxy is set before the SocksSocket is created below, so that socket goes
        // through the chosen proxy and SOCKS version.
        if (socks4user == null)
          CProxy.setDefaultProxy(proxyIP, proxyPort);
        else
          CProxy.setDefaultProxy(proxyIP, proxyPort, socks4user);
        machineSocket = new SocksSocket(managerAddress, managerPort) {
          // The proxy relays the bytes, so TLS runs over this socket as over a connected one.
          @Override
          public boolean isConnected() {
            return true;
          }
        };
      }
      // TLS on the connection, direct or through the proxy
      isCertificateError = false;
      // Cleared so that a successful handshake never reports certificate data.
      certProblem = null;
      cert = null;
      SSLCertificatesManager.initFromSystemProperties();
      // The TLS socket is layered over the already connected socket. Host and port name the peer
      // for the TLS session, and the true flag makes closing the TLS socket also close the plain
      // one.
      machineSSLSocket =
          (SSLSocket) SSLCertificatesManager.instance().getSSLSocketFactory().createSocket(machineSocket, managerAddress, managerPort, true);

      // Only these three protocol versions may be negotiated.
      String[] enabledProtocols = {"TLSv1", "TLSv1.1", "TLSv1.2"};

      machineSSLSocket.setEnabledProtocols(enabledProtocols);
      // Forcing the handshake here makes certificate failures surface now, as an SSLException,
      // rather than at the first write in runAdminCommand.
      machineSSLSocket.startHandshake();
      // Autoflush is on, so each println in runAdminCommand is sent at once.
      pw = new PrintWriter(machineSSLSocket.getOutputStream(), true);
      br = new BufferedReader(new InputStreamReader(machineSSLSocket.getInputStream()));
      // These flags are set only after every step has succeeded; any exception above leaves
      // activeSession false.
      instanceFree = true;
      activeSession = true;
      connectionStatus = "Communication Loss";
      if (XcliUtils.DEBUG_MODE) {
        log.info(new XIVLogMessage(managerName, "===> Socket is Ready at " + managerAddress + ":" + managerPort));
      }
    } catch (UnknownHostException uhe) {
      // The catch order matters: NoRouteToHostException, ConnectException and
      // SocketTimeoutException must come before their parents SocketException and IOException, or
      // they would never be reached.
      connectionStatus = "DNS Error";
      if (XcliUtils.DEBUG_MODE)
        log.error(new XIVLogMessage(managerName,
            "Host " + managerAddress + ":" + managerPort + " has a DNS error. " + uhe.getMessage()));
      close();
    } catch (NoRouteToHostException ne) {
      connectionStatus = "Host Unreachable";
      if (XcliUtils.DEBUG_MODE)
        log.error(new XIVLogMessage(managerName,
            "Host " + managerAddress + ":" + managerPort + " unreachable. " + ne.getMessage()));
      close();
    } catch (ConnectException ce) {
      connectionStatus = "Connection Rejected";
      if (XcliUtils.DEBUG_MODE)
        log.error(new XIVLogMessage(managerName,
            "Host " + managerAddress + ":" + managerPort + " has a wrong IP (rejected from host). " + ce.getMessage()));
      close();
    } catch (SocketTimeoutException ste) {
      connectionStatus = "Connection Error";
      if (XcliUtils.DEBUG_MODE)
        log.error(new XIVLogMessage(managerName,
            "Timeout with Host " + managerAddress + ":" + managerPort + ". Couldn't connect within " +
                CONNECT_TIMEOUT + " milliseconds. " + ste.getMessage()));
      close();
    } catch (SocketException se) {
      connectionStatus = "Connection Error";
      if (XcliUtils.DEBUG_MODE)
        log.error(new XIVLogMessage(managerName,
            "Socket problems with Host " + managerAddress + ":" + managerPort + ". " + se.getMessage()));
      close();
    } catch (SSLException sse) {
      // A certificate rejection arrives as an SSLException whose cause is
      // MsmsCertificateException. That exception carries the chain, and its own cause decides
      // which kind of problem is recorded.
      Throwable t = sse.getCause();
      if (t instanceof SSLCertificatesManager.MsmsCertificateException) {
        connectionStatus = "SSL Error";
        SSLCertificatesManager.MsmsCertificateException ce = (SSLCertificatesManager.MsmsCertificateException) t;
        X509Certificate[] certificates = ce.getChain();
        t = ce.getCause();
        isCertificateError = true;
        // NOT_TRUSTED is the default. Classes are matched exactly with equals, so only those four
        // exact classes change the kind, and a subclass of them stays NOT_TRUSTED.
        certProblem = CertificateErrorHolder.CERTIFICATE_PROBLEM.CERTIFICATE_NOT_TRUSTED;
        if (t != null) {
          if (t.getClass().equals(CertificateEncodingException.class) || t.getClass().equals(CertificateParsingException.class))
            certProblem = CertificateErrorHolder.CERTIFICATE_PROBLEM.CERTIFICATE_INVALID;
          else if (t.getClass().equals(CertificateExpiredException.class) || t.getClass().equals(CertificateNotYetValidException.class))
            certProblem = CertificateErrorHolder.CERTIFICATE_PROBLEM.CERTIFICATE_EXPIRED;
        }
        // Only the first certificate of the chain is kept.
        if (certificates != null && certificates.length > 0) {
          // currently we take only the first one
          cert = certificates[0];
        }
      } else {
        // Other TLS failures are reported as a plain connection error and carry no certificate
        // data.
        connectionStatus = "Connection Error";
        if (XcliUtils.DEBUG_MODE)
          log.error(new XIVLogMessage(managerName,
              "Socket problems with Host " + managerAddress + ":" + managerPort + ". " + sse.getMessage()));
      }
      close();
    } catch (IOException ioe) {
      connectionStatus = "Connection Error";
      if (XcliUtils.DEBUG_MODE) {
        log.error(new XIVLogMessage(managerName,
            "IO problems with Host " + managerAddress + ":" + managerPort + ". " + ioe.getMessage()));
        ioe.printStackTrace();
      }
      close();
    } catch (Exception e) {
      // This path leaves connectionStatus at "Communication Loss".
      if (XcliUtils.DEBUG_MODE) {
        log.error(new XIVLogMessage(managerName,
            "Other problems with Host " + managerAddress + ":" + managerPort + ". " + e.getMessage()));
        e.printStackTrace();
      }
      close();
    }
  }


  /**
   * Get the connection status of the socket
   *
   * @return the connection status
   */
  public String getConnectionStatus() {
    // On success, and on an unexpected exception during connect, this returns "Communication
    // Loss". The other values are set in initialize's catch blocks.
    return connectionStatus;
  }

  /**
   * Get the SSL error. If the getConnectionStatus() is SSLError, then this error
   * flag should be checked.
   *
   * @return true, when there is an SSL error
   */
  public boolean isCertificateProblem() {
    // True only after the handshake failed because of a certificate; in that case the status is
    // "SSL Error".
    return isCertificateError;
  }

  /**
   * Get the certificate problem. If the getConnectionStatus() is SSLError, then
   * this error should be checked.
   *
   * @return certProblem
   */
  public CertificateErrorHolder.CERTIFICATE_PROBLEM getCertificateProblem() {
    return certProblem;
  }

  /**
   * Get the certificate. If the getConnectionStatus() is SSLError, then this
   * error should be checked.
   *
   * @return cert
   */
  public X509Certificate getCertificate() {
    return cert;
  }

  /**
   * check that correct response from the system
   *
   * @return boolean value
   * @throws IOException
   */
  private boolean isStatusOK(int noCommands, Object resultDocument) throws IOException {
    // A null document fails at once. A single command is judged by the root-level "aserver"
    // element. A batch is judged by checking the "aserver" child of each "command" element in
    // order, stopping at the first failure: in a batch of 3 where the second fails, only two are
    // checked.
    boolean continueSending = true;
    if (resultDocument == null)
      return false;
    if (noCommands == 1) {
      Object commandElement = XMLMachine.xmlParser.getFirstRootElements(resultDocument, "aserver");
      if (!isCommandStatusOK(commandElement))
        continueSending = false;
    } else {
      List<?> commandsElements = XMLMachine.xmlParser.getAllRootElements(resultDocument, "command");
      if (XcliUtils.DEBUG_MODE)
        log.debug("noCommands = " + noCommands + ", commandList.size = " + commandsElements.size());
      for (int i = 0; i < noCommands; i++) {
        Object commandElement = XMLMachine.xmlParser.getFirstChildElement(commandsElements.get(i), "aserver");
        if (!isCommandStatusOK(commandElement)) {
          continueSending = false;
          break;
        }
      }
    }
    return continueSending;
  }

  /**
   * Cheks th execution status for a status result
   *
   * @return true of status "DELIVERY_SUCCESSFUL" ;false otherwise
   */
  private boolean isCommandStatusOK(Object commandElement) throws IOException {
    // On a failed status, instanceFree is set here because runAdminCommand returns null straight
    // after and never reaches its own reset.
    String commandStatus = XMLMachine.xmlParser.getElementAttributeValue(commandElement, "status");
    if (!commandStatus.equals(STATUS_OK)) {
      if (XcliUtils.DEBUG_MODE) {
        log.error(new XIVLogMessage(managerName, managerAddress + ": Execution failed. Error: " + commandStatus));
      }
      instanceFree = true;
      return false;
    }
    return true;
  }


  /**
   * Replace password with stars on command in LOG file
   *
   * @return from the same line
   */
  private String replacePasswordWithStarsInCommandInLog(String messageToWrite) {
    // There are three rules. For user_authenticate, everything after " password=" is replaced by
    // stars. For iscsi_chap_secret, everything after that key is replaced. For user_define or
    // user_update, only the password value up to the next space is masked, and then everything
    // after " password_verify=" is masked: "user_define user=u password=p1 category=x
    // password_verify=p1" becomes "user_define user=u password=********** category=x
    // password_verify=**********".
    if (messageToWrite.indexOf("user_authenticate ") >= 0) {
      String lookFor = " password=";
      final int indexOf = messageToWrite.indexOf(lookFor);
      if (indexOf >= 0) {
        return (messageToWrite.substring(0, indexOf) + lookFor + "**********");
      } else {
        return messageToWrite;
      }
    } else if (messageToWrite.indexOf("iscsi_chap_secret=") >= 0) {
      return (messageToWrite.substring(0, messageToWrite.indexOf("iscsi_chap_secret="))
          + "iscsi_chap_secret=" + "**********");
    } else if ((messageToWrite.indexOf("user_define ") >= 0) || (messageToWrite.indexOf("user_update ") >= 0)) {
      String lookFor = " password=";
      int foundStart = messageToWrite.indexOf(lookFor);
      if (foundStart < 0)
        return messageToWrite;
      int foundEnd = messageToWrite.indexOf(" ", foundStart + lookFor.length());
      messageToWrite = messageToWrite.substring(0, foundStart) + lookFor + "**********" + (foundEnd < 0 ? "" : messageToWrite.substring(foundEnd));
      lookFor = " password_verify=";
      foundStart = messageToWrite.indexOf(lookFor);
      return foundStart < 0 ? messageToWrite : messageToWrite.substring(0, foundStart) + lookFor + "**********";
    } else {
      return messageToWrite;
    }
  }

  /**
   * Limits a field length
   *
   * @param messageToWrite the command
   * @return command with limited length (max three points)
   */
  private String cutLongFieldData(String messageToWrite) {
    // The pattern matches one or more quotes, so the text is split at every run of quotes. Each
    // gap gets exactly one quote back, which collapses a run like "" into a single quote.
    Pattern p = Pattern.compile("\"*\"");
    String[] s = p.split(messageToWrite);
    StringBuilder sb = new StringBuilder();
    int counter = 0;
    for (int i = 0; i < s.length; i++) {
      // For example, a 150-character field becomes its first 97 characters plus "...".
      if (s[i].length() > MAX_FIELD_LENGTH)
        s[i] = s[i].substring(0, MAX_FIELD_LENGTH - 3) + "...";
      if (i > 0) {
        sb.append("\"");
        counter++;
      }
      sb.append(s[i]);
    }
    // split drops a trailing empty piece, so a closing quote at the very end is lost. An odd count
    // puts it back: a "x" splits into "a " and x, becomes a "x with counter 1, and the final quote
    // is appended.
    if (counter % 2 > 0)
      sb.append("\"");
    return sb.toString();
  }

  /**
   * Replace password with stars in the XML command for the log.
   *
   * @return from the same line
   */
  private String replacePasswordWithStarsInXMLCommandInLog(String messageToWrite) {
    String lookFor;
    int foundStart = 0;
    int foundEnd = 0;
    // Only the first two LOGIN_PASSWORD names are masked. Each match's value, up to its closing
    // quote, becomes stars, and the search then resumes after that match.
    for (int i = 0; i < 2; i++) {
      //handle the password fields from XcliConstants.LOGIN_PASSWORD
      lookFor = "name=\"" + XcliConstants.LOGIN_PASSWORD[i] + "\" value=\"";
      foundEnd = 0;
      while ((foundStart = messageToWrite.indexOf(lookFor, foundStart + foundEnd)) > 0) {
        // foundEnd is the distance from the start of the value to its closing quote; the rebuilt
        // string keeps that quote and everything after it.
        foundEnd = messageToWrite.substring(foundStart + lookFor.length()).indexOf("\"");
        messageToWrite = messageToWrite.substring(0, foundStart) + lookFor + "**********" + messageToWrite
            .substring(foundStart + lookFor.length() + foundEnd);
      }
    }
    lookFor = "name=\"iscsi_chap_secret\" value=\"";
    foundEnd = 0;
    while ((foundStart = messageToWrite.indexOf(lookFor, foundStart + foundEnd)) > 0) {
      foundEnd = messageToWrite.substring(foundStart + lookFor.length()).indexOf("\"");
      messageToWrite = messageToWrite.substring(0, foundStart) + lookFor + "**********" + messageToWrite
          .substring(foundStart + lookFor.length() + foundEnd);
    }
    return messageToWrite;
  }

  /**
   * Counts the command end tags in a line
   *
   * @param oneLine incming row
   * @return amount of </command> string in the row
   */
  private int commandEndInLine(String oneLine) {
    // A line holding two end tags counts as 2.
    return Util.countStringInLine(oneLine, "</command>");
  }

  /**
   * Checks if exists "<aserver status=" commands in the line
   *
   * @param oneLine incoming row
   * @return true = yes; false otherwise
   */
  private boolean aserverRespondInLine(String oneLine) {
    return (oneLine.indexOf("<aserver status=") >= 0);
  }

  /**
   * Tells if current socket is blocking runs for too long
   *
   * @return false when no blocking (by provided time-constant) occurred.
   */
  public boolean isSocketRebindNeeded() {
    // All three must hold: a command is in flight, no reply line has arrived, and more than 60
    // whole seconds have passed since it was sent. Integer division means 60.9 s gives 60, which
    // is not enough; 61 s is.
    return (!instanceFree
        && !dataOnPipe
        && (startTimeMS > 0) && (((System.currentTimeMillis() - startTimeMS) / 1000) > 60));
  }

  /**
   * Sends the XML of the commands to the socket and reads the response. If one
   * of the commands failed, returns null.
   *
   * @param commandObject        - Objects that encapsulates Commands
   * @param objectParsingHandler - handler that parses the response stream directly, or null
   * @return response from machine
   */
  public synchronized String runAdminCommand(CommandObject commandObject, ResponseHandler<?> objectParsingHandler) {
    // An inactive session returns null without touching the streams.
    if (!isActiveSession()) {
      if (XcliUtils.DEBUG_MODE)
        log.warn(new XIVLogMessage(managerName, "Not an active session!!! "));
      return null;
    }
    if (XcliUtils.DEBUG_MODE)
      log.info(new XIVLogMessage(managerName, managerAddress + ": Command to send through the socket is =>" +
          cutLongFieldData(replacePasswordWithStarsInCommandInLog(commandObject.getFullCommand())) + "\n"));

    Object resultDocument = null;
    buff = new StringBuffer();
    try {
      // The call is marked busy and timed before writing, so isSocketRebindNeeded can measure a
      // wait that starts with the send.
      instanceFree = false;
      startTimeMS = System.currentTimeMillis();
      String strToSend = commandObject.getCommandXML();
      if (XcliUtils.DEBUG_MODE)
        log.info(new XIVLogMessage(managerName, managerAddress + ": Going to send " +
            cutLongFieldData(replacePasswordWithStarsInXMLCommandInLog(strToSend))));

      pw.println(strToSend);
      //Let's start receiving response from the MACHINE ...
      if (commandObject.getCommandSize() > 1) {
        // Batch replies are wrapped in a single <commands> root so that they parse as one
        // document.
        buff.append("<commands>" + "\n");
      }
      String oneLine = "";
      for (int i = 0; i < commandObject.getCommandSize(); i++) {
        // With a handler, the handler reads the TLS stream itself and the method returns during
        // the first pass, whatever the batch size. INVALID_XML closes the session and returns
        // null; any other result returns an empty string.
        if (objectParsingHandler != null) {
          ResponseErrors error = (ResponseErrors) objectParsingHandler.handleResponse(machineSSLSocket.getInputStream());
          if (error.equals(ResponseErrors.INVALID_XML)) {
            close();
            return null;
          }
          instanceFree = true;
          return "";
        }
        // Each command is read until one "</command>" is seen. End tags are counted only on lines
        // after the line that contains "<aserver status=".
        int startIndex = 1;
        int endIndex = 0;
        boolean aserverRespond = false;
        do {
          oneLine = br.readLine();
          // End of stream is turned into an IOException, so the catch below closes the session.
          if (oneLine == null)
            throw new IOException("The connection was closed before the response ended");
          dataOnPipe = true;  //no socket reconnects
          if (!aserverRespond) {
            aserverRespond = aserverRespondInLine(oneLine);
          } else {
            endIndex = endIndex + commandEndInLine(oneLine);
          }
          buff.append(oneLine + "\n");
        } while (startIndex > endIndex);  //till we see the </command> element
        if (XcliUtils.DEBUG_MODE)
          log.info(new XIVLogMessage(managerName, managerAddress + ": Execution time upto command part " + i + " is " +
              (System.currentTimeMillis() - startTimeMS) + " ms\n"));
      }
      // All the replies are in: the wrapper is closed and the whole response parsed once.
      if (commandObject.getCommandSize() > 1) {
        buff.append("</commands>" + "\n");
      }
      if (XcliUtils.DEBUG_MODE)
        log.info(new XIVLogMessage(managerName, managerAddress + ": Execution time for |" +
            cutLongFieldData(replacePasswordWithStarsInCommandInLog(commandObject.getFullCommand())) + "| is " +
            (System.currentTimeMillis() - startTimeMS) + " ms\n"));

      // Cleared only after every command's reply is read.
      dataOnPipe = false;

      XMLParser myParser = XMLParserFactory.getXMLParser(1);
      // The whole buffered text is parsed once, for the status check; the caller receives the
      // text, not this document.
      resultDocument = myParser.getXMLDoc(new StringReader(buff.toString()));

      // A failed status returns null but leaves the connection open for later commands.
      if (!isStatusOK(commandObject.getCommandSize(), resultDocument))
        return null;
    } catch (IOException ioe) {
      // Any read failure, including the 60 s read timeout or end of stream, closes the session.
      // From then on every call returns null.
      if (XcliUtils.DEBUG_MODE)
        log.error(new XIVLogMessage(managerName,
            managerAddress + ": Couldn't run command: " +
                cutLongFieldData(replacePasswordWithStarsInCommandInLog(commandObject.getFullCommand())) +
                ". Error: " +
                ioe.getMessage()));
      if (XcliUtils.DEBUG_MODE)
        log.info(new XIVLogMessage(managerName, managerAddress + ": Result xml: <<<\n" + buff.toString() + "\n>>>"));
      close();
      return null;
    }
    // The raw reply text is returned, including the <commands> wrapper for a batch.
    instanceFree = true;
    return buff.toString();
  }


  /**
   * Closes socket and all streams.
   */
  public void close() {
    // Each stream and socket is closed in its own try, so one failure does not skip the rest.
    // Nothing reopens the connection afterwards.
    if (XcliUtils.DEBUG_MODE)
      log.info(new XIVLogMessage(managerName, managerAddress + ": Closing Socket Manager ... "));
    try {
      if (pw != null) {
        pw.close();
      }
    } catch (Exception e) {
      if (XcliUtils.DEBUG_MODE)
        log.warn(new XIVLogMessage(managerName,
            managerAddress + ": Couldn't close output stream. " + e.getMessage()));
    }
    try {
      if (br != null) {
        br.close();
      }
    } catch (Exception e) {
      if (XcliUtils.DEBUG_MODE)
        log.warn(new XIVLogMessage(managerName,
            managerAddress + ": Couldn't close input stream. " + e.getMessage()));
    }
    try {
      if (machineSocket != null) {
        machineSocket.close();
      }
    } catch (Exception e) {
      if (XcliUtils.DEBUG_MODE)
        log.warn(new XIVLogMessage(managerName,
            managerAddress + ": Couldn't close socket. " + e.getMessage()));
    }
    try {
      if (machineSSLSocket != null) {
        machineSSLSocket.close();
      }
    } catch (Exception e) {
      if (XcliUtils.DEBUG_MODE)
        log.warn(new XIVLogMessage(managerName,
            managerAddress + ": Couldn't close ssl socket. " + e.getMessage()));
    }
    // Nulling the fields and clearing activeSession makes runAdminCommand refuse all later calls.
    pw = null;
    br = null;
    machineSocket = null;
    machineSSLSocket = null;
    activeSession = false;
    if (XcliUtils.DEBUG_MODE)
      log.info(new XIVLogMessage(managerName, managerAddress + ": Socket Closed."));
  }

  /**
   * Tells whether the socket session is active and can execute commands.
   *
   * @return boolean
   */
  public boolean isActiveSession() {
    return this.activeSession;
  }


}
