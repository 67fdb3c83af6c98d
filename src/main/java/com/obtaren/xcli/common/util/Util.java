/*
 * Static helpers for null-safe emptiness checks, string rendering of containers and stack traces,
 * joining and padding strings, IPv4, IPv6 and host-name checks, argument splitting and name and
 * password rules. The quoting helpers work as a pair: splitArgsXMLSafe keeps the quotes on each
 * quoted argument, and removeAllSurroundingQuotationsXMLSafeIfExist strips them later. Both treat
 * a plain double quote and the &quot; entity alike.
 */
package com.obtaren.xcli.common.util;

import com.obtaren.xcli.common.XIVUserHomeDir;

import java.awt.event.InputEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import sun.net.util.IPAddressUtil;

public class Util {

	/**
	 * Limit used by isNameTooLong(String) and so by isUsernameValid: a 63-char name passes and a
	 * 64-char one is too long.
	 */
	public static final int maxNameLength = 63;

	/**
	 * A value with the static type Object lands here, and the instanceof chain sends it to the
	 * matching typed overload. Any other type counts as empty only when it is null.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj instanceof String) {
			return isEmpty((String) obj);
		} else if (obj instanceof Object[]) {
			return isEmpty((Object[]) obj);
		} else if (obj instanceof Collection<?>) {
			return isEmpty((Collection<?>) obj);
		} else if (obj instanceof Hashtable<?, ?>) {
			return isEmpty((Hashtable<?, ?>) obj);
		} else if (obj instanceof Map<?, ?>) {
			return isEmpty((Map<?, ?>) obj);
		} else {
			return obj == null;
		}
	}

	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}

	/**
	 * Unlike isEmpty(String), a string made only of spaces or other chars at or below U+0020
	 * counts as empty.
	 */
	public static boolean isEmptyTrimmed(String string) {
		return string == null || string.trim().length() == 0;
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Hashtable<?, ?> table) {
		return table == null || table.size() == 0;
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.size() == 0;
	}

	/**
	 * Collections, iterators, maps and enumerations become Object arrays, so they all end in
	 * Arrays.deepToString and nested arrays show their elements. An iterator is drained by this
	 * call, a map prints as [key=value, ...], and a throwable gives its full stack trace.
	 */
	public static String valueOf(Object obj) {
		if (obj instanceof Object[]) {
			return Arrays.deepToString((Object[]) obj);
		} else if (obj instanceof Collection) {
			return valueOf(((Collection<?>) obj).toArray());
		} else if (obj instanceof Iterator) {
			List<Object> rest = new ArrayList<Object>();
			((Iterator<?>) obj).forEachRemaining(rest::add);
			return valueOf(rest);
		} else if (obj instanceof Map) {
			return valueOf(((Map<?, ?>) obj).entrySet());
		} else if (obj instanceof Enumeration) {
			return valueOf(Collections.list((Enumeration<?>) obj));
		} else if (obj instanceof Throwable) {
			StringWriter trace = new StringWriter();
			((Throwable) obj).printStackTrace(new PrintWriter(trace));
			return trace.toString();
		} else if (obj == null) {
			return "<null>";
		}
		return obj.toString();
	}

