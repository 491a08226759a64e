/*
 * On uninstall, tries to delete the maintenance folder under $USER_INSTALL_DIR$; install does
 * nothing.
 */
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class RemoveMaintenanceDirIfEmpty
extends CustomCodeAction
{
  public void uninstall(UninstallerProxy proxy)
    throws InstallException
  {
    String iDir = proxy.getVariable("$USER_INSTALL_DIR$").toString();
    
    File f = new File(iDir + File.separator + "maintenance");
    System.out.println("Trying to remove " + f.getAbsolutePath());
    // File.delete removes a directory only when it is empty, and its result is ignored, so a
    // non-empty folder stays in place with no error.
    f.delete();
  }
  
  public void install(InstallerProxy proxy)
    throws InstallException
  {}
  
  public String getInstallStatusMessage()
  {
    return "";
  }
  
  public String getUninstallStatusMessage()
  {
    return "Remove maintenance dir if empty";
  }
}
