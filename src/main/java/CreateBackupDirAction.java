/*
 * Creates the backup folder <install dir>/maintenance/<previous version>, with any missing
 * parents, and throws FatalInstallException when it cannot be made. The log is closed in finally
 * whether or not that happens.
 */
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class CreateBackupDirAction extends CustomCodeAction
{

    @Override
    public String getInstallStatusMessage()
    {
        return "Creates backup directory structure";
    }

    @Override
    public String getUninstallStatusMessage()
    {
        return "";
    }

    @Override
    public void install(InstallerProxy ip) throws InstallException
    {
        CustomCodeLogger ccl = new CustomCodeLogger((String) ip.getVariable("$CUSTOM_CODE_LOG$"), true);
        ccl.openLog();
        ccl.log("=======================================================");
        ccl.log("CUSTOM ACTION START: CreateBackupDirAction");

        try
        {
            // With install dir C:\App and previous version 7.0.1, the path is
            // C:\App\maintenance\7.0.1 on Windows. A null variable makes toString throw, which
            // propagates after finally closes the log.
            String maintenancePath = ip.getVariable("$USER_INSTALL_DIR$").toString() + File.separator + "maintenance";
            String previousVersion = ip.getVariable("$PREVIOUS_VERSION$").toString();

            maintenancePath += File.separator + previousVersion;

            File maintenance = new File(maintenancePath);

            // An existing folder is reused; mkdirs returning false only matters when the folder is
            // missing.
            if (!maintenance.exists())
            {
                if (!maintenance.mkdirs())
                    throw new FatalInstallException("Could not create backup folder.");
            }

        }
        finally
        {
            ccl.log("CUSTOM ACTION END: CreateBackupDirAction");
            ccl.closeLog();
        }

    }

    @Override
    public void uninstall(UninstallerProxy up) throws InstallException
    {
    }

}
