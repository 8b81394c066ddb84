package com.izforge.izpack.panels;

import java.io.File;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;

/**
 * A panel asking for the path of a file (a tool's program) with a FileSelectionPanel, as
 * PathInputPanel asks for a folder. Subclasses build the layout and place the selection panel.
 */
public class PathSearchInputPanel extends IzPanel
{
    private static final long serialVersionUID = 1L;

    /** Where the user types or browses to the file. */
    protected FileSelectionPanel fileSelectionPanel;

    /** Whether the path of the last validation named something that exists. */
    protected boolean fileFound;

    public PathSearchInputPanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata);
    }

    /** Hook for a layout below the selection panel; none here. */
    public void createLayoutBottom()
    {
    }

    /** The chosen path is valid when it names an existing file (not a folder). */
    public boolean isValidated()
    {
        File file = new File(fileSelectionPanel.getPath()).getAbsoluteFile();
        fileFound = file.exists();
        return fileFound && file.isFile();
    }
}
