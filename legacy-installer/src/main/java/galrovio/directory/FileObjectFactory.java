/*
 * Acts as a JNDI object factory that turns File objects into either a naming context or deferred
 * file attributes. A file under 10 KiB whose start matches the "#<directory v1.0>" header is
 * parsed as key=value lines, with ${property} macros expanded from system properties, into an
 * environment used to open an InitialDirContext wrapped in RemoteDirContext, or a plain context
 * when that is not a directory. Any other existing file becomes a MyDeferedSerializableAttributes
 * whose calls forward to a remote MyDeferedRemoteAttributes. Failures are logged and returned as
 * null.
 */
package galrovio.directory;

import galrovio.helpers.ExtensionFileMimeIdentifier;
import galrovio.helpers.Logger;
import galrovio.helpers.SerializableInputStream;
import galrovio.helpers.SerializableOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

public class FileObjectFactory implements javax.naming.spi.ObjectFactory  {
	/**
	 * Constant false, so the guarded debug prints are compiled out.
	 */
	private static final boolean	debug = false;

	/**
	 * Returns null for null input, non-File objects and files that do not exist, letting other
	 * factories be tried.
	 */
	public Object getObjectInstance(java.lang.Object obj, javax.naming.Name name, javax.naming.Context nameCtx, java.util.Hashtable environment) throws java.lang.Exception {
		if (obj == null)
			return null;
		if (!(obj instanceof File))
			return null;
		File f = (File) obj;
		if (!f.exists()) {
			if (debug) Logger.debug.println("DEBUG: can not find file \"" + f + "\"." );
			return null;
		}
		try {
			// Only files under 10240 bytes are checked for the header; larger ones go straight to
			// deferred attributes.
			if (f.length()<(1024*10)) {
				FileInputStream fis = new FileInputStream(f);
				try {
				// Reads at most 256 bytes, enough to compare the header without loading the whole
				// file.
				byte[] data = new byte[(int)Math.min(256, f.length())];
				fis.read(data);
				String text = new String(data);
				if (text.startsWith("#<directory v1.0>")) {
					if (debug) Logger.debug.println("DEBUG: found stored Contexts in file \"" + f + "\"." );
					// For a 3000-byte file, the first 256 bytes are copied into a 3000-byte buffer
					// and the remaining 2744 are read at offset 256.
					if (data.length<f.length()) {
						byte[] data2 = new byte[(int)f.length()];
						for (int i=0;i<data.length;i++)
							data2[i] = data[i];
						fis.read(data2, data.length, (int)f.length()-data.length);
						data = null;
						text = new String(data2);
					}
					// Closed before returning; the finally block closes again, which has no
					// further effect on a FileInputStream.
					fis.close();
					return createStoredDirectory(text);
				} else
					fis.close();
				} finally {
					fis.close();
				}
			}
			// Reached by files of 10 KiB or more and by small files lacking the header.
			return new MyDeferedSerializableAttributes (f, this);
		} catch (Exception e) {
			e.printStackTrace(Logger.err);
			return null;
		}
	}

	/**
	 * Replaces the first ${name} with the system property (empty if unset, with an error logged)
	 * and recurses until none remain: "${user.home}/x" becomes the home path plus "/x"; a ${
	 * without a later } throws StringIndexOutOfBoundsException.
	 */
	public static String parseMacros (String in) {
		int pos = in.indexOf("${");
		if (pos==-1)
			return in;
		int pos2 = in.indexOf("}", pos);
		String name = in.substring(pos+2, pos2);
		String value = System.getProperty(name, "");
		if (value==null || value.length()==0)
			Logger.err.println("ERROR: [parseMacros] system-property \"" + name + "\" undefined");
		Logger.debug.print("parseMacros(" +in + ")=" );
		String retval = parseMacros(in.substring(0, pos) + value + in.substring(pos2+1));
		Logger.debug.println(retval);
		return retval;				
	}

