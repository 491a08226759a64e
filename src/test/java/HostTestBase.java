/*
 * Gives each test a fresh temporary folder that holds an install dir, an on-disk registry and a
 * log file, plus an InstallerHost and a registry service that both point into it. It also provides
 * helpers that write files, build product-registry XML and set registry values. setUpHost runs
 * before every test and points the registry.dir system property at the temp folder. The registry
 * service reads that property on each call, so one test's keys never reach another's. It also
 * clears the static CustomUninstallService.isFull, which would otherwise keep its value from the
 * previous test.
 */
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Each test gets a temp folder holding the install dir (inst), the registry and the log, and a host
 * whose variables point at them.
 */
public abstract class HostTestBase {
    /**
     * Key under hive 4 whose subkeys the tests list to see which uninstall entries are still
     * there.
     */
    static final String UNINSTALL_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    /**
     * ProductID value that marks an uninstall entry as this product's own; entries with any other
     * ID are expected to stay.
     */
    static final String PRODUCT_KEY = "762bbbbb-1efa-11b2-b811-fc25a84d5426";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Built in install mode; subclasses set host.install to false for the uninstall jobs.
     */
    protected final InstallerHost host = new InstallerHost(true);
    protected final Win32RegistryService registry = new Win32RegistryService();
    protected File inst;
    protected File log;

    @Before
    public void setUpHost() {
        inst = new File(tmp.getRoot(), "inst");
        log = new File(tmp.getRoot(), "custom.log");
        // Must be set before any registry call, because the service resolves key folders from this
        // property each time.
        System.setProperty("registry.dir", new File(tmp.getRoot(), "registry").getPath());
        // A static field survives between tests, so it is reset here.
        CustomUninstallService.isFull = null;
        // InstallerHost strips the surrounding $ signs, so jobs reading CUSTOM_CODE_LOG or
        // $CUSTOM_CODE_LOG$ both get this path.
        host.setVariable("$CUSTOM_CODE_LOG$", log.getPath());
        host.setVariable("$USER_INSTALL_DIR$", inst.getPath());
        host.setVariable("$PRODUCT_NAME$", "Prod");
    }

    /** Writes the text to a path below the temp folder, creating its folders. */
    protected File write(String path, String text) throws IOException {
        File file = new File(tmp.getRoot(), path);
        // The path is always below the temp root, so there is always a parent to create.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected File mkdirs(String path) {
        File dir = new File(tmp.getRoot(), path);
        dir.mkdirs();
        return dir;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    /** Sets a value in hive 4, creating its key. */
    protected void regValue(String key, String name, String value) throws ServiceException {
        // The key is split at its last backslash, so "A\\B\\C" becomes parent "A\\B" and key "C";
        // createKey also makes missing parents. The key must contain a backslash, because
        // otherwise cut is -1 and substring throws.
        int cut = key.lastIndexOf('\\');
        registry.createKey(4, key.substring(0, cut), key.substring(cut + 1));
        registry.setStringValue(4, key, name, false, value);
    }

    /** A product registry (.com.zerog.registry.xml) with these features and components. */
    protected static String productXml(String features, String... components) {
        StringBuilder xml = new StringBuilder("<registry><products><product>");
        // Features are split at commas with duplicates kept, so "client,server,client" writes
        // three feature elements.
        for (String feature : features.split(",")) {
            xml.append("<feature short_name=\"").append(feature).append("\"/>");
        }
        xml.append("</product></products><components>");
        for (String component : components) {
            xml.append(component);
        }
        return xml.append("</components></registry>").toString();
    }

    /** A component whose resources are these paths below inst, all to be uninstalled. */
    protected String component(String name, String... paths) {
        StringBuilder xml = new StringBuilder("<component name=\"" + name + "\">");
        for (String path : paths) {
            xml.append(resource("file", path, "true"));
        }
        return xml.append("</component>").toString();
    }

    protected String resource(String type, String path, String uninstall) {
        // The location is an absolute path under inst, so the uninstall jobs act on files inside
        // the test's install dir.
        return "<resource type=\"" + type + "\" uninstall=\"" + uninstall + "\" location=\"" + new File(inst, path) + "\"/>";
    }
}
