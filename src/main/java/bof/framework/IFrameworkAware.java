package bof.framework;

/**
 * A module that is handed the framework before it is activated.
 */
public interface IFrameworkAware {
	/**
	 * This is called once, before activate.
	 */
	void setFramework(IFramework framework);
}
