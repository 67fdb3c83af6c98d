/*
 * Stand-in for the outside library com.obtaren.ssl (not available): a trusted certificate and the
 * store it came from.
 */
package com.obtaren.ssl;

import java.security.cert.Certificate;

public class CertificateHolder
{
	private final boolean global;
	private final String alias;
	private final Certificate cert;

	public CertificateHolder(boolean global, String alias, Certificate cert)
	{
		this.global = global;
		this.alias = alias;
		this.cert = cert;
	}

	public boolean isGlobal()
	{
		return global;
	}

	public String getAlias()
	{
		return alias;
	}

	public Certificate getCert()
	{
		return cert;
	}
}
