/*
 * Works out which installed files, directories and registry entries an uninstall should remove,
 * and provides the helpers that delete them. Subclasses must set ccl and proxy before calling
 * anything, because nearly every method logs through ccl and reads install variables through
 * proxy. getRegistries and getMainRegistryFile locate the registry XML files, and getFileSet and
 * getFeatureSet parse them with the getNode and getNodes child lookups. The resulting file set
 * goes to deleteFiles and then deleteDirectories. isFullUninstall decides whether shared parts are
 * removed too, and it caches its answer in a static field that all instances share.
 */
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

public abstract class CustomUninstallService extends CustomCodeAction {
	
	/**
	 * ProductID value that marks this product's entry under the Windows Uninstall registry key;
	 * findUninstallEntry compares it by exact string equality.
	 */
	protected static final String PRODUCT_KEY="762bbbbb-1efa-11b2-b811-fc25a84d5426";
	
	protected CustomCodeLogger ccl;
	protected UninstallerProxy proxy;
	
	/**
	 * Null until the first isFullUninstall call; after that it holds the first computed answer,
	 * which every later call returns whatever features string it is given.
	 */
	static Boolean isFull = null;
	/**
	 * A full uninstall means every feature short_name in the main registry occurs in the chosen
	 * feature list. The check is a substring test, so for features "client,server" and registry
	 * features {client, server, java}, java is absent and the result is false.
	 */
	protected boolean isFullUninstall(String features) throws ParserConfigurationException, SAXException, IOException{
		if(isFull == null){
			// Starts as true, so a registry with no feature entries counts as a full uninstall.
			isFull=true;
			Set<String> featureSet = getFeatureSet(getMainRegistryFile(proxy));
			// Check inclusion of given features for every possible feature
			for(String value: featureSet){
				if(!features.contains(value)){
					isFull=false;
					break;
				}
			}
			String featureSetStr = "";
			for(String value: featureSet){
				featureSetStr+=value+", ";
			}
			ccl.log("isFullUninstall - features: " + features + ", featureSet " + featureSetStr + " ---> " + isFull);
		}
		return isFull;
	}
	
	/**
	 * Walks from the document's first child down to products, then product, and collects the
	 * short_name attribute of each direct feature child; duplicate names collapse in the set.
	 */
	protected Set<String> getFeatureSet(File mainRegistry) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External general and parameter entities are switched off before the builder is created,
		// so parsing the registry file does not pull in outside entity content.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(mainRegistry);
		
		// getNode returns null when a level is missing, so a registry without products or product
		// ends in a NullPointerException at the next getNode or getNodes call.
		Node node = doc.getFirstChild();
		node = getNode(node, "products");
		node = getNode(node, "product");
		
