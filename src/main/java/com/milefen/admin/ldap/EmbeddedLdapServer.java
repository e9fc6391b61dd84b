/*
 * Runs an in-process ApacheDS directory service with an LDAP TCP listener, and adds helpers to
 * create partitions and import LDIF data. The constructor calls init, which starts the service,
 * replaces the uid=admin,ou=system password, starts the listener and opens internal JNDI contexts.
 * After that, importLdif can create a partition, its root entry and the entries from a stream.
 * stop shuts down the listener before the directory service.
 */
package com.milefen.admin.ldap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;

import org.apache.directory.server.core.CoreSession;
import org.apache.directory.server.core.DefaultDirectoryService;
import org.apache.directory.server.core.DirectoryService;
import org.apache.directory.server.core.entry.DefaultServerAttribute;
import org.apache.directory.server.core.entry.DefaultServerEntry;
import org.apache.directory.server.core.entry.ServerEntry;
import org.apache.directory.server.core.entry.ServerModification;
import org.apache.directory.server.core.jndi.CoreContextFactory;
import org.apache.directory.server.core.partition.Partition;
import org.apache.directory.server.core.partition.impl.btree.jdbm.JdbmIndex;
import org.apache.directory.server.core.partition.impl.btree.jdbm.JdbmPartition;
import org.apache.directory.server.ldap.LdapServer;
import org.apache.directory.server.protocol.shared.transport.TcpTransport;
import org.apache.directory.server.protocol.shared.transport.Transport;
import org.apache.directory.server.xdbm.Index;
import org.apache.directory.shared.ldap.entry.Entry;
import org.apache.directory.shared.ldap.entry.EntryAttribute;
import org.apache.directory.shared.ldap.entry.Modification;
import org.apache.directory.shared.ldap.entry.ModificationOperation;
import org.apache.directory.shared.ldap.entry.Value;
import org.apache.directory.shared.ldap.exception.LdapNameNotFoundException;
import org.apache.directory.shared.ldap.ldif.LdifEntry;
import org.apache.directory.shared.ldap.ldif.LdifReader;
import org.apache.directory.shared.ldap.name.LdapDN;
import org.apache.log4j.Logger;

public class EmbeddedLdapServer {
	
	Logger LOGGER = Logger.getLogger(EmbeddedLdapServer.class);
	
	  /** The directory service */
	  private DirectoryService directoryService;
	  /**
	   * Holds the admin session of the directory service. It is set in init and setContexts, and
	   * loadLdif and verify use it to add and read entries.
	   */
	  private CoreSession rootDSE;

	  /** The LDAP server instance */
	  private LdapServer ldapServer;

	  /** the port */
	  private int port = Integer.getInteger( "ldap.port", 3269 ).intValue();
	  /**
	   * These JNDI contexts are bound in-process to ou=system and ou=schema as the user given to
	   * setContexts.
	   */
	  private InitialLdapContext sysRoot;
	  private InitialLdapContext schemaRoot;
	  private static final List EMPTY_LIST = Collections.unmodifiableList( new ArrayList( 0 ) );

	
	/**
	 * Creates a JDBM-backed partition with suffix partitionDn and registers it with the directory
	 * service. importLdif calls this before it adds the partition's root entry.
	 */
	JdbmPartition addPartition(String partitionId, String partitionDn) throws Exception {
	        // Create a new partition with the given partition id
	        JdbmPartition partition = new JdbmPartition();
	        partition.setId(partitionId);
	        partition.setSuffix(partitionDn);
	        directoryService.addPartition(partition);
	        return partition;
	    }

	    
	    
	  /**
	   * get the server
	   */
	  public LdapServer getLdapServer()
	  {
	      return ldapServer;
	  }


