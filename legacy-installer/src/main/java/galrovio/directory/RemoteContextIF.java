/*
 * Remote RMI interface that mirrors the javax.naming.Context operations, so a naming context held
 * in one VM can be used from another through a stub. Every method declares RemoteException, as RMI
 * requires, next to the NamingException of the matching Context method. Most operations come in a
 * String-name form and a Name-object form. Arguments and results that are not Remote travel by
 * serialization, so each side works on its own copy.
 */
package galrovio.directory;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Remote interface to a naming context: the operations of javax.naming.Context, exported by RemoteContext.
 */
public interface RemoteContextIF extends Remote {
    Object addToEnvironment (String propName, Object propVal) throws NamingException, RemoteException;
    /**
     * A Remote obj arrives at the context as a stub; any other object arrives as a serialized
     * copy, so it must be serializable.
     */
    void bind (String name, Object obj) throws NamingException, RemoteException;
    void bind (Name name, Object obj) throws NamingException, RemoteException;
    void close () throws NamingException, RemoteException;
    String composeName (String name, String prefix) throws NamingException, RemoteException;
    Name composeName (Name name, Name prefix) throws NamingException, RemoteException;
    /**
     * Returns the remote type rather than Context, so that a new subcontext comes back to the
     * caller as another remote reference.
     */
    RemoteContextIF createSubcontext (String name) throws NamingException, RemoteException;
    RemoteContextIF createSubcontext (Name name) throws NamingException, RemoteException;
    void destroySubcontext (String name) throws NamingException, RemoteException;
    void destroySubcontext (Name name) throws NamingException, RemoteException;
    /**
     * The environment arrives as a serialized copy, so editing it on the caller's side does not
     * change the context; use addToEnvironment or removeFromEnvironment instead.
     */
    Hashtable getEnvironment () throws NamingException, RemoteException;
    String getNameInNamespace () throws NamingException, RemoteException;
    NameParser getNameParser (String name) throws NamingException, RemoteException;
    NameParser getNameParser (Name name) throws NamingException, RemoteException;
    /**
     * The returned enumeration crosses the connection too, so it has to be serializable or remote.
     */
    NamingEnumeration list (String name) throws NamingException, RemoteException;
    NamingEnumeration list (Name name) throws NamingException, RemoteException;
    NamingEnumeration listBindings (String name) throws NamingException, RemoteException;
    NamingEnumeration listBindings (Name name) throws NamingException, RemoteException;
    Object lookup (String name) throws NamingException, RemoteException;
    Object lookup (Name name) throws NamingException, RemoteException;
    Object lookupLink (String name) throws NamingException, RemoteException;
    Object lookupLink (Name name) throws NamingException, RemoteException;
    void rebind (String name, Object obj) throws NamingException, RemoteException;
    void rebind (Name name, Object obj) throws NamingException, RemoteException;
    Object removeFromEnvironment (String propName) throws NamingException, RemoteException;
    void rename (String oldName, String newName) throws NamingException, RemoteException;
    void rename (Name oldName, Name newName) throws NamingException, RemoteException;
    void unbind (String name) throws NamingException, RemoteException;
    void unbind (Name name) throws NamingException, RemoteException;
}
