package bof.framework;

import bof.config.SystemConfigService;
import bof.dao.DAOShutdownHook;
import bof.repository.DAOModule;
import bof.repository.OperationLogModule;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Starts the back end on a configuration folder: hands itself to the modules, activates them,
 * runs their post-activation and registers the shutdown hook.
 */
public class Framework implements IFramework {
	private static final Logger log = Logger.getLogger(Framework.class);
	private final FrameworkConfiguration configuration;
	/**
	 * The map keeps insertion order, so modules go through every phase in the order DAOModule,
	 * OperationLogModule, SystemConfigService.
	 */
	private final Map<String, IModule> modules = new LinkedHashMap<String, IModule>();

	public Framework(FrameworkConfiguration configuration) {
		this.configuration = configuration;
		// The key is the implementing class name, so each module class appears only once.
		for (IModule module : new IModule[] { DAOModule.getInstance(),
				OperationLogModule.getInstance(), SystemConfigService.getInstance() }) {
			modules.put(module.getClass().getName(), module);
		}
	}

	public FrameworkConfiguration getFrameworkConfiguraion() {
		return configuration;
	}

	public Map<String, IModule> getModules() {
		return modules;
	}

	/**
	 * Every module is activated, and so has registered its entities, before any post-activation
	 * upgrades the repository and builds the session factory.
	 */
	public void start() {
		for (IModule module : modules.values()) {
			if (module instanceof IFrameworkAware)
				((IFrameworkAware) module).setFramework(this);
		}
		for (IModule module : modules.values()) {
			module.activate();
		}
		for (IModule module : modules.values()) {
			if (module instanceof IPostActivator)
				((IPostActivator) module).postActivate();
		}
		// This ends the unit of work opened during post-activation.
		DAOModule.getInstance().doCommit();
		// On exit, the DAO shutdown work runs first and its changes are then committed.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				DAOShutdownHook.getInstance().shutdown();
				DAOModule.getInstance().doCommit();
			}
		});
		log.info("Framework started");
	}

	/**
	 * Starts on the folder named by the first argument, conf by default, and runs until the
	 * process is stopped.
	 */
	public static void main(String[] args) throws InterruptedException {
		new Framework(new FrameworkConfiguration(new File(args.length > 0 ? args[0] : "conf"))).start();
		// Joining the current thread never returns, which keeps the process alive until it is
		// stopped.
		Thread.currentThread().join();
	}
}
