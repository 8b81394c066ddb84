/*
 * Runs MyFOCTInstallPanelWorker against a mocked process handler and checks that it announces one
 * job named FOCT, reports finishing, and that the job wrote "done" to job.txt in the install
 * folder.
 */
package com.izforge.izpack.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.izforge.izpack.util.AbstractUIProcessHandler;

class MyFOCTInstallPanelWorkerTest
{
    @Test
    void runsTheProcessJobsAndTellsThePanelWhenDone(@TempDir Path dir) throws Exception
    {
        InstallData idata = new InstallData();
        idata.localeISO3 = "eng";
        idata.setInstallPath(dir.toString());
        // The worker needs a locale and a resource manager built from this install data.
        ResourceManager.create(idata);
        AbstractUIProcessHandler panel = mock(AbstractUIProcessHandler.class);
        // run() is called directly, so the job finishes on this thread before the checks below.
        new MyFOCTInstallPanelWorker(idata, panel).run();
        verify(panel).startProcessing(1);
        verify(panel).startProcess("FOCT");
        // Only the call is checked; its two flags are matched by anyBoolean.
        verify(panel).finishProcessing(anyBoolean(), anyBoolean());
        assertEquals("done", Files.readString(dir.resolve("job.txt")).trim());
    }
}
