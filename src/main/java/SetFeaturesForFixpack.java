/*
 * At install time, reads the feature short names of the installed product from its registry XML
 * and publishes them as the installer's chosen features and bundles. getMainRegistryFile locates
 * the file, and getFeatures parses it, walking the tree with getNode and getNodes. setIAVariables
 * then writes the comma list, the count and the numbered variables.
 */
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SetFeaturesForFixpack
  extends CustomCodeAction
{
  /**
   * Names of installer variables; the numbered ones get 1 to n appended.
   */
  private static final String CHOSEN_INSTALL_FEATURE = "CHOSEN_INSTALL_FEATURE_";
  private static final String CHOSEN_INSTALL_BUNDLE = "CHOSEN_INSTALL_BUNDLE_";
  private static final String CHOSEN_INSTALL_BUNDLE_LIST = "CHOSEN_INSTALL_BUNDLE_LIST";
  private static final String CHOSEN_INSTALL_FEATURE_LIST = "CHOSEN_INSTALL_FEATURE_LIST";
  private static final String CHOSEN_INSTALL_FEATURE_NUM = "CHOSEN_INSTALL_FEATURE_NUM";
  private static final String CHOSEN_INSTALL_BUNDLE_NUM = "CHOSEN_INSTALL_BUNDLE_NUM";
  private CustomCodeLogger ccl;
  
  public void uninstall(UninstallerProxy upx)
    throws InstallException
  {}
  
  public void install(InstallerProxy ix)
    throws InstallException
  {
    this.ccl = new CustomCodeLogger((String)ix.getVariable("$CUSTOM_CODE_LOG$"), true);
    this.ccl.openLog();
    this.ccl.log("=======================================================");
    this.ccl.log("CUSTOM ACTION START: SetFeaturesForFixpack");
    try
    {
      // A null registry file throws at getAbsolutePath; the exception is logged, and no
      // CHOSEN_INSTALL_* variable is set.
      File mainRegistryFile = getMainRegistryFile(ix);
        this.ccl.log("Getting features from registry " + mainRegistryFile.getAbsolutePath());
      Set<String> featureShortNames = getFeatures(mainRegistryFile);
      setIAVariables(ix, featureShortNames);
    }
    catch (Throwable e)
    {
      this.ccl.log(e.toString());
    }
    finally
    {
      this.ccl.log("CUSTOM ACTION END: SetFeaturesForFixpack ends");
      this.ccl.closeLog();
    }
  }
  
  private void setIAVariables(InstallerProxy ix, Set<String> featureNames)
  {
    // Example: features {A, B} give both lists the value A,B and both counts the value 2, plus
    // FEATURE_1=A and FEATURE_2=B, and the same for BUNDLE. An empty set gives an empty list, a
    // count of 0 and no numbered variables.
    int numberOfFeatures = featureNames.size();
    String featureList = "";
    // One array feeds both the list and the numbered variables, so they share an order, though a
    // HashSet's order is not fixed between runs.
    String[] featureListArr = featureNames.toArray(new String[0]);
    for (int i = 0; i < featureListArr.length; i++)
    {
      if (i > 0) {
        featureList = featureList + ",";
      }
      featureList = featureList + featureListArr[i];
    }
    ix.setVariable(CHOSEN_INSTALL_BUNDLE_LIST, featureList);
    ix.setVariable(CHOSEN_INSTALL_FEATURE_LIST, featureList);
    ix.setVariable(CHOSEN_INSTALL_BUNDLE_NUM, "" + numberOfFeatures);
    ix.setVariable(CHOSEN_INSTALL_FEATURE_NUM, "" + numberOfFeatures);
    for (int i = 1; i <= numberOfFeatures; i++) {
      ix.setVariable(CHOSEN_INSTALL_FEATURE + i, featureListArr[(i - 1)]);
    }
    for (int i = 1; i <= numberOfFeatures; i++) {
      ix.setVariable(CHOSEN_INSTALL_BUNDLE + i, featureListArr[(i - 1)]);
    }
    this.ccl.log("CHOSEN_INSTALL_BUNDLE_LIST: " + ix.getVariable(CHOSEN_INSTALL_BUNDLE_LIST));
    this.ccl.log("CHOSEN_INSTALL_FEATURE_LIST: " + ix.getVariable(CHOSEN_INSTALL_FEATURE_LIST));
  }
  
  protected Set<String> getFeatures(File mainRegistryFile)
    throws ParserConfigurationException, SAXException, IOException
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // the registry file needs no external entities or DTDs
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder db = dbf.newDocumentBuilder();
    
    Document document = db.parse(mainRegistryFile);
    
    // The document's first child is taken as the root, so nothing may precede the root element.
    Node root = document.getFirstChild();
    
    // Only the first product element is read; if products or product is missing, getNode returns
    // null and getNodes throws NullPointerException.
    List<Node> features = getNodes(getNode(getNode(root, "products"), "product"), "feature");
    
    Set<String> featuresShortNames = new HashSet<>();
    for (Node feature : features)
    {
      // A feature without a short_name attribute throws NullPointerException here; repeated names
      // are kept only once by the set.
      String featureShortName = feature.getAttributes().getNamedItem("short_name").getNodeValue();
        this.ccl.log("Adding feature " + featureShortName);
      featuresShortNames.add(featureShortName);
    }
    return featuresShortNames;
  }
  
  protected File getMainRegistryFile(InstallerProxy ix)
  {
    String iDir = ix.getVariable("$USER_INSTALL_DIR$").toString();
    String pName = ix.getVariable("$PRODUCT_NAME$").toString();
    File installDirDir = new File(iDir);
    // The first entry starting with Uninstall_ plus $PRODUCT_NAME$ is used; File.list gives no set
    // order, and a null from an unreadable directory throws.
    for (String file : installDirDir.list()) {
      if (file.startsWith("Uninstall_" + pName)) {
        // The path is built whether or not the registry file exists; db.parse reports a missing
        // file.
        return new File(installDirDir + File.separator + file + File.separator + ".com.zerog.registry.xml");
      }
    }
    return null;
  }
  
  protected Node getNode(Node root, String nodeName)
  {
    // Searches only direct children and returns the first one with a matching name, or null.
    NodeList nl = root.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      if (nodeName.equals(n.getNodeName())) {
        return n;
      }
    }
    return null;
  }
  
  protected List<Node> getNodes(Node root, String nodeName)
  {
    // Collects matching direct children in document order without searching deeper; a null root
    // throws at once.
    this.ccl.log("Getting nodes " + nodeName + " from node " + root.getNodeName());
    List<Node> ret = new ArrayList<>();
    NodeList nl = root.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      if (nodeName.equals(n.getNodeName())) {
        ret.add(n);
      }
    }
    return ret;
  }
  
  public String getInstallStatusMessage()
  {
    return "Set CHOSEN_INSTALL_* for fixpack installation";
  }
  
  public String getUninstallStatusMessage()
  {
    return "";
  }
}
