/*
 * Starts the back end on a configuration folder, then exercises it in order: it writes and reads a
 * setting, adds and lists two operation-log entries, backs the repository up to a zip, restores it
 * from that zip and exports the manual index. The module singletons share the one started
 * framework, and each group of writes, and the log read, is closed with DAOModule.doCommit().
 */
import bof.config.SystemConfigService;
import bof.framework.Framework;
import bof.framework.FrameworkConfiguration;
import bof.repository.DAOModule;
import bof.repository.OperationLog;
import bof.repository.OperationLogModule;
import bof.repository.SystemConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.zip.ZipFile;

/**
 * The calls a caller makes once the back end has started, each unit of work committed with
 * DAOModule.doCommit().
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// The framework must start before any module call, because start() activates the modules
		// and builds their session factory in post-activation.
		new Framework(new FrameworkConfiguration(new File(args.length > 0 ? args[0] : "conf"))).start();
		DAOModule dao = DAOModule.getInstance();

		SystemConfig setting = new SystemConfig();
		setting.setKey("EXAMPLE_GREETING");
		setting.setValue("hello");
		setting.setLongValue("a long text value");
		SystemConfigService.getInstance().updateSystemConfigs(Collections.singletonList(setting));
		// Commits the setting write before it is read back through the service.
		dao.doCommit();
		System.out.println("setting: " + SystemConfigService.getInstance().getValue("EXAMPLE_GREETING")
				+ " / " + SystemConfigService.getInstance().getLongValue("EXAMPLE_GREETING"));

		OperationLogModule.getInstance().addOperationLog("ann", "Ann", "example", "first entry", "session-1");
		OperationLogModule.getInstance().addOperationLog("bob", "Bob", "example", "second entry", "session-2");
		dao.doCommit();
		for (OperationLog log : OperationLogModule.getInstance().getAllLogByType("example"))
			System.out.println("log: " + log.getTime() + " " + log.getUserName() + " " + log.getDetail());
		// The read of the log entries is also closed with a commit.
		dao.doCommit();

		File backup = new File("target/example-backup.zip");
		try (OutputStream out = new FileOutputStream(backup)) {
			dao.backupRepository(out, null);
		}
		System.out.println("backup: " + backup + ", " + backup.length() + " bytes");

		try (ZipFile zip = new ZipFile(backup)) {
			// Reads the backup.xml entry of the zip written just above, so the backup must finish
			// and its stream close before this runs.
			dao.restoreRepository(zip.getInputStream(zip.getEntry("backup.xml")));
		}
		dao.doCommit();
		System.out.println("restored: " + SystemConfigService.getInstance().getValue("EXAMPLE_GREETING"));

		File xls = new File("target/manual-index.xls");
		try (OutputStream out = new FileOutputStream(xls)) {
			dao.exportManualIndex(out);
		}
		System.out.println("manual index: " + xls + ", " + xls.length() + " bytes");
		// System.exit runs the shutdown hook that Framework.start registered, which shuts the DAO
		// layer down and commits.
		System.exit(0);
	}
}
