// Stand-in for the GCI task site, which is offline for good: serves the task lists, the task pages
// and the uploaded files from DIR/YEAR/ORG/TASK_ID/FILE. Start: java stubs/GciSite.java DIR PORT
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GciSite
{
	static File root;

	public static void main(String[] args) throws IOException
	{
		root = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", GciSite::answer);
		server.start();
	}

	static void answer(HttpExchange exchange) throws IOException
	{
		// /gci/org/google/gciYEAR/ORG lists the tasks, /gci/org/google/gciYEAR/ORG/TASK_ID/FILE is a file
		// and /gci/task/view/google/gciYEAR/TASK_ID shows a task of any organization of that year
		String[] path = exchange.getRequestURI().getPath().split("/");
		String kind = path.length > 5 ? path[2] : "";
		File dir = new File(root, kind.equals("org") ? path[4].substring(3) + "/" + path[5] : "");
		String body = null;
		byte[] bytes = null;
		if (kind.equals("org") && path.length == 8 && new File(dir, path[6] + "/" + path[7]).isFile())
		{
			bytes = Files.readAllBytes(new File(dir, path[6] + "/" + path[7]).toPath());
		}
		else if (kind.equals("org") && path.length == 6 && dir.isDirectory())
		{
			body = "";
			for (File task : dir.listFiles(File::isDirectory))
			{
				body += (body.isEmpty() ? "" : ",") + "{\"columns\":{\"key\":\"" + task.getName() + "\",\"title\":\"" + task.getName() + "\"}}";
			}
			body = "{\"data\":{\"\":[" + body + "]}}";
		}
		File[] orgs = kind.equals("task") && path.length == 7 ? new File(root, path[5].substring(3)).listFiles() : null;
		for (int i = 0; orgs != null && i < orgs.length && body == null; i++)
		{
			File task = new File(orgs[i], path[6]);
			if (task.isDirectory())
			{
				SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm z", Locale.ENGLISH);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				body = "<div class=\"block-task-uploaded-code-listing\"><ul><li><span>File</span><span>Size</span><span>Uploaded</span></li>";
				for (File file : task.listFiles(File::isFile))
				{
					body += "<li><span><a href=\"/gci/org/google/" + path[5] + "/" + orgs[i].getName() + "/" + path[6] + "/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20") + "\">" + file.getName()
							+ "</a></span><span>" + file.length() + "</span><span>" + sdf.format(file.lastModified()) + "</span></li>";
				}
				body += "</ul></div>";
			}
		}
		bytes = body == null ? bytes : body.getBytes("UTF-8");
		exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
		if (bytes != null)
		{
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}
}
