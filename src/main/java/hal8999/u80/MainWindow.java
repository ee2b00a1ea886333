/*
 * Hosts the machine component in a dialog owned by Colors. Colors receives key events from the
 * dialog and its content pane, lays the dialog out on validate, and is told of activation and
 * closing. The constructor probes AWT once to choose how focus traversal is turned off, then packs
 * the window, which is resizable only outside full screen.
 */
package hal8999.u80;

import hal8999.util.Log;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.RepaintManager;

public final class MainWindow extends JDialog {
    private boolean legacyAwt;
    private Colors owner;

    public MainWindow(Colors owner, Machine machine, GridBagLayout layout, boolean fullscreen, String title) {
        super(owner, title);

        this.owner = owner;

        // older runtimes lack this method
        try {
            // The result is discarded; only whether the call links matters.
            MouseEvent.getMouseModifiersText(8);
        } catch (NoSuchMethodError e) {
            legacyAwt = true;
        }

        enableInputMethods(false);
        addKeyListener(this.owner);
        if (legacyAwt) {
            FocusManager.disableSwingFocusManager();
        } else {
            // Stops Tab and similar keys from moving focus, so they reach the key listeners.
            setFocusTraversalKeysEnabled(false);
        }

        Container c = getContentPane();
        c.addKeyListener(this.owner);
        c.setLayout(layout);
        c.add(machine);
        machine.attach(c);

        RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
        getRootPane().setDoubleBuffered(false);
        ((JComponent) getContentPane()).setDoubleBuffered(false);

        setResizable(!fullscreen);
        pack();
    }

    public final void validate() {
        // The owner adjusts the layout before Swing validates the dialog.
        owner.layoutDialog(this);
        super.validate();
    }

    protected final void processWindowEvent(WindowEvent e) {
        // Events are handled here without calling super, so only the three listed IDs have any
        // effect and none reach registered window listeners.
        switch (e.getID()) {
            case WindowEvent.WINDOW_ACTIVATED:
                owner.setInactive(false);
                requestFocus();
                break;
            case WindowEvent.WINDOW_OPENED:
                getContentPane().requestFocus();
                requestFocus();
                break;
            case WindowEvent.WINDOW_CLOSING:
                // The window is hidden before owner.quit runs.
                setVisible(false);
                owner.quit();
                Log.print("*** bye ***\n");
                break;
            default:
                break;
        }
    }
}
