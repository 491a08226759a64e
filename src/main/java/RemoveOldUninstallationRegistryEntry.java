/*
 * At install time, searches the subkeys of the Windows Uninstall registry key for one whose
 * ProductID value equals PRODUCT_KEY. It deletes the first match, which removes that entry from
 * Add/Remove Programs. A search that finds nothing or fails leaves the registry unchanged.
 */
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class RemoveOldUninstallationRegistryEntry
extends CustomCodeAction
{
  /**
   * Compared exactly, case included, with each subkey's ProductID string.
   */
  private static final String PRODUCT_KEY = "762bbbbb-1efa-11b2-b811-fc25a84d5426";
  private CustomCodeLogger ccl;
  
  public void uninstall(UninstallerProxy proxy)
    throws InstallException
  {}
  
  public void install(InstallerProxy proxy)
    throws InstallException
  {
    this.ccl = new CustomCodeLogger((String)proxy.getVariable("$CUSTOM_CODE_LOG$"), true);
    this.ccl.openLog();
    this.ccl.log("=======================================================");
    this.ccl.log("CUSTOM ACTION START: RemoveOldUninstallationRegistryEntry");
    Win32RegistryService registry = (Win32RegistryService)proxy.getService(Win32RegistryService.class);
    try
    {
      String keyToRemove = findUninstallEntry(registry);
      // Null means either no match or a failed lookup; in both cases no key is deleted.
      if (keyToRemove != null)
        registry.deleteKey(4, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall", keyToRemove, false);
    }
    catch (ServiceException e)
    {
      e.printStackTrace();
      return;
    }
    finally
    {
      this.ccl.log("CUSTOM ACTION END: RemoveOldUninstallationRegistryEntry");
      this.ccl.closeLog();
    }
  }
  
  private String findUninstallEntry(Win32RegistryService registry)
  {
    try
    {
      for (String s : registry.getSubkeyNames(4, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"))
      {
        this.ccl.log("Checking " + s);
        // valueExists is checked first, so getStringValue is called only for subkeys that carry a
        // ProductID value.
        if ((registry.valueExists(4, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + s, "ProductID")) && (PRODUCT_KEY
          .equals(registry.getStringValue(4, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + s, "ProductID", false)))) {
          return s;
        }
      }
    }
    catch (ServiceException e) {}
    return null;
  }
  
  public String getInstallStatusMessage()
  {
    return "Remove old uninstallation entry in Add/Remove Programs";
  }
  
  public String getUninstallStatusMessage()
  {
    return "";
  }
}
