/*
 * During uninstall, gathers the files that the inherited getFilesToUninstall reports for the
 * chosen features and the main registry file. It keeps any directory named log or trace and
 * deletes the rest through the installer's FileService. It then removes directories and, when
 * isPlugins accepts the feature list, the eclipse folder under the install directory. Every
 * Throwable is logged and printed instead of thrown, and the log is closed in finally.
 */
import com.installshield.wizard.service.file.FileService;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RemoveCurrentVersion
  extends CustomUninstallService
{
  public void install(InstallerProxy proxy)
    throws InstallException
  {}
  
  public void uninstall(UninstallerProxy proxy)
    throws InstallException
  {
    this.ccl = new CustomCodeLogger((String)proxy.getVariable("$CUSTOM_CODE_LOG$"), true);
    this.proxy = proxy;
    try
    {
      this.ccl.openLog();
      this.ccl.log("=======================================================");
      this.ccl.log("CUSTOM ACTION START: RemoveCurrentVersion");
      
      String features = proxy.getVariable("$CHOSEN_INSTALL_FEATURE_LIST$").toString();
      
      this.ccl.log("Features: " + features);
      
      FileService fileService = (FileService)proxy.getService(FileService.class);
      List<File> registryFiles = new ArrayList<>();
      registryFiles.add(getMainRegistryFile(proxy));
      Set<File> uninstalledFiles = getFilesToUninstall(proxy, features, registryFiles);
      
      // Matches are collected first and removed in a second loop, since removing from the HashSet
      // inside its own for-each loop would throw ConcurrentModificationException.
      Set<File> dontDeleteDirs = new HashSet<>();
      for (File f : uninstalledFiles) {
        if ((f.isDirectory()) && ((f.getName().equals("log")) || (f.getName().equals("trace")))) {
          dontDeleteDirs.add(f);
        }
      }
      for (File dir : dontDeleteDirs)
      {
        this.ccl.log("Un-deleting " + dir.getAbsolutePath());
        uninstalledFiles.remove(dir);
      }
      deleteFiles(fileService, uninstalledFiles);
      
      this.ccl.log("Deleting Directories");
      // Gets the same set that was passed to deleteFiles, so the kept log and trace directories
      // are left out of both.
      deleteDirectories(uninstalledFiles);
      if (isPlugins(features))
      {
        String iDir = proxy.getVariable("$USER_INSTALL_DIR$").toString();
        forceDeleteDirectory(iDir + File.separator + "eclipse");
      }
    }
    catch (Throwable e)
    {
      this.ccl.log(e.toString());
      e.printStackTrace();
    }
    finally
    {
      this.ccl.log("CUSTOM ACTION END: RemoveCurrentVersion");
      this.ccl.closeLog();
    }
  }
  
  public String getInstallStatusMessage()
  {
    return "";
  }
  
  public String getUninstallStatusMessage()
  {
    return "Uninstall all files found in the product registry";
  }
}
