/*
 * Tells the uninstaller whether other versions are installed by setting $HAS_MANY_VERSIONS$ from
 * the maintenance directory under the install directory, then logs the value.
 */
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class HasManyVersionsAction extends CustomCodeAction {

	public String getInstallStatusMessage() {
		return "";
	}

	public String getUninstallStatusMessage() {
		return "Fixpack or full uninstallation?";
	}

	public void install(InstallerProxy proxy) throws InstallException {}

	public void uninstall(UninstallerProxy proxy) throws InstallException {
		CustomCodeLogger ccl = new CustomCodeLogger((String)proxy.getVariable("$CUSTOM_CODE_LOG$"), true);
		ccl.openLog();
		ccl.log("=======================================================");
		ccl.log("CUSTOM ACTION START: HasManyVersionsAction");
		
		String installDir = proxy.getVariable("$USER_INSTALL_DIR$").toString();
		// list returns null when maintenance is missing or not a directory, which gives false; an
		// existing but empty maintenance directory still gives true.
		if(new File(installDir + File.separator + "maintenance").list()==null)
			proxy.setVariable("$HAS_MANY_VERSIONS$", "false");
		else
			proxy.setVariable("$HAS_MANY_VERSIONS$", "true");
		ccl.log( proxy.getVariable("$HAS_MANY_VERSIONS$").toString() );
		
		ccl.log("CUSTOM ACTION END: HasManyVersionsAction");
		ccl.closeLog();
		
	}

}
