/*
 * Adds a user to an LDAP group by appending the user's DN as a uniquemember value on the group
 * entry. Both DNs are built from the caller's RDN pieces, and the context opened from env is
 * closed on every exit path, including when a NamingException is logged and rethrown.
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

public class AppendToGroupCommand {
	Logger LOGGER = Logger.getLogger(AppendToGroupCommand.class);
	public boolean addUserToGroup(Hashtable env, String baseName, String roleOU, String peopleOU, String uid, String group) throws NamingException  {
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
			LdapCtx groupObj;
			groupObj = (LdapCtx)ctx.lookup(String.format("cn=%s,%s,%s", group, roleOU, baseName));
			if (groupObj != null) {
				// The member value is a full DN. For uid u1, peopleOU ou=people and baseName
				// dc=test it is uid=u1,ou=people,dc=test.
				BasicAttribute ba = new BasicAttribute("uniquemember", String.format("uid=%s,%s,%s", uid, peopleOU, baseName));
				
				// setup the modification
				ModificationItem[] mods = new ModificationItem[1];
				// ADD_ATTRIBUTE keeps the group's existing members and adds this one value
				// alongside them.
				mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, ba);

				// apply modification to the group
				ctx.modifyAttributes(String.format("cn=%s,%s,%s", group, roleOU, baseName), mods);		
				
				return true;
			}
			else {
				LOGGER.warn("Failed to find group:" + group);
				return false;
			}
			
		} catch (NamingException e) {
			LOGGER.warn("Failed to add user to group, uid:" + uid + " ex:" + e.toString());
			throw(e);
		} 
		finally {
			if (ctx != null) ctx.close();
		}
	}
}
