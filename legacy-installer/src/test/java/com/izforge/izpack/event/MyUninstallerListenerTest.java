/*
 * Tests MyUninstallerListener against a foct-data folder. The first test deletes a manual's view
 * through beforeDelete and expects its MANUAL entry removed from aib.view while check still passes
 * on the edited file. The second expects check to fail and report a file as modified once its
 * content changes after hashing, and VerifyImpl to fail once the file is deleted.
 */
package com.izforge.izpack.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.briviza.ops.hashpack.api.impl.HashImpl;
import com.briviza.ops.hashpack.api.impl.VerifyImpl;

class MyUninstallerListenerTest
{
    @Test
    void deletingAManualViewDropsItFromAibViewAndRehashesFoctData(@TempDir Path dir) throws Exception
    {
        Path data = Files.createDirectories(dir.resolve("foct-data"));
        Path aib = Files.writeString(data.resolve("aib.view"),
            "<AIB><MANUAL path=\"manuals/M1\" view=\"m1.view\"/><MANUAL path=\"manuals/M2\" view=\"m2.view\"/></AIB>");
        // The hash list for aib.view is saved under the name "hash" before the edit, so check
        // passes afterwards only if the listener rehashes the changed file.
        new HashImpl().saveHashCodes(new HashImpl().computeHashCodes(data.toFile(), new File[] { aib.toFile() }), data.toFile(), "hash");
        // The path manuals/M1/m1.view matches the first entry's path and view attributes; M2 must
        // stay.
        Path view = Files.createDirectories(dir.resolve("manuals/M1")).resolve("m1.view");
        Files.writeString(view, "<VIEW/>");

        // The second argument is null; only the file is given.
        new MyUninstallerListener().beforeDelete(view.toFile(), null);

        String left = Files.readString(aib);
        assertFalse(left.contains("manuals/M1"), left);
        assertTrue(left.contains("manuals/M2"), left);
        // check takes the data folder path and returns true when the stored hashes match.
        assertTrue(new MyUninstallerListener().check(data.toString()));
    }

    @Test
    void aChangedFileFailsTheHashCheck(@TempDir Path dir) throws Exception
    {
        Path file = Files.writeString(dir.resolve("a.txt"), "one");
        new HashImpl().saveHashCodes(new HashImpl().computeHashCodes(dir.toFile(), new File[] { file.toFile() }), dir.toFile(), "hash");
        // Changing the content after hashing is what should be detected.
        Files.writeString(file, "two");
        assertFalse(new MyUninstallerListener().check(dir.toString()));
        // The failing check leaves hash-report.xml with a "modified" status in the checked folder.
        assertTrue(Files.readString(dir.resolve("hash-report.xml")).contains("status=\"modified\""));
        VerifyImpl verify = new VerifyImpl();
        // A hashed file that is removed must also fail verification, here called through
        // VerifyImpl directly.
        Files.delete(file);
        assertFalse(verify.verify(verify.loadHashCodes(dir.toFile(), "hash"), dir.toFile()).isSuccessfull());
    }
}
