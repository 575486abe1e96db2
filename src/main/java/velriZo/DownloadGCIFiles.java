/*
 * Downloads the files uploaded to the tasks of one organization in one contest year. main reads
 * the required year and organization options and fetches the organization's task list as JSON. For
 * each task it scrapes the task's HTML page for the uploaded-file listing and copies each
 * site-relative link into download/year/organization/taskid/. It then sets the modification times
 * from the listed upload date. isInside compares canonical paths so that ids and file names taken
 * from the site stay under the intended directories.
 */
package velriZo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DownloadGCIFiles
{

	public static void main(String args[]) throws MalformedURLException, IOException, ParseException
	{
		// Command Line parsing options
		Options options = new Options();
		options.addOption("y", "year", true, "Year to download");
		options.addOption("o", "organization", true, "Shortname of organization to download");
		options.addOption("h", "help", false, "Display this message");
		options.getOption("o").setRequired(true);
		options.getOption("y").setRequired(true);
		// Options only count as required for the parser when added with the flag already set
		options.addOption(options.getOption("o"));
		options.addOption(options.getOption("y"));

		CommandLineParser cmdParser = new BasicParser();

		String year = "";
		String organization = "";

		try
		{
			CommandLine line = cmdParser.parse(options, args);
			year = line.getOptionValue("y");
			organization = line.getOptionValue("o");

			// Help is printed and the program exits with status 1 when -h is given; a missing
			// required option is reported as a ParseException before this point.
			if ((line.hasOption("h")) || !line.hasOption("o") || !line.hasOption("y"))
			{
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("VelriZo", "Tool to download GCI files", options, "", true);
				System.exit(1);
			}

		} catch (org.apache.commons.cli.ParseException exp)
		{
			System.err.println("Invalid arguments.  Reason: " + exp.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("VelriZo", "Tool to download GCI files", options, "", true);
			System.exit(1);
		}

		JSONParser parser = new JSONParser();
		// "k" is hour 1 to 24, and a single "m" also accepts two-digit minutes. Month names are
		// English, as the site lists them.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy k:m z", Locale.ENGLISH);

		// The whole task list is requested in one response, with year and organization inserted
		// into the path exactly as typed.
		InputStream is = new URL("http://www.google-melange.com/gci/org/google/gci" + year + "/" + organization + "?fmt=json&limit=100&idx=1&limit=10000000").openStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		String line;
		StringBuilder sb = new StringBuilder();

		try
		{
			// readLine drops line breaks, so sb holds the body with its lines joined, which the
			// JSON parser accepts.
			while ((line = br.readLine()) != null)
			{

				sb.append(line);
			}
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
			return;
		} finally
		{
			// Closing here also runs on the early return after a read error.
			br.close();
		}

		try
		{
			JSONObject jsonObject = (JSONObject) parser.parse(sb.toString());
			JSONArray jsonArray = (JSONArray) ((JSONObject) jsonObject.get("data")).get("");

			for (Object o : jsonArray)
			{
				JSONObject jsonTask = (JSONObject) o;
				// The task key is used both in the task page URL and as the task's directory name.
				String id = (String) ((JSONObject) jsonTask.get("columns")).get("key");
				String name = (String) ((JSONObject) jsonTask.get("columns")).get("title");

				String url = "http://www.google-melange.com/gci/task/view/google/gci" + year + "/" + id;

				// Create link connection
				Document doc = Jsoup.connect(url).timeout(5000).get();

				// Parse out a list of uploaded files
				Element files = doc.getElementsByClass("block-task-uploaded-code-listing").first();
				// A page without the listing has no files to download
				if (files == null)
				{
					continue;
				}

				// The listing's first child is the list, and its children are the rows; in each
				// row child 0 holds the link and child 2 the upload date.
				Elements fileList = files.child(0).children();

				System.out.print("Downloading files for task " + id + " ... ");
				// Loop through each <li> item
				for (Element file : fileList)
				{
					File dir = new File("download/" + year + "/" + organization + "/" + id + "/");
					// Rejects ids that resolve outside the organization directory; for example, id
					// ".." canonicalizes to download/year, which lacks the organization prefix.
					if (!isInside(new File("download/" + year + "/" + organization + "/"), dir))
					{
						continue;
					}
					dir.mkdirs();
					
					// Only rows holding a link relative to the site are downloaded
					if (file.child(0).children().size() > 0 && !file.child(0).child(0).attributes().get("href").contains("://"))
					{
						URL downloadUrl = new URL("http://www.google-melange.com" + file.child(0).child(0).attributes().get("href"));
						String fileName = file.child(0).child(0).html();
						String date = file.child(2).html();

						File out = new File("download/" + year + "/" + organization + "/" + id + "/" + fileName);
						// The file name is the link's inner HTML, so names such as "../x" are
						// checked the same way before writing.
						if (!isInside(dir, out))
						{
							continue;
						}
						FileUtils.copyURLToFile(downloadUrl, out);
						// An unparsable date throws out of main after the file is written but
						// before its time is set.
						Date newDate = sdf.parse(date);
						out.setLastModified(newDate.getTime());
						// The directory keeps the date of the last file processed.
						dir.setLastModified(newDate.getTime());
					}
				}

				System.out.println("Done");

			}

		} catch (org.json.simple.parser.ParseException e)
		{
			e.printStackTrace();
		}
	}

	private static boolean isInside(File base, File target) throws IOException
	{
		// The appended separator stops a sibling such as ".../org2" from matching a base of
		// ".../org".
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
}
