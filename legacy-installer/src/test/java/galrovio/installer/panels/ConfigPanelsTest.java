/*
 * Checks that the installer's configuration panels parse and rewrite galrovio.conf without
 * damaging it. Each test copies the shipped file, resolved relative to the working directory (so
 * tests must run from the module root), into a temporary folder. It points the jaugment2dir system
 * property at that folder before creating a panel, calls parseConfig, then save, and inspects the
 * file on disk. System properties stay set across tests, so every test sets jaugment2dir again
 * before building its panel.
 */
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
        // A relative path, resolved against the working directory, so it only finds the shipped
        // file when tests run from the module root.
        Path conf = Files.copy(Paths.get("src/izpack/files/galrovio/galrovio.conf"), dir.resolve("galrovio.conf"));
        // The panel finds galrovio.conf through this property, so it must be set before the panel
        // is created.
        System.setProperty("jaugment2dir", dir.toString());
        TextEditorConfigPanel panel = new TextEditorConfigPanel();
        panel.parseConfig();
        assertTrue(panel.save());
        String saved = Files.readString(conf);
        // Checks that values the panel was not changed to touch come back unchanged, in quoted
        // form, after a parse and save.
        assertTrue(saved.contains("config galrovio.texteditor.TextEditorSwingRepresentation.ranumentries=\"5\""), saved);
        assertTrue(saved.contains("config mail.smtp.host=\"127.0.0.1\""), saved);
    }

    @Test
    void textEditorPanelRewritesAConfWithCrlfLineBreaksLikeTheSameConfWithLf(@TempDir Path dir) throws Exception
    {
        String shipped = Files.readString(Paths.get("src/izpack/files/galrovio/galrovio.conf"));
        String[] saved = new String[2];
        // Pass 0 writes the shipped file with LF line breaks and pass 1 with CRLF, each in its own
        // folder (d0, d1), so the two runs never share a file.
        for (int i = 0; i < 2; i++)
        {
            Path conf = Files.writeString(Files.createDirectory(dir.resolve("d" + i)).resolve("galrovio.conf"),
                    i == 0 ? shipped : shipped.replace("\n", "\r\n"));
            System.setProperty("jaugment2dir", conf.getParent().toString());
            TextEditorConfigPanel panel = new TextEditorConfigPanel();
            panel.parseConfig();
            assertTrue(panel.save());
            // CRLF is turned into LF before comparing, so the check is about content and not the
            // line breaks the panel writes.
            saved[i] = Files.readString(conf).replace("\r\n", "\n");
        }
        assertEquals(saved[0], saved[1]);
    }

    @Test
    void mailPanelSavesEachAccountOnceWithItsOwnPassword(@TempDir Path dir) throws Exception
    {
        String shipped = Files.readString(Paths.get("src/izpack/files/galrovio/galrovio.conf"));
        // Replaces the empty account list with two accounts of four quoted fields each, with
        // distinct passwords.
        Path conf = Files.writeString(dir.resolve("galrovio.conf"), shipped.replace("accounts={ }",
                "accounts={{\"pop.a.org\",\"ann\",\"pw-a\",\"pop3\"},{\"imap.b.org\",\"bob\",\"pw-b\",\"imap\"}}"));
        System.setProperty("jaugment2dir", dir.toString());
        String home = System.getProperty("user.home");
        // The home directory is redirected to the temporary folder while the panel runs and
        // restored in finally, even when an assertion fails.
        System.setProperty("user.home", dir.toString());
        try
        {
            MailConfigPanel panel = new MailConfigPanel();
            panel.parseConfig();
            // Selecting an index and then calling the click handler directly, with a null event,
            // loads each account into the panel as a user's click would.
            panel.jList_accounts.setSelectedIndex(0);
            panel.jList_accounts_mouseClicked(null);
            panel.jList_accounts.setSelectedIndex(1);
            panel.jList_accounts_mouseClicked(null);
            assertTrue(panel.save());
            // A second save must rewrite the accounts, not append them again.
            assertTrue(panel.save());
        }
        finally
        {
            System.setProperty("user.home", home);
        }
        String saved = Files.readString(conf);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // occurrences; for example, one "pw-a" in the text yields two pieces, giving 1.
        assertEquals(1, saved.split("\"pw-a\"", -1).length - 1, saved);
        assertEquals(1, saved.split("\"pw-b\"", -1).length - 1, saved);
    }

    @Test
    void rememberanceAgentPanelSavesEachIndexOnce(@TempDir Path dir) throws Exception
    {
        Path conf = Files.copy(Paths.get("src/izpack/files/galrovio/galrovio.conf"), dir.resolve("galrovio.conf"));
        System.setProperty("jaugment2dir", dir.toString());
        RememberanceAgentConfigPanel panel = new RememberanceAgentConfigPanel();
        panel.parseConfig();
        assertTrue(panel.save());
        // Saving twice checks that the index list is replaced rather than appended to.
        assertTrue(panel.save());
        String saved = Files.readString(conf);
        // The index path must be written with ${user.home} kept literally, not expanded.
        assertTrue(saved.contains("config galrovio.RememberanceAgent.RememberanceAgentService.indexes={\"${user.home}/notes\"}"), saved);
    }
}
