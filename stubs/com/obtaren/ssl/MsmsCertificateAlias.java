/*
 * Stand-in for the outside library com.obtaren.ssl (not available): where a trusted certificate
 * is kept.
 */
package com.obtaren.ssl;

public class MsmsCertificateAlias
{
	/** GLOBAL: the JRE store; PRIVATE: the client's own store; TMP: trusted for this run only. */
	public enum CERTIFICATE_TYPE
	{
		GLOBAL, PRIVATE, TMP
	}
}