		List<Node> featureNodes = getNodes(node, "feature");
		Set<String> featureSet = new HashSet<String>();
		for(Node featureNode: featureNodes){
			// Each feature element must carry short_name; a missing attribute makes getNamedItem
			// return null and this line throws.
			featureSet.add(featureNode.getAttributes().getNamedItem("short_name").getNodeValue());
		}
		return featureSet;
	}
	
	protected boolean isClient(String features){
		return isX(features, "client");
	}
	protected boolean isServer(String features){
		return isX(features, "server");
	}
	protected boolean isJava(String features){
		return isX(features, "java");
	}
	protected boolean isPolicy(String features){
		return isX(features, "policy");
	}
	protected boolean isPlugins(String features){
		return isX(features, "plugins");
	}
	/**
	 * Substring test, so a feature name contained in a longer name also matches; a null feature
	 * list matches nothing.
	 */
	protected boolean isX(String features, String feature){
		return features != null ? features.contains(feature) : false;
	}
	
	/**
	 * Merges the file sets of the main registry and every maintenance registry; a file listed in
	 * several registries appears once. The proxy parameter is not read here, because getRegistries
	 * uses the proxy field.
	 */
	protected Set<File> getFilesToUninstall(UninstallerProxy proxy, String features) throws ParserConfigurationException, SAXException, IOException{
		Set<File> filesSet = new HashSet<File>();
		
		List<File> registryFiles = getRegistries();
		for(File registry: registryFiles){
			ccl.log("Getting files from registry: " + registry.getAbsolutePath());
			Set<File> registryFilesSet = getFileSet(registry, features);
			filesSet.addAll(registryFilesSet);
		}
		
		return filesSet;
	}
	
	/**
	 * Same merge as the other overload, but over a caller-supplied registry list instead of the
	 * one from getRegistries.
	 */
	protected Set<File> getFilesToUninstall(UninstallerProxy proxy, String features, List<File> registryFiles) throws ParserConfigurationException, SAXException, IOException{
		Set<File> filesSet = new HashSet<File>();
		
		for(File registry: registryFiles){
			ccl.log("Getting files from registry: " + registry.getAbsolutePath());
			Set<File> registryFilesSet = getFileSet(registry, features);
			filesSet.addAll(registryFilesSet);
		}
		
		return filesSet;
	}
	
	/**
	 * The main registry comes first. Then, for each subdirectory of maintenance in the install
	 * directory, every Uninstall_ entry other than Uninstall_jre adds its .com.zerog.registry.xml;
	 * for example maintenance/fp1/Uninstall_fp1 yields
	 * maintenance/fp1/Uninstall_fp1/.com.zerog.registry.xml.
	 */
	protected List<File> getRegistries(){
		ccl.log("getRegistries()");
		
		String installDir = proxy.getVariable("$USER_INSTALL_DIR$").toString();
		
		List<File> registryFiles = new ArrayList<File>();
		// getMainRegistryFile may return null, and that null is added to the list as is.
		registryFiles.add(getMainRegistryFile(proxy));
		
		File maintenanceDir = new File(installDir+File.separator+"maintenance");
		if(!maintenanceDir.exists()){
			ccl.log("getRegistries() - exit");
			return registryFiles;
		}
		
		File[] files = maintenanceDir.listFiles();
		for(File file: files){
			String[] dirs = file.list();
			// list() gives null for a plain file in maintenance
			if(dirs == null)
				continue;
			for(String dir: dirs){
				if(dir.startsWith("Uninstall_") && !dir.equals("Uninstall_jre")){
					ccl.log("Adding registry: " + file+File.separator+dir+File.separator+".com.zerog.registry.xml");
					registryFiles.add(new File(file+File.separator+dir+File.separator+".com.zerog.registry.xml"));
				}
			}
		}
		ccl.log("getRegistries() - exit");
		return registryFiles;
	}
	
	/**
	 * A component contributes its resources when every part of its name is among the chosen
	 * features, or when it is Common and the uninstall is full. Resources whose location contains
	 * Uninstall_ or whose uninstall attribute is false are left out. Separately, directory
	 * resources of the uninstall component are always added, whatever features were chosen.
	 */
	protected Set<File> getFileSet(File mainRegistry, String features) throws ParserConfigurationException, SAXException, IOException{		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(mainRegistry);
		
		Node node = doc.getFirstChild();
		node = getNode(node, "components");
		List<Node> componentNodes = getNodes(node, "component");
		
		Set<File> resourceFiles = new HashSet<File>();
		
		// Split on a bare comma without trimming, so isMyComponent compares names exactly,
		// including any surrounding spaces.
		String[] featuresArray = features.split(",");
		for(Node componentNode: componentNodes){
			String componentName = componentNode.getAttributes().getNamedItem("name").getNodeValue();
			ccl.log("Checking component " + componentName + " (" + componentNode.getNodeName() + ")");
			
			// Because of short-circuit evaluation, isFullUninstall is reached only for a Common
			// component that is not already matched by isMyComponent.
			if(isMyComponent(componentName, featuresArray) || (isCommon(componentName) && isFullUninstall(features))){
				ccl.log("Adding files for component element: " + componentName);
				List<Node> resourcesSubList = getNodes(componentNode, "resource");
				for(Node resource: resourcesSubList){
					String resLoc = resource.getAttributes().getNamedItem("location").getNodeValue();
					String uninstall = resource.getAttributes().getNamedItem("uninstall").getNodeValue();
					File resFile;
					// Skipped resources stay on disk: those under an Uninstall_ directory and
					// those marked not to be uninstalled.
					if(resLoc.contains("Uninstall_") || "false".equals(uninstall))
						continue;
					else
						resFile = new File(resLoc);
					
					resourceFiles.add(resFile);
				}
			}
			
			// Runs for this component even when the block above already handled it; the set drops
			// any repeats.
			if("InstallAnywhere Uninstall Component".equals(componentName)){
				List<Node> resourceNodes = getNodes(componentNode, "resource");
				for(Node resourceNode: resourceNodes){
					String location = resourceNode.getAttributes().getNamedItem("location").getNodeValue();
					String type = resourceNode.getAttributes().getNamedItem("type").getNodeValue();
					if(type.equals("directory"))
						resourceFiles.add(new File(location));
				}
			}
		}
		
		return resourceFiles;
	}
	
	protected boolean isCommon(String componentName){
		return componentName.equals("Common");
	}
	
	/**
	 * Every part of the component name must equal one of the features. For example, name "client,
	 * server" with features {client, server} matches, while with {client} it does not.
	 */
	protected boolean isMyComponent(String componentName, String[] features){
		boolean myComponent=true;
		String[] components = parseComponentsString(componentName);
		List<String> featuresList = Arrays.asList(features);
		for(String component: components){
			if(!featuresList.contains(component)){
				myComponent=false;
				break;
			}
		}
		ccl.log("Component " + componentName + " is " + (!myComponent ? "not " : "") + "my component");
		return myComponent;
	}
	
	/**
	 * With the AG- prefix, the first four characters are dropped, one more than the prefix itself;
	 * the rest is split on comma plus space.
	 */
	protected String[] parseComponentsString(String componentsStr){
		if(componentsStr.startsWith("AG-"))
			componentsStr=componentsStr.substring(4);
		return componentsStr.split(", ");
	}
	
	/**
	 * Only direct children are checked, matched by exact node name and kept in document order.
	 */
	protected List<Node> getNodes(Node rootNode, String nodeName){
		ccl.log("Getting nodes " + nodeName + " from node " + rootNode.getNodeName());
		List<Node> resourceNodes = new ArrayList<Node>();
		NodeList subNodes = rootNode.getChildNodes();
		for(int i=0; i<subNodes.getLength(); ++i){
			Node subNode = subNodes.item(i);
			if(nodeName.equals(subNode.getNodeName()))
				resourceNodes.add(subNode);
		}
		return resourceNodes;
	}
	
	/**
	 * Returns the first direct child with that name, or null when none matches.
	 */
	protected Node getNode(Node rootNode, String nodeName){
		NodeList list = rootNode.getChildNodes();
		Node node = null;
		for(int i=0; i<list.getLength(); ++i){
			node = list.item(i);
			if(nodeName.equals(node.getNodeName()))
				return node;
		}
		return null;
	}
	
	/**
	 * Picks the first install-directory entry whose name starts with Uninstall_ followed by the
	 * product name, and points at the registry XML inside it. File.list gives no defined order,
	 * and the method returns null when nothing matches.
	 */
	protected File getMainRegistryFile(UninstallerProxy proxy){
		ccl.log("getMainRegistryFile()");
		
		String installDir = proxy.getVariable("$USER_INSTALL_DIR$").toString();
		String productName = proxy.getVariable("$PRODUCT_NAME$").toString();
		
		File installDirFile = new File(installDir);
		for(String name: installDirFile.list()){
			if(name.startsWith("Uninstall_"+productName)){
				ccl.log("getMainRegistryFile() - exit");
				return new File(installDirFile+File.separator+name+File.separator+".com.zerog.registry.xml");
			}
		}
		ccl.log("getMainRegistryFile() - exit (null)");
		return null;
	}
	
	/**
	 * Scans the subkeys of the Windows Uninstall key for one whose ProductID equals PRODUCT_KEY
	 * and returns that subkey's name; returns null when none matches or any registry call throws
	 * ServiceException.
	 */
	protected String findUninstallEntry(Win32RegistryService registry) {
		try{
			for(String name: registry.getSubkeyNames(4, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall")){
				ccl.log("Checking " + name);
				if(registry.valueExists(4, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+name, "ProductID") && 
						PRODUCT_KEY.equals(registry.getStringValue(4, 
								"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+name, "ProductID", false))){
					return name;
				}
			}
			return null;
		} catch(ServiceException e){
			return null;
		}
	}
	
	
	/* Deletion */
	protected void deleteMaintenanceDir(String features, FileService fs, String installDir) throws ParserConfigurationException, SAXException, IOException{
		// Failures are logged and swallowed, so the uninstall carries on with its later steps.
		try{
			ccl.log("Deleting " + installDir + File.separator + "maintenance");
			fs.deleteDirectory(installDir + File.separator + "maintenance", false, true);
		} catch(ServiceException e){
			ccl.log("FAILED to delete " + installDir + File.separator + "maintenance");
			ccl.log(e.getMessage());
		}
	}
	
	/**
	 * Meant to run after deleteFiles, since a directory is removed only once no plain file remains
	 * directly in it.
	 */
	protected void deleteDirectories(Set<File> filesToUninstall){
		for(File file: filesToUninstall){
			if(file.isDirectory()){
				boolean status = deleteEmptyDirs(file);
				ccl.log("Deleting " + file.getAbsolutePath() + 
						(status ? " succeeded" : " failed"));
			}
		}
	}
	
	/**
	 * Removes the directory and everything under it; only the result of deleting the top directory
	 * is logged.
	 */
	protected void forceDeleteDirectory(String dir){
		File file = new File(dir);
		if(file.isDirectory()){
			boolean status = deleteDirs(file);
			ccl.log("Deleting " + file.getAbsolutePath() + 
					(status ? " succeeded" : " failed"));
		}
	}
	
	/**
	 * Only existing plain files go to the file service; directories are left for
	 * deleteDirectories, and missing files are skipped without a log line.
	 */
	protected void deleteFiles(FileService fs, Set<File> filesToUninstall){
		for(File file: filesToUninstall){
			try {
				if(file.exists() && !file.isDirectory()){
					int status = fs.deleteFile(file.getAbsolutePath());
					// status 1: the file is busy and its deletion is deferred
					ccl.log("Deleting " + file.getAbsolutePath() + 
							(status==1 ? " deferred" : " successful"));
				}
			} catch (ServiceException e) {
				ccl.log("FAILED to delete " + file.getAbsolutePath());
				ccl.log(e.getMessage());
			}
		}
	}
	
	protected void deleteAndLog(FileService fs, String path){
		try{
			ccl.log("Deleting " + path);
			fs.deleteDirectory(path, false, true);
		} catch(ServiceException e){
			ccl.log("FAILED to delete " + path);
			ccl.log(e.getMessage());
		}
		
	}
	
	/**
	 * Registers each plain file under the path for deletion when the JVM exits; directories
	 * themselves are not registered, so the empty directory tree stays behind.
	 */
	protected void deleteOnExitAndLog(String path){
		ccl.log("Deleting (on exit) " + path);
		File file = new File(path);
		if(file.isDirectory()){
			File children[] = file.listFiles();
			for(File child: children)
				deleteOnExitAndLog(child.getAbsolutePath());
		} else{
			file.deleteOnExit();
		}
	}
	
	/**
	 * Recurses into subdirectories first, then deletes this directory only if it directly holds no
	 * plain file. A subdirectory that could not be removed still leaves isDirEmpty true, but
	 * dir.delete then fails: for A containing B containing f, B returns false and A's delete fails
	 * because B remains.
	 */
	protected boolean deleteEmptyDirs(File dir){
		File[] children = dir.listFiles();
		boolean isDirEmpty = true;
		for(File child: children){
			if(!child.isDirectory())
				isDirEmpty = false;
			else
				deleteEmptyDirs(child);
		}
		if(isDirEmpty)
			return dir.delete();
		return false;
	}
	
	/**
	 * Deletes children depth first and ignores their results; the return value reflects only the
	 * final delete of dir.
	 */
	protected boolean deleteDirs(File dir){
		File[] children = dir.listFiles();
		for(File child: children){
			if(child.isDirectory())
				deleteDirs(child);
			else
				child.delete();
		}
		return dir.delete();
	}
	
	
	/**
	 * Looks up this product's Uninstall subkey and deletes it; nothing happens when no entry
	 * matches.
	 */
	protected void removeUninstallRegistryEntry(){
		Win32RegistryService registry = (Win32RegistryService) proxy.getService(Win32RegistryService.class);
		try {
			String subKey = findUninstallEntry(registry);
			if(subKey == null)
				return;
			ccl.log("Removing entry SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + subKey);
			registry.deleteKey(4, 
					"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall", subKey, false);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}
}
