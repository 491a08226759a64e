/*
 * Checks that the interceptor rule and the interceptor action, run in uninstall mode, detect the
 * same enabled interceptors from one layout. That layout has a java jar, an mqic.dll that differs
 * from origmqic.dll, and ApiExitCommon and per-queue-manager ApiExitLocal files naming mqseinit.
 * It also has an mqclient.ini under the registry's WorkPath and an explorer plugin link. layOut
 * sets each $NLS_KIND_BOILERPLATE$ text to the kind's own name, so each KIND_STRING variable is
 * expected to equal that name. SERVERS is the exception: it also lists the queue managers found.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * An install dir mq, also registered as an installation, with the two queue-manager commands in
 * both path forms; a second installation mq2 has the amqmdain.exe that the 7.1 check calls.
 */
public class InterceptorChecksTest extends HostTestBase {
    /**
     * Key holding the Installation subkeys with their FilePath values, and the WorkPath value.
     */
    static final String MQ_KEY = "SOFTWARE\\IBM\\WebSphere MQ";
    static final String[] KINDS = {"JAVA", "CLIENT", "WILDCARD", "SERVERS", "PLUGIN"};

    @Before
    public void layOut() throws Exception {
        // The checks are exercised as the uninstaller runs them.
        host.install = false;
        host.setVariable("$MQINSTALLDIR_EXISTS$", "true");
        host.setVariable("$MQSERIES_INSTALLED$", "true");
        host.setVariable("$MQINSTALLDIR$", new File(tmp.getRoot(), "mq").getPath());
        for (String kind : KINDS) {
            host.setVariable("$NLS_" + kind + "_BOILERPLATE$", kind);
        }
        for (String installation : new String[] {"mq", "mq2"}) {
            regValue(MQ_KEY + "\\Installation\\" + installation, "FilePath", new File(tmp.getRoot(), installation).getPath());
            for (String command : new String[] {"dspmq.exe", "amqmdain.exe"}) {
                // The stub path is resolved against the working directory, so the tests must start
                // from the project root, and the file system must allow symbolic links.
                File stub = new File("stubs/bin/" + command).getAbsoluteFile();
                Files.createSymbolicLink(mkdirs(installation + "/bin").toPath().resolve(command), stub.toPath());
                // On a non-Windows file system a backslash is an ordinary character, so this link
                // catches a Windows-style path string the job builds, as one file name in the temp
                // root.
                Files.createSymbolicLink(tmp.getRoot().toPath().resolve(installation + "\\bin\\" + command), stub.toPath());
            }
        }
        // QM1 and QM2 are the two queue-manager folders the server check walks.
        mkdirs("mq/qmgrs/QM1");
        mkdirs("mq/qmgrs/QM2");
        // The client check reads mqclient.ini from the folder named by this WorkPath value.
        regValue(MQ_KEY, "WorkPath", new File(tmp.getRoot(), "work").getPath());
    }

    /** Writes the file in mq, under both forms of its path. */
    private void inMq(String path, String text) throws IOException {
        write("mq/" + path, text);
        // Same text under the backslash name, so either path form the job uses finds the file.
        write("mq\\" + path.replace('/', '\\'), text);
    }

    /** Java, client, wildcard, plugin, QM1 through mq's own command, QM2 through mq2's. */
    private void enableAll() throws IOException {
        inMq("java/lib/com.ibm.mq.ese.jar", "");
        inMq("bin/origmqic.dll", "original");
        inMq("bin/mqic.dll", "interceptor");
        write("mq/ApiExitCommon/mqs", "Module=mqseinit\n");
        // QM1's exit files sit under mq while QM2's sit under mq2, so finding both needs each
        // installation's own command.
        write("mq/qmgrs/QM1/ApiExitLocal/mqams", "Name=AMS\nModule=mqseinit\n");
        write("mq/qmgrs/QM1/ApiExitLocal/mqs", "Module=mqseinit\n");
        write("mq2/qmgrs/QM2/ApiExitLocal/mqs", "Module=mqseinit\n");
        // The plugin link exists only under the backslash form of its path.
        write("mq\\MQExplorer\\eclipse\\links\\com.ibm.explorer.mqams-plugins.link", "");
    }

    private void assertAllFound() {
        for (String kind : KINDS) {
            // SERVERS is the heading followed by one "- name" line per queue manager.
            assertEquals(kind.equals("SERVERS") ? "SERVERS\n- QM1\n- QM2" : kind, host.getVariable(kind + "_STRING"));
        }
    }

    @Test
    public void interceptorsEnabledRuleFindsEveryEnabledInterceptor() throws Exception {
        enableAll();
        assertTrue(host.run("InterceptorsEnabledRule"));
        assertAllFound();
    }

    @Test
    public void checkInterceptorsActionFindsEveryEnabledInterceptor() throws Exception {
        enableAll();
        host.run("CheckInterceptorsAction");
        assertEquals("true", host.getVariable("INTERCEPTOR_ENABLED"));
        assertAllFound();
    }

    /** Runs the rule and the action on the same layout: both give this answer and this value. */
    private void assertBoth(boolean enabled, String variable, String value) throws Exception {
        // Both reset the variable; the action also reports its verdict as the string "true" or
        // "false" in INTERCEPTOR_ENABLED.
        assertEquals(enabled, host.run("InterceptorsEnabledRule"));
        assertEquals(value, host.getVariable(variable));
        host.run("CheckInterceptorsAction");
        assertEquals(String.valueOf(enabled), host.getVariable("INTERCEPTOR_ENABLED"));
        assertEquals(value, host.getVariable(variable));
    }

    @Test
    public void clientInterceptorNeedsAnMqicDllUnlikeTheOriginal() throws Exception {
        // Identical bytes in both dlls mean no client interceptor, while changing one byte
        // ("originaL") makes it count, so the check compares content rather than presence.
        inMq("bin/origmqic.dll", "original");
        inMq("bin/mqic.dll", "original");
        assertBoth(false, "CLIENT_STRING", "");
        inMq("bin/mqic.dll", "originaL");
        assertBoth(true, "CLIENT_STRING", "CLIENT");
    }

    @Test
    public void clientInterceptor71NeedsAnActiveMqseinitLine() throws Exception {
        // A commented-out Module line does not count, and "MQSEINIT" in capitals does, so the
        // match ignores case.
        write("work\\mqclient.ini", "ApiExitCommon:\n  # Module=mqseinit\n");
        assertBoth(false, "CLIENT_STRING", "");
        write("work\\mqclient.ini", "ApiExitCommon:\n  Module=MQSEINIT\n");
        assertBoth(true, "CLIENT_STRING", "CLIENT");
    }

    @Test
    public void nothingIsFoundWhenMqIsMissing() throws Exception {
        enableAll();
        // With both flags false nothing is reported, even though every interceptor file from
        // enableAll is in place.
        host.setVariable("$MQINSTALLDIR_EXISTS$", "false");
        host.setVariable("$MQSERIES_INSTALLED$", "false");
        assertBoth(false, "SERVERS_STRING", "");
    }
}
