/*
 * Builds the setup frame and checks the welcome table model made from its WelcomePane: the version
 * row, the homepage cell and the first column name. The test is skipped on headless JVMs because
 * it creates a window, and it disposes the frame in finally.
 */
package com.izforge.izpack.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class IzPackSetupFrameTest
{
    @Test
    void welcomeTableShowsTheHeaderUnderTheLanguagePackLabels()
    {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        IzPackSetupFrame frame = new IzPackSetupFrame();
        try
        {
            WelcomeTableModel model = new WelcomeTableModel(new IzPackSetupFrame.WelcomePane(frame));
            assertEquals("Version", model.getValueAt(0, 0));
            assertEquals("4.3.5", model.getValueAt(0, 1));
            assertEquals("http://izpack.org/", model.getValueAt(4, 1));
            assertEquals("Property", model.getColumnName(0));
        }
        finally
        {
            frame.dispose();
        }
    }
}
