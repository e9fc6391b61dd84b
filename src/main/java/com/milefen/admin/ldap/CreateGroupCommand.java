/*
 * Creates a groupOfUniqueNames entry named cn=<group> under roleOU and baseName, unless one
 * already exists. A lookup decides the case: if it succeeds, the group is present and false is
 * returned. A NameNotFoundException triggers creation and returns true, while other directory
 * errors are logged and rethrown.
 */
package com.milefen.admin.ldap;

import java.util.Hashtable;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

public class CreateGroupCommand  {
	Logger LOGGER = Logger.getLogger(CreateGroupCommand.class);
	public boolean addUserToGroup(Hashtable env, String baseName, String roleOU, String peopleOU, String group) throws NamingException  {
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
			try {
				ctx.lookup(String.format("cn=%s,%s,%s", group, roleOU, baseName));
			}
			catch( NameNotFoundException nnf) {
				// Passing true makes attribute IDs case-insensitive when they are matched within
				// this set.
				Attributes container = new BasicAttributes(true);
				container.put(new BasicAttribute("objectClass", "top"));
				container.put(new BasicAttribute("objectClass", "groupOfUniqueNames"));
				container.put(new BasicAttribute("cn", group));
				// The admin DN under peopleOU is seeded as the first member, because
				// groupOfUniqueNames requires at least one uniqueMember value.
				container.put(new BasicAttribute("uniquemember", String.format("uid=admin,%s,%s", peopleOU, baseName)));
				ctx.createSubcontext(String.format("cn=%s,%s,%s", group, roleOU, baseName), container);
				return true;
			}
			LOGGER.warn("Group already exists:" + group);
			return false;
		} catch (NamingException e) {
			LOGGER.error("Failed to createGroup, g:" + group, e);
			throw(e);
		} finally {
			if (ctx != null) ctx.close();
		}
		
	}
}
