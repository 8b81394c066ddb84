/*
 * Checks that CertToolValidator accepts the folder in field 0 of the ProcessingClient only when it
 * holds both Output/ca.cacrt and Private/ca.cakey; the certificate alone fails.
 */
package com.izforge.izpack.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.izforge.izpack.panels.ProcessingClient;

class CertToolValidatorTest
{
    @Test
    void folderPassesOnlyWithBothTheCaCertificateAndKey(@TempDir Path dir) throws Exception
    {
        ProcessingClient client = mock(ProcessingClient.class);
        // The spaces around the path show that the field is trimmed before the folder is checked.
        when(client.getFieldContents(0)).thenReturn(" " + dir + " ");
        Files.createDirectories(dir.resolve("Output"));
        Files.writeString(dir.resolve("Output/ca.cacrt"), "crt");
        assertFalse(new CertToolValidator().validate(client));
        Files.createDirectories(dir.resolve("Private"));
        Files.writeString(dir.resolve("Private/ca.cakey"), "key");
        assertTrue(new CertToolValidator().validate(client));
    }
}