	  /**
	   * Stops the network listener first and the directory service second. Failures are logged,
	   * not thrown.
	   */
	  public void stop() 
	  {
	        try {
	        	LOGGER.info("Stopping");
	            ldapServer.stop();
	            directoryService.shutdown();
	        } catch (Exception e) {
	            LOGGER.error("Error when shutting down DirectoryService", e);
	            
	        } 
	        
	    }

	    /**
	     * Add a new set of index on the given attributes
	     *
	     * @param partition The partition on which we want to add index
	     * @param attrs The list of attributes to index
	     */
	    private void addIndex(Partition partition, String... attrs) {
	        // Index some attributes on the apache partition
	        HashSet<Index<?, ServerEntry>> indexedAttributes = new HashSet<Index<?,ServerEntry>>();

	        // One JdbmIndex is built per attribute name, and the resulting set replaces the
	        // partition's indexed attributes rather than adding to them.
	        for (String attribute : attrs) {
	            indexedAttributes.add(new JdbmIndex(attribute));
	        }

	        ((JdbmPartition)partition).setIndexedAttributes(indexedAttributes);
	    }

	    
	    /**
	     * Order matters here. The service must be started before its attribute registry and admin
	     * session are used. The admin password is replaced before ldapServer.start, so the
	     * listener opens with the configured password already in place.
	     */
	    private void init() throws Exception {
	        directoryService = new DefaultDirectoryService();
	        directoryService.getChangeLog().setEnabled(false);
	        directoryService.setDenormalizeOpAttrsEnabled(true);
	        // With anonymous access off, clients must bind with credentials.
	        directoryService.setAllowAnonymousAccess(false);

	        ldapServer = new LdapServer();
	        ldapServer.setTransports(new Transport[] { new TcpTransport(port)});
	        ldapServer.setDirectoryService( directoryService );
	        directoryService.startup();
	        // The password comes from the ldap.admin.password system property, with a built-in
	        // fallback, and is stored as UTF-8 bytes.
	        String adminPassword = System.getProperty( "ldap.admin.password", "secret" );
	        EntryAttribute password = new DefaultServerAttribute( directoryService.getRegistries().getAttributeTypeRegistry().lookup( "userPassword" ), adminPassword.getBytes( "UTF-8" ) );
	        directoryService.getAdminSession().modify( new LdapDN( "uid=admin,ou=system" ), Collections.<Modification>singletonList( new ServerModification( ModificationOperation.REPLACE_ATTRIBUTE, password ) ) );
	        ldapServer.start();
	        rootDSE = directoryService.getAdminSession();
	        setContexts( "uid=admin,ou=system", adminPassword );
	    }

