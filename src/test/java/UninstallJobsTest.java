/*
 * Runs uninstall-time jobs against layouts built below the temp install dir: version-named
 * maintenance folders, per-version product registries, files and uninstall registry entries.
 * installed() builds the fullest layout, and the two CustomUninstaller tests use it to compare a
 * full uninstall with removing one feature. The panel is driven directly through its setup and
 * display calls and its radio buttons. The console is fed through a replaced System.in that is
 * restored in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.junit.Before;
import org.junit.Test;

public class UninstallJobsTest extends HostTestBase {

    @Before
    public void uninstalling() {
        // Every job here runs in uninstall mode, with the texts the version choice shows.
        host.install = false;
        host.setVariable("$NLS_SELECT_VERSION_TITLE$", "Choose a version");
        host.setVariable("$NLS_UNINSTALL_COMPLETELY$", "Remove all");
    }

    @Test
    public void hasManyVersionsActionTellsWhetherMaintenanceExists() throws Exception {
        // No maintenance folder gives "false" and an empty one gives "true", so the folder's
        // contents play no part.
        host.run("HasManyVersionsAction");
        assertEquals("false", host.getVariable("HAS_MANY_VERSIONS"));
        mkdirs("inst/maintenance");
        host.run("HasManyVersionsAction");
        assertEquals("true", host.getVariable("HAS_MANY_VERSIONS"));
    }

    @Test
    public void versionsOffersOnly7FoldersThenTheFullUninstall() throws Exception {
        mkdirs("inst/maintenance/7.0.1.1");
        mkdirs("inst/maintenance/7.0.1.2");
        mkdirs("inst/maintenance/6.0.2.0");
        write("inst/maintenance/7.0.1.3.txt", "");
        // A blank text is replaced by the default label "Uninstall completely".
        host.setVariable("$NLS_UNINSTALL_COMPLETELY$", " ");
        // The temp root has no maintenance folder, so only the full option is offered.
        assertEquals("no maintenance", Collections.singletonList("Uninstall completely"), new Versions(tmp.getRoot().getPath(), "Prod", host).ordered());
        Versions versions = new Versions(inst.getPath(), "Prod", host);
        List<String> options = versions.ordered();
        assertEquals(3, options.size());
        // Version options read "Prod <version>" in no fixed order, and each maps back to its bare
        // version; the full option comes last and maps to FULL.
        assertEquals(set("Prod 7.0.1.1", "Prod 7.0.1.2"), set(options.get(0), options.get(1)));
        assertEquals("7.0.1.2", versions.get("Prod 7.0.1.2"));
        assertEquals("Uninstall completely", options.get(2));
        assertEquals("FULL", versions.get("Uninstall completely"));
    }

    @Test
    public void versionSelectionPanelGoesOnOnlyOnceAVersionIsChosen() throws Exception {
        mkdirs("inst/maintenance/7.0.1.1");
        VersionSelectionPanel panel = new VersionSelectionPanel();
        // Called in the order the host uses: setupUI, then panelIsDisplayed as the window opens.
        panel.setupUI(host);
        panel.panelIsDisplayed();
        assertFalse(host.next.isEnabled());
        assertFalse(panel.okToContinue());
        ((JRadioButton) ((JPanel) panel.getComponent(1)).getComponent(0)).setSelected(true);
        assertTrue(host.next.isEnabled());
        assertTrue(panel.okToContinue());
        assertEquals("7.0.1.1", host.getVariable("VERSION_TO_UNINSTALL"));
    }

    /** Input as a terminal hands it over: one line a read. */
    private static InputStream typed(String... lines) {
        // One stream per line, so a single read never returns more than one line, since
        // SequenceInputStream does not read across streams.
        List<InputStream> reads = new ArrayList<>();
        for (String line : lines) {
            reads.add(new ByteArrayInputStream((line + "\n").getBytes()));
        }
        return new SequenceInputStream(Collections.enumeration(reads));
    }

    /**
     * Limits a job that keeps asking for input with none left.
     */
    @Test(timeout = 20000)
    public void versionSelectionConsoleAsksAgainUntilANumberOnTheMenu() throws Exception {
        mkdirs("inst/maintenance/7.0.1.1");
        InputStream stdin = System.in;
        // "one" is not a number and "3" is off a two-item menu, so the job asks again until "2"
        // chooses the full uninstall.
        System.setIn(typed("one", "3", "2"));
        try {
            host.run("VersionSelectionConsole");
        } finally {
            System.setIn(stdin);
        }
        assertEquals("FULL", host.getVariable("VERSION_TO_UNINSTALL"));
    }

    @Test(timeout = 20000)
    public void versionSelectionConsoleTakesPipedInputAndEndsWithIt() throws Exception {
        mkdirs("inst/maintenance/7.0.1.1");
        InputStream stdin = System.in;
        try {
            // All input in one buffer, as a pipe delivers it, must still be read line by line.
            System.setIn(new ByteArrayInputStream("one\n1\n".getBytes()));
            host.run("VersionSelectionConsole");
            assertEquals("7.0.1.1", host.getVariable("VERSION_TO_UNINSTALL"));
            // When input ends before a valid answer the job must throw NoSuchElementException
            // rather than wait.
            System.setIn(typed("one"));
            try {
                host.run("VersionSelectionConsole");
                fail("end of input");
            } catch (NoSuchElementException expected) {
            }
        } finally {
            System.setIn(stdin);
        }
    }

    @Test
    public void logVersionWritesTheVersionToTheLog() throws Exception {
        host.setVariable("$VERSION_TO_UNINSTALL$", "7.0.1.1");
        host.run("LogVersion");
        // The line goes to the CUSTOM_CODE_LOG file set by the base class.
        assertTrue(read(log).contains("VERSION_TO_UNINSTALL: 7.0.1.1"));
    }

    /**
     * Features client and server. The main registry lists a.jar and the lib folder for client,
     * kept.txt marked uninstall="false" in keep/, a file under Uninstall_Prod, both.txt for client
     * and server, and common.txt; version 7.0.1.1's registry lists fix.txt for server.
     */
    private void installed() throws Exception {
        // The client component lists keep with uninstall true and kept.txt with uninstall false,
        // so keep must survive while it still holds kept.txt.
        String client = component("AG- client", "lib/a.jar", "lib", "keep", "Uninstall_Prod/u.txt")
                .replace("</component>", resource("file", "keep/kept.txt", "false") + "</component>");
        // both.txt is shared by client and server, and common.txt belongs to no feature.
        write("inst/Uninstall_Prod/.com.zerog.registry.xml", productXml("client,server", client,
                component("AG- client, server", "both.txt"), component("Common", "common.txt")));
        write("inst/maintenance/7.0.1.1/Uninstall_Prod/.com.zerog.registry.xml",
                productXml("server", component("AG- server", "fix.txt")));
        // The nls/TIS, license, tivoli and Uninstall_jre files appear in no registry; of these a
        // full uninstall leaves only Uninstall_jre.
        for (String file : new String[] {"lib/a.jar", "keep/kept.txt", "Uninstall_Prod/u.txt", "both.txt", "common.txt", "fix.txt",
                "nls/TIS/t.properties", "license/l.txt", "tivoli/t.xml", "Uninstall_jre/j.txt"}) {
            write("inst/" + file, "");
        }
        regValue(UNINSTALL_KEY + "\\Ours", "ProductID", PRODUCT_KEY);
    }

    @Test
    public void customUninstallerRemovesEverythingOnAFullUninstall() throws Exception {
        installed();
        // A stray file in maintenance must not keep that folder from a full uninstall.
        write("inst/maintenance/notes.txt", "");
        host.setVariable("$CHOSEN_FEATURE_LIST$", "client,server");
        host.run("CustomUninstaller");
        // Only Uninstall_Prod, Uninstall_jre and keep with its kept.txt remain, and every
        // uninstall entry is gone.
        assertEquals(set("Uninstall_Prod", "Uninstall_jre", "keep"), set(inst.list()));
        assertEquals(set("kept.txt"), set(new File(inst, "keep").list()));
        assertEquals(0, registry.getSubkeyNames(4, UNINSTALL_KEY).length);
        assertEquals("true", host.getVariable("UNINSTALL_JRE"));
    }

    @Test
    public void customUninstallerRemovesOnlyTheChosenFeaturesComponents() throws Exception {
        installed();
        // Removing only client deletes lib. Shared both.txt, common.txt, server's fix.txt, u.txt
        // under Uninstall_Prod, maintenance and the uninstall entry stay, and UNINSTALL_JRE is
        // "false".
        host.setVariable("$CHOSEN_FEATURE_LIST$", "client");
        host.run("CustomUninstaller");
        assertFalse(new File(inst, "lib").exists());
        assertTrue(new File(inst, "keep/kept.txt").exists());
        assertTrue(new File(inst, "Uninstall_Prod/u.txt").exists());
        assertTrue(new File(inst, "both.txt").exists());
        assertTrue(new File(inst, "common.txt").exists());
        assertTrue(new File(inst, "fix.txt").exists());
        assertTrue(new File(inst, "maintenance").exists());
        assertEquals(1, registry.getSubkeyNames(4, UNINSTALL_KEY).length);
        assertEquals("false", host.getVariable("UNINSTALL_JRE"));
    }

    @Test
    public void removeCurrentVersionKeepsLogAndTraceFolders() throws Exception {
        // The component lists log and trace with uninstall true, yet both folders must be kept,
        // while old and eclipse go.
        write("inst/Uninstall_Prod/.com.zerog.registry.xml",
                productXml("client,plugins", component("AG- client", "a.jar", "old", "log", "trace")));
        write("inst/a.jar", "");
        write("inst/eclipse/plugins/p.jar", "");
        for (String dir : new String[] {"old", "log", "trace", "maintenance/7.0.1.1"}) {
            mkdirs("inst/" + dir);
        }
        // This job reads CHOSEN_INSTALL_FEATURE_LIST, not the CHOSEN_FEATURE_LIST used by
        // CustomUninstaller.
        host.setVariable("$CHOSEN_INSTALL_FEATURE_LIST$", "client,plugins");
        host.run("RemoveCurrentVersion");
        assertEquals(set("Uninstall_Prod", "log", "trace", "maintenance"), set(inst.list()));
    }

    @Test
    public void restoreAddRemoveProgramsEntryBringsBackThePreviousEntry() throws Exception {
        // The location is pipe-separated: after the leading field come the hive-qualified key
        // path, a field, then the value name, type and data.
        String prev = "<resource type=\"win_reg_entry\" location=\"0|HKEY_LOCAL_MACHINE\\" + UNINSTALL_KEY + "\\Prev|0|";
        write("inst/maintenance/7.0.1.1/Uninstall_Prod/.com.zerog.registry.xml", productXml("client",
                "<component name=\"AG- client\">" + resource("file", "a.jar", "true") + prev + "DisplayName|string|Prod 7.0.1.1\"/>"
                        + prev + "Path|string|/opt$DELETE$|x|y\"/></component>"));
        regValue(UNINSTALL_KEY + "\\Ours", "ProductID", PRODUCT_KEY);
        host.setVariable("$VERSION_TO_UNINSTALL$", "7.0.1.1");
        host.run("RestoreAddRemoveProgramsEntry");
        // The product's own entry Ours is deleted and the Prev entry is written back from the
        // version's registry.
        assertArrayEquals(new String[] {"Prev"}, registry.getSubkeyNames(4, UNINSTALL_KEY));
        assertEquals("Prod 7.0.1.1", registry.getStringValue(4, UNINSTALL_KEY + "\\Prev", "DisplayName", false));
        assertEquals("$DELETE$ tail dropped", "/opt", registry.getStringValue(4, UNINSTALL_KEY + "\\Prev", "Path", false));
    }

    @Test
    public void removeMaintenanceDirIfEmptyLeavesAFullOne() throws Exception {
        File version = mkdirs("inst/maintenance/7.0.1.1");
        // A maintenance folder that still holds a version folder stays; once the folder is empty
        // the job removes maintenance itself.
        host.run("RemoveMaintenanceDirIfEmpty");
        assertTrue(version.exists());
        version.delete();
        host.run("RemoveMaintenanceDirIfEmpty");
        assertFalse(version.getParentFile().exists());
    }
}
