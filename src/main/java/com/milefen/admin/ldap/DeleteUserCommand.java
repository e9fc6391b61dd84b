/*
 * Deletes the user entry at uid=<uid>,peopleOU,baseName. It returns true on success and false when
 * the directory reports the entry missing. Any other naming error is logged and rethrown, and the
 * context is closed in every case.
 */
package com.milefen.admin.ldap;

import java.util.Hashtable;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

public class DeleteUserCommand {
	Logger LOGGER = Logger.getLogger(DeleteUserCommand.class);
	public boolean createUser(Hashtable env, String baseName, String peopleOU, String uid) throws NamingException  {
		
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
			String dn = String.format("uid=%s,%s,%s", uid, peopleOU, baseName);
			try {
				ctx.destroySubcontext(dn);
				return true;
			}
			catch(NameNotFoundException nnf) {
				return false;
			}
			
		} catch (NamingException e) {
			LOGGER.error("Failed to createUser, uid:" + uid, e);
			throw(e);
		} finally {
			if (ctx != null) ctx.close();
		}
		
	}
}
