/*
 * Checks group membership by searching the whole subtree under baseName for groupOfUniqueNames
 * entries that list the user's DN as a uniqueMember. It then tests whether any hit's DN begins
 * with cn=<group>, and returns true on the first such hit. Naming errors are printed and rethrown,
 * and the context is closed either way.
 */
package com.milefen.admin.ldap;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class GroupMemberCommand  {
	Logger LOGGER = Logger.getLogger(GroupMemberCommand.class);
	public boolean isAMember(Hashtable env, String baseName, String peopleOU, String group, String uid) throws NamingException  {

		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
			String member = String.format("uid=%s,%s,%s", uid, peopleOU, baseName);
			String filter = "(&(uniqueMember={0})(ObjectClass=GroupOfUniqueNames))";


			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			LOGGER.info("Searching: uid:" + uid + " group:" + group + " filter:" + filter);
			NamingEnumeration results = ctx.search(baseName, filter, new Object[] {member}, ctls);
			while (results.hasMoreElements()) {
				SearchResult result = (SearchResult) results.nextElement();
				String dn = result.getNameInNamespace();

				// The trailing comma stops prefix collisions: group admin matches
				// cn=admin,ou=roles,dc=test but not cn=admins,ou=roles,dc=test. The comparison is
				// case-sensitive and does not look at which OU holds the group.
				if (dn.startsWith("cn=" + group + ",")) return true;
			}
			return false;
			
		} catch (NamingException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw(e);
		} 
		finally {
			if (ctx != null) ctx.close();
		}

	
	}
}
