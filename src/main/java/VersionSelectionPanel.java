/*
 * Builds an installer panel offering each maintenance version found by Versions, plus a
 * full-uninstall option, as a single choice group. Picking an option stores its mapped value and
 * enables Next. okToContinue then writes that value to $VERSION_TO_UNINSTALL$. setupUI must run
 * first, since it sets the proxy, GUI access and logger that the other methods use.
 */
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.controls.IAChoiceGroup;
import com.zerog.ia.api.pub.controls.IALabel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;

public class VersionSelectionPanel extends CustomCodePanel {
	private static final long serialVersionUID = 1L;
	CustomCodeLogger ccl;
	/**
	 * Null until an option is picked; then holds the version directory name, or "FULL" for a
	 * complete uninstall.
	 */
	String selected;
	CustomCodePanelProxy proxy;
	GUIAccess gui;
	public boolean setupUI(CustomCodePanelProxy proxy) {
		ccl = new CustomCodeLogger( (String) proxy.getVariable("$CUSTOM_CODE_LOG$"),true);
		ccl.openLog();
		ccl.log("=======================================================");
		ccl.log("CUSTOM PANEL START: VersionSelectionPanel");
		this.proxy = proxy;
		gui = (GUIAccess) proxy.getService(GUIAccess.class);
		String title = proxy.getVariable("$NLS_SELECT_VERSION_TITLE$").toString();
		// A blank or whitespace-only translated title falls back to the built-in English text.
		if( "".equals(title.trim()) ){
			title = "Choose version to roll back to:";
		}
		IALabel myLabel = new IALabel(1, title );
		
		IAChoiceGroup myGroup = new  IAChoiceGroup(1,0,1);
		
		String product_name = (String) proxy.getVariable( "$PRODUCT_NAME$");
		String userDir = proxy.getVariable( "$USER_INSTALL_DIR$").toString();
		// Build list of versions to populate option group.
		final Versions vers = new Versions( userDir, product_name, proxy );

		/**
		 * Populating the option items in option.
		 */	
		for( String opt : vers.ordered() ) {
			myGroup.addItem(opt,false,null);
		}
		myGroup.prepare();
		/**
		 * Set the item listener for the option buttons.
		 */
		myGroup.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				// Options are checked in display order, and the first selected one wins.
				for( String opt : vers.ordered() ){
					if(myGroup.isItemSelected(opt)) {
						selected = vers.get(opt);
						gui.setNextButtonEnabled(true);
						ccl.log("Selected: " + selected);
						break;
					}
				}
				ccl.flushLog();
			}
			
		});
		// Clears any components already on the panel before the label and group are added.
		removeAll();
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	
		add(myLabel);
		add(myGroup);
		ccl.log("CUSTOM PANEL END: VersionSelectionPanel");
		return true;
	}
	public boolean okToContinue(){
		// Refuses to advance until the listener has recorded a choice.
		if( selected == null  ) {
			return false;
		}
		proxy.setVariable("$VERSION_TO_UNINSTALL$", selected);
		ccl.closeLog();
		return super.okToContinue();
	}
	public void panelIsDisplayed(){
		// Next starts disabled each time the panel is shown, so the user must pick an option
		// first.
		gui.setNextButtonEnabled( false );
	}
}
