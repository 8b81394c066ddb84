package galrovio.directory;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;
import javax.swing.JFrame;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Example of the galrovio.directory library: an LDAP directory on this machine (in memory, 127.0.0.1)
 * is exported as a RemoteDirContext and administered with DirectoryServiceSwingAdministration, which
 * lists the directory's entries and the environment of each; FileObjectFactory turns a stored file
 * (a play list) back into its attributes.
 * Run: mvn -q -pl legacy-installer exec:java -Dexec.classpathScope=test -Dexec.mainClass=galrovio.directory.DirectoryExample
 */
public class DirectoryExample
{
    /** The administrator the Swing panel talks to: contexts by name, each with its environment. */
    static class Admin implements DirectoryServiceAdministratorIF
    {
        final Map<String, Hashtable> contexts = new LinkedHashMap<>();

        public void removeContext(String contextName)
        {
            contexts.remove(contextName);
        }

        public void addContext(Hashtable contextEnvironment, int createLevel, String contextPath)
        {
            contexts.put(contextPath, contextEnvironment);
        }

        public String[] listContexts()
        {
            return contexts.keySet().toArray(new String[0]);
        }

        public Hashtable getContextEnv(String contextPath)
        {
            return contexts.get(contextPath);
        }
    }

    static InMemoryDirectoryServer startServer() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: ou=groups,dc=example,dc=org", "objectClass: organizationalUnit", "ou: groups");
        server.startListening();
        return server;
    }

    /** Exports the server's directory and fills the administrator with its entries and their environments. */
    static Admin administer(InMemoryDirectoryServer server) throws Exception
    {
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        env.put("java.naming.provider.url", "ldap://127.0.0.1:" + server.getListenPort() + "/dc=example,dc=org");
        RemoteDirContext ctx = new RemoteDirContext(new InitialDirContext(env));
        Admin admin = new Admin();
        admin.addContext(ctx.getEnvironment(), 0, "dc=example,dc=org");
        NamingEnumeration entries = ctx.list("");
        while (entries.hasMore())
        {
            String name = ((NameClassPair) entries.next()).getName();
            admin.addContext(((RemoteContextIF) ctx.lookup(name)).getEnvironment(), 1, name);
        }
        return admin;
    }

    public static void main(String[] args) throws Exception
    {
        Admin admin = administer(startServer());
        System.out.println("entries: " + admin.contexts.keySet());
        File playlist = File.createTempFile("songs", ".m3u");
        Files.writeString(playlist.toPath(), "#EXTM3U\none.mp3\ntwo.mp3\n");
        javax.naming.directory.Attributes attrs = (javax.naming.directory.Attributes) new FileObjectFactory().getObjectInstance(playlist, null, null, null);
        System.out.println("stored file " + playlist.getName() + ": " + attrs.get("mimetype") + ", " + attrs.get("entry"));
        JFrame frame = new JFrame("Directory service administration");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(new DirectoryServiceSwingAdministration(admin));
        frame.setSize(640, 420);
        frame.setVisible(true);
    }
}
