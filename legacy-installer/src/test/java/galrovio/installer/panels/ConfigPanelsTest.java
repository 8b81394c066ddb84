package galrovio.installer.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

    @Test
    void textEditorPanelRewritesAConfWithCrlfLineBreaksLikeTheSameConfWithLf(@TempDir Path dir) throws Exception
    {
        String shipped = Files.readString(Paths.get("src/izpack/files/galrovio/galrovio.conf"));
        String[] saved = new String[2];
        for (int i = 0; i < 2; i++)
        {
            Path conf = Files.writeString(Files.createDirectory(dir.resolve("d" + i)).resolve("galrovio.conf"),
                    i == 0 ? shipped : shipped.replace("\n", "\r\n"));
            System.setProperty("jaugment2dir", conf.getParent().toString());
            TextEditorConfigPanel panel = new TextEditorConfigPanel();
            panel.parseConfig();
            assertTrue(panel.save());
            saved[i] = Files.readString(conf).replace("\r\n", "\n");
        }
        assertEquals(saved[0], saved[1]);
    }
}
