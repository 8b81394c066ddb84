/*
 * Makes the inherited path field's browse button open a chooser that picks files only; the chosen
 * file's absolute path is written back into the field, and every other action event is left to the
 * folder-selecting parent.
 */
package com.izforge.izpack.panels;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.IzPanel;

/**
 * A path field with a browse button choosing a file, where PathSelectionPanel chooses a folder.
 */
public class FileSelectionPanel extends PathSelectionPanel
{
    private static final long serialVersionUID = 1L;

    public FileSelectionPanel(IzPanel parent, InstallData idata)
    {
        super(parent, idata);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Only the browse button is handled here; the return keeps the chooser from opening for
        // any other source.
        if (e.getSource() != getBrowseButton())
        {
            super.actionPerformed(e);
            return;
        }
        // Starts in the folder holding the current path; an empty path resolves to the working
        // directory, so the chooser opens in that directory's parent.
        JFileChooser chooser = new JFileChooser(new File(getPath()).getAbsoluteFile().getParentFile());
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // On cancel the field keeps its old path.
            setPath(chooser.getSelectedFile().getAbsolutePath());
        }
    }
}
