/*
 * Extends RemoteContext with the JNDI directory operations for a wrapped DirContext, forwarding
 * each call to it. Calls that yield a directory context (createSubcontext with attributes,
 * getSchema, getSchemaClassDefinition) return it as a new exported RemoteDirContext. Search
 * results are read fully into HelperEnumeration before returning. Attributes and modification
 * requests pass straight through.
 */
package galrovio.directory;

import java.rmi.RemoteException;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * Remote equivalent of JNDI DirContext
 */
public class RemoteDirContext extends RemoteContext implements RemoteDirContextIF {
    /**
     * Same object the superclass holds, kept with its DirContext type so the directory methods
     * below need no cast; the superclass field is private and not visible here.
     */
    private DirContext ctx;

    public RemoteDirContext (DirContext ctx) throws RemoteException {
	// super(ctx) must come first; it exports this object and stores ctx for the inherited Context
	// methods.
	super (ctx);
	this.ctx=ctx;
    }

    public void bind (String name, Object obj, Attributes attrs) throws NamingException, RemoteException {
	ctx.bind (name, obj, attrs);
    }

    public void bind (Name name, Object obj, Attributes attrs) throws NamingException, RemoteException {
	ctx.bind (name, obj, attrs);
    }

    public RemoteDirContextIF createSubcontext (String name, Attributes attrs) throws NamingException, RemoteException {
	// Always wrapped as RemoteDirContext, since DirContext.createSubcontext with attributes is
	// declared to return a DirContext; the inherited single-argument createSubcontext instead
	// checks the type at run time.
	return new RemoteDirContext (ctx.createSubcontext (name, attrs));
    }

    public RemoteDirContextIF createSubcontext (Name name, Attributes attrs) throws NamingException, RemoteException {
	return new RemoteDirContext (ctx.createSubcontext (name, attrs));
    }

    public Attributes getAttributes (String name) throws NamingException, RemoteException {
	// Attributes are returned as they are rather than wrapped, so RMI sends the caller a
	// serialized copy; changes to it on the client do not reach the directory without
	// modifyAttributes.
	return ctx.getAttributes (name);
    }

    public Attributes getAttributes (String name, String[] attributeIds) throws NamingException, RemoteException {
	return ctx.getAttributes (name, attributeIds);
    }

    public Attributes getAttributes (Name name) throws NamingException, RemoteException {
	return ctx.getAttributes (name);
    }

    public Attributes getAttributes (Name name, String[] attributeIds) throws NamingException, RemoteException {
	return ctx.getAttributes (name, attributeIds);
    }

    public RemoteDirContextIF getSchema (String name) throws NamingException, RemoteException, RemoteException {
	// The schema tree is itself a DirContext, so it is exported as a new remote wrapper rather
	// than copied.
	return new RemoteDirContext (ctx.getSchema (name));
    }

    public RemoteDirContextIF getSchema (Name name) throws NamingException, RemoteException, RemoteException {
	return new RemoteDirContext (ctx.getSchema (name));
    }

    public RemoteDirContextIF getSchemaClassDefinition (String name) throws NamingException, RemoteException {
	return new RemoteDirContext (ctx.getSchemaClassDefinition (name));
    }

    public RemoteDirContextIF getSchemaClassDefinition (Name name) throws NamingException, RemoteException {
	return new RemoteDirContext (ctx.getSchemaClassDefinition (name));
    }

    public void modifyAttributes (String name, int modOp, Attributes attrs) throws NamingException, RemoteException {
	// modOp goes to DirContext unchanged; RemoteDirContextIF's ADD_ATTRIBUTE, REPLACE_ATTRIBUTE
	// and REMOVE_ATTRIBUTE use the same values 1, 2 and 3 as DirContext's constants, so either set
	// works.
	ctx.modifyAttributes (name, modOp, attrs);
    }

    public void modifyAttributes (String name, ModificationItem[] mods) throws NamingException, RemoteException {
	ctx.modifyAttributes (name, mods);
    }

    public void modifyAttributes (Name name, int modOp, Attributes attrs) throws NamingException, RemoteException {
	ctx.modifyAttributes (name, modOp, attrs);
    }

    public void modifyAttributes (Name name, ModificationItem[] mods) throws NamingException, RemoteException {
	ctx.modifyAttributes (name, mods);
    }

    public void rebind (String name, Object obj, Attributes attrs) throws NamingException, RemoteException {
	ctx.rebind (name, obj, attrs);
    }

    public void rebind (Name name, Object obj, Attributes attrs) throws NamingException, RemoteException {
	ctx.rebind (name, obj, attrs);
    }

    public NamingEnumeration search (String name, String filter, SearchControls controls) throws NamingException, RemoteException {
	// The search runs to completion here; each result passes through parseElement, and a failure
	// partway is held and surfaced by hasMore after the results found before it.
	return new HelperEnumeration (ctx.search (name, filter, controls));
    }

    public NamingEnumeration search (String name, String filterExpr, Object[] filterArgs, SearchControls controls) throws NamingException, RemoteException {
	// filterArgs fill the {i} placeholders of filterExpr in DirContext; they are passed through
	// unmodified.
	return new HelperEnumeration (ctx.search (name, filterExpr, filterArgs, controls));
    }

    public NamingEnumeration search (String name, Attributes attrs) throws NamingException, RemoteException {
	return new HelperEnumeration (ctx.search (name, attrs));
    }

    public NamingEnumeration search (String name, Attributes attrs, String[] attributeIds) throws NamingException, RemoteException {
	return new HelperEnumeration (ctx.search (name, attrs, attributeIds));
    }

    public NamingEnumeration search (Name name, String filter, SearchControls controls) throws NamingException, RemoteException {
	return new HelperEnumeration (ctx.search(name, filter, controls));
    }

    public NamingEnumeration search (Name name, String filterExpr, Object[] filterArgs, SearchControls controls) throws NamingException, RemoteException {
	return new HelperEnumeration(ctx.search(name, filterExpr, filterArgs, controls));
    }

    public NamingEnumeration search (Name name, Attributes attrs) throws NamingException, RemoteException {
	return new HelperEnumeration (ctx.search (name, attrs));
    }

    public NamingEnumeration search (Name name, Attributes attrs, String[] attributeIds) throws NamingException, RemoteException {
	return new HelperEnumeration(ctx.search (name, attrs, attributeIds));
    }


}
