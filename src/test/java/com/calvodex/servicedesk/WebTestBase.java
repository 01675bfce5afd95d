package com.calvodex.servicedesk;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Starts the web application in an embedded Jetty on a free port, with an in-memory database,
 * once for all tests, and sends requests to it as a signed-in user.
 */
public abstract class WebTestBase {
	protected static String baseUrl;
	/** Receives the mail the application sends. */
	protected static GreenMail mail;
	private static Server server;
	private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

	@BeforeClass
	public static synchronized void startServer() throws Exception {
		if (server != null) {
			return;
		}
		System.setProperty("db.url", "jdbc:h2:mem:mspdesk;DB_CLOSE_DELAY=-1");
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		server = new Server(0);
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jstl-[^/]*\\.jar$|.*/apache-jsp-[^/]*\\.jar$");
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** GET of a path of the application, signed in as the user. */
	protected static HttpResponse<String> get(String path, String user) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(baseUrl + path)).GET(), user);
	}

	/** POST of form parameters ("a=1&b=2") to a path of the application, signed in as the user. */
	protected static HttpResponse<String> post(String path, String form, String user) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)), user);
	}

	private static HttpResponse<String> send(HttpRequest.Builder request, String user) throws Exception {
		if (user != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A request of the method with form parameters (none when null), signed in as the user. */
	protected static HttpResponse<String> send(String method, String path, String form, String user) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form)), user);
	}

	/** POST of a multipart form (the text fields and one uploaded file) to a path, signed in as the user. */
	protected static HttpResponse<String> postMultipart(String path, Map<String, String> fields, String fileField, byte[] file, String user)
			throws Exception {
		String boundary = "----form" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"upload.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())), user);
	}
}
