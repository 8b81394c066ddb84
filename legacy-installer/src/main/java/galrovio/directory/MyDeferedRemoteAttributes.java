/*
 * Builds a file's remote attribute set on the first call to any method, then keeps it cached. The
 * set holds name, size, last-modified time and, when the extension is known, the MIME type, plus
 * whatever each matching factory in fof.attributesFactories adds from the file's bytes. Every
 * remote method delegates to that cached BasicAttributes, and enumerations are wrapped in
 * RemoteContext.HelperEnumeration before they are returned.
 */
package galrovio.directory;

import galrovio.helpers.ExtensionFileMimeIdentifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttributes;

/**
 * The attributes of a stored file, read when first asked for: name, size, last modification,
 * MIME type and those of the factory's file attribute factories that handle the file.
 */
class MyDeferedRemoteAttributes extends UnicastRemoteObject implements FileObjectFactory.MyDeferedRemoteAttributesIF {

	private final File f;
	private final FileObjectFactory fof;
	/**
	 * Null until the first call builds the set. It is case-insensitive, so "Name" and "name" are
	 * the same attribute.
	 */
	private BasicAttributes attrs;

	MyDeferedRemoteAttributes (File f, FileObjectFactory fof) throws RemoteException {
		this.f = f;
		this.fof = fof;
	}

	/**
	 * Synchronized so that concurrent remote calls build the set only once. attrs is assigned only
	 * after every factory succeeds, so an IOException leaves it null and the next call tries
	 * again.
	 */
	private synchronized BasicAttributes attributes () throws RemoteException {
		if (attrs == null) {
			BasicAttributes a = new BasicAttributes(true);
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			// For song.MP3 the extension is MP3, with its case kept; a name without a dot gives an
			// empty extension.
			String extension = dot == -1 ? "" : name.substring(dot + 1);
			String mimetype = new ExtensionFileMimeIdentifier().identifyMimeType(f);
			a.put("name", name);
			a.put("size", Long.toString(f.length()));
			a.put("lastModified", Long.toString(f.lastModified()));
			if (mimetype != null)
				a.put("mimetype", mimetype);
			try {
				byte[] data = null;
				for (FileObjectFactory.FileAttributesFactory factory : fof.attributesFactories) {
					if (factory.handlesFile(name, mimetype, extension)) {
						// The file is read at most once, and only when at least one factory
						// handles it.
						if (data == null)
							data = Files.readAllBytes(f.toPath());
						factory.addAttributes(data, mimetype, a, f);
					}
				}
			} catch (IOException e) {
				throw new RemoteException("Cannot read " + f, e);
			}
			attrs = a;
		}
		return attrs;
	}

	public Attribute get (String name) throws RemoteException {
		return attributes().get(name);
	}

	public NamingEnumeration getAll () throws RemoteException {
		return new RemoteContext.HelperEnumeration(attributes().getAll());
	}

	public NamingEnumeration getIDs () throws RemoteException {
		return new RemoteContext.HelperEnumeration(attributes().getIDs());
	}

	public boolean isCaseIgnored () throws RemoteException {
		return attributes().isCaseIgnored();
	}

	/**
	 * Changes go only to the cached set, never to the file, and they last as long as this object
	 * does.
	 */
	public Attribute put (String name, Object value) throws RemoteException {
		return attributes().put(name, value);
	}

	public Attribute put (Attribute a) throws RemoteException {
		return attributes().put(a);
	}

	public Attribute remove (String name) throws RemoteException {
		return attributes().remove(name);
	}

	public int size () throws RemoteException {
		return attributes().size();
	}
}
