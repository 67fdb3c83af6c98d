/*
 * Sends each byte to the stream that the calling thread set with addStream, or to the wrapped
 * stream when that thread set none. Because the choice is per thread, a thread must call
 * removeStraem when done, or its later output keeps going to the old stream.
 */
package com.obtaren.xcli;

import java.io.PrintStream;

/**
 * Replaces System.out in the XCLIServer: what a thread prints goes to the stream that thread
 * added (its client's socket), and what other threads print goes to the wrapped stream.
 */
public class PrintStreamRouter extends PrintStream
{
	private final ThreadLocal<PrintStream> threadStream = new ThreadLocal<PrintStream>();

	public PrintStreamRouter(PrintStream out)
	{
		// Autoflush is on, so the wrapped stream is flushed at each println and at each byte array
		// written through it.
		super(out, true);
	}

	public void addStream(PrintStream stream)
	{
		threadStream.set(stream);
	}

	public void removeStraem()
	{
		threadStream.remove();
	}

	@Override
	public void write(int b)
	{
		PrintStream stream = threadStream.get();
		if (stream == null)
		{
			super.write(b);
		}
		else
		{
			stream.write(b);
		}
	}

	@Override
	public void write(byte[] buf, int off, int len)
	{
		PrintStream stream = threadStream.get();
		if (stream == null)
		{
			super.write(buf, off, len);
		}
		else
		{
			stream.write(buf, off, len);
		}
	}

	@Override
	public void flush()
	{
		PrintStream stream = threadStream.get();
		if (stream == null)
		{
			super.flush();
		}
		else
		{
			stream.flush();
		}
	}
}
