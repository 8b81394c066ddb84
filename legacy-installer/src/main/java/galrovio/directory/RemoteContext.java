/*
 * Exposes a local JNDI Context to remote callers over RMI. Building a RemoteContext exports it
 * through UnicastRemoteObject, and each method forwards to the wrapped context. Results that would
 * otherwise be copied across the wire are converted first. Contexts from createSubcontext, lookup
 * and lookupLink become new RemoteContext or RemoteDirContext exports. list and listBindings
 * results are read fully into a serializable HelperEnumeration, whose elements get the same
 * conversion through parseElement, and which holds any read error for hasMore to rethrow.
 */
package galrovio.directory;

import galrovio.helpers.Logger;

import java.io.File;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Remote equivalent of JNDI Context.
 */
public class RemoteContext extends UnicastRemoteObject implements RemoteContextIF {
    /**
     * Set once in the constructor; RemoteDirContext keeps a second, typed reference to the same
     * object.
     */
    private Context ctx;

    /**
     * The superclass constructor runs first and exports this object, so a RemoteException here
     * comes from export, before ctx is assigned.
     */
    public RemoteContext (Context ctx) throws RemoteException {
	this.ctx=ctx;
    }

    public Object addToEnvironment (String propName, Object propVal) throws NamingException, RemoteException {
	return ctx.addToEnvironment (propName, propVal);
    }

    public void bind (String name, Object obj) throws NamingException, RemoteException {
	ctx.bind (name, obj);
    }

    public void bind (Name name, Object obj) throws NamingException, RemoteException {
	ctx.bind (name, obj);
    }

    public void close () throws NamingException, RemoteException {
	ctx.close ();
    }

    public String composeName (String name, String prefix) throws NamingException, RemoteException {
	return ctx.composeName (name, prefix);
    }

    public Name composeName (Name name, Name prefix) throws NamingException, RemoteException {
	return ctx.composeName (name, prefix);
    }

    public RemoteContextIF createSubcontext (String name) throws NamingException, RemoteException {
		Context subcontext = ctx.createSubcontext (name);
		// DirContext is tested because it extends Context; a directory subcontext is wrapped as
		// RemoteDirContext so the caller can cast the stub to RemoteDirContextIF.
		if (subcontext instanceof DirContext)
			return new RemoteDirContext((DirContext)subcontext);
		else
			return new RemoteContext(subcontext);
    }

	public RemoteContextIF createSubcontext (Name name) throws NamingException, RemoteException {
		Context subcontext = ctx.createSubcontext (name);
		if (subcontext instanceof DirContext)
			return new RemoteDirContext((DirContext)subcontext);
		else
			return new RemoteContext(subcontext);
	}

	public void destroySubcontext (String name) throws NamingException, RemoteException {
		ctx.destroySubcontext (name);
	}

	public void destroySubcontext (Name name) throws NamingException, RemoteException {
		ctx.destroySubcontext (name);
	}

	public Hashtable getEnvironment () throws NamingException, RemoteException {
		return ctx.getEnvironment ();
	}

	public String getNameInNamespace () throws NamingException, RemoteException {
		return ctx.getNameInNamespace ();
	}

	public NameParser getNameParser (String name) throws NamingException, RemoteException {
		return ctx.getNameParser (name);
	}

	public NameParser getNameParser (Name name) throws NamingException, RemoteException {
		return ctx.getNameParser (name);
	}

	/**
	 * The source enumeration is drained here, before returning, so the client receives a copy that
	 * needs no further calls to this server.
	 */
	public NamingEnumeration list (String name) throws NamingException, RemoteException {
		return new HelperEnumeration(ctx.list(name));
	}

	public NamingEnumeration list (Name name) throws NamingException, RemoteException {
		return new HelperEnumeration(ctx.list(name));
	}

	public NamingEnumeration listBindings (String name) throws NamingException, RemoteException {
		return new HelperEnumeration(ctx.listBindings(name));
    }

    public NamingEnumeration listBindings (Name name) throws NamingException, RemoteException {
	return new HelperEnumeration (ctx.listBindings (name));
    }