	/**
	 * Splits only on "\n" and skips lines without "=", such as the header; the name is text before
	 * the first "=", the value everything after, and a repeated name keeps the later value.
	 */
	public Object createStoredDirectory(String text) {
		Hashtable env = new Hashtable();
		StringTokenizer t = new StringTokenizer(text, "\n", false);
		while (t.hasMoreTokens()) {
			String line = t.nextToken();
			int eqpos = line.indexOf("=");
			if (eqpos==-1)
				continue;
			String name = line.substring(0, eqpos);
			String value = parseMacros(line.substring(eqpos + 1, line.length()));
			env.put(name, value);
		}
		RemoteContext ctx = null;
		try {
			try {
				// The throwaway search forces a directory operation; a NotContextException from it
				// means the provider is not a directory, so a plain InitialContext is opened
				// instead.
				ctx = new RemoteDirContext(new InitialDirContext(env));
				((RemoteDirContext)ctx).search("nothing", "blafasel=fuubar", new SearchControls());
			} catch (NotContextException ex) {
				ctx = new RemoteContext(new InitialContext(env));
			}
			return ctx;
		} catch (CommunicationException ex) {
			if (env.get("java.naming.factory.initial").equals("com.sun.jndi.ldap.LdapCtxFactory")) {
				Logger.err.println("ERROR: [FileObjectFactory] could not create add (Dir)Context for =\"" + env.get("java.naming.provider.url") + "\" because of a [javax.naming.CommunicationException] with the message " + ex.getRootCause().getMessage());
				return null;
			} else {
				Logger.err.println("ERROR: [FileObjectFactory] could not create add (Dir)Context with environment =\"" + env.toString() + "\" because of a [javax.naming.CommunicationException] with the message " + ex.getRootCause().getMessage());
				return null;
			}
		} catch (Exception e) {
			// Missing-class and refused-connection root causes get specific messages; anything
			// else is logged generically with a stack trace.
			if (e instanceof NamingException) {
				NamingException ex = (NamingException)e;
				if (ex.getRootCause() instanceof ClassNotFoundException) {
					Logger.err.println("ERROR: [FileObjectFactory] could not create add (Dir)Context with environment =\"" + env.toString() + "\" because of a [java.lang.ClassNotFoundException] with the message " + ex.getRootCause().getMessage());
					return null;
				} else if (ex.getRootCause() instanceof java.net.ConnectException) {
					Logger.err.println("ERROR: [FileObjectFactory] could not create add (Dir)Context with environment =\"" + env.toString() + "\" because of a [java.net.ConnectException] with the message " + ex.getRootCause().getMessage());
					return null;
				}
			}
			Logger.err.println("ERROR: [FileObjectFactory] could not create add (Dir)Context with environment =\"" + env.toString() + "\" because of a [" + e.getClass().toString() + "] with the message " + e.getMessage());
			e.printStackTrace(Logger.err);
			return null;
		}
	}


	/**
	 * Pluggable handler that decides from name, MIME type and extension whether it applies and
	 * then adds attributes derived from the file's bytes.
	 */
	public interface FileAttributesFactory {
		boolean handlesFile (String name, String mimetype, String extension);
		void addAttributes (byte[] data, String mimetype, BasicAttributes battrs, File f);
	}

	FileAttributesFactory[]	attributesFactories = {
		new M3UFileAttributesFactory(),
		new MP3FileAttributesFactory(),
	};

	/**
	 * DataSource over serializable input and output streams; the MIME type comes from
	 * ExtensionFileMimeIdentifier, falling back to the default activation file type map when that
	 * returns null.
	 */
	public static class RemoteFileDataSource implements javax.activation.DataSource {
		SerializableInputStream in;
		SerializableOutputStream out;
		javax.activation.MimeType m;
		String name;
	
		public RemoteFileDataSource (File f) throws java.rmi.RemoteException, java.io.IOException, javax.activation.MimeTypeParseException {
			in = new SerializableInputStream(f);
			out = new SerializableOutputStream(f);
			ExtensionFileMimeIdentifier e = new ExtensionFileMimeIdentifier();
			String mimetype = e.identifyMimeType(f);
			if (mimetype==null)
				m = new javax.activation.MimeType(javax.activation.MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(f));
			else
				m = new javax.activation.MimeType(mimetype);
			name = f.getName();
		}

