/*
 * On uninstall, removeUninstallRegistryEntry runs first. Then getRegistry locates the registry XML
 * for the version in $VERSION_TO_UNINSTALL$ under the maintenance folder.
 * getWindowsRegistryEntries pulls the location of each win_reg_entry resource from that file, and
 * recreateKeys writes each entry back as a string value. Any exception stops the remaining steps
 * and is logged.
 */
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class RestoreAddRemoveProgramsEntry
  extends CustomUninstallService
{
  public void install(InstallerProxy proxy)
    throws InstallException
  {}
  
  public void uninstall(UninstallerProxy proxy)
    throws InstallException
  {
    this.ccl = new CustomCodeLogger((String)proxy.getVariable("$CUSTOM_CODE_LOG$"), true);
    this.proxy = proxy;
    try
    {
      this.ccl.openLog();
      this.ccl.log("=======================================================");
      this.ccl.log("CUSTOM ACTION START: RestoreAddRemoveProgramsEntry");
      

      removeUninstallRegistryEntry();
      


      String registryPath = getRegistry(proxy);
      this.ccl.log("Registry file: " + registryPath);
      Set<String> registryEntries = getWindowsRegistryEntries(registryPath);
      recreateKeys(proxy, registryEntries);
    }
    catch (Exception e)
    {
      this.ccl.log("Could not replace Add/Remove registry entry:\n" + e.getMessage());
      e.printStackTrace();
      return;
    }
    finally
    {
      this.ccl.log("CUSTOM ACTION END: RestoreAddRemoveProgramsEntry");
      this.ccl.closeLog();
    }
  }
  
  private void recreateKeys(UninstallerProxy proxy, Set<String> entries)
  {
    Win32RegistryService registry = (Win32RegistryService)proxy.getService(Win32RegistryService.class);
    // Entries come from a HashSet, so the order in which keys are written is not defined.
    for (String entry : entries)
    {
      this.ccl.log(entry);
      // Text from the $DELETE marker onward is cut off before parsing.
      if (entry.indexOf("$DELETE$") != -1) {
        entry = entry.substring(0, entry.indexOf("$DELETE"));
      }
      try
      {
        // Fields are pipe-separated: 1 is the full key path, 3 the value name, 4 the type (only
        // logged), 5 the value. Example: a|HKEY_LOCAL_MACHINE\A\B|c|Name|t|Val writes Name=Val
        // under A\B. An entry with fewer than six fields is skipped silently.
        String[] elems = entry.split("[|]");
        // The prefix is removed by its length without being checked, so the path is assumed to
        // start with HKEY_LOCAL_MACHINE\.
        String location = elems[1].substring("HKEY_LOCAL_MACHINE\\".length());
        String name = elems[3];
        String value = elems[5];
        String type = elems[4];
        this.ccl.log(location + " " + name + " " + value + " (" + type + ")");
        createParentNode(registry, location);
        registry.setStringValue(4, location, name, false, value);
      }
      catch (ArrayIndexOutOfBoundsException e) {}catch (ServiceException e)
      {
        this.ccl.log("Could not set key value: " + e.toString());
      }
      this.ccl.log("\n");
    }
  }
  
  private void createParentNode(Win32RegistryService registry, String location)
    throws ServiceException
  {
    // Splits at the last backslash: A\B\C creates key C under A\B. A path without a backslash
    // makes substring throw StringIndexOutOfBoundsException, which recreateKeys does not catch, so
    // it ends the whole action.
    String newKeyPath = location.substring(0, location.lastIndexOf("\\", location.length()));
    String keyToCreate = location.substring(location.lastIndexOf("\\", location.length()) + 1);
    
    this.ccl.log("Trying to create: " + newKeyPath + " \\ " + keyToCreate);
    
    registry.createKey(4, newKeyPath, keyToCreate);
  }
  
  private Set<String> getWindowsRegistryEntries(String registryPath)
    throws ParserConfigurationException, SAXException, IOException
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // the registry file needs no external entities or DTDs
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder db = dbf.newDocumentBuilder();
    
    Document document = db.parse(new File(registryPath));
    
    // getFirstChild is the document's first node, so the root element must come first, with no
    // comment or doctype ahead of it.
    Node root = document.getFirstChild();
    
    List<Node> components = getNodes(getNode(root, "components"), "component");
    
    // Merging into a set keeps a location only once when several components list it.
    Set<String> entries = new HashSet<>();
    for (Node component : components) {
      for (String entry : getUninstallRegistryEntries(component)) {
        entries.add(entry);
      }
    }
    return entries;
  }
  
  private Set<String> getUninstallRegistryEntries(Node component)
  {
    List<Node> resources = getNodes(component, "resource");
    Set<String> entries = new HashSet<>();
    
    for (Node resource : resources)
    {
      String type = resource.getAttributes().getNamedItem("type").getNodeValue();
      if ("win_reg_entry".equals(type))
      {
        String entry = resource.getAttributes().getNamedItem("location").getNodeValue();
        entries.add(entry);
      }
    }
    return entries;
  }
  
  private String getRegistry(UninstallerProxy proxy)
  {
    String uninstallDirName = proxy.getVariable("$USER_INSTALL_DIR$").toString();
      this.ccl.log("uninstallDirName: " + uninstallDirName);
    String version = proxy.getVariable("$VERSION_TO_UNINSTALL$").toString();
      this.ccl.log("version: " + version);
    File maintenanceDir = new File(uninstallDirName + File.separator + "maintenance" + File.separator + version);
    
    // listFiles returns null when the version folder is missing, and the loop then throws
    // NullPointerException into the catch in uninstall.
    File[] uninstallersForVersion = maintenanceDir.listFiles();
    for (File f : uninstallersForVersion)
    {
      this.ccl.log("Trying: " + f.getName());
      // Takes the first Uninstall_ folder whose name does not end in jre; listFiles gives no set
      // order, so with several candidates any of them may be picked.
      if ((f.isDirectory()) && (f.getName().startsWith("Uninstall_"))) {
        if (!f.getName().endsWith("jre"))
        {
          this.ccl.log("Returning " + f.getAbsolutePath());
          return f.getAbsolutePath() + File.separator + ".com.zerog.registry.xml";
        }
      }
    }
    this.ccl.log("Dupa");
    // A null path makes the parse in getWindowsRegistryEntries fail, which ends the action through
    // the catch in uninstall.
    return null;
  }
  
  public String getInstallStatusMessage()
  {
    return "";
  }
  
  public String getUninstallStatusMessage()
  {
    return "Remove current Add/Remove Programs entry and restore previous one.";
  }
}
