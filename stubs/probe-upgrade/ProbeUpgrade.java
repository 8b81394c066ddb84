/*
 * Stand-in for the maker's debug-probe firmware upgrade program (an outside program that can't be
 * had here). The programmer's Config panel starts it as "jre/bin/java -jar ../Drivers/FirmwareUpgrade/STLinkUpgrade.jar"
 * from its bin folder. No probe firmware exists here: it only says so, in a window when a display is
 * there, else on the console.
 *
 * Build:  javac -d <classes> ProbeUpgrade.java && jar --create --file STLinkUpgrade.jar --main-class ProbeUpgrade -C <classes> .
 */
import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;

public class ProbeUpgrade {
    public static void main(String[] args) {
        String text = "Probe firmware upgrade stand-in: no probe firmware to upgrade here.";
        System.out.println(text);
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, text, "Probe firmware upgrade", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
