/*
 * Exercises each LDAP admin command against one embedded server shared by the whole class, started
 * in start and stopped in stopRefusesConnections. Setup clears the server-work directory and sets
 * the port and admin password as system properties before building the server. It then imports the
 * example LDIF and fills a shared JNDI environment that binds as admin. Tests that write use
 * distinct uids and group names, so none relies on another's entries or on run order.
 */
package com.milefen.admin.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.milefen.admin.User;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LdapCommandsTest {
	static final String BASE = "dc=example,dc=com", PEOPLE = "ou=people", ROLES = "ou=roles";
	static EmbeddedLdapServer server;
	static Hashtable env = new Hashtable();

	@BeforeClass
	public static void start() throws Exception {
		File work = new File("server-work");
		// Sorting in reverse visits children before their parent, so each directory is already
		// empty when it is deleted.
		if (work.exists()) Files.walk(work.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed so the server can take
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
		// Set before the server is built; both the URL below and the password check in
		// startSetsAdminPassword rely on the server using these values.
		System.setProperty("ldap.port", String.valueOf(port));
		System.setProperty("ldap.admin.password", "admin-test");
		server = new EmbeddedLdapServer();
		server.importLdif("example", BASE, new FileInputStream("examples/example.ldif"));
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://localhost:" + port);
		env.put(Context.SECURITY_PRINCIPAL, "uid=admin,ou=system");
		env.put(Context.SECURITY_CREDENTIALS, "admin-test");
	}

	@Test
	public void startSetsAdminPassword() throws Exception {
		// Works on a copy so the changed credential does not leak into the shared env.
		Hashtable defaultEnv = new Hashtable(env);
		defaultEnv.put(Context.SECURITY_CREDENTIALS, "secret");
		try {
			// Creating the context binds at once, so a rejected password shows up here as
			// AuthenticationException.
			new InitialDirContext(defaultEnv);
			fail("admin binds with the default password");
		} catch (AuthenticationException expected) {
		}
	}

	/**
	 * Runs once after all tests and also checks that, after stop, a new connection fails with
	 * CommunicationException.
	 */
	@AfterClass
	public static void stopRefusesConnections() throws Exception {
		server.stop();
		try {
			new InitialDirContext(env);
			fail("server still answers after stop");
		} catch (CommunicationException expected) {
		}
	}

	static User create(String uid) throws NamingException {
		User user = new User();
		user.username = uid;
		assertTrue(new CreateUserCommand().createUser(env, BASE, PEOPLE, user));
		return user;
	}

	/**
	 * Opens a fresh context per call; a missing entry throws NameNotFoundException, and a missing
	 * attribute gives null.
	 */
	static Attribute read(String dn, String attribute) throws NamingException {
		return new InitialDirContext(env).getAttributes(dn).get(attribute);
	}

	@Test
	public void importLdifAddsRootAndEntries() throws Exception {
		assertEquals("example", read(BASE, "dc").get());
		assertEquals("roles", read(ROLES + "," + BASE, "ou").get());
		try {
			// A second import of the same partition name must throw, not succeed quietly.
			server.importLdif("example", BASE, new FileInputStream("examples/example.ldif"));
			fail("second import of the same partition reported as done");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void createUserCreatesThenReplaces() throws Exception {
		User user = create("carol");
		// Creating an existing uid again must still return true.
		assertTrue(new CreateUserCommand().createUser(env, BASE, PEOPLE, user));
		assertTrue(read("uid=carol,ou=people," + BASE, "objectClass").contains("inetOrgPerson"));
	}

	@Test
	public void getUserReadsBackOrThrows() throws Exception {
		create("dave");
		assertEquals("dave", new GetUserCommand().get(env, BASE, PEOPLE, "dave").username);
		try {
			new GetUserCommand().get(env, BASE, PEOPLE, "nobody");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Failed to load user:nobody", e.getMessage());
		}
	}

	@Test
	public void changePasswordStoresShaDigest() throws Exception {
		create("erin");
		assertTrue(new ChangePasswordCommand().changePwd(env, BASE, PEOPLE, "erin", "secret"));
		// userPassword comes back as bytes, which are decoded as UTF-8 and compared with a fixed
		// {SHA} value.
		assertEquals("{SHA}5en6G6MezRroT3XKqkdPOmY/BfQ=", new String((byte[]) read("uid=erin,ou=people," + BASE, "userPassword").get(), "UTF-8"));
	}

	@Test
	public void authenticateChecksPassword() throws Exception {
		create("frank");
		ChangePasswordCommand change = new ChangePasswordCommand();
		AuthenticateCommand auth = new AuthenticateCommand();
		change.changePwd(env, BASE, PEOPLE, "frank", "old");
		assertTrue(auth.authenticate(env, BASE, "frank", "old"));
		change.changePwd(env, BASE, PEOPLE, "frank", "new");
		assertTrue(auth.authenticate(env, BASE, "frank", "new"));
		// Only the newest password binds; an empty password and an unknown uid must both give
		// false rather than throw.
		assertFalse(auth.authenticate(env, BASE, "frank", "old"));
		assertFalse(auth.authenticate(env, BASE, "frank", ""));
		assertFalse(auth.authenticate(env, BASE, "nobody", "new"));
	}

	@Test
	public void createGroupOnlyOnce() throws Exception {
		assertTrue(new CreateGroupCommand().addUserToGroup(env, BASE, ROLES, PEOPLE, "admins"));
		assertFalse(new CreateGroupCommand().addUserToGroup(env, BASE, ROLES, PEOPLE, "admins"));
		// A new group already lists the admin DN under ou=people as a uniquemember.
		assertTrue(read("cn=admins,ou=roles," + BASE, "uniquemember").contains("uid=admin,ou=people," + BASE));
	}

	@Test
	public void appendToGroupAddsMemberDn() throws Exception {
		new CreateGroupCommand().addUserToGroup(env, BASE, ROLES, PEOPLE, "editors");
		// gina is never created, yet the append succeeds and stores her DN; only a missing group
		// throws NameNotFoundException.
		assertTrue(new AppendToGroupCommand().addUserToGroup(env, BASE, ROLES, PEOPLE, "gina", "editors"));
		assertTrue(read("cn=editors,ou=roles," + BASE, "uniquemember").contains("uid=gina,ou=people," + BASE));
		try {
			new AppendToGroupCommand().addUserToGroup(env, BASE, ROLES, PEOPLE, "gina", "missing");
			fail();
		} catch (NameNotFoundException expected) {
		}
	}

	@Test
	public void isAMemberOnlyAfterAppend() throws Exception {
		create("hank");
		new CreateGroupCommand().addUserToGroup(env, BASE, ROLES, PEOPLE, "viewers");
		GroupMemberCommand member = new GroupMemberCommand();
		assertFalse(member.isAMember(env, BASE, PEOPLE, "viewers", "hank"));
		new AppendToGroupCommand().addUserToGroup(env, BASE, ROLES, PEOPLE, "hank", "viewers");
		assertTrue(member.isAMember(env, BASE, PEOPLE, "viewers", "hank"));
		// The prefix view must not match the group viewers.
		assertFalse(member.isAMember(env, BASE, PEOPLE, "view", "hank"));
	}

	@Test
	public void deleteUserRemovesEntry() throws Exception {
		create("ivan");
		assertTrue(new DeleteUserCommand().createUser(env, BASE, PEOPLE, "ivan"));
		try {
			read("uid=ivan,ou=people," + BASE, "uid");
			fail();
		} catch (NameNotFoundException expected) {
		}
		// Deleting an already removed uid is still expected to return true.
		assertTrue(new DeleteUserCommand().createUser(env, BASE, PEOPLE, "ivan"));
	}
}
