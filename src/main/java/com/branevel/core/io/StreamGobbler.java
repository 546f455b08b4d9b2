package com.branevel.core.io;

import com.branevel.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * A helper class that reads the lines of an {@link InputStream}
 * on its own {@link Thread}.
 */
public class StreamGobbler implements IStreamGobbler
{
	private BufferedReader reader = null;
	
	private List<String> lines = null;
	
	private IOnLineListener listener = null;
	
	private Thread thread = null;
	
	static
	{
		new Logger();
	}
	
	/**
	 * Constructor for a new instance of the {@link StreamGobbler} class.
	 * @param stream
	 * 			The {@link InputStream} to read from.
	 * @param lines
	 * 			A {@link List} of {@link String} to keep the lines read
	 * 			from the specified stream.
	 */
	public StreamGobbler(final InputStream stream, final List<String> lines)
	{
		this.reader = new BufferedReader(new InputStreamReader(stream));
		this.lines = lines;
	}
	
	/**
	 * Constructor for a new instance of the {@link StreamGobbler} class.
	 * @param stream
	 * 			The {@link InputStream} to read from.
	 * @param l
	 * 			An instance of a class implementing the {@link IOnLineListener} 
	 * 			interface that will receive events when new lines are read from the stream.
	 */
	public StreamGobbler(final InputStream stream, final IOnLineListener l)
	{
		this.reader = new BufferedReader(new InputStreamReader(stream));
		this.listener = l;
	}
	
	@Override
	public void start() 
	{
		this.thread = new Thread(this);
		this.thread.start();		
	}

	@Override
	public void join() throws InterruptedException
	{
		this.thread.join();
	}

	@Override
	public void run()
	{
		try 
		{
			for (;;)
			{
				final String line = this.reader.readLine();
				if (line == null)
				{					
					break;
				}
				else 
				{
					if (this.lines != null)
					{
						this.lines.add(line);
					}
					if (this.listener != null) 
					{	
						this.listener.onLine(line);
					}
				}
			}
		} 
		catch (final IOException excp)
		{
		}
		
		try 
		{
			this.reader.close();
		}
		catch (final IOException excp)
		{
		}		
	}
}
