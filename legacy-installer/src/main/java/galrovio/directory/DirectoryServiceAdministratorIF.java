package galrovio.directory;

import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * This Interface defines a set of Methods that are available from the RMI
 * Registered Server to perform administration of the DirectoryService
 * running inside the RMI Server
 *
 */
public interface DirectoryServiceAdministratorIF
{
    /**
     * Remove a specified Context from the Directory Server
     *
     * @param contextName
     * @throws RemoteException
     */
    void removeContext( String contextName )
            throws RemoteException;

    /**
     * Add a context to the Directory Server with a JNDI environment specified as
     * a Hashtable instance
     *
     * @param contextEnvironment
     * @param createLevel
     * @param contextPath
     * @throws RemoteException
     */
    void addContext( Hashtable contextEnvironment, int createLevel, String contextPath )
            throws RemoteException;

    /**
     * Query the Directory Server for List of Contexts that are specified within
     * its Namespace
     *
     * @throws RemoteException
     */
    String[] listContexts()
            throws RemoteException;

    /**
     * Query the Directory Server for a list of properties that are in use for
     * a particular Context that the directory is currently handling
     *
     * @param contextPath
     * @throws RemoteException
     */
    Hashtable getContextEnv( String contextPath )
            throws RemoteException;
}
