/*
 * Decides whether the fixpack version in $PRODUCT_VERSION_NUMBER$ may go over the installed
 * version in $MQAMS_VERSION$. Both strings are split on dots or colons. The rule returns false
 * only when their third parts match and either the installed version has no fourth part or the
 * fixpack's fourth part is higher. Any exception is logged and leaves the result true, for example
 * a version with fewer than three parts, or a fixpack without a fourth part when the installed one
 * has it.
 */
import com.zerog.ia.api.pub.CustomCodeRule;

public class ReleaseNumberDontMatchRule
extends CustomCodeRule
{
  public boolean evaluateRule()
  {
    boolean result = true;
    CustomCodeLogger ccl = new CustomCodeLogger((String)this.ruleProxy.getVariable("$CUSTOM_CODE_LOG$"), true);
    ccl.openLog();
    try
    {
      ccl.log("=======================================================");
      ccl.log("CUSTOM RULE START: ReleaseNumberDontMatchRule");
      String toBeInstalledVersion = (String)this.ruleProxy.getVariable("$PRODUCT_VERSION_NUMBER$");
      String installedVersion = (String)this.ruleProxy.getVariable("$MQAMS_VERSION$");
      
      ccl.log("Fixpack: " + toBeInstalledVersion);
      ccl.log("Installed: " + installedVersion);
      
      // Mapping dots to colons lets a single split handle both separators.
      toBeInstalledVersion = toBeInstalledVersion.replace(".", ":");
      installedVersion = installedVersion.replace(".", ":");
      
      String[] fixpackElems = toBeInstalledVersion.split(":");
      String[] installedElems = installedVersion.split(":");
      
      int fixpackRelease = Integer.parseInt(fixpackElems[2]);
      int installedRelease = Integer.parseInt(installedElems[2]);
      
      ccl.log("CUSTOM RULE END: ReleaseNumberDontMatchRule ends");
      
      boolean doesVersionNumbersDiffer = false;
      boolean noBuildNumber = installedElems.length < 4;
      
      if (fixpackRelease == installedRelease)
      {
        boolean isFixpackBuildAfterInstalledBuild;
        if (!noBuildNumber)
        {
          int fixpackBuild = Integer.parseInt(fixpackElems[3]);
          int installBuild = Integer.parseInt(installedElems[3]);
          isFixpackBuildAfterInstalledBuild = fixpackBuild > installBuild;
        }
        else
        {
          isFixpackBuildAfterInstalledBuild = false;
        }
        doesVersionNumbersDiffer = (noBuildNumber) || (isFixpackBuildAfterInstalledBuild);
      }
      result = !doesVersionNumbersDiffer;
    }
    catch (Throwable e)
    {
      ccl.log(e.toString());
    }
    finally
    {
      ccl.closeLog();
    }
    return result;
  }
}
