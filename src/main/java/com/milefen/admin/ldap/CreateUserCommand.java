/*
 * Creates or updates the user entry at uid=<username>,peopleOU,baseName, using the attributes from
 * User.getLdapUser. A lookup picks the path: an existing entry gets the supplied attributes
 * replaced, and a missing one is created. Both paths return true.
 */
package com.milefen.admin.ldap;

import com.milefen.admin.User;

import java.util.Hashtable;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

public class CreateUserCommand  {
	Logger LOGGER = Logger.getLogger(CreateUserCommand.class);
	public boolean createUser(Hashtable env, String baseName, String peopleOU, User user) throws NamingException  {
		
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
			String dn = String.format("uid=%s,%s,%s", user.username, peopleOU, baseName);
			try {
				ctx.lookup(dn);
				Attributes attrs = user.getLdapUser();
				// Attributes absent from attrs are left untouched on the existing entry.
				ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, attrs);
				return true;
			}
			catch(NameNotFoundException nnf) {
				Attributes attrs = user.getLdapUser();
				ctx.createSubcontext(dn, attrs);
				return true;
			}
			
		} catch (NamingException e) {
			LOGGER.error("Failed to createUser, uid:" + user.username, e);
			throw(e);
		} finally {
			if (ctx != null) ctx.close();
		}
		
	}
}
