/*
 * Maps a user between a Java object and LDAP attributes. getLdapUser builds an inetOrgPerson entry
 * whose uid, cn and sn all hold the username, and readFromLdap rebuilds a User from uid alone.
 */
package com.milefen.admin;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class User {
	public String username;

	public Attributes getLdapUser() {
		// true makes attribute IDs case-insensitive, so a lookup of UID finds uid.
		Attributes attrs = new BasicAttributes(true);
		BasicAttribute objectClass = new BasicAttribute("objectClass");
		objectClass.add("top");
		objectClass.add("person");
		objectClass.add("organizationalPerson");
		objectClass.add("inetOrgPerson");
		attrs.put(objectClass);
		attrs.put("uid", username);
		attrs.put("cn", username);
		attrs.put("sn", username);
		return attrs;
	}

	public static User readFromLdap(Attributes attributes) throws NamingException {
		User user = new User();
		user.username = (String) attributes.get("uid").get();
		return user;
	}
}
