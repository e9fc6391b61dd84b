package com.milefen.admin.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class AuthenticateCommand {
    Logger LOGGER = Logger.getLogger(AuthenticateCommand.class);
    public boolean authenticate(Hashtable env, String baseName, String uid, String password) throws NamingException  {
        DirContext ctx = null;
        try {
            LOGGER.info("Base-Authentication >>" + uid);
            ctx = new InitialDirContext(env);
            LOGGER.info("Base-Authentication <<" + uid);

            LOGGER.info("Searching:" + uid);
                    // Step 1: locate the user based on the attribute 'uid'
                    // Step 2: use the DN of the user found to authenticate

                    String filter = "(&(objectClass=inetOrgPerson)(uid={0}))"; 
                    SearchControls ctls = new SearchControls();
                    ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    ctls.setReturningAttributes(new String[0]); 
                    ctls.setReturningObjFlag(true); // We want the object returned since we need its distinguishedName to authenticate against.

                    NamingEnumeration results = ctx.search(baseName, filter, new String[] {uid}, ctls);
                    String dn = null;
                    if (results.hasMore()) {
                            // Found the object, and returning its DN (distinguishedName)
                            SearchResult result = (SearchResult) results.next();
                            dn = result.getNameInNamespace();
                    }
                    // an empty password would turn the bind into an anonymous one
                    if (dn == null || results.hasMore() || password == null || password.isEmpty()) {
                            throw new NamingException ("Authentication failed");
                    }
                    else {
                        ctx.addToEnvironment(
                                Context.SECURITY_PRINCIPAL, dn);
                        ctx.addToEnvironment(
                                Context.SECURITY_CREDENTIALS, password);
                        ctx.lookup(dn);
                        return true;
                    }
            

        } catch (NamingException e) {
            LOGGER.error("Failed to authenticate:" + uid, e);
            return false;
        } 
        finally {
            if (ctx != null) ctx.close();
        }
    }
}
