/*
 * Picks a log file in the JVM temp directory and stores its path in $CUSTOM_CODE_LOG$ for the
 * other custom steps to open. It also writes a first line there, with separate file names for
 * install and uninstall.
 */
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class PrimeLogger extends CustomCodeAction {

	String installLogFile = "MQ_Advanced_Message_Security_701_install.log";
	String uninstallLogFile = "MQ_Advanced_Message_Security_701_uninstall.log";
	boolean logging = false;
	/**
	 * Read once per instance; the methods append a trailing separator to this field in place, so a
	 * repeated call finds it already there and adds no second one.
	 */
	String tempDir = System.getProperty("java.io.tmpdir");

	@Override
	public void install(InstallerProxy installerproxy) throws InstallException {
		File tmpDirFile = new File(tempDir);
		// When the temp path is missing or not a directory, $CUSTOM_CODE_LOG$ is left unset and no
		// file is written.
		if (tmpDirFile.exists() && tmpDirFile.isDirectory()) {
			if (!tempDir.endsWith("/"))
				tempDir = tempDir.concat("/");
			String iLogFile = tempDir.concat(installLogFile);
			installerproxy.setVariable("$CUSTOM_CODE_LOG$", iLogFile);
			CustomCodeLogger currentLog = new CustomCodeLogger(iLogFile, false);
			currentLog.openLog();
			currentLog.log("install log created");
			currentLog.closeLog();
		}
	}

	@Override
	public void uninstall(UninstallerProxy uninstallerproxy) throws InstallException {
		File tmpDirFile = new File(tempDir);
		if (tmpDirFile.exists() && tmpDirFile.isDirectory()) {
			// Unlike install, this tests and appends the platform File.separator.
			if (!tempDir.endsWith(File.separator))
				tempDir = tempDir.concat(File.separator);
			String uLogFile = tempDir.concat(uninstallLogFile);
			uninstallerproxy.setVariable("$CUSTOM_CODE_LOG$", uLogFile);
			CustomCodeLogger currentLog = new CustomCodeLogger(uLogFile, false);
			currentLog.openLog();
			currentLog.log("uninstall log created");
			currentLog.closeLog();
		}
	}

	@Override
	public String getInstallStatusMessage() {
		return "Opening Installation Log";
	}

	@Override
	public String getUninstallStatusMessage() {
		return "Opening Uninstall Log";
	}
}
