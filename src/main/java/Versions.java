import com.zerog.ia.api.pub.CustomCodeConsoleProxy;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Versions {
	private Map<String,String> versionMap;
	private List<String> orderedVersions;
	private Proxy proxy;
	private CustomCodeLogger ccl;
	/**
	 * Instantiate a version registry which will contain all
	 * versions of a particular product installed in a given install directory.
	 */
	public Versions(String installdir, String productname, Object proxy ){
		// The wrapper accepts either a panel or a console proxy, so this class serves both modes.
		this.proxy = new Proxy(proxy);
		ccl = new CustomCodeLogger( (String) this.proxy.getVariable("$CUSTOM_CODE_LOG$"),true);
		ccl.openLog();
		prepareVersions( installdir, productname );
	}
	/**
	 * Builds version data structures.
	 */
	public void prepareVersions(String installdir, String productname ){
		File versionsRoot = new File( installdir + File.separator + "maintenance");
		File [] versions = versionsRoot.listFiles();
		versionMap = new HashMap<>();
		orderedVersions = new ArrayList<>();
		
		// listFiles returns null when the directory is missing or unreadable; only the
		// full-uninstall option is then offered.
		if( versions == null ){
			versions = new File[0];
		}
		for( File v : versions ) {
			// Only subdirectories named "7." onward become options, in listFiles order, which is
			// not guaranteed sorted.
			if( v.isDirectory() && v.getName().startsWith("7.") ){
				// For example, product "Tool" and directory "7.2" give the option "Tool 7.2",
				// which maps to "7.2".
				String dname = productname + " " + v.getName();
				ccl.log( "Adding option: " + dname );
				orderedVersions.add(dname);
				versionMap.put(dname, v.getName());
			}
		}
		String uninst = proxy.getVariable("$NLS_UNINSTALL_COMPLETELY$").toString();
		if( "".equals(uninst.trim()) ){
			uninst = "Uninstall completely";
		}
		ccl.log("Last option: " + uninst);
		// The full-uninstall option is always last; a version label equal to it would be
		// overwritten in the map.
		versionMap.put(uninst, "FULL");
		orderedVersions.add(uninst);
		ccl.closeLog();
	}
	/**
	 * Get the version directory name for a displayed option string.
	 */
    public String get( String opt) {
    	return versionMap.get(opt);
    }
	/**
	 * The version identifiers in order to populate the version options.
	 */
    public List<String> ordered() {
    	// The live list is returned, so callers see and can change it.
    	return orderedVersions;
    }
	/**
	 * Wraps either a CustomCodePanelProxy or a CustomCodeConsoleProxy so that
	 * Versions can be used from both panel and console custom code.
	 */
    class Proxy{
    	private CustomCodePanelProxy panelProxy;
    	private CustomCodeConsoleProxy consoleProxy;
    	
    	public Proxy( Object proxy ){
    		try {
    			// A null proxy casts without error, leaving both fields null so the getters return
    			// null.
    			panelProxy = (CustomCodePanelProxy) proxy;
    		} catch( ClassCastException cce ){
    			consoleProxy = (CustomCodeConsoleProxy) proxy;
    		}
    	}
		public String getValue(String key) {
			if( panelProxy != null ){
				return panelProxy.getValue(key);
			} else if ( consoleProxy != null ){
				return consoleProxy.getValue(key);
			}
			return null;
		}
		public Object getVariable( String name ) {
			if( panelProxy != null ){
				return panelProxy.getVariable(name);
			} else if ( consoleProxy != null ){
				return consoleProxy.getVariable(name);
			}
			return null;
		}
    }
}
