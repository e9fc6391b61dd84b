/*
 * Loads one user by uid with a single-level search directly under userOU, and maps the first
 * matching person entry to a User via User.readFromLdap. Naming errors are logged and rethrown. If
 * nothing matches, a RuntimeException is thrown after the context is closed.
 */
package com.milefen.admin.ldap;

import com.milefen.admin.User;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class GetUserCommand {
	Logger LOGGER = Logger.getLogger(GetUserCommand.class);
	public User get(Hashtable env, String baseName, String userOU, String uid) throws NamingException  {
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
			// userOU must already be an RDN. With ou=people and dc=test, the search base becomes
			// ou=people,dc=test.
			String dn = String.format("%s,%s", userOU, baseName);
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
	        // Passing uid as the {0} filter argument lets JNDI escape any filter special
	        // characters in it.
	        NamingEnumeration<SearchResult> search = ctx.search(dn, "(&(objectClass=person)(uid={0}))", new Object[] {uid}, ctls);
	        
	        if (search.hasMore()) {
	        	final SearchResult result = search.next();
				Attributes attributes = result.getAttributes();
	 			return User.readFromLdap(attributes);
	        }
			
		} catch (NamingException e) {
			LOGGER.error("Failed to createUser, uid:" + uid, e);
			throw(e);
		} finally {
			if (ctx != null) ctx.close();
		}
		
		throw new RuntimeException("Failed to load user:" + uid);
	}

}
