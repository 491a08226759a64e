/*
 * Decides whether a fix pack may be installed over the installed version, comparing the numeric
 * parts of the two version strings, which may be separated by dots or colons. The rule returns
 * true to block the install, and also returns true on any exception.
 */
import com.zerog.ia.api.pub.CustomCodeRule;

public class CanBeInstalled extends CustomCodeRule
{
    public boolean evaluateRule() {
        CustomCodeLogger ccl = new CustomCodeLogger((String) ruleProxy.getVariable("$CUSTOM_CODE_LOG$"), true);
        ccl.openLog();
        try {
            ccl.log("=======================================================");
            ccl.log("CUSTOM RULE START: CanBeInstalled");
            String fixPackVersion = (String) ruleProxy.getVariable("$PRODUCT_VERSION_NUMBER$");
            String installedVersion = (String) ruleProxy.getVariable("$MQAMS_VERSION$");
            ccl.log("Fixpack: " + fixPackVersion);
            ccl.log("Installed: " + installedVersion);
            boolean resFixpack = cannotBeInstalled(fixPackVersion, installedVersion);
            ccl.log("Can't it? " + resFixpack);

            if (resFixpack)
                return true;
            return false;
        } catch (Throwable t) {
            // Any failure in parsing or comparing, such as a non-numeric part or a version with
            // fewer than three parts, is logged and blocks the installation.
            ccl.log(t.toString());
            return true;
        } finally {
            ccl.log("CUSTOM RULE END: CanBeInstalled");
            ccl.closeLog();
        }
    }

    boolean cannotBeInstalled(String one, String two)
    {
        // No installed version means a fresh install, which is always allowed.
        if (two == null || two.equals(""))
        {
            return false;
        }

        if (one.equals(two))
        {
            // same version, cannot be installed as same version
            return true;
        }

        // use a single separator for all version parts
        one = one.replace(".", ":");
        two = two.replace(".", ":");

        String[] sone = one.split(":");
        String[] stwo = two.split(":");

        int[] vone = new int[sone.length];
        int[] vtwo = new int[stwo.length];

        for (int i = 0; i < sone.length; i++)
        {
            vone[i] = Integer.parseInt(sone[i]);
        }

        for (int i = 0; i < stwo.length; i++)
        {
            vtwo[i] = Integer.parseInt(stwo[i]);
        }

        // The first differing part among the first three decides; both versions must have at least
        // three parts or indexing throws.
        for (int i = 0; i < 3; i++)
        {
            if (vone[i] > vtwo[i])
            {
                // this is an upgrade, allow installation
                return false;
            }

            if (vone[i] < vtwo[i])
            {
                // this is a downgrade, disallow installation
                return true;
            }
        }

        // we're on the same major.minor.fix, so differentiate on the fourth level (none installed counts as 0)
        if (vone.length == 4 && vone[3] > (vtwo.length == 4 ? vtwo[3] : 0))
            return false;
        return true;
    }

}
