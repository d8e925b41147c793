package bof.framework;

/**
 * Work to do when the server stops.
 */
public interface IShutdownHook {
	/**
	 * This runs from the JVM shutdown hook.
	 */
	void shutdown();
}