	/**
	 * Each element must be a String or null, or else the cast throws ClassCastException. A null
	 * vector gives null, not an empty array.
	 */
	public static String[] vectorToStringArray(Vector<?> v) {
		if (v == null) {
			return null;
		}
		String[] result = new String[v.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) v.get(i);
		}
		return result;
	}

	/**
	 * Both arrays must be non-null; for example, [a, b] and [c] give [a, b, c].
	 */
	public static Object[] concat(Object[] first, Object[] second) {
		Object[] ans = new Object[first.length + second.length];

		for (int i = 0; i < first.length; i++) {
			ans[i] = first[i];
		}
		for (int i = 0; i < second.length; i++) {
			ans[i + first.length] = second[i];
		}

		return ans;
	}

	/**
	 * The separator goes only between elements: {"a", "b", "c"} with ", " gives "a, b, c", and an
	 * empty array gives "".
	 */
	public static String arrayToString(String[] array, String separator) {
		StringBuilder result = new StringBuilder();
		if (array.length > 0) {
			result.append(array[0]);
			for (int i = 1; i < array.length; i++) {
				result.append(separator);
				result.append(array[i]);
			}
		}
		return result.toString();
	}

	/**
	 * The separator is added after every element and then cut from the last one found: [x, y] with
	 * ";" builds "x;y;" and ends as "x;y". A null or empty collection gives "".
	 */
	public static String collectionToString(Collection<String> collectionOfStrings, String separator) {
		StringBuilder result = new StringBuilder();
		if (!isEmpty(collectionOfStrings)) {
			for (String string : collectionOfStrings) {
				result.append(string);
				result.append(separator);
			}

			// remove the last separator
			result.delete(result.lastIndexOf(separator), result.length());
		}
		return result.toString();
	}

	/**
	 * On macOS the Command key sets META_DOWN_MASK, so that mask takes the place of Control there.
	 */
	public static boolean isCtrlOrMetaDown(InputEvent e) {
		if (XIVUserHomeDir.isMacOS)
			return (e.getModifiersEx() & InputEvent.META_DOWN_MASK) != 0;
		return e.isControlDown();
	}

	public static boolean isValidIP4(String address) {
		if (address == null || address.isEmpty()) {
			return false;
		}
		if (!address.matches("(?:\\d{1,3}\\.){3}\\d{1,3}")) {
			return false;
		}
		// Each part is a byte: 300.1.1.1 is no address.
		for (String part : address.split("\\.")) {
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	public static boolean isValidDNS(String address) {
		if (address == null || address.isEmpty()) {
			return false;
		}
		// One or more word characters, then groups each starting with a dot or hyphen, e.g.
		// "my-host.example" matches; a leading dot or trailing hyphen does not. Digits and dots
		// alone are an address, not a name.
		return address.matches("(?:\\w{1,}){1}(?:[\\.\\-]\\w{1,})*") && !address.matches("[\\d.]+");
	}

	/**
	 * A valid IPv4 string is returned unchanged. Anything else goes through InetAddress.getByName,
	 * which may block on a DNS lookup, and an unknown host returns the input as it was.
	 */
	public static String getIPfromName(String ipOrDNS) {
		if (isValidIP4(ipOrDNS)) {
			return ipOrDNS;
		}
		try {
			InetAddress inetAddress = InetAddress.getByName(ipOrDNS);
			return inetAddress.getHostAddress();
		} catch (UnknownHostException e) {
			return ipOrDNS;
		}
	}

	/**
	 * Escapes the XML special characters (&amp;, &lt;, &gt;, &quot; and
	 * &apos;) in the given string.
	 */
	public static String convertStringToSupportXMLSpecialChars(String input) {

		// first replace & in order to avoid duplications.
		input = input.replace("&", "&amp;");
		input = input.replace("<", "&lt;");
		input = input.replace(">", "&gt;");
		input = input.replace(String.valueOf((char) 34), "&quot;");
		input = input.replace("'", "&apos;");
		return input;
	}

	/**
	 * Splits on spaces but keeps quoted runs, plain or as &quot;, together with their quotes, e.g.
	 * a "b c" d gives [a, "b c", d]. Empty input gives an empty array.
	 */
	public static String[] splitArgsXMLSafe(String args) {
		String arg = "";
		Vector<String> argsV = new Vector<String>();
		// Spaces end the current argument. A quote, plain or &quot;, brings in the whole run from
		// getAllArgFromQuotation, spaces included, so adjacent text joins it: x"y z" is one
		// argument.
		for (int i = 0; i < args.length(); i++) {
			if (stringHasQuotationHere(args, i)) {
				String restOfArg = getAllArgFromQuotation(args, i);
				// Minus one because the loop's i++ then steps past the run: for "b c" at index 2
				// the run has 5 chars, i becomes 6 and the next pass reads index 7.
				i += (restOfArg.length() - 1);
				arg += restOfArg;
				if (i >= args.length()) {
					argsV.add(arg);
					return argsV.toArray(new String[argsV.size()]);
				}
			} else {
				if (args.charAt(i) == ' ') {
					// An argument made only of spaces is dropped, so runs of spaces add no empty
					// arguments.
					if (!arg.replaceAll(" ", "").equals("")) {
						argsV.add(trimAll(arg));
					}
					arg = "";
				} else {
					arg += args.charAt(i);
				}
			}
		}
		if (!arg.replaceAll(" ", "").equals("")) {
			argsV.add(arg);
		}
		return argsV.toArray(new String[argsV.size()]);
	}

	private static boolean stringHasQuotationHere(String text, int index) {
		// 0x0022 is unicode value of QUOTATION MARK char.
		return text.charAt(index) == (char) 0x0022 || stringHasXMLQuotationHere(text, index);
	}

	/**
	 * Strips one matching pair of quotes per call and recurses, so "&quot;x&quot;" ends as x. The
	 * length check keeps the charAt calls in range.
	 */
	public static String removeAllSurroundingQuotationsXMLSafeIfExist(String string) {
		if (string.length() < 2) {
			return string;
		}
		if (stringSurroundedWithXMLQuotations(string)) {
			string = string.substring("&quot;".length(), string.length() - "&quot;".length());
			return removeAllSurroundingQuotationsXMLSafeIfExist(string);
		}
		if (stringSurroundedWithRegQuotations(string)) {
			return removeAllSurroundingQuotationsXMLSafeIfExist(string.substring(1, string.length() - 1));
		}
		return string;
	}

	public static String trimAll(String string) {
		while (!string.trim().equals(string)) {
			string = string.trim();
		}
		return string;
	}

	private static boolean stringHasXMLQuotationHere(String text, int index) {
		return text.startsWith("&quot;", index);
	}

	private static boolean stringStartWithXMLQuotation(String text) {
		return text.startsWith("&quot;");
	}

	private static boolean stringEndWithXMLQuotation(String text) {
		return text.endsWith("&quot;");
	}

	private static boolean stringSurroundedWithXMLQuotations(String text) {
		return stringStartWithXMLQuotation(text) && stringEndWithXMLQuotation(text);
	}

	private static boolean stringSurroundedWithRegQuotations(String text) {
		return (text.charAt(0) == (char) 0x0022 && text.charAt(text.length() - 1) == (char) 0x0022);
	}

	/**
	 * Returns the opening quote, the text up to the next quote and that quote, each in the form
	 * found; either form closes a run opened by either. If the text ends first, the run has no
	 * closing quote.
	 */
	private static String getAllArgFromQuotation(String args, int currentIndex) {
		String arg = "";
		if (stringHasXMLQuotationHere(args, currentIndex)) { // To evaluate is
			// the quotation
			// is with in xml
			// encoding.
			arg += "&quot;";
			currentIndex += "&quot;".length();
		} else {
			arg += (char) 0x0022;
			currentIndex++;
		}
		if (currentIndex >= args.length()) {
			return arg;
		}
		while (!stringHasQuotationHere(args, currentIndex)) {
			arg += args.charAt(currentIndex);
			currentIndex++;
			if (currentIndex >= args.length()) {
				return arg;
			}
		}
		if (stringHasXMLQuotationHere(args, currentIndex)) {
			arg += "&quot;";
			currentIndex += "&quot;".length();
		} else {
			arg += (char) 0x0022;
			currentIndex++;
		}
		return arg;
	}

	public static String addQuoteToName(String name) {
		return "\"" + name + "\"";
	}

	/**
	 * Adds leadingChar once per missing char, in front when leading is true and behind otherwise:
	 * ("7", 3, "0", true) gives "007". A source already at or over length comes back unchanged.
	 */
	public static String fillWithChars(String source, int length, String leadingChar, boolean leading) {
		String fixSizedString = source;
		int howMany = length - fixSizedString.length();
		for (int i = 0; i < howMany; i++) {
			fixSizedString = (leading) ? leadingChar + fixSizedString : fixSizedString + leadingChar;
		}

		return fixSizedString;
	}

	public static String addFollowingChar(String source, int length, String followingChar) {
		return fillWithChars(source, length, followingChar, false);

	}

	/**
	 * Checks for how many times we find the input string lookFor, in the input
	 * string oneLine
	 * 
	 * @param oneLine
	 * @param lookFor
	 * @return how many times lookFor found in oneLine
	 */
	public static int countStringInLine(String oneLine, String lookFor) {
		// Counts non-overlapping occurrences because the search resumes after each match: "aaaa"
		// holds "aa" twice.
		int counter = 0;
		int pos = 0;
		while (pos < oneLine.length()) {
			pos = oneLine.indexOf(lookFor, pos);
			if (pos < 0) {
				break;
			} else {
				pos += lookFor.length();
				counter++;
			}
		}
		return counter;
	}

	public static String getDefaultDateFormatAsString(Date useThisDate) {
		// The pattern has no colons or spaces; a null date means the current time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		return sdf.format((useThisDate == null) ? new Date() : useThisDate);
	}

	public static boolean isValidPassword(String pass) {
		// Six to twelve chars, each a letter, digit or underscore.
		return pass.matches("\\w{6,12}");
	}

	public static boolean isValidLoginPassword(String pass) {
		return true;
	}

	public static boolean isUsernameValid(String username) {
		return !isNameTooLong(username);
	}

	public static boolean isValidIP(String address) {
		return isValidIP(address, false);
	}

	/**
	 * IPv6 forms are accepted only when noCheckForIPV6Support is true; otherwise only IPv4 passes.
	 */
	public static boolean isValidIP(String address, boolean noCheckForIPV6Support) {
		return isValidIP4(address) || (noCheckForIPV6Support && isValidIP6(address));
	}

	public static boolean isValidIP6(String address) {
		if (isEmpty(address)) {
			return false;
		}

		// strip the prefix length
		if (address.contains("/")) {
			// For example, "fe80::1/64" is checked as "fe80::1".
			address = address.substring(0, address.indexOf('/'));
		}

		return IPAddressUtil.isIPv6LiteralAddress(address);
	}

	public static boolean isNameTooLong(String name) {
		return isNameTooLong(name, maxNameLength);
	}

	public static boolean isNameTooLong(String name, int maxLength) {
		return isNameTooLong(name, maxLength, 0);
	}

	/**
	 * The extension counts toward the limit: a 60-char name with a 4-char extension totals 64,
	 * which is over the default 63.
	 */
	public static boolean isNameTooLong(String name, int maxLength, int extensionLength) {
		return (extensionLength + name.length()) > maxLength;
	}

	public static boolean isNameTooLong(char[] name, int maxLength) {
		return name.length > maxLength;
	}

	public static String getVersionFromFullVersion(String fullVersion) {
		String version = fullVersion;

		// "XIV_SYS-1.2-x" loses its prefix and then everything from the first hyphen, which gives
		// "1.2". A hyphen at index 0 is kept, since pos must be positive.
		if (fullVersion.startsWith("XIV_SYS-")) {
			version = fullVersion.substring("XIV_SYS-".length());
		}

		int pos = version.indexOf("-");
		if (pos > 0) {
			version = version.substring(0, pos);
		}
		return version;
	}

	/**
	 * Checks if the user is the XIV user. XIV users includes: xiv_maintenance
	 * and xiv_development.
	 * 
	 * @param user
	 * @return true is it is a XIV user, false otherwise.
	 */
	public static boolean isXIVUser(String user) {
		// An exact, case-sensitive match against the two account names; null gives false.
		return "xiv_maintenance".equals(user) || "xiv_development".equals(user);
	}

}
