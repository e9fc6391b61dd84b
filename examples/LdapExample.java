/*
 * Walks one user, alice, through the admin commands against an in-process LDAP server loaded from
 * an LDIF file: create, read back, set a password, bind with it, create a group, check membership
 * before and after appending her, then delete. Every command gets the same JNDI environment and
 * base DN, plus the container RDN it works under, and prints its result. The server is stopped at
 * the end, but an exception before that skips the stop.
 */
import com.milefen.admin.User;
import com.milefen.admin.ldap.AppendToGroupCommand;
import com.milefen.admin.ldap.AuthenticateCommand;
import com.milefen.admin.ldap.ChangePasswordCommand;
import com.milefen.admin.ldap.CreateGroupCommand;
import com.milefen.admin.ldap.CreateUserCommand;
import com.milefen.admin.ldap.DeleteUserCommand;
import com.milefen.admin.ldap.EmbeddedLdapServer;
import com.milefen.admin.ldap.GetUserCommand;
import com.milefen.admin.ldap.GroupMemberCommand;

import java.io.FileInputStream;
import java.util.Hashtable;

import javax.naming.Context;

/** Runs each command once against the embedded server, in place of the admin application. */
public class LdapExample {
	public static void main(String[] args) throws Exception {
		EmbeddedLdapServer server = new EmbeddedLdapServer();
		String base = "dc=example,dc=com";
		// The import creates the partition under this base; the commands below all address entries
		// beneath it.
		server.importLdif("example", base, new FileInputStream("examples/example.ldif"));

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// The port is taken from the running server, so the URL follows whatever port it bound.
		env.put(Context.PROVIDER_URL, "ldap://localhost:" + server.getLdapServer().getPort());
		env.put(Context.SECURITY_PRINCIPAL, "uid=admin,ou=system");
		env.put(Context.SECURITY_CREDENTIALS, "secret");

		User user = new User();
		user.username = "alice";
		System.out.println("createUser: " + new CreateUserCommand().createUser(env, base, "ou=people", user));
		System.out.println("get: " + new GetUserCommand().get(env, base, "ou=people", "alice").username);
		System.out.println("changePwd: " + new ChangePasswordCommand().changePwd(env, base, "ou=people", "alice", "wonderland"));
		System.out.println("authenticate: " + new AuthenticateCommand().authenticate(env, base, "alice", "wonderland"));
		System.out.println("createGroup: " + new CreateGroupCommand().addUserToGroup(env, base, "ou=roles", "ou=people", "staff"));
		// Membership is checked before and after the append; the test suite expects false the
		// first time and true the second.
		System.out.println("isAMember: " + new GroupMemberCommand().isAMember(env, base, "ou=people", "staff", "alice"));
		System.out.println("appendToGroup: " + new AppendToGroupCommand().addUserToGroup(env, base, "ou=roles", "ou=people", "alice", "staff"));
		System.out.println("isAMember: " + new GroupMemberCommand().isAMember(env, base, "ou=people", "staff", "alice"));
		System.out.println("delete: " + new DeleteUserCommand().createUser(env, base, "ou=people", "alice"));
		server.stop();
	}
}
