/*
 * Stand-in for the outside library com.obtaren.msms (not available): the return code of a
 * command; status 0 is success.
 */
package com.obtaren.msms;

public class MishmashError
{
	private String code;
	private int status = 0;
	private String status_str;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getStatus_str()
	{
		return status_str;
	}

	public void setStatus_str(String status_str)
	{
		this.status_str = status_str;
	}
}
