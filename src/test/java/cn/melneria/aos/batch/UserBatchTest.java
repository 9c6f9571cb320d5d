/*
 * Exercises the UserBatch command-line tool, which reads a tab-separated dump and writes each
 * record to user_<table>.txt in the output folder. Two tests start it in a child JVM on the test
 * classpath and check its printed output, exit code and files. The third drives processArgs and
 * run in-process to read its counters. Each line starts with a two-digit table number and a
 * base-36 id that is rewritten in decimal, and the rest of the line is copied.
 */
package cn.melneria.aos.batch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * UserBatch run as its users run it, in a JVM of its own.
 */
public class UserBatchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by runUserBatch, so it means something only after that call returns.
     */
    private int exitCode;

    private String runUserBatch(String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Four fixed slots (java, -cp, classpath, main class) come before the tool's own
        // arguments.
        String[] command = new String[args.length + 4];
        command[0] = java;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = UserBatch.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Merging stderr into stdout lets one stream carry both the usage text and the progress
        // lines.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The output is drained to end of stream before waitFor, so the child cannot block on a
        // full pipe; read returns -1 at the end.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        exitCode = process.waitFor();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private File input(String... lines) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void splitsADumpIntoPerTableFilesInBatches() throws Exception {
        File out = folder.newFolder();
        // The comment line and the blank line are not counted, which leaves four records.
        File dump = input("# dump", "", "12zz\tA", "12a\tB\tC", "3001\tD", "1210\tE");

        String printed = runUserBatch("--batchSize=2", "--minTableNo=12", "--maxTableNo=30",
                "--output=" + out.getPath(), dump.getPath());
        assertEquals(0, exitCode);
        assertTrue(printed, printed.contains("Process records: 4, error count: 0"));
        // The ids are base 36: zz = 35*36 + 35 = 1295, a = 10, and 10 = 36. With batchSize 2 the
        // four records span two batches, and table 12's lines keep their input order across them.
        assertEquals("1295\tA\n10\tB\tC\n36\tE\n", read(new File(out, "user_12.txt")));
        // Table 30 equals maxTableNo and is accepted, and id 01 becomes 1.
        assertEquals("1\tD\n", read(new File(out, "user_30.txt")));
    }

    @Test
    public void printsItsUsageAndExitsWithOneOnFailure() throws Exception {
        // With no input file the run fails, prints the usage and exits with status 1.
        String printed = runUserBatch("--output=" + folder.getRoot().getPath());
        assertEquals(1, exitCode);
        assertTrue(printed, printed.contains(UserBatch.USAGE));
    }

    @Test
    public void countsBadLinesAsErrors() throws Exception {
        UserBatch userBatch = new UserBatch();
        File out = folder.newFolder();
        userBatch.processArgs(new String[]{"--output=" + out.getPath(),
                input("12ab", "12\tno id", "10ab\tbelow", "46ab\tabove", "x1ab\tnot a table", "12a-b\tbad id",
                        "45ab\tkept").getPath()});
        userBatch.run();

        // count includes failed lines, so all seven are counted. Six are rejected: a missing tab,
        // an empty id, table 10 or 46 outside the default range, a non-numeric table, and a '-' in
        // the id.
        assertEquals(7, userBatch.count);
        assertEquals(6, userBatch.errorCount);
        // For 45ab, a = 10 and b = 11, so the id is 10*36 + 11 = 371.
        assertEquals(Collections.singletonList("371\tkept"),
                Files.readAllLines(new File(out, "user_45.txt").toPath(), StandardCharsets.UTF_8));
        // No table-12 line succeeded, so no file is created for that table.
        assertFalse(new File(out, "user_12.txt").exists());
    }
}
