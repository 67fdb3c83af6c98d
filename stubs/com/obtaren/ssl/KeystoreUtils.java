/*
 * Stand-in for the outside library com.obtaren.ssl (not available): reads certificates from PEM
 * text.
 */
package com.obtaren.ssl;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeystoreUtils
{
	private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN CERTIFICATE-----(.*?)-----END CERTIFICATE-----", Pattern.DOTALL);

	/**
	 * Returns every certificate between BEGIN and END markers, in order, or null when the text
	 * holds none.
	 */
	public static Certificate[] createCertificateFromPEM(String pem) throws CertificateException
	{
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		List<Certificate> certificates = new ArrayList<Certificate>();
		Matcher block = PEM_BLOCK.matcher(pem);
		while (block.find())
		{
			byte[] der = Base64.getMimeDecoder().decode(block.group(1).trim());
			certificates.add(factory.generateCertificate(new ByteArrayInputStream(der)));
		}
		return certificates.isEmpty() ? null : certificates.toArray(new Certificate[0]);
	}
}
