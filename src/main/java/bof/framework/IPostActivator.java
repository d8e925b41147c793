package bof.framework;

/**
 * A module with work to do after every module has been activated.
 */
public interface IPostActivator {
	/**
	 * This is called only after every module's activate.
	 */
	void postActivate();
}
