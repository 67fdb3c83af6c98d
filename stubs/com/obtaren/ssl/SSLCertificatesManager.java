/*
 * Stand-in for the outside library com.obtaren.ssl (not available): keeps the trusted
 * certificates (the JRE's global store, the client's private store, the predefined certificates
 * folder and the certificates trusted for this run only) and makes the TLS sockets that trust
 * them. Its settings are the msms_ssl.* system properties. A handshake with an untrusted, expired
 * or not yet valid certificate fails with a MsmsCertificateException that carries the chain.
 */
package com.obtaren.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLCertificatesManager
{
	private static SSLCertificatesManager instance = null;
	/** Trusted for this run only; kept when the settings are read again. */
	private static final Map<String, Certificate> tmpCertificates = Collections.synchronizedMap(new LinkedHashMap<String, Certificate>());

	private final boolean trustAll = Boolean.parseBoolean(System.getProperty("msms_ssl.is_trust_all"));
	private final String globalPath = System.getProperty("msms_ssl.global_truststore_path");
	private final String globalPassword = System.getProperty("msms_ssl.global_truststore_password");
	private final String privatePath = System.getProperty("msms_ssl.private_truststore_path");
	private final String privatePassword = System.getProperty("msms_ssl.private_truststor_password");
	private final String predefinedFolder = System.getProperty("msms_ssl.predefined_certificates_folder");

	public static class MsmsCertificateException extends CertificateException
	{
		private static final long serialVersionUID = 1L;
		private final X509Certificate[] chain;

		public MsmsCertificateException(X509Certificate[] chain, Throwable cause)
		{
			super(cause);
			this.chain = chain;
		}

		public X509Certificate[] getChain()
		{
			return chain;
		}
	}

	public static synchronized void initFromSystemProperties()
	{
		instance = new SSLCertificatesManager();
	}

	public static synchronized SSLCertificatesManager instance()
	{
		if (instance == null)
		{
			initFromSystemProperties();
		}
		return instance;
	}

	public SSLSocketFactory getSSLSocketFactory()
	{
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new StoresTrustManager() }, null);
			return context.getSocketFactory();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public boolean addCertificate(MsmsCertificateAlias.CERTIFICATE_TYPE type, String alias, Certificate certificate)
	{
		if (type == MsmsCertificateAlias.CERTIFICATE_TYPE.TMP)
		{
			tmpCertificates.put(alias, certificate);
			return true;
		}
		try
		{
			KeyStore store = loadStore(type);
			store.setCertificateEntry(alias, certificate);
			saveStore(type, store);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean removeCertificate(MsmsCertificateAlias.CERTIFICATE_TYPE type, String alias)
	{
		try
		{
			KeyStore store = loadStore(type);
			if (!store.containsAlias(alias))
			{
				return false;
			}
			store.deleteEntry(alias);
			saveStore(type, store);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The certificates of the global and the private store, or null when a store can't be read.
	 */
	public List<CertificateHolder> getCertificates()
	{
		List<CertificateHolder> certificates = new ArrayList<CertificateHolder>();
		try
		{
			for (MsmsCertificateAlias.CERTIFICATE_TYPE type : new MsmsCertificateAlias.CERTIFICATE_TYPE[] {
					MsmsCertificateAlias.CERTIFICATE_TYPE.GLOBAL, MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE })
			{
				KeyStore store = loadStore(type);
				for (String alias : Collections.list(store.aliases()))
				{
					certificates.add(new CertificateHolder(type == MsmsCertificateAlias.CERTIFICATE_TYPE.GLOBAL, alias, store.getCertificate(alias)));
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return certificates;
	}

	private File storeFile(MsmsCertificateAlias.CERTIFICATE_TYPE type)
	{
		return new File(type == MsmsCertificateAlias.CERTIFICATE_TYPE.GLOBAL ? globalPath : privatePath);
	}

	private char[] storePassword(MsmsCertificateAlias.CERTIFICATE_TYPE type)
	{
		return (type == MsmsCertificateAlias.CERTIFICATE_TYPE.GLOBAL ? globalPassword : privatePassword).toCharArray();
	}

	/** A private store that does not exist yet is empty. */
	private KeyStore loadStore(MsmsCertificateAlias.CERTIFICATE_TYPE type) throws Exception
	{
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		File file = storeFile(type);
		if (type == MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE && !file.exists())
		{
			store.load(null, null);
			return store;
		}
		try (InputStream in = new FileInputStream(file))
		{
			store.load(in, storePassword(type));
		}
		return store;
	}

	private void saveStore(MsmsCertificateAlias.CERTIFICATE_TYPE type, KeyStore store) throws Exception
	{
		File file = storeFile(type);
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			store.store(out, storePassword(type));
		}
	}

	/** All trusted certificates as one store: both stores, the predefined folder and this run's. */
	private KeyStore trustedStore()
	{
		try
		{
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			List<Certificate> certificates = new ArrayList<Certificate>(tmpCertificates.values());
			List<CertificateHolder> stored = getCertificates();
			if (stored != null)
			{
				for (CertificateHolder holder : stored)
				{
					certificates.add(holder.getCert());
				}
			}
			File[] predefined = predefinedFolder == null ? null : new File(predefinedFolder).listFiles();
			for (File file : predefined == null ? new File[0] : predefined)
			{
				try (InputStream in = new FileInputStream(file))
				{
					certificates.addAll(CertificateFactory.getInstance("X.509").generateCertificates(in));
				}
				catch (Exception e)
				{
					// not a certificate file
				}
			}
			for (int i = 0; i < certificates.size(); i++)
			{
				trusted.setCertificateEntry("trusted-" + i, certificates.get(i));
			}
			return trusted;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private class StoresTrustManager implements X509TrustManager
	{
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			throw new CertificateException("Client certificates are not accepted");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			try
			{
				if (!trustAll)
				{
					TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					factory.init(trustedStore());
					((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
				}
				chain[0].checkValidity();
			}
			catch (GeneralSecurityException e)
			{
				throw new MsmsCertificateException(chain, e);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}
}
