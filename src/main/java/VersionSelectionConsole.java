/*
 * Console step that prints the versions found by Versions for the install directory and product,
 * numbered from 1. It reads a choice from standard input until the number is in range. It then
 * stores the matching value from Versions in $VERSION_TO_UNINSTALL$.
 */
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.PreviousRequestException;

import java.util.InputMismatchException;
import java.util.Scanner;

public class VersionSelectionConsole
extends CustomCodeConsoleAction
{
  public void executeConsoleAction()
    throws PreviousRequestException
  {
    CustomCodeLogger ccl = new CustomCodeLogger((String)this.consoleProxy.getVariable("$CUSTOM_CODE_LOG$"), true);
    ccl.openLog();
    ccl.log("=======================================================");
    ccl.log("CUSTOM ACTION START: VersionSelectionConsole");
    
    String pName = (String)this.consoleProxy.getVariable("$PRODUCT_NAME$");
    String iDir = this.consoleProxy.getVariable("$USER_INSTALL_DIR$").toString();
    Versions versions = new Versions(iDir, pName, this.consoleProxy);
    
    // After the loop, counter is one past the last menu number, so the prompt shows [1-n and the
    // range check uses selected < counter.
    int counter = 1;
    for (String version : versions.ordered())
    {
      System.out.println(counter + ". " + version);
      counter++;
    }
    boolean isSelected = false;
    // Input is read straight from System.in rather than through the console proxy.
    Scanner scanner = new Scanner(System.in);
    while (!isSelected)
    {
      String selectMsg = this.consoleProxy.getVariable("$NLS_SELECT_VERSION_TITLE$").toString();
      System.out.print(selectMsg + " " + "[" + 1 + "-" + (counter - 1) + ": ");
      int selected;
      try
      {
        // A non-numeric entry throws InputMismatchException; it is skipped and the prompt is
        // shown again. The end of input throws NoSuchElementException out of the action.
        selected = scanner.nextInt();
      }
      catch (InputMismatchException e)
      {
        scanner.next();
        continue;
      }
      ccl.log("Entered: " + selected);
      // Numbers out of range are ignored and the prompt repeats; with no versions, no number is
      // ever accepted.
      if ((selected > 0) && (selected < counter))
      {
        isSelected = true;
        // the menu is numbered from 1, the list from 0
        this.consoleProxy.setVariable("$VERSION_TO_UNINSTALL$", versions.get(versions.ordered().get(selected - 1)));
        ccl.log("Set to: " + versions.get(versions.ordered().get(selected - 1)));
      }
    }
    ccl.log("CUSTOM ACTION END: VersionSelectionConsole");
    ccl.closeLog();
  }
}
