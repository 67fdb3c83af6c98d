/*
 * Stand-in for the outside library com.obtaren.core (not available): the kinds of certificate
 * problems a connection can meet.
 */
package com.obtaren.core.state;

public class CertificateErrorHolder
{
	public enum CERTIFICATE_PROBLEM
	{
		CERTIFICATE_NOT_TRUSTED, CERTIFICATE_INVALID, CERTIFICATE_EXPIRED
	}
}
