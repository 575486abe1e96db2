/*
 * Checks DownloadGCIFiles end to end against a fake site and checks its command-line handling. The
 * first test serves canned pages by URL path from a local HttpServer and routes the program's HTTP
 * traffic there through the proxy system properties. It then runs main in this JVM and checks the
 * files under download/2013/org, their contents and their modification times. The second test
 * starts the program in a child JVM so that it can read the exit code and printed usage.
 */
package velriZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloadGCIFilesTest
{
	/**
	 * Each row carries the fixed date Dec 11 2013 09:30 UTC, which is why b.txt and c.txt expect
	 * 2013-12-11T09:30:00Z.
	 */
	static String row(String cell)
	{
		return "<li><span>" + cell + "</span><span></span><span>Dec 11 2013 09:30 UTC</span></li>";
	}

	/**
	 * The path is relative to the working directory, and the expected time is compared in epoch
	 * milliseconds.
	 */
	static void assertDownloaded(String path, String body, String date) throws Exception
	{
		assertEquals(body, FileUtils.readFileToString(new File("download/2013/org/" + path), StandardCharsets.UTF_8));
		assertEquals(Instant.parse(date).toEpochMilli(), new File("download/2013/org/" + path).lastModified());
	}

	@Test
	public void downloadsUploadedFilesOfEachTask() throws Exception
	{
		// The site as the program reads it, in English on a German machine; a header row, an absolute link,
		// a page without the listing, a link text and a task id leading out of their folders download nothing
		Map<String, String> site = new HashMap<>();
		site.put("/gci/org/google/gci2013/org", "{\"data\":{\"\":[{\"columns\":{\"key\":\"1\",\"title\":\"a\"}},{\"columns\":{\"key\":\"3\",\"title\":\"d\"}},{\"columns\":{\"key\":\"2\",\"title\":\"b\"}},{\"columns\":{\"key\":\"../x\",\"title\":\"c\"}}]}}");
		// Every listing starts with the header row whose first cell is plain "File".
		String list = "<div class=\"block-task-uploaded-code-listing\"><ul>" + row("File");
		site.put("/gci/task/view/google/gci2013/1", list + "<li><span><a href=\"/f/a\">a.txt</a></span><span></span><span>Dec 10 2013 14:05 UTC</span></li>"
				+ row("<a href=\"/f/b\">b.txt</a>") + row("<a href=\"http://other/f/a\">z.txt</a>") + row("<a href=\"/f/a\">../x</a>"));
		site.put("/gci/task/view/google/gci2013/3", "<p>No files</p>");
		site.put("/gci/task/view/google/gci2013/2", list + row("<a href=\"/f/a\">c.txt</a>"));
		site.put("/gci/task/view/google/gci2013/../x", list + row("<a href=\"/f/a\">c.txt</a>"));
		site.put("/f/a", "first");
		site.put("/f/b", "second");
		// Port 0 lets the system pick a free port, which is then read back for the proxy setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Paths missing from the map get an empty body with status 404.
			byte[] body = site.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Clearing earlier output keeps the folder counts at the end limited to this run.
		FileUtils.deleteDirectory(new File("download"));
		// Under a German default locale, English month names such as Dec must still parse.
		Locale.setDefault(Locale.GERMANY);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try
		{
			DownloadGCIFiles.main(new String[] { "-y", "2013", "-o", "org" });
		} finally
		{
			// Stopping in finally frees the port even when main throws.
			server.stop(0);
		}
		assertDownloaded("1/a.txt", "first", "2013-12-10T14:05:00Z");
		assertDownloaded("1/b.txt", "second", "2013-12-11T09:30:00Z");
		assertDownloaded("2/c.txt", "first", "2013-12-11T09:30:00Z");
		// Folder 1 is expected to carry 09:30 on Dec 11, the later of its two file dates.
		assertEquals(Instant.parse("2013-12-11T09:30:00Z").toEpochMilli(), new File("download/2013/org/1").lastModified());
		// The expected counts are 2, 2 and 1. Folder 1 holds only a.txt and b.txt. The org folder
		// holds only 1 and 2, where a link text of ../x would add x. The year folder holds only
		// org, where task ../x would add x.
		assertEquals("2 2 1", new File("download/2013/org/1").list().length + " " + new File("download/2013/org").list().length + " " + new File("download/2013").list().length);
	}

	static String run(String... args) throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "velriZo.DownloadGCIFiles");
		builder.command().addAll(Arrays.asList(args));
		// Stderr is merged into stdout, and the whole stream is read before waitFor so a full pipe
		// cannot stall the child.
		Process process = builder.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The result is the exit code, a space, then the output, which the startsWith checks below
		// rely on.
		return process.waitFor() + " " + output;
	}

	@Test
	public void printsUsageForHelpAndMissingOptions() throws Exception
	{
		String missing = run("-o", "org");
		assertTrue(missing, missing.startsWith("1 Invalid arguments.  Reason: Missing required option: y") && missing.contains("usage: VelriZo"));
		String help = run("-h", "-y", "2013", "-o", "org");
		// Even with all required options given, -h is expected to print usage, exit with 1 and
		// print no stack trace.
		assertTrue(help, help.startsWith("1 usage: VelriZo") && !help.contains("Exception"));
	}
}
