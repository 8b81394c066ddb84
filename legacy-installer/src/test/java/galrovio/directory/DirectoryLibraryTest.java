/*
 * Exercises the directory library end to end, starting from the in-memory LDAP server that
 * DirectoryExample builds. One test exports that server, administers it and builds the Swing panel
 * over the result. The other tests give FileObjectFactory a temporary M3U play list and check the
 * attributes it reads, including after a marshalling round trip, and that its data source writes
 * through to the file. The server test shuts its server down in a finally block, so the listening
 * port never outlives the test.
 */
package galrovio.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.MarshalledObject;

import javax.naming.directory.Attributes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

class DirectoryLibraryTest
{
    /**
     * Set in a static initializer so the property is in place before any test in the class creates
     * a remote object.
     */
    static
    {
        // remote objects exported here are called on this machine only
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    }

    @Test
    void exportedDirectoryListsItsEntriesWithTheirEnvironment() throws Exception
    {
        InMemoryDirectoryServer server = DirectoryExample.startServer();
        try
        {
            DirectoryExample.Admin admin = DirectoryExample.administer(server);
            // administer keys each child by the relative name that list("") returns, so the key is
            // "ou=people" and not the full DN.
            assertTrue(admin.contexts.containsKey("ou=people"));
            // The child's environment keeps the initial context factory given in administer's own
            // environment.
            assertEquals("com.sun.jndi.ldap.LdapCtxFactory", admin.getContextEnv("ou=people").get("java.naming.factory.initial"));
            assertTrue(new DirectoryServiceSwingAdministration(admin).getPanel() != null);
        }
        finally
        {
            // The true argument also closes connections that are still open, such as the one held
            // by the InitialDirContext.
            server.shutDown(true);
        }
    }

    @Test
    void storedPlayListComesBackAsItsAttributes(@TempDir Path dir) throws Exception
    {
        // The blank line between the two entries checks that empty lines are not counted as
        // entries.
        Path list = Files.writeString(dir.resolve("songs.m3u"), "#EXTM3U\none.mp3\n\ntwo.mp3\n");
        Attributes attrs = (Attributes) new FileObjectFactory().getObjectInstance(list.toFile(), null, null, null);
        assertEquals("audio/x-mpegurl", attrs.get("mimetype").get());
        // The expected count is "2", so neither the #EXTM3U header nor the blank line counts as an
        // entry.
        assertEquals("2", attrs.get("entries").get());
        // Index 1 is the second value of the multi-valued attribute, so the file's entry order
        // must be kept.
        assertEquals("two.mp3", attrs.get("entry").get(1));
    }

    @Test
    void storedFileAttributesAreSentToAClientAndAnswerThere(@TempDir Path dir) throws Exception
    {
        Path list = Files.writeString(dir.resolve("songs.m3u"), "#EXTM3U\none.mp3\n");
        Object attrs = new FileObjectFactory().getObjectInstance(list.toFile(), null, null, null);
        // MarshalledObject serializes the attributes when it is built and get() deserializes a
        // fresh copy, as a remote client would receive it.
        Attributes received = (Attributes) new MarshalledObject<>(attrs).get();
        assertEquals("audio/x-mpegurl", received.get("mimetype").get());
    }

    @Test
    void fileDataSourceWritesToAFileInAFolderWithASpace(@TempDir Path dir) throws Exception
    {
        // The folder name holds a space, and the file starts empty, so the bytes read back can
        // only come from the stream below.
        Path list = Files.writeString(Files.createDirectory(dir.resolve("my songs")).resolve("songs.m3u"), "");
        // try-with-resources closes the stream before the file is read back, so the written bytes
        // are flushed.
        try (OutputStream out = new FileObjectFactory.RemoteFileDataSource(list.toFile()).getOutputStream())
        {
            out.write("#EXTM3U\none.mp3\n".getBytes());
        }
        assertEquals("#EXTM3U\none.mp3\n", Files.readString(list));
    }
}