    public Object lookup (String name) throws NamingException, RemoteException {
	// A context found here is returned as a new exported wrapper rather than the context itself;
	// other objects go back as parseElement leaves them.
	Object obj = ctx.lookup (name);
	return HelperEnumeration.parseElement (obj);
    }

    public Object lookup (Name name) throws NamingException, RemoteException {
	Object obj = ctx.lookup (name);
	return HelperEnumeration.parseElement (obj);
    }

    public Object lookupLink (String name) throws NamingException, RemoteException {
	Object obj = ctx.lookupLink (name);
	return HelperEnumeration.parseElement (obj);
    }

    public Object lookupLink (Name name) throws NamingException, RemoteException {
	Object obj = ctx.lookupLink (name);
	return HelperEnumeration.parseElement (obj);
    }

    public void rebind (String name, Object obj) throws NamingException, RemoteException {
	ctx.rebind (name, obj);
    }

    public void rebind (Name name, Object obj) throws NamingException, RemoteException {
	ctx.rebind (name, obj);
    }

    public Object removeFromEnvironment (String propName) throws NamingException, RemoteException {
	return ctx.removeFromEnvironment (propName);
    }

    public void rename (String oldName, String newName) throws NamingException, RemoteException {
	ctx.rename (oldName, newName);
    }

    public void rename (Name oldName, Name newName) throws NamingException, RemoteException {
	ctx.rename (oldName, newName);
    }

    public void unbind (String name) throws NamingException, RemoteException {
	ctx.unbind (name);
    }

    public void unbind (Name name) throws NamingException, RemoteException {
	ctx.unbind (name);
    }

    public static class HelperEnumeration implements NamingEnumeration, Serializable {
	private int index=0;
	private LinkedList elements = new LinkedList ();
	/**
	 * Set only when draining the source failed; null means every element was read.
	 */
	private NamingException error;

	public void close () throws NamingException {}

	public boolean hasMore () throws NamingException {
	    // The stored error is withheld until the elements read before the failure are used up.
	    // Example: three elements then a failure give true, true, true, then the exception.
	    if (!hasMoreElements () && error != null) throw error;
	    return hasMoreElements ();
	}

	public Object next () throws NamingException {
	    return nextElement ();
	}

	/**
	 * Parses the object so that the client can use it as a remote object.
	 */
	static Object parseElement (Object element) {
	    try {
		// DirContext must be checked before Context, since every DirContext is also a Context and
		// would otherwise lose its directory methods.
		if (element instanceof DirContext) {
		    return new RemoteDirContext ((DirContext) element);
		}
		else if (element instanceof Context) {
		    return new RemoteContext ((Context) element);
		}
		else if (element instanceof Binding) {
		    Binding binding = (Binding) element;
		    // A Binding is rebuilt with its name and a converted object, so a context bound inside
		    // it also reaches the client as a remote reference.
		    return new Binding (binding.getName (), parseElement (binding.getObject ()));
		}
		else if (element instanceof File) {
		    FileObjectFactory factory = new FileObjectFactory ();
		    return factory.getObjectInstance (element, null, null, null);
		}

	    }
	    catch (Exception ex) {
		// Any failure in conversion is logged and the element falls through unchanged to the
		// return below.
		ex.printStackTrace (Logger.err);
	    }
	    return element;
	}

	public HelperEnumeration (NamingEnumeration nl) {
	    try {
		// Elements read before an exception stay in the list; the loop stops at the first failure.
		while (nl.hasMore ()) {
		    Object element = nl.next ();
		    elements.add (parseElement (element));
		}
	    }
	    catch (Exception ex) {
		ex.printStackTrace (Logger.err);
		if (ex instanceof NamingException) {
		    error = (NamingException) ex;
		}
		else {
		    // Other exceptions are wrapped with the original as root cause so hasMore can throw a
		    // NamingException, the only checked type it declares.
		    error = new NamingException (ex.getMessage ());
		    error.setRootCause (ex);
		}
	    }
	}

	public boolean hasMoreElements () {
	    return index<elements.size ();
	}

	public Object nextElement () {
	    // No bounds check: reading past the end throws IndexOutOfBoundsException from
	    // LinkedList.get, so callers must test hasMore or hasMoreElements first.
	    return elements.get (index++);
	}
    }
}
