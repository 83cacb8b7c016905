/*
 * Builds a GPX file of waypoints by matching the modification times of files in the working folder
 * against the timestamps of a GPX track. The program reads the track into a JDOM tree in
 * readTrace, flattens its trkpt elements into the static points list in convertTrace, and records
 * the first and last times. scanFiles then checks each file's shifted time against those bounds,
 * and geoLocate appends a wpt element to outRoot. exportGpx writes the result only if wpts counted
 * at least one. All steps share static state, so they must run in the order main calls them.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class avp2wpt {
    private static final String appTitle = "avp2wpt";
    private static final String appVersion = "0.1.1";
    private static final String appDesc = "Makes a gpx waypoints file from audio, video or photographic files, and a gpx trace.";

    static Boolean verbose = false;

    static Element inRoot;

    /**
     * Times of the first and last entries in points, in document order, set by convertTrace;
     * scanFiles uses them as the inclusive range of accepted file times.
     */
    static Date firstTime, lastTime;
    /**
     * timeShift is in minutes, as given by -s; wpts counts wpt elements added to outRoot.
     */
    static int timeShift = 0, wpts = 0;

    static Document inDocument = new Document(inRoot);
    static Element outRoot = new Element("gpx");
    static Document outDocument = new Document(outRoot);

    static int totalPoints = 0;
    /**
     * Filled once by convertTrace in document order; geoLocate scans it from the front.
     */
    static List<Point> points = new LinkedList<Point>();
    static List<File> files = new LinkedList<File>();

    public avp2wpt() {}

    /**
     * Exit codes: 0 after help, 1 for missing arguments, 2 for a missing track file, 3 for an
     * unreadable track, 4 for a failed write.
     */
    public static void main(String args[]) {
	// display help and exit
	if (helpWanted(args))
	    helpAndExit();

	// must have filepath and filetype as arguments
	if (args.length < 2)
	    noArgsAndExit();

	// check if track file exists
	if (!checkFile(args[0]))
	    noFileAndExit(args[0]);

	// change verbosity if desired
	verbose = checkVerbosity(args);

	// change time shift if desired
	checkTimeShift(args);

	// read and convert track file
	readTrace(args[0]);
	// readTrace must run first, since convertTrace walks inRoot, which readTrace assigns.
	convertTrace();

	// scan files and write wpts file
	scanFiles(args[1]);
	if (verbose)
	    displayGpx();

	exportGpx(args);
    }

    /**
     * Every argument starting with -s or -S is parsed, so the last valid one wins; an unparsable
     * value leaves timeShift at its earlier value, 0 unless a previous -s set it.
     */
    private static void checkTimeShift(String[] args) {
	for (String arg : args) {
	    if (arg.toLowerCase().startsWith("-s")) {
		try {
		    timeShift = new Integer(arg.substring(2));
		} catch (NumberFormatException e) {
		    System.out.println(arg + " : not a valid integer : O will be used.");
		    e.printStackTrace();
		}
	    }
	}
	if (verbose)
	    System.out.println("Time shift : " + timeShift);
    }

    private static boolean checkVerbosity(String[] args) {
	for (String arg : args) {
	    if (arg.toLowerCase().equals("-v")) {
		return true;
	    }
	}
	return false;
    }

    private static void scanFiles(String ext) {
	System.out.println("Scanning " + ext + " files...");
	// Iterate through all files in the current folder
	for (File file : (new File(".")).listFiles()) {
	    if (file.isFile() && file.getName().toLowerCase().endsWith(ext.toLowerCase())) {
		// The shift is converted from minutes to milliseconds, e.g. -s30 adds 30*60*1000 =
		// 1,800,000 ms to the file's last-modified time.
		Date fileDate = new Date(file.lastModified() + timeShift * 60 * 1000);
		// The empty else branches keep each following else attached to the outer if rather than to
		// the inner verbose test.
		if (fileDate.before(firstTime))
		    if (verbose)
			System.out.println(file.getName() + " too old.");
		    else
			;
		else if (fileDate.after(lastTime))
		    if (verbose)
			System.out.println(file.getName() + " too recent.");
		    else
			;
		else {
		    if (verbose)
			System.out.println(file.getName() + " OK.");
		    // Reached only when fileDate is within [firstTime, lastTime]. The last point's time
		    // equals lastTime, so geoLocate always finds a match for these files.
		    geoLocate(file, fileDate);
		}
	    }
	}
    }

    /**
     * Adds one wpt with the position of the earliest listed point whose time is equal to or after
     * fileDate, linking and labelling it with the file name.
     */
    private static void geoLocate(File file, Date fileDate) {
	// Search for the first point not older than the file date

	for (Point point : points) {
	    // The waypoint takes the position of the first point whose time is not before the file date.
	    if (!point.time().before(fileDate)) {
		// Add point to gpx file

		// <wpt lat="..." lon="...">
		Element waypoint = new Element("wpt");
		outRoot.addContent(waypoint);
		waypoint.setAttribute(new Attribute("lat", point.latitude().toString()));
		waypoint.setAttribute(new Attribute("lon", point.longitude().toString()));

		// <link href="dsc_0667.jpg">
		Element link = new Element("link");
		waypoint.addContent(link);
		link.setAttribute("href", file.getName());

		// <text>dsc_0667.jpg</text>
		Element text = new Element("text");
		link.addContent(text);
		text.setText(file.getName());
		// wpts is counted here, so exportGpx writes output only when at least one waypoint was
		// built.
		wpts++;
		break;
	    }
	}
    }

    private static boolean checkFile(String filePath) {
	File file = new File(filePath);
	return file.exists();
    }

    static void readTrace(String fileName) {
	System.out.println("Reading " + fileName);
	SAXBuilder sxb = new SAXBuilder();
	// do not resolve external entities or DTDs
	sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
	sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	sxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

	// get gpx file
	try {
	    inDocument = sxb.build(new File(fileName));
	} catch (Exception e) {
	    System.out.println(fileName + " not read : " + e.getMessage());
	    // Any build failure, whether from I/O or parsing, ends the program with code 3.
	    System.exit(3);
	}
	inRoot = inDocument.getRootElement();
    }

    static void convertTrace() {
	System.out.print("Converting" + (verbose ? "\n" : ""));
	if (verbose)
	    System.out.println(inRoot.getName());

	// Only the path gpx root > trk > trkseg > trkpt is followed; children with other names at each
	// level are skipped.
	List<Element> tracks = inRoot.getChildren();
	for (Element track : tracks) {
	    if (track.getName() != "trk")
		continue;
	    if (verbose)
		System.out.println("\t" + track.getName());
	    List<Element> segments = track.getChildren();
	    for (Element segment : segments) {
		if (segment.getName() != "trkseg")
		    continue;
		if (verbose)
		    System.out.println("\t\t" + segment.getName());
		List<Element> trackPts = segment.getChildren();
		for (Element trackPt : trackPts) {
		    if (trackPt.getName() != "trkpt")
			continue;
		    totalPoints++;
		    double latitude = new Double(trackPt.getAttributeValue("lat"));
		    double longitude = new Double(trackPt.getAttributeValue("lon"));
		    // Defaults to the current time, which stays if the point has no time child or its text
		    // fails to parse.
		    Date time = new Date();

		    if (verbose) {
			System.out.print("\t\t\t" + trackPt.getName() + " " + totalPoints);
			System.out.println(" " + latitude + " ; " + longitude);
		    } else
			System.out.print(".");

		    List<Element> details = trackPt.getChildren();
		    for (Element detail : details) {
			if (detail.getName() == "time") {
			    // In UTC, text such as 2010-05-04T10:15:30Z is read as 10:15:30; any trailing zone
			    // letter or fraction is ignored.
			    String gpsDatePattern = "yyyy-MM-dd'T'HH:mm:ss";
			    SimpleDateFormat gpsDateFormat = new SimpleDateFormat(gpsDatePattern);
			    gpsDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			    // The pattern only reads up to the seconds; the rest of the text is ignored
			    try {
				time = gpsDateFormat.parse(detail.getText());
				if (verbose)
				    System.out.println("\t\t\t\t" + time);
			    } catch (ParseException e) {
				e.printStackTrace();
			    }
			}
		    }
		    points.add(new Point(latitude, longitude, time));
		}
	    }
	}
	// The bounds come from list position, not from the minimum and maximum times, so they assume
	// the track is in time order.
	firstTime = ((LinkedList<Point>) points).getFirst().time();
	lastTime = ((LinkedList<Point>) points).getLast().time();

	System.out.println((verbose ? "" : "\n") + totalPoints + " points read from file.");
	System.out.println("First point : " + firstTime);
	System.out.println("Last point : " + lastTime);
    }

    // Display waypoints as plain text to the screen, for verbose
    static void displayGpx() {
	try {
	    XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
	    sortie.output(outDocument, System.out);
	} catch (IOException e) {
	}
    }

    // Write gpx file
    static void exportGpx(String[] args) {
	// With no waypoints, no file is written and the program exits normally.
	if (wpts == 0) {
	    System.out.println("No waypoint found ; nothing to do.");
	    return;
	}
	// The last four characters of the trace path are dropped, so track.gpx with ext jpg gives
	// track-jpg.gpx.
	String fileName = args[0].substring(0, args[0].length() - 4) + "-" + args[1] + ".gpx";
	try (FileOutputStream out = new FileOutputStream(fileName)) {
	    XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
	    sortie.output(outDocument, out);
	} catch (IOException e) {
	    System.out.println(fileName + " not written : " + e.getMessage());
	    System.exit(4);
	}

	System.out.println(wpts + " waypoints found.");
	System.out.println(fileName + " written.");
    }

    static void displayTitle() {
	// display application title and version
	System.out.println(appTitle.concat(" ").concat(appVersion).concat(" - ").concat(appDesc));
	// Prints the fixed author, site, licence and library credits shown in the title.
	System.out.println("Author Paul Durand 2009 - pdurand@mail.example - Made in France");
	System.out.println("Sample Works - http://www.sampleworks.example/tools");
	System.out.println("This program is free software under the GNU General Public License.");
	System.out.println("Uses the JDOM library : http://www.jdom.org/\n");
    }

    private static void noArgsAndExit() {
	displayTitle();
	System.out.println("Missing arguments : use -h for help.");
	System.exit(1);
    }

    private static void noFileAndExit(String filePath) {
	System.out.println(filePath + " not found.");
	System.exit(2);
    }

    private static void helpAndExit() {
	// display howto help
	displayTitle();
	System.out.println("Usage : avp2wpt <FilePath> <ext> [options...]");
	System.out.println("<FilePath> : Path of gpx trace file to be parsed.");
	System.out.println("<ext> : extention of files to treat as waypoints (ie. avi, wav, jpg...).");
	System.out.println("[options...] :");
	System.out.println("\t -v : verbose");
	System.out.println("\t -s : time shift in minutes");
	System.out.println("\t -h : help");
	System.exit(0);
    }

    /**
     * The match ignores case, so -H also asks for help; it is tested before the argument count, so
     * help works even with one argument.
     */
    private static boolean helpWanted(String[] args) {
	for (String arg : args) {
	    if (arg.toLowerCase().equals("-h")) {
		return true;
	    }
	}
	return false;
    }

}
