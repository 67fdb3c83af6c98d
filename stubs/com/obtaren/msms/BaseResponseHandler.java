/*
 * Stand-in for the outside library com.obtaren.msms (not available): receives the status values
 * of a reply from the parser.
 */
package com.obtaren.msms;

public abstract class BaseResponseHandler
{
	protected abstract void setCode(String value);

	protected abstract void setMachineSessionId(String value);

	protected abstract void setLastChangeIndex(String value);

	protected abstract void setAServerStatus(String value);

	protected abstract void setStatus(String value);

	protected abstract void setStatus_str(String value);

	protected abstract void setRemoteAServerStatus(String value);

	/**
	 * Hands one status value, named by the element that carries it, to its setter; other names
	 * are ignored.
	 */
	public void setStatusValue(String name, String value)
	{
		switch (name)
		{
		case "code":
			setCode(value);
			break;
		case "status":
			setStatus(value);
			break;
		case "status_str":
			setStatus_str(value);
			break;
		case "machine_session_id":
			setMachineSessionId(value);
			break;
		case "last_change_index":
			setLastChangeIndex(value);
			break;
		case "aserver":
			setAServerStatus(value);
			break;
		}
	}
}
