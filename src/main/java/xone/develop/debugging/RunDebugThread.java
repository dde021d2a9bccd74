package xone.develop.debugging;

import xone.runtime.core.XoneApplication;

/**
 * Background thread that serves the script debugger connection of an application.
 */
public class RunDebugThread extends Thread
{
	protected XoneApplication m_app;
	
	public RunDebugThread(XoneApplication app)
	{
		super("XOneDebugThread");
		m_app = app;
		setDaemon(true);
	}
	
	@Override
	public void run()
	{
		m_app.DebuggingThread();
	}
}
