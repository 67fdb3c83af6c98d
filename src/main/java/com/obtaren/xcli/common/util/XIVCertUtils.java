/*
 * Turns an X509Certificate into a map of display fields keyed by RecordType, and formats dates and
 * byte arrays for showing. parseX509Cert always fills the issued-to, issued-by and validity
 * entries. With fullParsing it also adds raw names, version, signature, serial, public key details
 * and a SHA-1 thumbprint, whose byte-valued entries formatByteArray can render as hex dump lines.
 */
package com.obtaren.xcli.common.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class XIVCertUtils {

	public static enum RecordType {
		ISSUED_TO, ISSUED_BY, VALID_FROM, VALID_TO, VERSION, SERIAL_NUMBER, SIGNATURE_ALGORITHM, SIGNATURE, ISSUER, SUBJECT, THUMBPRINT_ALGORITHM, THUMBPRINT, PK_ALGORITHM, PK, RSAPK_MODULUS, RSAPK_EXPONENT
	}

	public static HashMap<RecordType, Object> parseX509Cert(X509Certificate cert, boolean fullParsing) {
		HashMap<RecordType, Object> retMap = new HashMap<RecordType, Object>();

		String certSubject = cert.getSubjectDN().toString();
		String certIssuer = cert.getIssuerDN().toString();
		// Display names come from parseSmartNameFromPrincipals, so they are null when no CN, OU or
		// O can be read.
		retMap.put(RecordType.ISSUED_TO, parseSmartNameFromPrincipals(certSubject));
		retMap.put(RecordType.ISSUED_BY, parseSmartNameFromPrincipals(certIssuer));
		retMap.put(RecordType.VALID_FROM, cert.getNotBefore());
		retMap.put(RecordType.VALID_TO, cert.getNotAfter());
		if (fullParsing) {
			retMap.put(RecordType.ISSUER, certIssuer);
			retMap.put(RecordType.SUBJECT, certSubject);
			retMap.put(RecordType.VERSION, String.format("V%d", cert.getVersion()));
			retMap.put(RecordType.SIGNATURE_ALGORITHM, cert.getSigAlgName());
			retMap.put(RecordType.SIGNATURE, cert.getSignature());
			retMap.put(RecordType.SERIAL_NUMBER, getBigIntBytes(cert.getSerialNumber()));

			PublicKey pk = cert.getPublicKey();
			if (pk != null) {
				retMap.put(RecordType.PK_ALGORITHM, pk.getAlgorithm());
				retMap.put(RecordType.PK, pk.getEncoded());
				if (pk instanceof RSAPublicKey) {
					RSAPublicKey rsaPK = (RSAPublicKey) pk;
					retMap.put(RecordType.RSAPK_MODULUS, getBigIntBytes(rsaPK.getModulus()));
					// Hex with a 0x prefix, so an exponent of 65537 gives 0x10001.
					retMap.put(RecordType.RSAPK_EXPONENT, String.format("0x%s", rsaPK.getPublicExponent().toString(16)));
				}
			}

			// If SHA-1 is unavailable or the certificate cannot be encoded, both thumbprint
			// entries are left out of the map.
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				byte[] der = cert.getEncoded();
				md.update(der);
				retMap.put(RecordType.THUMBPRINT, md.digest());
				retMap.put(RecordType.THUMBPRINT_ALGORITHM, "sha1");
			} catch (NoSuchAlgorithmException ex) {

			} catch (CertificateEncodingException ex) {

			}

		}
		return retMap;
	}

	/**
	 * toByteArray is two's complement and adds a leading zero byte when a positive value's top bit
	 * is set: 128 gives {0x00, 0x80}, which becomes {0x80} here, while zero stays {0x00}.
	 */
	private static byte[] getBigIntBytes(BigInteger bigInt) {
		byte[] ar = bigInt.toByteArray();
		if ((ar == null) || (ar.length == 0)) {
			return null;
		}

		// drop the leading zero sign byte
		if ((ar[0] == 0) && (ar.length != 1)) {
			byte[] newAr = new byte[ar.length - 1];
			System.arraycopy(ar, 1, newAr, 0, newAr.length);
			return newAr;
		}

		return ar;
	}

	private static String parseSmartNameFromPrincipals(String inputString) {
		try {
			int OUID = -1;
			int OID = -1;

			if (inputString == null) {
				return null;
			}

			LdapName lName = new LdapName(inputString);

			// LdapName numbers RDNs from the right end of the string, so in "CN=a, OU=b, O=c"
			// index 0 is O=c. The first CN wins at once. Otherwise the highest-index OU is used,
			// then O, and an unparsable name gives null.
			for (int i = 0; i < lName.size(); i++) {
				Rdn rdn = lName.getRdn(i);
				if (rdn.getType().toUpperCase().equals("CN")) {
					return rdn.getValue().toString();
				} else {
					if (rdn.getType().toUpperCase().equals("OU")) {
						OUID = i;
					} else {
						if (rdn.getType().toUpperCase().equals("O")) {
							OID = i;
						}
					}
				}

			}

			if (OUID != -1) {
				return lName.getRdn(OUID).getValue().toString();
			} else if (OID != -1) {
				return lName.getRdn(OID).getValue().toString();
			} else {
				return null;
			}

		} catch (InvalidNameException e) {
			return null;
		}

	}

	public static String formatDate(Date date) {
		if (date == null) {
			return "";
		}
		// Medium date style with long time style, in the default locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
		return df.format(date);
	}

	public static String[] formatByteArray(byte[] inData, boolean addAddress) {
		if ((inData == null) || (inData.length == 0)) {
			return null;
		}

		ArrayList<String> list = new ArrayList<String>();
		// Sixteen bytes per line, with "- " after the eighth byte when the line holds more. With
		// addresses, 20 bytes give "0x0000: " plus 16 values and "0x0010: " plus 4.
		for (int i = 0; i < inData.length; i += 16) {
			int dataSize = Math.min(16, inData.length - i);
			StringBuffer buf = new StringBuffer();
			if (addAddress) {
				buf.append(String.format("0x%04X: ", i));
			}
			for (int j = 0; j < dataSize; j++) {
				byte val = inData[i + j];
				// %02X on a byte adds 256 to negative values, so -1 prints as FF.
				buf.append(String.format("%02X ", val));
				if ((j == 7) && (dataSize > 8)) {
					buf.append(String.format("- ", val));
				}
			}

			list.add(buf.toString());
		}

		return list.toArray(new String[list.size()]);
	}

}