	    protected void setContexts(String user, String passwd) throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        // JNDI_KEY hands this service object to CoreContextFactory, so the contexts talk to it
        // directly in-process rather than over the TCP port.
        env.put(DirectoryService.JNDI_KEY, directoryService);
        env.put( Context.SECURITY_PRINCIPAL, user);
        env.put( Context.SECURITY_CREDENTIALS, passwd);
        env.put( Context.SECURITY_AUTHENTICATION, "simple");
        env.put( Context.INITIAL_CONTEXT_FACTORY, CoreContextFactory.class.getName());
        setContexts(env);

    }

    
    protected void setContexts(Hashtable<String,Object> env) throws Exception {
        // Copying env keeps the caller's table unchanged while PROVIDER_URL is switched for each
        // context.
        Hashtable<String,Object> envFinal = new Hashtable<String,Object>( env );
        envFinal.put( Context.PROVIDER_URL, "ou=system");
        sysRoot = new InitialLdapContext(envFinal, null);

        envFinal.put( Context.PROVIDER_URL, "");
        // rootDSE is reset to the admin session rather than built from the empty PROVIDER_URL set
        // just above.
        rootDSE = directoryService.getAdminSession();

        envFinal.put( Context.PROVIDER_URL, "ou=schema");
        schemaRoot = new InitialLdapContext(envFinal, null);

    }
    
 
    /**
     * Ensures the entry at dc exists. A lookup through the admin session finds an existing entry;
     * a LdapNameNotFoundException instead adds a domain entry with objectClass top, domain and
     * extensibleObject, and with dc set to tag. For tag test and dc dc=test, this creates dc=test
     * with dc: test.
     */
    private void addDN(String tag, String dc) throws Exception {
        LdapDN dnApache = null;
        try {
            // Add root context entry for base.
            dnApache = new LdapDN(dc);
            directoryService.getAdminSession().lookup(dnApache);
        } catch (LdapNameNotFoundException lnnfe) {
            try {
                ServerEntry entryApache = directoryService.newEntry(dnApache);
                entryApache.add("objectClass", "top", "domain", "extensibleObject");
                entryApache.add("dc", tag);
                directoryService.getAdminSession().add(entryApache);
            } catch (Exception e) {
                throw e;
            }
         }  catch (Exception e) {
             throw e;
        }

    }
    
    public DirectoryService getService() {
    	return directoryService;
    }
    
    
    public CoreSession getAdmin() {
    	try {
			return directoryService.getAdminSession();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
    
	public EmbeddedLdapServer() throws Exception {
		init();
	}

	/**
	 * Construction alone starts the server, and startup failures are printed.
	 */
	public static void main(String[] args) {
		try {
			new EmbeddedLdapServer();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Registers a partition with id tag and suffix context, creates its root entry, then adds the
	 * LDIF entries without verification. The root entry must exist before entries below it can be
	 * added, hence this order. Any failure is logged and rethrown as RuntimeException.
	 */
	public void importLdif(String tag, String context, InputStream stream) {
		try {
			addPartition(tag, context);
			addDN(tag, context);
			loadLdif( stream, false);
		} catch (Exception e) {
			LOGGER.error("Failed to import", e);
			throw new RuntimeException(e);
		}
		
	}

    
    /**
     * Adds each entry read from the stream through the admin session, in file order. Each one is
     * optionally checked with verify, and the list of added entries is returned; a null stream
     * yields the empty list. The stream is closed in finally even when an add fails, and entries
     * added before a failure stay in the directory.
     */
    protected List<LdifEntry> loadLdif( InputStream in, boolean verifyEntries ) throws Exception {
        if ( in == null ) {
            return EMPTY_LIST;
        }

        try {
            LdifReader ldifReader = new LdifReader(in);
            List<LdifEntry> entries = new ArrayList<LdifEntry>();

            for ( LdifEntry entry:ldifReader) {
                System.out.println("Loading:" + entry);
                rootDSE.add( new DefaultServerEntry( directoryService.getRegistries(), entry.getEntry() ) );

                if ( verifyEntries ) {
                    verify(entry);
                    LOGGER.info( "Successfully verified " +
                        "addition of entry {}  " + entry.getDn() );
                } else {
                    LOGGER.info(
                        "Added entry {} without verification: " + entry.getDn() );
                }

                entries.add( entry );
            }

            return entries;
        }
        finally {
            in.close();
        }
    }


    /**
     * Reads the entry back by DN. For every attribute on the stored entry, each value of the
     * same-named attribute in the original must be present; extra stored values are accepted. A
     * missing value is logged and raised as RuntimeException.
     */
    protected void verify(LdifEntry entry) throws Exception {
        Entry readEntry = rootDSE.lookup(entry.getDn());

        for ( EntryAttribute readAttribute:readEntry ) {
            String id = readAttribute.getId();
            EntryAttribute origAttribute = entry.getEntry().get( id );

            for ( Value<?> value:origAttribute ) {
                if ( ! readAttribute.contains(value) ) {
                    LOGGER.error( "Failed to verify entry addition of {}. {} attribute " +
                        "in original entry missing from read entry." +
                            entry.getDn() + " " + id );
                    throw new RuntimeException(
                        "Failed to verify entry addition of " +
                            entry.getDn());
                }
            }
        }
    }
}
