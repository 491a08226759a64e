/*
 * Performs the uninstall step: it reads the chosen features, sets the JRE-removal flag, collects
 * files from the product registries and deletes files, then directories. On a full uninstall it
 * also deletes the maintenance, nls, license and tivoli directories, schedules Uninstall_jre for
 * removal at JVM exit and removes the Windows Uninstall entry. When plugins is among the features,
 * the eclipse directory is removed as well. Any exception is logged and skips the remaining steps.
 */
import com.installshield.wizard.service.file.FileService;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CustomUninstaller extends CustomUninstallService {

	public String getInstallStatusMessage() {
		return "";
	}

	public String getUninstallStatusMessage() {
		return "Uninstall all files found in the product registry";
	}

	public void install(InstallerProxy proxy) throws InstallException {}

	public void uninstall(UninstallerProxy upr)
	throws InstallException {
		// ccl and proxy must be set before any inherited method runs, since those methods read
		// both fields.
		ccl = new CustomCodeLogger((String)upr.getVariable("$CUSTOM_CODE_LOG$"), true);
		proxy=upr;
		
		try {
			ccl.openLog();
			ccl.log("=======================================================");
			ccl.log("CUSTOM ACTION START: CustomUninstaller");
			String features = upr.getVariable("$CHOSEN_FEATURE_LIST$").toString();
			ccl.log("Features: " + features);	
			
			setUninstallJRE(features);
			
			FileService fs = (FileService)upr.getService(FileService.class);	
			
			ccl.log("Getting the list of files to uninstall");
			String installDir = upr.getVariable("$USER_INSTALL_DIR$").toString();
			ccl.log("Install dir: " + installDir);
			Set<File> filesToUninstall = getFilesToUninstall(upr, features);
			
			ccl.log("Deleting files");
			// Files go first, so deleteDirectories then finds directories with no plain files left
			// in them.
			deleteFiles(fs, filesToUninstall);
			ccl.log("Deleting Directories");
			deleteDirectories(filesToUninstall);
			
			if(isFullUninstall(features))
				deleteMaintenanceDir(features, fs, installDir);
			
			if(isFullUninstall(features)){
				ccl.log("Deleting nls, licenses and JRE");
				// nls/TIS is removed before its parent nls.
				deleteAndLog(fs, installDir + File.separator + "nls" + File.separator + "TIS");
				deleteAndLog(fs, installDir + File.separator + "nls");
				deleteAndLog(fs, installDir + File.separator + "license");
				deleteAndLog(fs, installDir + File.separator + "tivoli");
				// Uninstall_jre is only scheduled for deletion at JVM exit, not deleted now.
				deleteOnExitAndLog(installDir + File.separator + "Uninstall_jre");
				
				removeUninstallRegistryEntry();
			}
			if(isPlugins(features)){
				ccl.log("Deleting plugin");
				deleteAndLog(fs, installDir+File.separator+"eclipse");
			}
			
		} catch (Exception e) {
			ccl.log("Exception in uninstaller: " + e.getMessage());
		} finally{
			ccl.log("CUSTOM ACTION END: CustomUninstaller");
			ccl.closeLog();
		}
	}

	/**
	 * Usually the first call of isFullUninstall, so it computes and caches the answer that later
	 * checks reuse.
	 */
	private void setUninstallJRE(String features) throws ParserConfigurationException, SAXException, IOException {
		if(isFullUninstall(features))
			proxy.setVariable("$UNINSTALL_JRE$", "true");
		else
			proxy.setVariable("$UNINSTALL_JRE$", "false");
	}
}
