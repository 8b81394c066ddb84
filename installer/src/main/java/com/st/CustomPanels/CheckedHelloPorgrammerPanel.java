package com.st.CustomPanels;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.checkedhello.CheckedHelloPanel;
import com.izforge.izpack.panels.checkedhello.RegistryHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckedHelloPorgrammerPanel extends CheckedHelloPanel
{
   /** The registry helper. */
   private final transient RegistryHelper registryHelper;

   private static Logger logger = Logger.getLogger(CheckedHelloPorgrammerPanel.class.getName());

   /**
    * The constructor.
    *
    * @param panel       the panel meta data
    * @param parent      the parent window
    * @param installData the installation data
    * @param resources   the resources
    * @param handler     the registry
    * @param log         the log
    * @throws Exception if the panel cannot be initialised
    */
   public CheckedHelloPorgrammerPanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
         Resources resources, RegistryDefaultHandler handler, Log log) throws Exception
   {
      super(panel, parent, installData, resources, handler, log);
      this.registryHelper = new RegistryHelper(handler, installData);

      RegistryHandler instance = handler.getInstance();
      if (instance != null)
      {
         instance.setUninstallName("STM32CubeProgrammer");
      }
      abortInstallation = false;
   }

   /**
    * This method is called from the installer framework when the panel becomes active. If a previous
    * installation was found, the next button is unlocked again when multiple installs are allowed;
    * otherwise no uninstaller is written. The uninstall name is then stored in the install data.
    *
    * @see com.izforge.izpack.installer.gui.IzPanel#panelActivate()
     */
   @Override
   public void panelActivate()
   {
       

	   if (abortInstallation)
       {
           parent.lockNextButton();

           try
           {
               if (multipleInstall())
               {
                   abortInstallation = false;
                   parent.unlockNextButton(); // and the next button is again enabled
               }
               else
               {
                   installData.getInfo().setUninstallerPath(null);
                   installData.getInfo().setUninstallerName(null);
                   installData.getInfo().setUninstallerCondition("uninstaller.nowrite");
               }
           }
           catch (Exception e)
           {
        	   logger.log(Level.WARNING, e.getMessage(), e);
           }
       }

	   
      // set the uninstall name using the RegistryHelper
      installData.setVariable("UNINSTALL_NAME", registryHelper.getUninstallName());
   }
}
