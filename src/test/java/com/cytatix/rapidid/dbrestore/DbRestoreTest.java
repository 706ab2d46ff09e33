/*
 * Tests DbRestore against an embedded Derby database at ./db/rapidid and against zip archives
 * written into the working directory. The helpers create the database with a site table, with or
 * without one row, shut Derby down, and build zips. Each test leaves its db and backup trees
 * behind for cleanUp. cleanUp shuts the database first, so that Derby releases its files before
 * they are deleted.
 */
package com.cytatix.rapidid.dbrestore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs in surefire's working directory, target/test-run, where DbRestore looks for ./db. */
class DbRestoreTest {

    private final DbRestore dbRestore = new DbRestore();

    @AfterEach
    void cleanUp() throws IOException {
        shutdown();
        for (String dir : new String[] { "db", "backup" }) {
            if (Files.exists(Paths.get(dir))) {
                try (Stream<Path> paths = Files.walk(Paths.get(dir))) {
                    // Reverse order puts children before their parents, so each directory is
                    // already empty when File::delete reaches it; failed deletes are ignored.
                    paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    @Test
    void openDBNeedsARowInSite() throws SQLException, IOException {
        // With no database yet, openDB fails; a site table without rows must fail too.
        assertFalse(dbRestore.openDB());
        createDb(false);
        assertFalse(dbRestore.openDB());
        // Dropping the row-less database matters because createDb always issues create table,
        // which would fail if the table were still there.
        cleanUp();
        createDb(true);
        assertTrue(dbRestore.openDB());
    }

    @Test
    void getBackupNameUnpacksDbFolder() throws IOException {
        // The file entry's bytes equal its own name, so the comparison below shows the content was
        // really unpacked.
        zip("backup.zip", "db/", "db/rapidid/service.properties");
        assertEquals("db/", dbRestore.getBackupName("backup.zip"));
        assertArrayEquals("db/rapidid/service.properties".getBytes(),
                Files.readAllBytes(Paths.get("db/rapidid/service.properties")));
    }

    @Test
    void getBackupNameRefusesBadArchives() throws IOException {
        // Three refusals are expected: an archive with no entries, one whose first entry is not
        // db/, and an entry whose path climbs out through "..".
        zip("empty.zip");
        assertThrows(IOException.class, () -> dbRestore.getBackupName("empty.zip"));
        zip("other.zip", "other/", "db/");
        assertThrows(IOException.class, () -> dbRestore.getBackupName("other.zip"));
        zip("climb.zip", "db/", "db/../../x");
        assertThrows(IOException.class, () -> dbRestore.getBackupName("climb.zip"));
        // Confirms the climbing entry wrote nothing outside the working directory.
        assertFalse(Files.exists(Paths.get("../x")));
    }

    @Test
    void restoreDBRebuildsFromBackup() throws SQLException, IOException {
        try (Connection conn = createDb(true);
                CallableStatement backup = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)")) {
            backup.setString(1, "backup");
            backup.execute();
        }
        shutdown();
        // The live database goes out of ./db, to be deleted with the backup.
        Files.move(Paths.get("db"), Paths.get("backup/live"));
        // restoreDB is handed that copy and must recreate ./db/rapidid from it.
        assertTrue(dbRestore.restoreDB("backup/rapidid"));
        assertTrue(Files.isDirectory(Paths.get("db/rapidid")));
    }

    private static Connection createDb(boolean withRow) throws SQLException {
        // create=true boots the database, creating it if absent.
        Connection conn = DriverManager.getConnection("jdbc:derby:./db/rapidid;create=true", "rpc", "rpc12");
        conn.createStatement().execute("create table site (id int, name varchar(40))");
        if (withRow) {
            try (PreparedStatement insert = conn.prepareStatement("insert into site values (?, ?)")) {
                insert.setInt(1, 1);
                insert.setString(2, "main");
                insert.execute();
            }
        }
        return conn;
    }

    private static void shutdown() {
        try {
            // Shutting down only this database releases its files while the Derby engine keeps
            // running.
            DriverManager.getConnection("jdbc:derby:./db/rapidid;shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a shut down, or a database that was not booted, as an SQLException.
        }
    }

    /** Writes a zip of the named entries; a file entry holds its own name as bytes. */
    private static void zip(String zipName, String... names) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipName))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Entries ending in "/" are directories and carry no data.
                if (!name.endsWith("/")) {
                    out.write(name.getBytes());
                }
                out.closeEntry();
            }
        }
    }
}
