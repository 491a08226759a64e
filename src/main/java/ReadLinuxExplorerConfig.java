/*
 * Probes fixed Linux paths and the RPM database at install time and records each finding as "true"
 * or "false" in an installer variable. Those variables are $AMS_VERSION_EXISTS$,
 * $MQ_VERSION_EXISTS$, $M0ST_DIR_EXISTS$ and $PLUGIN_VERSION_EXISTS$. Each value is also printed
 * to standard output, and uninstall does nothing.
 */
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class ReadLinuxExplorerConfig
    extends CustomCodeAction
{
    public String getInstallStatusMessage()
    {
        return "Reading the configuration of Linux standalone MQ Explorer";
    }

    public String getUninstallStatusMessage()
    {
        return "";
    }

    public void install(InstallerProxy ip)
        throws InstallException
    {
        ///// Set $AMS_VERSION_EXISTS$
        
        File        amsDir = new File("/opt/ibm/WebSphere/MQAMS");
        
        // The path must exist and be a directory; a plain file at that path gives "false".
        if (((amsDir.exists())) && (amsDir.isDirectory()))
        {
            ip.setVariable("$AMS_VERSION_EXISTS$", "true");
        }
        else
        {
            ip.setVariable("$AMS_VERSION_EXISTS$", "false");
        }
        
System.out.println("$AMS_VERSION_EXISTS$: " + ip.getVariable("$AMS_VERSION_EXISTS$")            );

        ///// Set $MQ_VERSION_EXISTS$
        try
        {
            // Running through sh -c lets the pipe into grep work, and grep -i matches the package
            // name in any letter case.
            Process         command_process = Runtime.getRuntime().exec(new String[] { "sh", "-c", "rpm -qa | grep -i MQSeriesRuntime" });
            BufferedReader  command_output = new BufferedReader(new InputStreamReader(command_process.getInputStream()));
            // Only the first line is read, which is enough to tell a match from none.
            String           command_output_line = command_output.readLine();
            // The process is destroyed right after that first read, without waiting for it to
            // finish.
            command_process.destroy();

            // a matching package prints a line; none prints nothing
            if (command_output_line != null)
            {
                ip.setVariable("$MQ_VERSION_EXISTS$", "true");
            }
            else
            {
                ip.setVariable("$MQ_VERSION_EXISTS$", "false");
            }
        }
        catch(Exception e)
        {
            /////// Something unexpected happened.
            System.out.println("Could not set $MQ_VERSION_EXISTS$\n" + e.getMessage());
        }

        // If the rpm query threw, the variable was not set above, so this prints whatever value it
        // held before.
        System.out.println("$MQ_VERSION_EXISTS$: " + ip.getVariable("$MQ_VERSION_EXISTS$")            );

        ///// Set $M0ST_DIR_EXISTS$

        File        m0stFile = new File("/opt/ibm/WebSphere_MQ_Explorer_V7/bin/strmqcfg");

        // Here strmqcfg must be a regular file, not a directory.
        if (((m0stFile.exists())) && (m0stFile.isFile()))
        {
            ip.setVariable("$M0ST_DIR_EXISTS$", "true");
        }
        else
        {
            ip.setVariable("$M0ST_DIR_EXISTS$", "false");
        }

System.out.println("$M0ST_DIR_EXISTS$: " + ip.getVariable("$M0ST_DIR_EXISTS$"));

        ///// Set $PLUGIN_VERSION_EXISTS$

        File        pluginDir = new File("/opt/ibm/WebSphere/MQAMS_plugin");

        // Same existence-and-directory test as for the AMS folder, applied to the plugin path.
        if ((pluginDir.exists()) && (pluginDir.isDirectory()))
        {
            ip.setVariable("$PLUGIN_VERSION_EXISTS$", "true");
        }
        else
        {
            ip.setVariable("$PLUGIN_VERSION_EXISTS$", "false");
        }

System.out.println("$PLUGIN_VERSION_EXISTS$: " + ip.getVariable("$PLUGIN_VERSION_EXISTS$"));
    }

    public void uninstall(UninstallerProxy up)
        throws InstallException
    {
    }
}
