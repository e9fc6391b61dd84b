/*
 * Replaces a user's userpassword attribute with the value DigestCommand.generate returns for pwd
 * under the SHA algorithm. The user entry at uid=<uid>,peopleOU,baseName is looked up first, then
 * modified through the same context, which is closed before true is returned.
 */
package com.milefen.admin.ldap;

import com.sun.jndi.ldap.LdapCtx;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

import org.apache.log4j.Logger;

public class ChangePasswordCommand {

	Logger LOGGER = Logger.getLogger(ChangePasswordCommand.class);
	public boolean changePwd(Hashtable env, String baseName, String peopleOU, String uid, String pwd) throws NamingException {
		DirContext ctx = null;
		String context = String.format("uid=%s,%s,%s", uid,peopleOU, baseName);
		try {
			ctx = new InitialDirContext(env);
			LdapCtx userObj = (LdapCtx)ctx.lookup(context);

			if (userObj != null) {
				BasicAttribute ba = new BasicAttribute("userpassword", new DigestCommand().generate("SHA", pwd));
				
				// setup the modification
				ModificationItem[] mods = new ModificationItem[1];
				// REPLACE_ATTRIBUTE drops every earlier userpassword value, so the entry ends up
				// holding just this one.
				mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, ba);

				// apply modification to the user entry
				ctx.modifyAttributes(context, mods);		
				
			}
			else {
				LOGGER.error("Failed to save PWD, uid:" + uid);
				return false;
			}
		
		} catch (NamingException e) {
			LOGGER.error("Failed to save PWD, uid:" + uid, e);
			throw(e);
		} 
		finally {
			if (ctx != null) ctx.close();
		}
		
		// This line runs only after a successful modify. Lookup and modify failures leave through
		// the rethrow above instead.
		return true;
	}

}
