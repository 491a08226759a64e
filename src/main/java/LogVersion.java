/*
 * Uninstall action that writes the value of $VERSION_TO_UNINSTALL$ to the log named by
 * $CUSTOM_CODE_LOG$; its install step does nothing and its install status message is empty.
 */
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class LogVersion extends CustomCodeAction {

    @Override
    public String getInstallStatusMessage() {
        return "";
    }

    @Override
    public String getUninstallStatusMessage() {
        return "Logs the version to roll back to";
    }

    @Override
    public void install(InstallerProxy installerproxy) throws InstallException {

    }

    @Override
    public void uninstall(UninstallerProxy uninstallerproxy) throws InstallException {
        // The path comes from $CUSTOM_CODE_LOG$, which PrimeLogger sets during uninstall; the log
        // is opened and closed around this one line.
        CustomCodeLogger ccl = new CustomCodeLogger((String)uninstallerproxy.getVariable("$CUSTOM_CODE_LOG$"), true);
        ccl.openLog();
        String versionToUninstall = (String)uninstallerproxy.getVariable("$VERSION_TO_UNINSTALL$");
        ccl.log("VERSION_TO_UNINSTALL: " + versionToUninstall);
        ccl.closeLog();
    }

}
