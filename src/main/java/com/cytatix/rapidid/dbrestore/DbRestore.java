/*
 * Unpacks a zip backup, whose first entry must be the "db/" directory, into the working directory,
 * and opens or restores the embedded Derby database at ./db/rapidid. Either way it checks the
 * database by reading the first row of the site table. getBackupName extracts the entries one by
 * one and passes each path through entryFile, which rejects any path that resolves outside the
 * working directory. openDB and restoreDB run the same query-and-close sequence; restoreDB also
 * adds Derby's restoreFrom attribute with a backup path. main calls only openDB and turns its
 * result into the process exit status.
 */
package com.cytatix.rapidid.dbrestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbRestore {
	
	private static final Logger logger = LoggerFactory.getLogger(DbRestore.class);
	
    /**
     * Extracts the archive relative to the working directory and returns the first entry's name,
     * which is "db/" whenever it returns. An empty archive, or one whose first entry is anything
     * else, throws IOException before anything is written.
     */
    public String getBackupName(String zipFileName) throws IOException {
    	ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFileName));
    	// Closes the archive on every exit, the throws below included.
    	try (zipInputStream) {

        ZipEntry zipEntry = zipInputStream.getNextEntry();
        
        if (zipEntry == null) {
        	throw new IOException("Zip file does not contain any entries.");
        }
        
        String dbDirName = zipEntry.getName();
        
        if (!dbDirName.equals("db/")) {
        	throw new IOException("Invalid database backup");
        }
        
        // The loop starts with the first entry already read above, so "db/" itself is also created
        // as a directory.
        for (; zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
        	File newFile = entryFile(zipEntry.getName());
        	if (zipEntry.isDirectory()) {
        		// An existing directory is accepted, and mkdirs runs only when the directory is
        		// missing.
        		if (!newFile.isDirectory() && !newFile.mkdirs()) {
        			throw new IOException("Failed to create directory " + newFile);
                }	
        	} else {
        		File parent = newFile.getParentFile();
        		if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Failed to create directory " + parent);
                }
        		
                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                    int len;
                    byte[] buffer = new byte[1024];
                    // Reads only the current entry; read returns -1 at the entry's end, which
                    // stops the copy.
                    while ((len = zipInputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
        	}
        	zipInputStream.closeEntry();
        }
        
        zipInputStream.closeEntry();
        
        return dbDirName;
    	}
    }
    
    /**
     * Resolves the entry name against the absolute, normalized working directory and throws if the
     * result escapes it. For example, "db/../../x" normalizes to the directory's parent and is
     * rejected. The returned File keeps the relative name, so it also resolves against the working
     * directory.
     */
    private static File entryFile(String entryName) throws IOException {
    	Path base = Paths.get("").toAbsolutePath().normalize();
    	Path target = base.resolve(entryName).normalize();
    	if (!target.startsWith(base)) {
    		throw new IOException("Zip entry is outside of the target directory: " + entryName);
    	}
    	return new File(entryName);
    }
    
    
    /**
     * Returns true only if the site table has at least one row, logging that row's id and name.
     * Any SQLException is logged and yields false.
     */
    public boolean openDB() {
        String databaseURL = "jdbc:derby:./db/rapidid";

        Connection conn = null;
     
        try {
            conn = DriverManager.getConnection(databaseURL, "rpc", "rpc12");
            // A scrollable result set type is needed so that first() can be called.
            Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            
            ResultSet rset = stmt.executeQuery("Select id, name from site");
            
            if (rset.first()) {
            	logger.info("Id = " + rset.getInt(1) + " name = " + rset.getString(2));
            	return true;
            }
            else {
            	logger.info("No records found");
            	return false;
            }
        } catch (SQLException ex) {
        	logger.error(ex.getMessage(), ex);
        } 
        finally {
        	// Closing the connection also closes its statement and result set.
        	try {
        		if (conn != null) conn.close();
        	} catch (SQLException ex) {
        		logger.error(ex.getMessage(), ex);
        	}
        }
        
        return false;
    }
    
    /**
     * Runs the same check as openDB, but the URL asks Derby to restore the database from the
     * backup at dbPath before the query runs.
     */
    public boolean restoreDB(String dbPath) {
        String databaseURL = "jdbc:derby:./db/rapidid;restoreFrom=" + dbPath;

        Connection conn = null;
     
        try {
            conn = DriverManager.getConnection(databaseURL, "rpc", "rpc12");
            Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            
            ResultSet rset = stmt.executeQuery("Select id, name from site");
            
            if (rset.first()) {
            	logger.info("Id = " + rset.getInt(1) + " name = " + rset.getString(2));
            	return true;
            }
            else {
            	logger.info("No records found");
            	return false;
            }
        } catch (SQLException ex) {
        	logger.error(ex.getMessage(), ex);
        } 
        finally {
        	// Closing the connection also closes its statement and result set.
        	try {
        		if (conn != null) conn.close();
        	} catch (SQLException ex) {
        		logger.error(ex.getMessage(), ex);
        	}
        }
        
        return false;
    }
    
    public static void main( String[] args ) {
    	logger.info("Starting rapidid DbRestore application");
    	
    	Path currentRelativePath = Paths.get("");
    	logger.info("Current path = " + currentRelativePath.toAbsolutePath().toString());
    	
    	DbRestore dbRestore = new DbRestore();
    	
    	// Exit status 0 means the database opened and the site table had rows; 1 covers an empty
    	// table and any failure.
    	if (dbRestore.openDB()) {
    		System.exit(0);
    	}
    	else {
    		System.exit(1);
    	}
    }
}
