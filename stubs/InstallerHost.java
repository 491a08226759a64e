// Stand-in for the installer (InstallAnywhere) that loads this custom code: it runs the named
// classes in order over one set of variables, as the installer or the uninstaller would.
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.CustomCodeConsoleProxy;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.CustomCodeRule;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * java -cp target/classes InstallerHost install|uninstall [NAME=value ...] ClassName [ClassName ...]
 * <p>
 * $NAME$ and NAME are the same variable. At the end every variable is printed as NAME=value,
 * sorted by name. An InstallException ends the run with exit 1.
 */
public class InstallerHost implements InstallerProxy, UninstallerProxy, CustomCodePanelProxy, CustomCodeConsoleProxy {
    final Map<String, Object> variables = new TreeMap<>();
    boolean install;
    JButton next = new JButton("Next");
    final GUIAccess gui = enabled -> next.setEnabled(enabled);

    public InstallerHost(boolean install) {
        this.install = install;
    }

    public static void main(String[] args) throws Exception {
        InstallerHost host = new InstallerHost("install".equals(args[0]));
        try {
            for (int i = 1; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                if (eq > 0) {
                    host.setVariable(args[i].substring(0, eq), args[i].substring(eq + 1));
                } else {
                    host.run(args[i]);
                }
            }
        } catch (InstallException e) {
            System.out.println(e);
            System.exit(1);
        }
        for (Map.Entry<String, Object> variable : host.variables.entrySet()) {
            System.out.println(variable.getKey() + "=" + variable.getValue());
        }
        System.exit(0);
    }

    /** Runs one class as the installer would; returns a rule's answer, else null. */
    public Boolean run(String className) throws Exception {
        Object code = Class.forName(className).getDeclaredConstructor().newInstance();
        if (code instanceof CustomCodeAction) {
            CustomCodeAction action = (CustomCodeAction) code;
            System.out.println(install ? action.getInstallStatusMessage() : action.getUninstallStatusMessage());
            if (install) {
                action.install(this);
            } else {
                action.uninstall(this);
            }
        } else if (code instanceof CustomCodeRule) {
            hand(code, CustomCodeRule.class, "ruleProxy");
            boolean result = ((CustomCodeRule) code).evaluateRule();
            System.out.println(className + ": " + result);
            return result;
        } else if (code instanceof CustomCodeConsoleAction) {
            hand(code, CustomCodeConsoleAction.class, "consoleProxy");
            ((CustomCodeConsoleAction) code).executeConsoleAction();
        } else {
            show((CustomCodePanel) code);
        }
        return null;
    }

    /** Sets the proxy field that the installer fills before it calls the class. */
    private void hand(Object code, Class<?> owner, String field) throws ReflectiveOperationException {
        Field proxy = owner.getDeclaredField(field);
        proxy.setAccessible(true);
        proxy.set(code, this);
    }

    /** Shows the panel with a Next button, and waits until Next is pressed and okToContinue agrees. */
    private void show(CustomCodePanel panel) throws InterruptedException {
        next = new JButton("Next");
        panel.setupUI(this);
        CountDownLatch done = new CountDownLatch(1);
        next.addActionListener(e -> {
            if (panel.okToContinue()) {
                done.countDown();
            }
        });
        JFrame frame = new JFrame(panel.getClass().getName());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                panel.panelIsDisplayed();
            }
        });
        frame.add(panel);
        frame.add(next, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
        done.await();
        frame.dispose();
    }

    private static String key(String name) {
        return name.length() > 1 && name.startsWith("$") && name.endsWith("$") ? name.substring(1, name.length() - 1) : name;
    }

    @Override
    public Object getVariable(String name) {
        return variables.get(key(name));
    }

    @Override
    public void setVariable(String name, Object value) {
        variables.put(key(name), value);
    }

    @Override
    public String getValue(String name) {
        Object value = getVariable(name);
        return value == null ? null : value.toString();
    }

    /** The window's controls, or a new instance of the service class asked for. */
    @Override
    public Object getService(Class<?> service) {
        if (service == GUIAccess.class) {
            return gui;
        }
        try {
            return service.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No service " + service.getName(), e);
        }
    }
}
