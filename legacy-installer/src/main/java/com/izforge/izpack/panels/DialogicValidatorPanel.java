/*
 * Runs when the panel is shown and checks whether the "Dialogic Support" pack was selected. If it
 * was not, it records a skip message and asks the installer frame to skip the panel. Otherwise it
 * opens and closes the board named by the dialogic.incoming.boardname variable through dx, then
 * reports success or failure through setError.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import net.threebit.jvr.JVRException;
import net.threebit.jvr.dx;

/**
 * Utility class using JVR to check your dialogic IVR card setup
 */
public class DialogicValidatorPanel extends ValidatorPanel
{
  InstallerFrame installerframe;

  public DialogicValidatorPanel(InstallerFrame parent, InstallData idata)
  {
    super("Checking Dialogic IVR Settings", parent, idata);
    this.installerframe = parent;
  }

  public void panelActivate()
  {
    // The panel is marked as worked before any check, so it stays set even on the failure returns
    // below.
    setWorked(true);

    boolean dialogicBeingInstalled = false;

    for (int i = 0; i < this.installdata.selectedPacks.size(); i++)
    {
      if (this.installdata.selectedPacks.get(i).name.equals("Dialogic Support"))
      {
        dialogicBeingInstalled = true;
      }
    }

    //If the dialogic pack isn't selected, skip this panel
    if (!dialogicBeingInstalled)
    {
      setError("Dialogic not installed.  Skipping validation.  Please click next to continue");
      setWorked(true);
      this.installerframe.skipPanel();
    }
    else
    {
      try
      {
        // The board is opened and closed at once only to test that it can be reached; the handle
        // is not kept.
        int handler = dx.open(installdata.getVariable("dialogic.incoming.boardname"), 0);
        dx.close(handler);
      }
      catch (Error e)
      {
        // Errors thrown by the native call are reported the same way as JVRException, and the
        // method returns without the success message.
        setError("Could not open your Dialogic board.  Please check your setup.");
        e.printStackTrace();
        return;
      } catch (JVRException e) {
        setError("Could not open your Dialogic board.  Please check your setup.");
        e.printStackTrace();
        return;
      }

      setError("Dialogic configuration successful");

    }
  }
}
