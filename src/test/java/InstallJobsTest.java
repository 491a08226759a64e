/*
 * Runs the install-time jobs one at a time through the shared host and checks what each leaves
 * behind: variables, files under the temp install dir and keys in the on-disk registry. A rule is
 * judged by the Boolean that host.run returns, and an action by the variables and files it sets.
 * Some tests change JVM-wide system properties (java.io.tmpdir, user.name) and restore them in
 * finally, so later tests see the real values. One test starts a second JVM through
 * InstallerHost.main so that the job runs under a PATH of the test's choosing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zerog.ia.api.pub.FatalInstallException;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

public class InstallJobsTest extends HostTestBase {

    @Test
    public void primeLoggerCreatesTheLogEveryClassWritesTo() throws Exception {
        String tempDir = System.getProperty("java.io.tmpdir");
        // PrimeLogger derives the log's location from java.io.tmpdir, so pointing it at the temp
        // folder keeps both logs inside it.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        try {
            host.run("PrimeLogger");
            File installLog = new File(tmp.getRoot(), "MQ_Advanced_Message_Security_701_install.log");
            assertEquals(installLog, new File((String) host.getVariable("$CUSTOM_CODE_LOG$")));
            assertTrue(read(installLog).endsWith("install log created\n"));
            // In uninstall mode the same class picks the _uninstall log name and writes "uninstall
            // log created".
            host.install = false;
            host.run("PrimeLogger");
            File uninstallLog = new File(tmp.getRoot(), "MQ_Advanced_Message_Security_701_uninstall.log");
            assertEquals(uninstallLog, new File((String) host.getVariable("$CUSTOM_CODE_LOG$")));
            assertTrue(read(uninstallLog).endsWith("uninstall log created\n"));
        } finally {
            System.setProperty("java.io.tmpdir", tempDir);
        }
    }

    @Test
    public void adminCheckBlocksAUserWhoIsNotAdministrator() throws Exception {
        String user = System.getProperty("user.name");
        try {
            // Judging by the two asserts, a true answer means the user is blocked: "root" gets
            // false and "guest" gets true.
            System.setProperty("user.name", "root");
            assertFalse(host.run("AdminCheck"));
            System.setProperty("user.name", "guest");
            assertTrue(host.run("AdminCheck"));
        } finally {
            System.setProperty("user.name", user);
        }
    }

    @Test
    public void noPreviousVersionIsTrueOnlyWithoutAVersionValue() throws Exception {
        // Without the Version value under the CurrentVersion key the rule is true; once the value
        // exists it turns false.
        assertTrue(host.run("NoPreviousVersion"));
        regValue("SOFTWARE\\IBM\\WebSphere MQ Advanced Message Security\\CurrentVersion", "Version", "7.0.1.0");
        assertFalse(host.run("NoPreviousVersion"));
    }

    /**
     * Sets the new fix pack's version and the installed version, then returns the rule's answer.
     */
    private boolean versions(String rule, String fixPack, String installed) throws Exception {
        host.setVariable("$PRODUCT_VERSION_NUMBER$", fixPack);
        host.setVariable("$MQAMS_VERSION$", installed);
        return host.run(rule);
    }

    @Test
    public void canBeInstalledBlocksTheSameOrAnOlderFixPack() throws Exception {
        assertTrue(versions("CanBeInstalled", "7.0.1.2", "7.0.1.2"));
        assertFalse(versions("CanBeInstalled", "7.0.2.0", "7.0.1.5"));
        assertTrue(versions("CanBeInstalled", "7.0.0.9", "7.0.1.0"));
        assertFalse("fourth field, either separator", versions("CanBeInstalled", "7.0.1:3", "7:0:1.2"));
        assertTrue(versions("CanBeInstalled", "7.0.1.1", "7.0.1.2"));
        assertFalse("no installed build", versions("CanBeInstalled", "7.0.1.1", "7.0.1"));
        assertFalse("nothing installed", versions("CanBeInstalled", "7.0.1.0", ""));
        assertTrue("no number", versions("CanBeInstalled", "7.0.x.1", "7.0.1.0"));
    }

    @Test
    public void releaseNumberDontMatchRuleComparesReleaseThenBuild() throws Exception {
        // True when the first three fields differ. Within one release the answer is false only
        // when the new build is higher (3 over 2). A missing installed build gives false, and an
        // unparsable field gives true.
        assertTrue("releases differ", versions("ReleaseNumberDontMatchRule", "7.0.2.0", "7.0.1.5"));
        assertFalse("newer build", versions("ReleaseNumberDontMatchRule", "7.0.1.3", "7.0.1.2"));
        assertTrue("build not newer", versions("ReleaseNumberDontMatchRule", "7.0.1.2", "7.0.1.2"));
        assertFalse("no installed build", versions("ReleaseNumberDontMatchRule", "7.0.1.1", "7.0.1"));
        assertTrue("no number", versions("ReleaseNumberDontMatchRule", "7.0.x.1", "7.0.1.0"));
    }

    /**
     * Feeds the major version and release as separate variables to the rule.
     */
    private boolean mqVersion(String version, String release) throws Exception {
        host.setVariable("$MQVERSION$", version);
        host.setVariable("$MQRELEASE$", release);
        return host.run("MQVersion70OrLowerRule");
    }

    @Test
    public void mqVersion70OrLowerRuleIsTrueBelow71() throws Exception {
        // True for 6.9 and 7.0 and false for 7.1 and 8.0; a release that is not a number also
        // counts as 7.0 or lower.
        assertTrue(mqVersion("6", "9"));
        assertTrue(mqVersion("7", "0"));
        assertFalse(mqVersion("7", "1"));
        assertFalse(mqVersion("8", "0"));
        assertTrue("no number", mqVersion("7", "x"));
    }

    @Test
    public void readLinuxExplorerConfigSetsEachVariableFromWhatIsThere() throws Exception {
        String[] variables = {"AMS_VERSION_EXISTS", "MQ_VERSION_EXISTS", "M0ST_DIR_EXISTS", "PLUGIN_VERSION_EXISTS"};
        // Run in this JVM, where no rpm lists a matching package, so each of the four variables is
        // set to the string "false" rather than left unset.
        host.run("ReadLinuxExplorerConfig");
        for (String variable : variables) {
            assertEquals(variable, "false", host.getVariable(variable));
        }
        // through the start command, with an rpm on the PATH that lists a matching package
        File rpm = write("bin/rpm", "#!/bin/sh\necho other-1.0\necho MQSeriesRuntime-7.0.1-0\n");
        rpm.setExecutable(true);
        // The job finds rpm through the process PATH, which a running JVM cannot change for
        // itself, so a child JVM gets the altered PATH; its main prints each variable as
        // NAME=value.
        ProcessBuilder start = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "InstallerHost",
                "install", "CUSTOM_CODE_LOG=" + log, "ReadLinuxExplorerConfig");
        start.environment().put("PATH", rpm.getParent() + File.pathSeparator + System.getenv("PATH"));
        // The "\\A" delimiter makes next() return the whole output at once, and merging stderr
        // into it leaves only one stream to read.
        Scanner output = new Scanner(start.redirectErrorStream(true).start().getInputStream()).useDelimiter("\\A");
        assertTrue(Arrays.asList(output.next().split("\n")).contains("MQ_VERSION_EXISTS=true"));
    }

    @Test
    public void setFeaturesForFixpackChoosesEveryInstalledFeature() throws Exception {
        // The feature list names client twice, yet exactly two distinct features are expected
        // back.
        write("inst/Uninstall_Prod_7.0.1/.com.zerog.registry.xml", productXml("client,server,client"));
        host.run("SetFeaturesForFixpack");
        List<String> features = Arrays.asList(((String) host.getVariable("CHOSEN_INSTALL_FEATURE_LIST")).split(","));
        // The features are compared as sets because their order is not fixed. The numbered
        // FEATURE_n and BUNDLE_n variables must then follow the list's order, starting at 1, and
        // the counts are strings.
        assertEquals(set("client", "server"), set(features.toArray(new String[0])));
        assertEquals(features, Arrays.asList(host.getVariable("CHOSEN_INSTALL_FEATURE_1"), host.getVariable("CHOSEN_INSTALL_FEATURE_2")));
        assertEquals(features, Arrays.asList(host.getVariable("CHOSEN_INSTALL_BUNDLE_1"), host.getVariable("CHOSEN_INSTALL_BUNDLE_2")));
        assertEquals(host.getVariable("CHOSEN_INSTALL_FEATURE_LIST"), host.getVariable("CHOSEN_INSTALL_BUNDLE_LIST"));
        assertEquals("2", host.getVariable("CHOSEN_INSTALL_FEATURE_NUM"));
        assertEquals("2", host.getVariable("CHOSEN_INSTALL_BUNDLE_NUM"));
    }

    @Test
    public void createBackupDirActionCreatesTheVersionFolderOrFailsFatally() throws Exception {
        // The backup folder is expected at inst/maintenance/<PREVIOUS_VERSION>.
        host.setVariable("$PREVIOUS_VERSION$", "7.0.1.2");
        host.run("CreateBackupDirAction");
        assertTrue(new File(inst, "maintenance/7.0.1.2").isDirectory());
        // The install dir now names a regular file, so no folder can be created below it and the
        // job must throw FatalInstallException.
        host.setVariable("$USER_INSTALL_DIR$", write("file", "").getPath());
        try {
            host.run("CreateBackupDirAction");
            fail();
        } catch (FatalInstallException expected) {
        }
    }

    @Test
    public void rmUninstallDirsDeletesEveryUninstallFolder() throws Exception {
        // Folders whose names start with Uninstall_ go with all their contents, while a plain file
        // with that prefix and other folders stay.
        write("inst/Uninstall_Prod/resource/.com.zerog.registry.xml", "");
        mkdirs("inst/Uninstall_jre");
        write("inst/Uninstall_notes.txt", "");
        write("inst/bin/tool", "");
        host.run("RmUninstallDirs");
        assertEquals(set("Uninstall_notes.txt", "bin"), set(inst.list()));
    }

    @Test
    public void removeOldUninstallationRegistryEntryDeletesTheProductsEntry() throws Exception {
        // Of two entries, only the one whose ProductID equals PRODUCT_KEY may be deleted.
        regValue(UNINSTALL_KEY + "\\Other", "ProductID", "other");
        regValue(UNINSTALL_KEY + "\\Ours", "ProductID", PRODUCT_KEY);
        host.run("RemoveOldUninstallationRegistryEntry");
        assertArrayEquals(new String[] {"Other"}, registry.getSubkeyNames(4, UNINSTALL_KEY));
    }
}
