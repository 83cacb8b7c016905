/*
 * Runs the avp2wpt program end to end in a child JVM whose working folder is a fresh temporary
 * directory holding a three-point GPX trace. Each test creates files whose modification times fall
 * at chosen UTC times of the trace's day, runs the program with arguments, then checks its merged
 * console output, its exit code and the waypoints file it writes. run stores the exit code in a
 * shared field, so each exitCode check must come after the run call it concerns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs avp2wpt as users do: a separate java process in a temporary working folder.
public class avp2wptTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each run call and holds only the latest process's exit code.
     */
    int exitCode;

    // Three points, ten minutes apart; times with and without a fraction of a second.
    @Before
    public void writeTrace() throws Exception {
	Files.writeString(new File(folder.getRoot(), "walk.gpx").toPath(), "<gpx><trk><trkseg>"
		+ "<trkpt lat=\"45.1\" lon=\"5.1\"><time>2009-05-24T10:00:00Z</time></trkpt>"
		+ "<trkpt lat=\"45.2\" lon=\"5.2\"><time>2009-05-24T10:10:00.000Z</time></trkpt>"
		+ "<trkpt lat=\"45.3\" lon=\"5.3\"><time>2009-05-24T10:20:00Z</time></trkpt>"
		+ "</trkseg></trk></gpx>");
    }

    // A file modified at the given UTC time of the trace's day.
    void file(String name, String time) throws Exception {
	// For example "10:05" becomes 2009-05-24T10:05:00Z; newFile fails if the name already exists,
	// so each name is used once per test.
	folder.newFile(name).setLastModified(Instant.parse("2009-05-24T" + time + ":00Z").toEpochMilli());
    }

    // The zone is away from UTC, as the trace's times are UTC whatever the machine's zone.
    String run(String... args) throws Exception {
	// Uses the test's own JRE and class path so the child finds the avp2wpt class.
	List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"),
		"bin/java").getPath(), "-Duser.timezone=Asia/Tokyo", "-cp", System.getProperty("java.class.path"), "avp2wpt"));
	command.addAll(Arrays.asList(args));
	// Merging stderr into stdout lets tests match messages whichever stream they are printed on.
	Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
	// Reading all output before waitFor keeps the child from blocking on a full pipe.
	String output = new String(process.getInputStream().readAllBytes());
	exitCode = process.waitFor();
	return output;
    }

    // The written waypoints file, with each run of white space made one space.
    String written() throws Exception {
	return Files.readString(new File(folder.getRoot(), "walk-jpg.gpx").toPath()).replaceAll("\\s+", " ");
    }

    @Test
    public void convertsFilesInTheTraceRange() throws Exception {
	// 10:05 lies between the 10:00 and 10:10 points and is expected at the 10:10 point, 45.2.
	file("a.jpg", "10:05");
	// 10:20 equals the last point's time, so the range end is inclusive; the upper-case extension
	// must still match.
	file("B.JPG", "10:20");
	file("old.jpg", "09:59");
	file("late.jpg", "10:21");
	file("c.txt", "10:05");
	String out = run("walk.gpx", "jpg");
	assertEquals(0, exitCode);
	assertTrue(out, out.contains("...\n3 points read from file.") && out.contains("2 waypoints found."));
	String gpx = written();
	assertTrue(gpx, gpx.contains("<wpt lat=\"45.2\" lon=\"5.2\"> <link href=\"a.jpg\"> <text>a.jpg</text>"));
	assertTrue(gpx, gpx.contains("<wpt lat=\"45.3\" lon=\"5.3\"> <link href=\"B.JPG\"> <text>B.JPG</text>"));
	assertFalse(gpx, gpx.contains("old.jpg") || gpx.contains("late.jpg") || gpx.contains("c.txt"));
    }

    @Test
    public void timeShiftMovesFileTimes() throws Exception {
	file("a.jpg", "10:35");
	// A shift of -30 brings 10:35 to 10:05, inside the trace, hence point 45.2.
	run("walk.gpx", "jpg", "-s-30");
	assertTrue(written().contains("<wpt lat=\"45.2\" lon=\"5.2\"> <link href=\"a.jpg\">"));
	// With the shift rejected, 10:35 stays after the 10:20 end, so no waypoint results.
	String out = run("walk.gpx", "jpg", "-sabc");
	assertTrue(out, out.contains("-sabc : not a valid integer") && out.contains("No waypoint found"));
    }

    @Test
    public void verbosePrintsTraceVerdictsAndTree() throws Exception {
	file("a.jpg", "10:05");
	file("old.jpg", "09:00");
	file("late.jpg", "11:00");
	String out = run("walk.gpx", "jpg", "-v");
	// Each nesting level of the tree adds a tab, and a track point shows its index and "lat ;
	// lon".
	for (String expected : new String[] { "gpx\n\ttrk\n\t\ttrkseg\n\t\t\ttrkpt 1 45.1 ; 5.1\n",
		"\n3 points read from file.", "old.jpg too old.", "late.jpg too recent.", "a.jpg OK.",
		"<text>a.jpg</text>" })
	    assertTrue(out, out.contains(expected));
    }

    @Test
    public void helpAloneShowsUsage() throws Exception {
	String out = run("-h");
	assertEquals(0, exitCode);
	assertTrue(out, out.contains("Usage : avp2wpt <FilePath> <ext> [options...]"));
	assertFalse(out, out.contains("Missing arguments"));
    }

    @Test
    public void usageErrors() throws Exception {
	assertTrue(run("walk.gpx").contains("Missing arguments : use -h for help."));
	assertEquals(1, exitCode);
	assertTrue(run("none.gpx", "jpg").contains("none.gpx not found."));
	assertEquals(2, exitCode);
	file("a.jpg", "11:00");
	assertTrue(run("walk.gpx", "jpg").contains("No waypoint found ; nothing to do."));
	assertFalse(new File(folder.getRoot(), "walk-jpg.gpx").exists());
	// A folder with the output file's name makes the write fail, which must give exit code 4.
	folder.newFolder("walk-jpg.gpx");
	file("b.jpg", "10:05");
	assertFalse(run("walk.gpx", "jpg").contains("written."));
	assertEquals(4, exitCode);
    }
}
