package bof.framework;

/**
 * A module of the framework, activated once at start.
 */
public interface IModule {
	/**
	 * activate is called once per module, in the framework's order.
	 */
	void activate();
}
