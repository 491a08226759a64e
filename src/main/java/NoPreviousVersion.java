/*
 * Rule that is true when the Version value under the key in keyString cannot be read from the
 * registry, and false when it can.
 */
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;
import com.zerog.ia.api.pub.CustomCodeRule;

public class NoPreviousVersion
		extends CustomCodeRule
{

	public boolean evaluateRule()
	{
		// create new ccl writing to $CUSTOM_CODE_LOG$
		CustomCodeLogger ccl = new CustomCodeLogger((String) ruleProxy.getVariable("$CUSTOM_CODE_LOG$"), true);
		// open the log file
		ccl.openLog();
		ccl.log("=======================================================");
		ccl.log("CUSTOM RULE START: NoPreviousVersion");

		Win32RegistryService registry = (Win32RegistryService) ruleProxy.getService(Win32RegistryService.class);
		String keyString = "SOFTWARE\\IBM\\WebSphere MQ Advanced Message Security\\CurrentVersion";
		try
		{
			// Any value that reads without an exception, whatever its content, leads to false.
			String version = registry.getStringValue(4, keyString, "Version", true);
			ccl.log("From reg: " + version);
		}
		catch (ServiceException e)
		{
			ccl.log("Could not read registry. No key, no previous MQ AMS");
			// if there is no key, there is no previous installation.
			return true;
		}
		finally
		{
			// Runs before either return, so the closing log line is written on both paths.
			ccl.log("CUSTOM RULE END: NoPreviousVersion");
			ccl.closeLog();
		}
		return false;

	}
}
