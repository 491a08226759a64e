/*
 * At install time, deletes each directory directly under $USER_INSTALL_DIR$ whose name starts with
 * Uninstall_, along with all its contents; uninstall does nothing.
 */
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class RmUninstallDirs
extends CustomCodeAction
{
  public void uninstall(UninstallerProxy upx)
    throws InstallException
  {}
  
  public void install(InstallerProxy ix)
    throws InstallException
  {
    CustomCodeLogger ccl = new CustomCodeLogger((String)ix.getVariable("$CUSTOM_CODE_LOG$"), true);
    ccl.openLog();
    ccl.log("=======================================================");
    ccl.log("CUSTOM ACTION START: RmUninstallDirs");
    try
    {
      String iDir = ix.getVariable("$USER_INSTALL_DIR$").toString();
      

      File installDirDir = new File(iDir);
      // list returns null when the install directory cannot be read; the resulting
      // NullPointerException is logged by the catch below.
      for (String file : installDirDir.list()) {
        if (file.startsWith("Uninstall_"))
        {
          File f = new File(iDir + File.separator + file);
          // Plain files with an Uninstall_ prefix are left alone.
          if (f.isDirectory()) {
            delete(f);
          }
        }
      }
    }
    catch (Exception e)
    {
      ccl.log("Could not remove previous uninstall dirs: " + e.getMessage());
    }
    finally
    {
      ccl.log("CUSTOM ACTION END: RmUninstallDirs");
      ccl.closeLog();
    }
  }
  
  /**
   * Deletes children depth-first before the directory itself, since File.delete fails on a
   * non-empty directory. Each failure is printed and the walk goes on. A folder whose listing
   * returns null throws, which ends the whole loop in install.
   */
  private void delete(File f)
  {
    for (File file : f.listFiles())
    {
      if (file.isDirectory())
      {
        delete(file);
      }
      else
      {
        System.out.print("Deleting " + file.getAbsolutePath());
        if (!file.delete()) {
          System.out.println("... failed");
        } else {
          System.out.println("... OK");
        }
      }
    }
    System.out.print("Deleting " + f.getAbsolutePath());
    if (!f.delete()) {
      System.out.println("... failed");
    } else {
      System.out.println("... OK");
    }
  }
  
  public String getInstallStatusMessage()
  {
    return "empty";
  }
  
  public String getUninstallStatusMessage()
  {
    return "Remove old uninstallers";
  }
}
