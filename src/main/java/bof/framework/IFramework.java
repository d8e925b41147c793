package bof.framework;

import java.util.Map;

/**
 * The running framework: its configuration folder and its modules.
 */
public interface IFramework {
	/**
	 * The name is spelled as the interface declares it.
	 */
	FrameworkConfiguration getFrameworkConfiguraion();

	Map<String, IModule> getModules();
}
