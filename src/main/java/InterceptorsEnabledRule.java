/*
 * Decides whether interceptor components are already enabled on a Windows MQ setup. It returns
 * true from evaluateRule when any check finds one, and fills the matching $..._STRING$ installer
 * variables with boilerplate text. evaluateRule runs six checks in a fixed order, each probing
 * files, the registry or the output of dspmq.exe and amqmdain.exe. Those commands run through
 * runCommand, which leaves their output in the shared vOutput and vError vectors for the caller to
 * scan. The two server checks share qmgrsEnabled and gathered, and getInstallations reads the
 * registry once and caches the install paths for every later check.
 */
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;
import com.zerog.ia.api.pub.CustomCodeRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class InterceptorsEnabledRule extends CustomCodeRule
{
	// use a single instance of CustomCodelogger for use in all methods.
	CustomCodeLogger		ccl						= null;
	/**
	 * Install directory read from $MQINSTALLDIR$ in evaluateRule; every check builds paths and
	 * command names from it, so the checks only make sense after it is set.
	 */
	String					MQINSTALLDIR			= null;
	/**
	 * Queue managers found enabled, each entry appended as "\n- NAME", so an empty string means
	 * none. areServerInterceptorsEnabled resets it, and areServer71InterceptorsEnabled appends to
	 * it without resetting.
	 */
	String					qmgrsEnabled			= null;
	/**
	 * Names already appended to qmgrsEnabled, so a queue manager matched by both server checks is
	 * listed only once.
	 */
	Set<String>				gathered				= new HashSet<String>();
	/**
	 * FilePath values from the installation registry keys; null until getInstallations first runs,
	 * then kept for the life of the object even if empty.
	 */
	private List<String>	installations;

	/**
	 * Every check runs even after one has matched, so each matching $..._STRING$ variable gets
	 * set; the result is true when at least one check matched.
	 */
	public boolean evaluateRule()
	{
		// create new ccl
		ccl = new CustomCodeLogger((String) ruleProxy.getVariable("$CUSTOM_CODE_LOG$"), true);
		ccl.openLog();

		ccl.log("=======================================================");
		ccl.log("CUSTOM RULE START: InterceptorsEnabledRule");

		boolean installInterceptors = false;

		try
		{
			// Reset before checking so a repeated evaluation cannot show text from an earlier run.
			ruleProxy.setVariable("$PLUGIN_STRING$", "");
			ruleProxy.setVariable("$CLIENT_STRING$", "");
			ruleProxy.setVariable("$JAVA_STRING$", "");
			ruleProxy.setVariable("$WILDCARD_STRING$", "");
			ruleProxy.setVariable("$SERVERS_STRING$", "");

			// Only the exact text "true" leads into the checks; any other value skips them all and
			// the rule returns false.
			String MQ_EXISTS = (String) ruleProxy.getVariable("$MQINSTALLDIR_EXISTS$");
			ccl.log("$MQINSTALLDIR_EXISTS$ = " + MQ_EXISTS);

			if (MQ_EXISTS.equals("true"))
			{
				ccl.log("WebSphere MQ is installed, checking if interceptors are enabled.");
				MQINSTALLDIR = (String) ruleProxy.getVariable("$MQINSTALLDIR$");
				ccl.log("$MQINSTALLDIR$=" + MQINSTALLDIR);

				ccl.log("-------------------------------------------------------");

				// java interceptor
				if (isJavaInterceptorEnabled())
				{
					ccl.log("WARNING: Java interceptor is *ENABLED*");
					installInterceptors = true;
					ruleProxy.setVariable("$JAVA_STRING$", (String) ruleProxy.getVariable("$NLS_JAVA_BOILERPLATE$"));
				}

				ccl.log("-------------------------------------------------------");

				// client interceptor
				if (isClientInterceptorEnabled())
				{
					ccl.log("WARNING: Client interceptor is *ENABLED*");
					installInterceptors = true;
					ruleProxy.setVariable("$CLIENT_STRING$", (String) ruleProxy.getVariable("$NLS_CLIENT_BOILERPLATE$"));
				}

				ccl.log("-------------------------------------------------------");

				// wildcard server interceptor
				if (isWildcardServerInterceptorEnabled())
				{
					ccl.log("WARNING: Server Wildcard interceptor is *ENABLED*");
					installInterceptors = true;
					ruleProxy.setVariable("$WILDCARD_STRING$", (String) ruleProxy.getVariable("$NLS_WILDCARD_BOILERPLATE$"));
				}

				ccl.log("-------------------------------------------------------");

				// server interceptors
				if (areServerInterceptorsEnabled())
				{
					ccl.log("WARNING: Server interceptor(s) are *ENABLED*");
					installInterceptors = true;
					// The boilerplate is followed directly by the list, e.g. boilerplate then "\n-
					// QM1\n- QM2".
					ruleProxy.setVariable("$SERVERS_STRING$", ((String) ruleProxy.getVariable("$NLS_SERVERS_BOILERPLATE$")).concat(qmgrsEnabled));
				}

				ccl.log("-------------------------------------------------------");

				// server interceptors for 7.1
				if (areServer71InterceptorsEnabled())
				{
					ccl.log("WARNING: Server interceptor(s) are *ENABLED*");
					installInterceptors = true;
					ruleProxy.setVariable("$SERVERS_STRING$", ((String) ruleProxy.getVariable("$NLS_SERVERS_BOILERPLATE$")).concat(qmgrsEnabled));
				}

				ccl.log("-------------------------------------------------------");

				// Plugin
				if (isPluginEnabled())
				{
					ccl.log("WARNING: Plugin is *ENABLED*");
					installInterceptors = true;
					ruleProxy.setVariable("$PLUGIN_STRING$", (String) ruleProxy.getVariable("$NLS_PLUGIN_BOILERPLATE$"));
				}

				ccl.log("-------------------------------------------------------");

			}
			else
			{
				ccl.log("WebSphere MQ NOT installed, no sense checking if interceptors are enabled.");
			}
		}
		finally
		{
			// Runs whether or not a check throws, so the log is closed before the result is
			// returned.
			ccl.log("CUSTOM ACTION END: InterceptorsEnabledRule ends");
			ccl.closeLog();
		}

		if (installInterceptors)
		{
			return true;
		}
		else
		{
			return false;

		}

	}

	boolean isPluginEnabled()
	{
		// Returns true at the first installation whose MQExplorer links folder holds the plugin
		// link file; with no installations found, no path is checked and the result is false.
		ccl.log("Checking Plugins");

		for (String installation : getInstallations())
		{
			File plugin = new File(installation + "\\MQExplorer\\eclipse\\links\\com.ibm.explorer.mqams-plugins.link");
			ccl.log("Checking " + plugin.getAbsolutePath());
			if (plugin.exists())
			{
				ccl.log("Plugin enabled");
				ccl.log("com.ibm.explorer.mqams-plugins.link exists at " + installation + "\\MQExplorer" + "\\eclipse\\links");
				ccl.log("Plugin check returns true (enabled)");
				return true;
			}
		}

		ccl.log("com.ibm.explorer.mqams-plugins.link does not exist in any 7.1 location.");
		ccl.log("Plugin check returns false (disabled)");
		return false;
	}

	boolean areServer71InterceptorsEnabled()
	{
		// Lists queue managers with dspmq.exe from the MQ install directory. It then asks the
		// amqmdain.exe of each registered installation for that queue manager's ApiExitLocal\mqs
		// stanza, and any output line containing mqseinit marks it enabled.
		ccl.log("Check *SERVER* interceptor for 7.1");

		runCommand(new String[] { MQINSTALLDIR + "/bin/dspmq.exe" });
		logResults();
		// The for-each holds the dspmq vector it started with; the runCommand calls inside assign
		// new vectors to vOutput without disturbing this loop.
		for (String str : vOutput)
		{

			// parse line of the form: QMNAME(when) ...
			if ((str.indexOf("(") != -1) && (str.indexOf(")") != -1) && (str.indexOf(")") >= str.indexOf("(")))
			{
				// For a line "QMNAME(QM1) STATUS(Running)" the first "(" and the first ")" enclose
				// "QM1". A line lacking either bracket, or with ")" before "(", goes to the
				// parse-error branch instead.
				String qmgrName = str.substring(str.indexOf("(") + 1, str.indexOf(")"));
				ccl.log("");
				ccl.log("found QMGR: " + qmgrName);
				boolean interceptorEnabled = false;
				// check this queue manager with each installation
				for (String installation : getInstallations())
				{
					ccl.log("Trying QMgr " + qmgrName + " with installation at " + installation);
					// check mqse
					runCommand(new String[] { installation + "\\bin\\amqmdain.exe", "reg", qmgrName, "-c", "display", "-s", "ApiExitLocal\\mqs", "-v", "*" });
					logResults();
					for (String str2 : vOutput)
					{
						if (str2.indexOf("mqseinit") != -1)
						{
							interceptorEnabled = true;
						}
					}
				}

				// A name already gathered by the earlier check falls to the else branch and is
				// logged as not enabled, though it stays in the list.
				if (interceptorEnabled && !gathered.contains(qmgrName))
				{
					ccl.log("queue manager " + qmgrName + " has interceptor enabled");
					qmgrsEnabled = qmgrsEnabled.concat("\n- ").concat(qmgrName);
					gathered.add(qmgrName);
				}
				else
				{
					ccl.log("queue manager " + qmgrName + " does not have interceptor enabled");
				}
			}
			else
			{
				ccl.log("***ERROR parsing dspmq line:");
				ccl.log(">>" + str);
			}
		}

		ccl.log("");

		// The test covers the whole shared list, including entries added by
		// areServerInterceptorsEnabled.
		if (qmgrsEnabled.equals(""))
		{
			ccl.log("Server interceptor for 7.1 check returns false (no qmgrs enabled)");
			return false;
		}
		else
		{
			ccl.log("Server interceptor for 7.1 check returns true (some qmgrs are enabled)");
			return true;
		}
	}

	// java interceptor: com.ibm.mq.ese.jar under java\lib of MQINSTALLDIR or of a 7.1 installation
	boolean isJavaInterceptorEnabled()
	{
		// The first pair of log lines reports disabled before the installation paths are tried, so
		// an enabled line can still follow in the same log.
		ccl.log("Check *JAVA* interceptor");

		File mqamsJar = new File(MQINSTALLDIR + "/java/lib/com.ibm.mq.ese.jar");
		if (mqamsJar.exists())
		{
			ccl.log("Java interceptor enabled");
			ccl.log("com.ibm.mq.ese.jar exists");
			ccl.log("Java interceptor check returns true (enabled)");
			return true;
		}
		ccl.log("com.ibm.mq.ese.jar does not exist");
		ccl.log("Java interceptor check returns false (disabled)");

		ccl.log("Checking 7.1 installations");
		for (String installation : getInstallations())
		{
			File jar = new File(installation + "\\java\\lib\\com.ibm.mq.ese.jar");
			ccl.log("Checking " + jar.getAbsolutePath());
			if (jar.exists())
			{
				ccl.log("Java interceptor enabled");
				ccl.log("com.ibm.mq.ese.jar exists at " + installation + "\\java\\lib" + "\\com.ibm.mq.ese.jar");
				ccl.log("Java interceptor check returns true (enabled)");
				return true;
			}
		}

		ccl.log("com.ibm.mq.ese.jar does not exist in any 7.1 location.");
		ccl.log("Java interceptor check returns false (disabled)");
		return false;
	}

	private String[] getInstallations()
	{
		// The registry is read only on the first call; a ServiceException keeps whatever paths
		// were added before it, and later calls reuse that cached list.
		if (installations == null)
		{
			installations = new ArrayList<String>();
			Win32RegistryService registryService = (Win32RegistryService) ruleProxy.getService(Win32RegistryService.class);
			try
			{
				for (String key : registryService.getSubkeyNames(4, "SOFTWARE\\IBM\\WebSphere MQ\\Installation"))
				{
					String filePath = registryService.getStringValue(4, "SOFTWARE\\IBM\\WebSphere MQ\\Installation\\" + key, "FilePath",
							true);
					installations.add(filePath);
				}
			}
			catch (ServiceException e)
			{
				// do nothing
			}
		}
		// Each call returns a new array built from the cached list.
		return installations.toArray(new String[0]);
	}

	//client interceptor: mqic.dll vs origmqic.dll
	boolean isClientInterceptorEnabled()
	{
		// When origmqic.dll is present, mqic.dll must differ from it byte for byte to count as
		// enabled, and identical files count as disabled. Only when origmqic.dll is absent does it
		// search mqclient.ini under the registry WorkPath for an uncommented mqseinit line.
		ccl.log("Check *CLIENT* interceptor");

		File mqicDLL = new File(MQINSTALLDIR + "/bin/mqic.dll");
		File origmqicDLL = new File(MQINSTALLDIR + "/bin/origmqic.dll");

		if (origmqicDLL.exists())
		{
			ccl.log("origmqic.dll is present");
			if (mqicDLL.exists())
			{

				if (filesMatch(mqicDLL, origmqicDLL))
				{
					ccl.log("Client interceptor manually disabled");
					ccl.log("Client interceptor check returns false (not enabled)");
					return false;
				}
				else
				{
					ccl.log("Client interceptor enabled");
					ccl.log("Client interceptor check returns true (enabled)");
					return true;
				}
			}
			else
			{
				ccl.log("***ERROR mqic.dll is not present");
				ccl.log("mqic.dll is not present so you clearly don't have client interceptor enabled.");
				return false;
			}
		}
		else
		{
			ccl.log("origmqic.dll is not present");
			ccl.log("Client interceptor check returns false (not enabled)");

			ccl.log("Checking for 7.1 mqclient.ini file entry");
			//check the mqclient.ini for the AMS client entry
			try
			{
				// A ServiceException here skips the file search and the method ends with false.
				String workPath = ((Win32RegistryService) ruleProxy.getService(Win32RegistryService.class)).getStringValue(4,
						"SOFTWARE\\IBM\\WebSphere MQ", "WorkPath", true);
				File mqclientFile = new File(workPath + "\\mqclient.ini");
				ccl.log("mqclient.ini supposed to be located at " + mqclientFile);

				if (mqclientFile.exists())
				{
					ccl.log("mqclient.ini file found");

					FileReader fr = new FileReader(mqclientFile);
					BufferedReader mqclientReader = new BufferedReader(fr);

					// Look for an uncommented mqseinit entry in mqclient.ini
					String line;
					while ((line = mqclientReader.readLine()) != null)
					{
						// Lower-casing makes the match case-insensitive, e.g. "MQSEINIT" matches.
						// A line whose first non-blank character is # is treated as commented out.
						line = line.toLowerCase();
						if (line.contains("mqseinit") && !line.trim().startsWith("#"))
						{
							ccl.log("Client interceptor for 7.1 enabled!");
							mqclientReader.close();
							return true;
						}
					}
					mqclientReader.close();
					ccl.log("mqclient.ini file does not contain interceptor entry (or it's commented out).");
				}
				else
				{
					ccl.log("mqclient.ini not found");
				}
			}
			catch (ServiceException e)
			{
				ccl.log("SERVICE EXCEPTION: " + e);
			}
			catch (FileNotFoundException e)
			{
				// not likely
				ccl.log("FILE NOT FOUND " + e);
			}
			catch (IOException e)
			{
				ccl.log("IO EXCEPTION " + e);
			}

			// A missing file, no matching line or any caught exception all end here with false.
			return false;
		}
	}

	boolean areServerInterceptorsEnabled()
	{
		ccl.log("Check *SERVER* interceptor");
		// Clearing both shared fields here is what lets areServer71InterceptorsEnabled append to a
		// fresh list.
		qmgrsEnabled = "";
		gathered.clear();

		// Each dspmq queue manager is checked with amqmdain.exe from the MQ install directory for
		// both the ApiExitLocal\mqs and ApiExitLocal\mqams stanzas; mqseinit in either output
		// marks it enabled.
		runCommand(new String[] { MQINSTALLDIR + "/bin/dspmq.exe" });
		logResults();
		for (String str : vOutput)
		{
			//parse line of the form: QMNAME(when) ...
			if ((str.indexOf("(") != -1) && (str.indexOf(")") != -1) && (str.indexOf(")") >= str.indexOf("(")))
			{
				String qmgrName = str.substring(str.indexOf("(") + 1, str.indexOf(")"));
				ccl.log("");
				ccl.log("found QMGR: " + qmgrName);
				boolean interceptorEnabled = false;

				//check mqse
				runCommand(new String[] { MQINSTALLDIR + "\\bin\\amqmdain.exe", "reg", qmgrName, "-c", "display", "-s", "ApiExitLocal\\mqs", "-v", "*" });
				logResults();

				// vOutput holds only the mqs stanza output at this point and the next runCommand
				// replaces it, so it has to be scanned here.
				for (String str2 : vOutput)
				{
					if (str2.indexOf("mqseinit") != -1)
					{
						interceptorEnabled = true;
					}
				}

				//check mqams
				runCommand(new String[] { MQINSTALLDIR + "\\bin\\amqmdain.exe", "reg", qmgrName, "-c", "display", "-s", "ApiExitLocal\\mqams", "-v", "*" });
				logResults();

				for (String str2 : vOutput)
				{
					if (str2.indexOf("mqseinit") != -1)
					{
						interceptorEnabled = true;
					}
				}

				if (interceptorEnabled && !gathered.contains(qmgrName))
				{
					ccl.log("queue manager " + qmgrName + " has interceptor enabled");
					qmgrsEnabled = qmgrsEnabled.concat("\n- ").concat(qmgrName);
					gathered.add(qmgrName);
				}
				else
				{
					ccl.log("queue manager " + qmgrName + " does not have interceptor enabled");
				}
			}
			else
			{
				ccl.log("***ERROR parsing dspmq line:");
				ccl.log(">>" + str);
			}
		}

		ccl.log("");

		if (qmgrsEnabled.equals(""))
		{
			ccl.log("Server interceptor check returns false (no qmgrs enabled)");
			return false;
		}
		else
		{
			ccl.log("Server interceptor check returns true (some qmgrs are enabled)");
			return true;
		}
	}

	boolean isWildcardServerInterceptorEnabled()
	{
		ccl.log("Check *WILDCARD SERVER* interceptor");
		boolean interceptorEnabled = false;

		// Passing "*" instead of a queue manager name queries the ApiExitCommon stanzas; mqseinit
		// in the mqs or mqams output counts as enabled for all queue managers.
		runCommand(new String[] { MQINSTALLDIR + "\\bin\\amqmdain.exe", "reg", "*", "-c", "display", "-s", "ApiExitCommon\\mqs", "-v", "*" });
		logResults();
		for (String str : vOutput)
		{
			if (str.indexOf("mqseinit") != -1)
			{
				interceptorEnabled = true;
			}
		}

		runCommand(new String[] { MQINSTALLDIR + "\\bin\\amqmdain.exe", "reg", "*", "-c", "display", "-s", "ApiExitCommon\\mqams", "-v", "*" });
		logResults();
		for (String str : vOutput)
		{
			if (str.indexOf("mqseinit") != -1)
			{
				interceptorEnabled = true;
			}
		}

		if (interceptorEnabled)
		{
			ccl.log("ApiExitCommon *ENABLED*.  All qmgrs are enabled");
			return true;
		}
		else
		{
			ccl.log("ApiExitCommon not enabled.  Qmgrs may still be enabled locally.");
			return false;
		}
	}

	void runCommand(String[] cmd)
	{
		// Fresh vectors on each call mean callers see only this command's lines; after an
		// IOException they hold whatever was read before it, possibly nothing.
		vOutput = new Vector<String>();
		vError = new Vector<String>();
		Process p = null;
		BufferedReader stdInput = null;
		BufferedReader stdError = null;
		String s = null;
		String cmdString = "";
		for (String str : cmd)
		{
			// The space-joined string is only for the log; exec receives the array, so arguments
			// such as "ApiExitLocal\mqs" or "*" reach the program unsplit.
			cmdString = cmdString.concat(str).concat(" ");
		}
		ccl.log("command: " + cmdString);
		try
		{
			p = Runtime.getRuntime().exec(cmd);
			stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			s = null;
			// Standard output is read to its end before any of standard error is read.
			while ((s = stdInput.readLine()) != null)
			{
				vOutput.add(s);
			}
			while ((s = stdError.readLine()) != null)
			{
				vError.add(s);
			}
		}
		catch (IOException e)
		{
			ccl.log("Error " + e.toString());
		}
		finally
		{
			// releases the process and its pipes
			if (p != null)
				p.destroy();
		}
	}

	void logResults()
	{
		// Logs the latest command's lines with OUT: and ERR: prefixes; it needs runCommand to have
		// set both vectors first.
		for (String str : vOutput)
		{
			ccl.log("OUT: " + str);
		}
		for (String str : vError)
		{
			ccl.log("ERR: " + str);
		}
	}

	/*
	 * Compares two files byte by byte.
	 * Returns true if they have the same length
	 * and the same content, false otherwise.
	 */
	private boolean filesMatch(File f1, File f2)
	{
		FileInputStream stream1 = null;
		FileInputStream stream2 = null;

		int byte1 = 0;
		int byte2 = 0;

		boolean result = true;

		ccl.log("comparing " + f1.toString() + " and " + f2.toString());

		// Different lengths return false without opening either file.
		if (f1.length() != f2.length())
		{
			ccl.log("files are of different length");
			return false;
		}

		ccl.log("files are of same length");

		try
		{
			stream1 = new FileInputStream(f1);
			stream2 = new FileInputStream(f2);
		}
		catch (FileNotFoundException fnfe)
		{
			ccl.log("***ERROR should never get here - on of the mqic files was not found");
			return false;
		}

		try
		{
			// With equal lengths, both streams reach -1 on the same read. For example, two 3-byte
			// files take four reads; the fourth gives -1 on both, which compares equal and ends
			// the loop with true.
			while ((byte1 != -1) && (byte2 != -1))
			{
				byte1 = stream1.read();
				byte2 = stream2.read();

				if (byte1 != byte2)
				{
					ccl.log("files are not the same (byte compare fails)");
					result = false;
					break;
				}
			}
			stream1.close();
			stream2.close();
		}
		catch (IOException ioe)
		{
			ccl.log("***ERROR Exception thrown in file comparison");
			result = false;
		}

		return result;
	}

	/**
	 * Output and error lines of the most recent runCommand; each call replaces both vectors, so
	 * readers must scan them before the next command runs.
	 */
	Vector<String>	vOutput					= null;
	Vector<String>	vError					= null;
}