		/**
		 * Uses the caller's MIME type and names the source by URL.getFile, which includes any
		 * query part.
		 */
		public RemoteFileDataSource (URL u, javax.activation.MimeType m) throws java.rmi.RemoteException, java.io.IOException, javax.activation.MimeTypeParseException {
			in = new SerializableInputStream(u);
			out = new SerializableOutputStream(u);
			this.m = m;
			name = u.getFile();
		}

		public InputStream getInputStream () throws IOException {
			return in;
		}

		public OutputStream getOutputStream () throws IOException {
			return out;
		}

		public String getContentType () {
			return m.toString();
		}

		public String getName () {
			return name;
		}
	
		public String toString () {
			return getName();
		}
	}

	private static class MyDeferedSerializableAttributes implements Attributes, Serializable {

		private MyDeferedRemoteAttributesIF	remote;
		private File	f;
		private transient FileObjectFactory	fof;

		public MyDeferedSerializableAttributes (File f, FileObjectFactory fof) throws RemoteException {
			this.f = f;
			this.fof = fof;
			remote = new MyDeferedRemoteAttributes(f, fof);
		}

		/**
		 * Creates a fresh remote object instead of sharing one; if that fails the same instance is
		 * returned.
		 */
		public Object clone () {
			try {
				return new MyDeferedSerializableAttributes(f, fof);
			} catch (java.rmi.RemoteException e) {
				e.printStackTrace(Logger.err);
				return this;
			}
		}

		public Attribute get (String name) {
			try {
				return remote.get(name);
			} catch (java.rmi.RemoteException e) {
				e.printStackTrace(Logger.err);
				return null;
			}
		}

		public NamingEnumeration getAll () {
			try {
				return remote.getAll();
			} catch (java.rmi.RemoteException e) {
				e.printStackTrace(Logger.err);
				return null;
			}
		}

		public NamingEnumeration getIDs () {
			try {
				return remote.getIDs();
			} catch (java.rmi.RemoteException e) {
				e.printStackTrace(Logger.err);
				return null;
			}
		}


		public boolean isCaseIgnored () {
			try {
				return remote.isCaseIgnored();
			} catch (java.rmi.RemoteException e) {
				e.printStackTrace(Logger.err);
				return false;
			}
		}

		public Attribute put (String name, Object value) {
			try {
				return remote.put(name, value);
			} catch (java.rmi.RemoteException e) {
				e.printStackTrace(Logger.err);
				return null;
			}
		}

		public Attribute put (Attribute a) {
			try {
				return remote.put(a);
			} catch (java.rmi.RemoteException e) {
				e.printStackTrace(Logger.err);
				return null;
			}
		}

		public Attribute remove (String name) {
			try {
				return remote.remove(name);
			} catch (java.rmi.RemoteException e) {
				e.printStackTrace(Logger.err);
				return null;
			}
		}

		public int size () {
			try {
				return remote.size();
			} catch (java.rmi.RemoteException e) {
				e.printStackTrace(Logger.err);
				return 0;
			}
		}
	}

	/**
	 * Remote counterpart of Attributes whose methods each declare RemoteException, so the
	 * serializable wrapper can forward to it.
	 */
	interface MyDeferedRemoteAttributesIF extends Remote {

		Attribute get (String name)	throws java.rmi.RemoteException;
		NamingEnumeration getAll ()	throws java.rmi.RemoteException;
		NamingEnumeration getIDs ()	throws java.rmi.RemoteException;
		boolean isCaseIgnored ()	throws java.rmi.RemoteException;
		Attribute put (String name, Object value)	throws java.rmi.RemoteException;
		Attribute put (Attribute a)	throws java.rmi.RemoteException;
		Attribute remove (String name)	throws java.rmi.RemoteException;
		int size ()	throws java.rmi.RemoteException;
	}
}
