/*
 * Replaces the helper's automated run with one that only sets the is.automated attribute to
 * Boolean.TRUE on the install data.
 */
package panels;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.panels.htmlhello.HTMLHelloPanelAutomationHelper;

public class SymmetricHelloPanelAutomation extends HTMLHelloPanelAutomationHelper
{

    /**
     * Marks the installation as automated.
     */
    @Override
    public void runAutomated(InstallData idata, IXMLElement panelRoot)
    {
        idata.setAttribute("is.automated", Boolean.TRUE);
    }

}
