package galrovio.directory;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * Remote interface to a directory context.
 */
public interface RemoteDirContextIF extends Remote, RemoteContextIF {
    /**
     * Add Attribute Modification Operation.
     */
    public final static int ADD_ATTRIBUTE = 1;

    /**
     * Replace Attribute Modification Operation.
     */
    public final static int REPLACE_ATTRIBUTE = 2;

    /**
     * Remove Attribute Modification Operation.
     */
    public final static int REMOVE_ATTRIBUTE = 3;

    /**
     * @see javax.naming.directory.DirContext#bind (String, Object, Attributes).
     * @see RemoteDirContextIF#bind (Name, Object, Attributes)
     */
    void bind (String name, Object obj, Attributes attrs) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#bind (Name, Object, Attributes).
     * @see RemoteDirContextIF#bind (String, Object, Attributes)
     */
    void bind (Name name, Object obj, Attributes attrs) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#createSubcontext (String, Attributes).
     * @see RemoteDirContextIF#createSubcontext (Name, Attributes)
     */
    RemoteDirContextIF createSubcontext (String name, Attributes attrs) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#createSubcontext (Name, Attributes).
     * @see RemoteDirContextIF#createSubcontext (String, Attributes)
     */
    RemoteDirContextIF createSubcontext (Name name, Attributes attrs) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#getAttributes (String).
     * @see RemoteDirContextIF#getAttributes (Name)
     */
    Attributes getAttributes (String name) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#getAttributes (String, String[]).
     * @see RemoteDirContextIF#getAttributes (Name, String[])
     */
    Attributes getAttributes (String name, String[] attributeIds) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#getAttributes (Name).
     * @see RemoteDirContextIF#getAttributes (String)
     */
    Attributes getAttributes (Name name) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#getAttributes (Name, String[]).
     * @see RemoteDirContextIF#getAttributes (String, String[])
     */
    Attributes getAttributes (Name name, String[] attributeIds) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#getSchema (String).
     * @see RemoteDirContextIF#getSchema (Name)
     */
    RemoteDirContextIF getSchema (String name) throws NamingException, RemoteException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#getSchema (Name).
     * @see RemoteDirContextIF#getSchema (String)
     */
    RemoteDirContextIF getSchema (Name name) throws NamingException, RemoteException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#getSchemaClassDefinition (String).
     * @see RemoteDirContextIF#getSchemaClassDefinition (Name)
     */
    RemoteDirContextIF getSchemaClassDefinition (String name) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#getSchemaClassDefinition (Name).
     * @see RemoteDirContextIF#getSchemaClassDefinition (String)
     */
    RemoteDirContextIF getSchemaClassDefinition (Name name) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#modifyAttributes (String, int, Attributes).
     * @see RemoteDirContextIF#modifyAttributes (String, ModificationItem[])
     */
    void modifyAttributes (String name, int modOp, Attributes attrs) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#modifyAttributes (String, ModificationItem[]).
     * @see RemoteDirContextIF#modifyAttributes (String, int, Attributes)
     */
    void modifyAttributes (String name, ModificationItem[] mods) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#modifyAttributes (Name, int, Attributes).
     * @see RemoteDirContextIF#modifyAttributes (Name, ModificationItem[])
     */
    void modifyAttributes (Name name, int modOp, Attributes attrs) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#modifyAttributes (Name, ModificationItem[]).
     * @see RemoteDirContextIF#modifyAttributes (Name, int, Attributes)
     */
    void modifyAttributes (Name name, ModificationItem[] mods) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#rebind (String, Object, Attributes).
     * @see RemoteDirContextIF#rebind (Name, Object, Attributes)
     */
    void rebind (String name, Object obj, Attributes attrs) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#rebind (Name, Object, Attributes).
     * @see RemoteDirContextIF#rebind (String, Object, Attributes)
     */
    void rebind (Name name, Object obj, Attributes attrs) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#search (String, String, SearchControls).
     * @see RemoteDirContextIF#search (Name, String, SearchControls)
     */
    NamingEnumeration search (String name, String filter, SearchControls controls) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#search (String, String, Object[], SearchControls).
     * @see RemoteDirContextIF#search (Name, String, Object[], SearchControls)
     */
    NamingEnumeration search (String name, String filterExpr, Object[] filterArgs, SearchControls controls) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#search (String, Attributes).
     * @see RemoteDirContextIF#search (Name, Attributes)
     */
    NamingEnumeration search (String name, Attributes attrs) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#search (String, Attributes, String[]).
     * @see RemoteDirContextIF#search (Name, Attributes, String[])
     */
    NamingEnumeration search (String name, Attributes attrs, String[] attributeIds) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#search (Name, String, SearchControls).
     * @see RemoteDirContextIF#search (String, String, SearchControls)
     */
    NamingEnumeration search (Name name, String filter, SearchControls controls) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#search (Name, String, Object[], SearchControls)
     * @see RemoteDirContextIF#search (String, String, Object[], SearchControls)
     */
    NamingEnumeration search (Name name, String filterExpr, Object[] filterArgs, SearchControls controls) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#search (Name, Attributes).
     * @see RemoteDirContextIF#search (String, Attributes)
     */
    NamingEnumeration search (Name name, Attributes attrs) throws NamingException, RemoteException;

    /**
     * @see javax.naming.directory.DirContext#search (Name, Attributes, String[])
     * @see RemoteDirContextIF#search (String, Attributes, String[])
     */
    NamingEnumeration search (Name name, Attributes attrs, String[] attributeIds) throws NamingException, RemoteException;
}
