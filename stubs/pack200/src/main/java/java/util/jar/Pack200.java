/*
 * Stand-in for java.util.jar.Pack200, which the JDK dropped in Java 14.
 * IzPack 4.3.5's compiler (Packager) always creates a Pack200 packer and sets its properties,
 * but packs with it only when the installer asks for pack200 compression (the legacy installer does not).
 * Passed with --patch-module java.base=... to the IzPack compiler's JVM only.
 */
package java.util.jar;

import java.io.IOException;
import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class Pack200
{
    private Pack200()
    {
    }

    public static Packer newPacker()
    {
        return new Packer()
        {
            private final SortedMap<String, String> props = new TreeMap<>();

            public SortedMap<String, String> properties()
            {
                return props;
            }

            public void pack(JarFile in, OutputStream out) throws IOException
            {
                throw new IOException("pack200 compression is not available on this Java");
            }
        };
    }

    public interface Packer
    {
        SortedMap<String, String> properties();

        void pack(JarFile in, OutputStream out) throws IOException;
    }
}
