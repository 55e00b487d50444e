/*
 * Runs DBDumpUtil as a separate process against a real table and checks two outcomes. A
 * caret-separated file named with an existing table is loaded and then removed. A file aimed at a
 * table that does not exist stays in place, and the real table's rows are left unchanged. Rows are
 * read back over a direct JDBC connection opened from the same settings the child process gets.
 */
package com.me.opmanager.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.opmanager.extranet.TestRoots;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool in a child JVM from a copy of the central root; the database is the root's
 * (or -Dtest.db).
 */
public class DBDumpUtilTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsFileIntoTableAndKeepsItForMissingTable() throws Exception
    {
        File root = tmp.newFolder("central");
        File conf = new File(root, "conf");
        conf.mkdir();
        Properties db = new Properties();
        // The path is relative to the working directory, so the test has to run from the directory
        // that holds install/central.
        try (FileInputStream in = new FileInputStream("install/central/conf/database_params.conf"))
        {
            db.load(in);
        }
        String testDb = System.getProperty("test.db");
        if (testDb != null)
        {
            // Replaces only the text after the last slash of the URL; with test.db=scratch, a URL
            // ending in /host:5432/main becomes /host:5432/scratch.
            db.setProperty("URL", db.getProperty("URL").replaceFirst("/[^/]*$", "/" + testDb));
        }
        try (FileOutputStream out = new FileOutputStream(new File(conf, "database_params.conf")))
        {
            // run starts the tool with root as its working directory, so this copy has to exist
            // under root/conf before the first call.
            db.store(out, null);
        }

        try (Connection con = DriverManager.getConnection(db.getProperty("URL"), db.getProperty("USERNAME"), db.getProperty("PASSWORD"));
                Statement st = con.createStatement())
        {
            // Dropping first clears a table left behind by an earlier run that stopped before its
            // finally block.
            st.execute("DROP TABLE IF EXISTS DBDumpTest");
            st.execute("CREATE TABLE DBDumpTest (ID INT, NAME VARCHAR(50))");
            try
            {
                File rows = new File(root, "rows.dat");
                // No separator arguments are passed for this file, so the tool has to split on ^
                // and newlines by itself for both rows to load.
                Files.write(rows.toPath(), "1^alpha\n2^beta\n".getBytes(StandardCharsets.UTF_8));
                assertEquals(0, run(root, "rows.dat", "DBDumpTest"));
                // A successful load deletes the source file.
                assertFalse(rows.exists());
                ResultSet rs = st.executeQuery("SELECT NAME FROM DBDumpTest ORDER BY ID");
                assertTrue(rs.next());
                assertEquals("alpha", rs.getString(1));
                assertTrue(rs.next());
                assertEquals("beta", rs.getString(1));
                assertFalse(rs.next());

                File other = new File(root, "other.dat");
                Files.write(other.toPath(), "3|gamma\n".getBytes(StandardCharsets.UTF_8));
                // The exit code is not checked here; the test only requires that the file stays
                // and that no row is added.
                run(root, "other.dat", "NoSuchDumpTable", "|", "\n");
                assertTrue(other.exists());
                rs = st.executeQuery("SELECT COUNT(*) FROM DBDumpTest");
                rs.next();
                // These are still just the two rows from the first load.
                assertEquals(2, rs.getInt(1));
            }
            finally
            {
                // Dropped in finally so that a failed assertion does not leave the table in the
                // database.
                st.execute("DROP TABLE DBDumpTest");
            }
        }
    }

    private static int run(File dir, String... args) throws Exception
    {
        List<String> cmd = TestRoots.java(DBDumpUtil.class.getName());
        cmd.addAll(Arrays.asList(args));
        // inheritIO puts the child's output in the test log; waitFor blocks and returns the exit
        // code, which the first call expects to be 0.
        return new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor();
    }
}
