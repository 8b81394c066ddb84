package galrovio.installer.panels;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPanelsTest
{
    @Test
    void textEditorPanelReadsAndRewritesTheShippedGalrovioConf(@TempDir Path dir) throws Exception
    {
        Path conf = Files.copy(Paths.get("src/izpack/files/galrovio/galrovio.conf"), dir.resolve("galrovio.conf"));
        System.setProperty("jaugment2dir", dir.toString());
        TextEditorConfigPanel panel = new TextEditorConfigPanel();
        panel.parseConfig();
        assertTrue(panel.save());
        String saved = Files.readString(conf);
        assertTrue(saved.contains("config galrovio.texteditor.TextEditorSwingRepresentation.ranumentries=\"5\""), saved);
        assertTrue(saved.contains("config mail.smtp.host=\"127.0.0.1\""), saved);
    }
}
