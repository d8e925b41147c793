/*
 * Singleton shutdown hook whose shutdown writes a "server stopped" entry through
 * OperationLogModule, passing empty strings for the remaining fields.
 */
package bof.dao;

import bof.framework.IShutdownHook;
import bof.repository.OperationLogModule;

import org.apache.log4j.Logger;

/**
 * <pre>
 * 
 * 	服务器stop的时候,插入停止日志
 * </pre>
 * 
 */
public class DAOShutdownHook implements IShutdownHook
{
	protected DAOShutdownHook()
	{
	}

	private static final Logger log = Logger.getLogger(DAOShutdownHook.class);

	private static DAOShutdownHook daoShutdownHook = new DAOShutdownHook();

	public static DAOShutdownHook getInstance()
	{
		return daoShutdownHook;
	}

	public void shutdown()
	{
		OperationLogModule.getInstance().addOperationLog("", "", "服务器停止", "服务器停止","");
	}

}
