/*
 * When the panel is shown, it checks whether the "LDAP Support" pack was selected, and if not,
 * marks validation passed and moves to the next panel. Otherwise it binds to the LDAP server with
 * simple authentication, using the ldap.* install variables. It then runs a subtree search under
 * the base with a paged-results control, retrying without controls if that throws. The result of
 * the paged attempt is stored as ldap.usepagecontrols, and the context is closed once a search has
 * run.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import javax.naming.ldap.PagedResultsControl;

import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;

public class LDAPValidatorPanel extends ValidatorPanel
{

	/**
	 * Kept so panelActivate can advance the owning frame past this panel.
	 */
	InstallerFrame installerframe;

	public LDAPValidatorPanel(InstallerFrame parent, InstallData data)
	{
		super("Checking LDAP Settings", parent, data);
		installerframe = parent;
	}

	public void panelActivate()
	{
		int searchdone = 0;
		boolean pagedWorks = false;

		// check to see if ldap option is selected
		// parse the list of selected packs in installdata
		boolean ldapSelected = false;
		// Every selected pack is checked by name; a match anywhere sets the flag.
		for (int i = 0; i < installdata.selectedPacks.size(); i++)
		{
			Pack pack = installdata.selectedPacks.get(i);
			if (pack.name.equals("LDAP Support"))
			{
				ldapSelected = true;
			}
		}
		if (!ldapSelected)
		{
			setError("LDAP not installed.  Skipping validation.  Please click next to continue");
			// A skipped check still counts as worked, so navigation past the panel is allowed.
			setWorked(true);
			installerframe.navigateNext();
			return;
		}

		String base;
		boolean authenticated = true;

		String errorMsg = "";
		String host = installdata.getVariable("ldap.host");
		String identity = installdata.getVariable("ldap.username");
		String password = installdata.getVariable("ldap.password");
		base = installdata.getVariable("ldap.base");

		int pageSize = 128;
		Hashtable env = new Hashtable();
		InitialLdapContext ctx;
		try
		{
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://" + host);
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, identity);
			env.put(Context.SECURITY_CREDENTIALS, password);
			env.put("java.naming.authoritative", "true");
			env.put("java.naming.batchsize", "10");
			// Creating the context performs the bind; CommunicationException is a NamingException
			// subclass, so it must be caught first to tell an unreachable server apart from a
			// rejected login.
			ctx = new InitialLdapContext(env, null);

			authenticated = true;
		}
		catch (CommunicationException ce)
		{
			setError("Could not connect to LDAP server " + host);
			return;
		}
		catch (NamingException e)
		{
			setError("Could not login to LDAP as " + identity);
			return;
		}
		try
		{
			// Marked critical, so a server that cannot page rejects the search instead of ignoring
			// the control, which is what triggers the fallback below.
			PagedResultsControl pagedControl = new PagedResultsControl(pageSize, Control.CRITICAL);
			// Try setting paged results control
			ctx.setRequestControls(new Control[] { pagedControl });
			SearchControls constraints = new SearchControls();
			constraints.setReturningObjFlag(true);
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
			ctx.search(base, "(&(cn=*))", constraints);
			// If get here, then paged results is supported
			pagedWorks = true;
			// Put result in config
			installdata.setVariable("ldap.usepagecontrols", "true");
		}
		catch (Exception e)
		{
			// Any exception here, not only naming errors, leads to the non-paged retry.
			System.out.println("LDAP Paged controls failed, trying non-paged.");
			installdata.setVariable("ldap.usepagecontrols", "false");
		}

		if (!pagedWorks)
		{
			// The paged control is cleared from the context first, so the retry does not fail the
			// same way.
			try
			{
				// Retry the search without any request controls
				ctx.setRequestControls(new Control[] {});
				SearchControls constraints = new SearchControls();
				constraints.setReturningObjFlag(true);
				constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
				ctx.search(base, "(&(cn=*))", constraints);
				searchdone = 1;
			}
			catch (NamingException me)
			{
				setError("Could not load any user information, please check your search string");
				closeContext(ctx);
				return;
			}
		}

		// if identity and password succeed, success
		if (authenticated)
		{
			// Reaching here means both the bind and one of the two searches succeeded.
			setError("Your connection to LDAP succeeded");
			setWorked(true);
			
		}
		else
			setError(errorMsg);

		closeContext(ctx);
	}

	/**
	 * Close errors are ignored because the outcome has already been reported.
	 */
	private void closeContext(InitialLdapContext ctx)
	{
		try
		{
			ctx.close();
		}
		catch (NamingException e)
		{
			// ignore
		}
	}
}
