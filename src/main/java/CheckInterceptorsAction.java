/*
 * At uninstall, when MQ is reported installed, runs a chain of file, registry and command-line
 * checks for the Java, client, wildcard server, per-queue-manager server and Explorer plugin
 * pieces. For each one found it fills an installer variable with its boilerplate text, then sets
 * $INTERCEPTOR_ENABLED$. The checks share state: runCommand overwrites vOutput and vError, which
 * logResults and the caller read before the next command, and the registered installation list is
 * read from the registry once and cached. areServerInterceptorsEnabled resets qmgrsEnabled and
 * gathered, which areServer71InterceptorsEnabled then extends, so their call order matters.
 */
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class CheckInterceptorsAction extends CustomCodeAction
{
	/**
	 * Standard output and error lines of the latest runCommand; each call replaces both, so a
	 * caller must scan them before starting another command.
	 */
	Vector<String> vOutput = null;
	Vector<String> vError = null;
	/**
	 * Created in uninstall; every check logs through it, so none may run before uninstall has set
	 * it.
	 */
	CustomCodeLogger ccl = null;
	UninstallerProxy uninstallerProxy = null;
	String MQSERIES_INSTALLED = null;
	String MQINSTALLDIR = null;
	/**
	 * List of queue managers with an interceptor, appended to the servers boilerplate; each hit
	 * adds a line break, "- " and the name, so two hits give two such lines.
	 */
	String qmgrsEnabled = null;
	/**
	 * Names already added to qmgrsEnabled, so the 7.1 pass does not list a queue manager that the
	 * first server pass already found.
	 */
	Set<String> gathered = new HashSet<>();

    /* List of 7.1 - Like install directories */
    private List<String> installations;


	/**
	 * Nothing happens at install; all checks run only from uninstall.
	 */
	public void install(InstallerProxy ip) throws InstallException {
	
	}
	
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException
	{
		this.uninstallerProxy = uninstallerProxy;
		ccl = new CustomCodeLogger((String) this.uninstallerProxy .getVariable("$CUSTOM_CODE_LOG$"), true);

		ccl.openLog();
		ccl.log("=======================================================");
		ccl.log("CUSTOM RULE START: CheckInterceptorsAction");
	
		// Defaults are written first so that every check which finds nothing leaves empty text and
		// a false flag behind.
		this.uninstallerProxy.setVariable("$INTERCEPTOR_ENABLED$", "false");
		this.uninstallerProxy.setVariable("$PLUGIN_STRING$", "");
		this.uninstallerProxy.setVariable("$CLIENT_STRING$", "");
		this.uninstallerProxy.setVariable("$JAVA_STRING$", "");
		this.uninstallerProxy.setVariable("$WILDCARD_STRING$", "");
		this.uninstallerProxy.setVariable("$SERVERS_STRING$", "");

		MQSERIES_INSTALLED = (String) this.uninstallerProxy.getVariable("$MQSERIES_INSTALLED$");
		ccl.log("$MQSERIES_INSTALLED$=" + MQSERIES_INSTALLED);
		
		// Only the exact string "true" starts the checks; the variable must be set, since equals
		// is called on it.
		if (MQSERIES_INSTALLED.equals("true"))
		{
			ccl.log("WebSphere MQ is installed, checking if interceptors are enabled.");
			
			// get the MQINSTALLDIR variable
			MQINSTALLDIR = (String) this.uninstallerProxy.getVariable("$MQINSTALLDIR$");
			ccl.log("$MQINSTALLDIR$=" + MQINSTALLDIR);
			
			// Any check that fires sets this to "true"; the checks never reset it, so one hit is
			// enough.
			String TF="false";

			ccl.log("-------------------------------------------------------");
			if(isJavaInterceptorEnabled()){
				ccl.log("WARNING: Java interceptor is *ENABLED*");
				TF="true";
				this.uninstallerProxy.setVariable("$JAVA_STRING$", (String)this.uninstallerProxy.getVariable("$NLS_JAVA_BOILERPLATE$"));
			}
			
			ccl.log("-------------------------------------------------------");
			if(isClientInterceptorEnabled()){
				ccl.log("WARNING: Client interceptor is *ENABLED*");
				TF="true";
				this.uninstallerProxy.setVariable("$CLIENT_STRING$", (String)this.uninstallerProxy.getVariable("$NLS_CLIENT_BOILERPLATE$"));
			}
			ccl.log("-------------------------------------------------------");
			if(isWildcardServerInterceptorEnabled()){
				ccl.log("WARNING: Server Wildcard interceptor is *ENABLED*");
				TF="true";
				this.uninstallerProxy.setVariable("$WILDCARD_STRING$", (String)this.uninstallerProxy.getVariable("$NLS_WILDCARD_BOILERPLATE$"));
			}

			ccl.log("-------------------------------------------------------");
			// Must run before the 7.1 check below: it clears qmgrsEnabled and gathered, which that
			// check only appends to.
			if(areServerInterceptorsEnabled()){
				ccl.log("WARNING: Server interceptor(s) are *ENABLED*");
				TF="true";
				this.uninstallerProxy.setVariable("$SERVERS_STRING$", ((String)this.uninstallerProxy.getVariable("$NLS_SERVERS_BOILERPLATE$")).concat(qmgrsEnabled));
			}

			ccl.log("-------------------------------------------------------");
			if(areServer71InterceptorsEnabled()){
				ccl.log("WARNING: Server interceptor(s) are *ENABLED*");
				TF="true";
				// If both server checks fire, this overwrites the earlier text with the full list,
				// including names from both passes.
				this.uninstallerProxy.setVariable("$SERVERS_STRING$", ((String)this.uninstallerProxy.getVariable("$NLS_SERVERS_BOILERPLATE$")).concat(qmgrsEnabled));
			}

			ccl.log("-------------------------------------------------------");
			if(isPluginEnabled()){
				ccl.log("WARNING: Plugin is *ENABLED*");
				TF="true";
				this.uninstallerProxy.setVariable("$PLUGIN_STRING$", (String)this.uninstallerProxy.getVariable("$NLS_PLUGIN_BOILERPLATE$"));
			}
			
			
			
			// set $INTERCEPTOR_ENABLED$
			boolean interceptors_enabled;
			if (TF.equals("true"))
				interceptors_enabled = true;
			else
				interceptors_enabled = false;
			this.uninstallerProxy.setVariable("$INTERCEPTOR_ENABLED$", Boolean.toString(interceptors_enabled));
			ccl.log("-------------------------------------------------------");
		}
		else
		{
			ccl.log("WebSphere MQ NOT installed, no sense checking if interceptors are enabled.");
		}
		
        ccl.log("CUSTOM ACTION END: CheckInterceptorsAction ends");
        ccl.closeLog();
	};
	
	public String getInstallStatusMessage()
	{
		return "";
	};
	
	public String getUninstallStatusMessage()
	{
		return "Checking if interceptors are enabled.";
	};
	
	
	// ============== methods ==============
	boolean isPluginEnabled(){
		// Looks for the Explorer link file under each registered installation and stops at the
		// first one found; with no registered installations it returns false.
		ccl.log("Checking Plugins");
		File mqpluginlink;
        boolean isPluginEnabled = false;
		for (String mqInstallation : getInstallations()) {
			mqpluginlink = new File(mqInstallation + "\\MQExplorer\\eclipse\\links\\com.ibm.explorer.mqams-plugins.link");
			ccl.log("Checking " + mqpluginlink.getAbsolutePath());
			if (mqpluginlink.exists()) {
				ccl.log("Plugin enabled");
				ccl.log("com.ibm.explorer.mqams-plugins.link exists at " + mqInstallation + "\\MQExplorer\\eclipse\\links");
				ccl.log("Plugin check returns true (enabled)");
				isPluginEnabled = true;
                break;
			}
		}
		if (!isPluginEnabled){
            ccl.log("com.ibm.explorer.mqams-plugins.link does not exist in any 7.1 location.");
            ccl.log("Plugin check returns false (disabled)");
        }
		return isPluginEnabled;
	}
	/**
	 * Checks for the jar under MQINSTALLDIR first and returns at once if it is present, then
	 * repeats the check in each registered installation, stopping at the first hit.
	 */
	boolean isJavaInterceptorEnabled()
	{
		ccl.log("Check *JAVA* interceptor");
		File mqesejava = new File(MQINSTALLDIR + "\\java\\lib\\com.ibm.mq.ese.jar");
		if (mqesejava.exists())
		{
			ccl.log("Java interceptor enabled");
			ccl.log("com.ibm.mq.ese.jar exists");
			ccl.log("Java interceptor check returns true (enabled)");
			return true;
		}
		else
		{
			ccl.log("com.ibm.mq.ese.jar does not exist in default location.");
			ccl.log("Java interceptor check returns false (disabled)");
		}
		File test71enabledfile;
        ccl.log("Checking 7.1 installations");
        boolean isJavaEnabled = false;
        for (String mqInstallation : getInstallations())
		{
			test71enabledfile = new File(mqInstallation + "\\java\\lib\\com.ibm.mq.ese.jar");
			ccl.log("Checking " + test71enabledfile.getAbsolutePath());
			if (test71enabledfile.exists()) {
				ccl.log("Java interceptor enabled");
				ccl.log("com.ibm.mq.ese.jar exists at "  + mqInstallation + "\\java\\lib\\com.ibm.mq.ese.jar");
				ccl.log("Java interceptor check returns true (enabled)");
				isJavaEnabled = true;
                break;
			}
		}
        if (!isJavaEnabled){
            ccl.log("com.ibm.mq.ese.jar does not exist in any 7.1 location.");
            ccl.log("Java interceptor check returns false (disabled)");
        }
		return isJavaEnabled;
	}

    /*
    Reads the installation directories from the registry (hive 4) and caches them
     */
    private String[] getInstallations() {
        // Filled on the first call only; later calls reuse the list, even when the registry read
        // failed and left it empty or partial.
        if (installations == null) {
            installations = new ArrayList<>();
            Win32RegistryService registryService = (Win32RegistryService) uninstallerProxy.getService(Win32RegistryService.class);
            try {
                // Each subkey under the Installation key is one installation, whose FilePath value
                // is taken as its directory.
                String[] keys = registryService.getSubkeyNames(4, "SOFTWARE\\IBM\\WebSphere MQ\\Installation");
                for (String key : keys) {
                    String mqInstallation = registryService.getStringValue(4, "SOFTWARE\\IBM\\WebSphere MQ\\Installation\\" + key, "FilePath", true);
                    installations.add(mqInstallation);
                }
            } catch (ServiceException ex) {
            }

        }
        // Returns a new array on each call, so callers cannot alter the cached list.
        return installations.toArray(new String[]{});
    }


	/*
	 * is the client interceptor enabled?  File based test, no callouts to WebSphere MQ necessary.
	 */
	boolean isClientInterceptorEnabled()
	{
		// If origmqic.dll is present, a missing or identical mqic.dll returns false at once and a
		// differing mqic.dll returns true. Only when origmqic.dll is absent does the mqclient.ini
		// check run.
		ccl.log("Check *CLIENT* interceptor");
		
		File mqic = new File(MQINSTALLDIR + "\\bin\\mqic.dll");
		File origmqic = new File(MQINSTALLDIR + "\\bin\\origmqic.dll");
		
		if (origmqic.exists())
		{
			ccl.log("origmqic.dll is present");
			if (!mqic.exists())
			{
				ccl.log("***ERROR mqic.dll is not present");
				ccl.log("mqic.dll is not present so you clearly don't have client interceptor enabled.");
				return false;
			}
			else {
				// A byte-identical mqic.dll is read as the original library put back, so the
				// interceptor counts as disabled.
				if (filesMatch(mqic, origmqic))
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

		}
		else
		{
			ccl.log("origmqic.dll is not present");
			ccl.log("Client interceptor check returns false (not enabled)");
		}


	    ccl.log("Checking for 7.1 mqclient.ini file entry");
        try {
            Win32RegistryService registryService = (Win32RegistryService) uninstallerProxy.getService(Win32RegistryService.class);
            // The WorkPath value names the directory expected to hold mqclient.ini.
            String mqConfig = registryService.getStringValue(4, "SOFTWARE\\IBM\\WebSphere MQ", "WorkPath", true);
            File mqConfigFile = new File(mqConfig + "\\mqclient.ini");
            ccl.log("mqclient.ini supposed to be located at "+mqConfigFile);
            if (mqConfigFile.exists()) {
                ccl.log("mqclient.ini file found");
                FileReader fr = new FileReader(mqConfigFile);
                BufferedReader br = new BufferedReader(fr);
                String l1;
                while((l1=br.readLine())!=null) {
                    String l2 = l1.toLowerCase();
                    // The match is case-insensitive and may fall anywhere in the line, but lines
                    // whose first non-blank character is '#' are skipped: "Module=MQSEINIT"
                    // counts, "  # mqseinit" does not.
                    if(l2.contains("mqseinit") && !l2.trim().startsWith("#")){
                        ccl.log("Client interceptor for 7.1 enabled!");
                        br.close();
                        return true;
                    }
                }
                br.close();
                ccl.log("mqclient.ini file does not contain interceptor entry (or it's commented out).");
            } else {
                ccl.log("mqclient.ini not found");
            }

		} catch (ServiceException ex) {
            ccl.log("SERVICE EXCEPTION: "+ex);
        } catch (FileNotFoundException ex) {
            ccl.log("FILE NOT FOUND "+ex);
        } catch (IOException ex) {
            ccl.log("IO EXCEPTION "+ex);
        }
        // Registry, missing-file and read failures are only logged, so each of them ends as false.
        return false;
	}
	

	// test this with dspmq
	boolean areServerInterceptorsEnabled()
	{
		// Lists queue managers with dspmq, then queries each one's ApiExitLocal registry stanzas
		// mqs and mqams through amqmdain; a queue manager counts as enabled when any output line
		// contains mqseinit.
		ccl.log("Check *SERVER* interceptor");
		
		// Resets the shared list and set; areServer71InterceptorsEnabled relies on this reset and
		// adds to what this pass leaves.
		qmgrsEnabled="";
		gathered.clear();
		runCommand(new String[] {MQINSTALLDIR+"\\bin\\dspmq.exe"});
		logResults();

		for (Iterator<String> it = vOutput.iterator(); it.hasNext();)
		{
			String dspmqline = it.next();
			
			// A line qualifies when it holds both "(" and ")"; the name is the text between the
			// first of each, so "QMNAME(QM1) STATUS(Running)" gives QM1.
			if (dspmqline.indexOf("(")!=-1 && dspmqline.indexOf(")")!=-1 && dspmqline.indexOf(")") >= dspmqline.indexOf(")"))
			{
				String qmgrname = dspmqline.substring(dspmqline.indexOf("(")+1, dspmqline.indexOf(")"));
				ccl.log("");
				ccl.log("found QMGR: "+qmgrname);

				boolean interceptorEnabled = false;
		
				// check qmgr
				runCommand(new String[] {MQINSTALLDIR+"\\bin\\amqmdain.exe", "reg", qmgrname, "-c", "display", "-s", "ApiExitLocal\\mqs", "-v", "*"});
				// logResults and the scan below must read vOutput now, before the mqams query
				// replaces it.
				logResults();
				for (Iterator<String> it2 = vOutput.iterator(); it2.hasNext();)
				{
					String regoutline = it2.next();
					if (regoutline.indexOf("mqseinit")!=-1)
					{
						interceptorEnabled=true;
					}
				}
				runCommand(new String[] {MQINSTALLDIR+"\\bin\\amqmdain.exe", "reg", qmgrname, "-c", "display", "-s", "ApiExitLocal\\mqams", "-v", "*"});
				logResults();
				for (Iterator<String> it2 = vOutput.iterator(); it2.hasNext();)
				{
					String regoutline = it2.next();
					if (regoutline.indexOf("mqseinit")!=-1)
					{
						interceptorEnabled=true;
					}
				}
	
	
				// gathered keeps a name listed once even if dspmq prints it twice.
				if (interceptorEnabled && !gathered.contains(qmgrname))
				{
					ccl.log("queue manager "+qmgrname+" has interceptor enabled");
					qmgrsEnabled = qmgrsEnabled.concat("\n- ").concat(qmgrname);
					gathered.add(qmgrname);
				}
				else
				{
					ccl.log("queue manager "+qmgrname+" does not have interceptor enabled");
				}
			}
			else
			{
				ccl.log("***ERROR parsing dspmq line:");
				ccl.log(">>"+dspmqline);
			}			
		}
		

		ccl.log("");
		// The result depends only on whether any name was listed.
		if (qmgrsEnabled.equals(""))
		{
			ccl.log("Server interceptor check returns false (no qmgrs enabled)");
			return false;
		}
		
		ccl.log("Server interceptor check returns true (some qmgrs are enabled)");
		return true;
	}
	
	boolean areServer71InterceptorsEnabled()
	{
		// Unlike the check above, it clears neither qmgrsEnabled nor gathered, and for each queue
		// manager it tries amqmdain from every registered installation, querying only the mqs
		// stanza.
		ccl.log("Check *SERVER* interceptor for 7.1");
		runCommand(new String[] {MQINSTALLDIR+"/bin/dspmq.exe"});
		logResults();

		for (Iterator<String> it = vOutput.iterator(); it.hasNext();)
		{
			String dspmqline = it.next();
			
			if (dspmqline.indexOf("(")!=-1 && dspmqline.indexOf(")")!=-1 && dspmqline.indexOf(")") >= dspmqline.indexOf(")"))
			{
				String qmgrname = dspmqline.substring(dspmqline.indexOf("(")+1, dspmqline.indexOf(")"));
				ccl.log("");
				ccl.log("found QMGR: "+qmgrname);

				boolean interceptorEnabled = false;


				// A hit in any installation marks the queue manager; a failed command leaves
				// vOutput empty and simply adds nothing.
				for (String installDir : getInstallations()) {
					ccl.log("Trying QMgr "+qmgrname + " with installation at "+installDir);
					runCommand(new String[]{installDir + "\\bin\\amqmdain.exe", "reg", qmgrname, "-c", "display", "-s", "ApiExitLocal\\mqs", "-v", "*"});
					logResults();
					for (Iterator<String> it2 = vOutput.iterator(); it2.hasNext(); ) {
						String regoutline = it2.next();
						if (regoutline.indexOf("mqseinit") != -1) {
							interceptorEnabled = true;
						}
					}
				}

				if (interceptorEnabled && !gathered.contains(qmgrname))
				{
					ccl.log("queue manager "+qmgrname+" has interceptor enabled");
					qmgrsEnabled = qmgrsEnabled.concat("\n- ").concat(qmgrname);
					gathered.add(qmgrname);
				}
				else
				{
					ccl.log("queue manager "+qmgrname+" does not have interceptor enabled");
				}
			}
			else
			{
				ccl.log("***ERROR parsing dspmq line:");
				ccl.log(">>"+dspmqline);
			}			
		}
		

		ccl.log("");
		// qmgrsEnabled still holds names from the earlier server pass, so this returns true when
		// either pass found one.
		if (qmgrsEnabled.equals(""))
		{
			ccl.log("Server interceptor for 7.1 check returns false (no qmgrs enabled)");
			return false;
		}
		
		ccl.log("Server interceptor for 7.1 check returns true (some qmgrs are enabled)");
		return true;
	}



	boolean isWildcardServerInterceptorEnabled()
	{
		// Queries the ApiExitCommon stanzas mqs and mqams with "*" as the queue manager name;
		// mqseinit in either output means every queue manager is covered.
		ccl.log("Check *WILDCARD SERVER* interceptor");
		
		boolean wildcard_enabled=false;
		
		runCommand(new String[] {MQINSTALLDIR+"\\bin\\amqmdain.exe", "reg", "*", "-c", "display", "-s", "ApiExitCommon\\mqs", "-v", "*"});
		logResults();
		for (Iterator<String> it = vOutput.iterator(); it.hasNext();)
		{
			String regoutline = it.next();
			if (regoutline.indexOf("mqseinit")!=-1)
			{
				wildcard_enabled=true;
			}
		}
		runCommand(new String[] {MQINSTALLDIR+"\\bin\\amqmdain.exe", "reg", "*", "-c", "display", "-s", "ApiExitCommon\\mqams", "-v", "*"});
		logResults();
		for (Iterator<String> it = vOutput.iterator(); it.hasNext();)
		{
			String regoutline = it.next();
			if (regoutline.indexOf("mqseinit")!=-1)
			{
				wildcard_enabled=true;
			}
		}
		if (wildcard_enabled)
		{
			ccl.log("ApiExitCommon *ENABLED*.  All qmgrs are enabled");
				return true;
		}
		else
		{
			ccl.log("ApiExitCommon not enabled.  Qmgrs may still be enabled locally.");
		}

		return false;
	}


	// ============== utility methods ==============
	void runCommand(String cmd[])
	{
		// Fresh vectors on every call drop the previous command's results, and both stay empty
		// when exec fails.
		vOutput = new Vector<String>();
		vError = new Vector<String>();
		
		java.lang.Process process = null;
		java.io.BufferedReader stdOut = null;
		BufferedReader ebr = null;
		String cmdString="";
		
		for (String cmdKey : cmd)
		{
			// The joined string, with its trailing space, is only for the log; exec receives the
			// array, so arguments are passed unsplit.
			cmdString = cmdString.concat(cmdKey).concat(" ");
		}
		ccl.log("command: "+cmdString);
		
		try
		{
			process = java.lang.Runtime.getRuntime().exec(cmd);
			stdOut = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
			ebr = new BufferedReader (new InputStreamReader	(process.getErrorStream()));
			
			String s = null;
			// All of standard output is read to its end before standard error is read.
			while ( (s = stdOut.readLine()) != null) {
				vOutput.add(s);
			}
			while ( (s = ebr.readLine()) != null) {
				vError.add(s);
			}
			
		}
		catch ( java.io.IOException e)
		{
			ccl.log("Error "+e.toString());
		}
		finally
		{
			// releases the process and its pipes
			if (process != null)
				process.destroy();
		}
	}
	
	void logResults()
	{
		// Prefixes each line with its stream, standard output first.
		for (Iterator<String> it = vOutput.iterator(); it.hasNext();)
		{
			String outline = it.next();
			ccl.log("OUT: "+outline);
		}
		for (Iterator<String> it = vError.iterator(); it.hasNext();)
		{
			String outline = it.next();
			ccl.log("ERR: "+outline);
		}
	}

	/**
	 * Compares sizes first, then reads both files byte by byte until either stream ends. Equal
	 * sizes make both streams reach -1 on the same read, which matches and ends the loop with
	 * true; a 3-byte pair takes four reads.
	 */
	private boolean filesMatch(File mq, File orig){
		FileInputStream mqfis = null;
		FileInputStream origfis = null;
		
		int mqByte = 0;
		int origByte = 0;
		
		ccl.log("comparing "+mq.toString()+ " and " + orig.toString());
		
		// quick check of filesize
		if (mq.length()!=orig.length())
		{
			ccl.log("files are of different length");
			return false;
		}
		ccl.log("files are of same length");
		
		// byte-by-byte comparison
		try {
			mqfis = new FileInputStream(mq);
			origfis = new FileInputStream(orig);
		}
		catch(FileNotFoundException e)
		{	
			ccl.log("***ERROR should never get here - on of the mqic files was not found");
			return false;
		}
			
		try {
			while (mqByte!=-1 && origByte!=-1)
			{
				mqByte = mqfis.read();
				origByte = origfis.read();
				
				if (mqByte!=origByte)
				{
					ccl.log("files are not the same (byte compare fails)");
					mqfis.close();
					origfis.close();
					return false;
				}
			}
			mqfis.close();
			origfis.close();
		} catch(IOException iox)
		{
			// Read failures count as a mismatch, so the client check then treats the interceptor
			// as enabled.
			ccl.log("***ERROR Exception thrown in file comparison");
			return false;
		}

		// file comparison done, return true
		return true;
	}

}
