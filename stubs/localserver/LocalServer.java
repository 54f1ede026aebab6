/*
 * Replacement, for this machine, for the outside servers the app talks to: one small HTTP server on
 * the loopback interface that does their work here (not the real services). Paths are relative to
 * the base URL that start() returns:
 *
 * - CloudService.svc: the cloud SOAP 1.1 service (.NET style, namespace http://salesvendor.example/).
 *   GET answers a short page naming the operations. POST runs the operation named by the Body's
 *   first element: RegisterOfflineUser stores the user in memory and answers its new id; GetOCR runs
 *   tesseract on the Base64 image in filecontent and answers the recognized text with its lines
 *   joined by single spaces (the caller splits the text on spaces), "No recognized text !" when
 *   nothing is recognized, or a text starting with "Error" on failure. Any other operation, or a
 *   body that is not a SOAP envelope, gets a SOAP Fault with HTTP 500.
 * - parse/image: the OCR.space-style form API. POST with fields apikey, isOverlayRequired,
 *   base64Image ("data:image/jpeg;base64,...") and language, sent as
 *   application/x-www-form-urlencoded. Runs tesseract (language passed as -l) and answers
 *   {"ParsedResults":[{"ParsedText":"..."}],"OCRExitCode":1,"IsErroredOnProcessing":false},
 *   each line of the text ending with "\r\n"; on failure OCRExitCode 3, IsErroredOnProcessing true
 *   and an ErrorMessage array.
 * - drive/v3/files and upload/drive/v3/files: a Google Drive v3 subset kept in memory. files.list
 *   (q clauses name = '...', trashed = false|true, joined by "and"; fields), files.get of the content
 *   (alt=media, honouring a Range header), files.create and files.update with or without content
 *   (resumable: POST/PATCH answering a Location, then PUT of the bytes in one or more chunks).
 *   X-HTTP-Method-Override and gzip request bodies are accepted, as the Java client sends them. A
 *   request needs a bearer token (401 without one), and each file belongs to the token that created
 *   it: other tokens neither list nor reach it, as with another user's Drive.
 * - calendar/v3/calendars/primary/events[/id]: Google Calendar v3 events.insert (POST),
 *   events.update (PUT, 404 if unknown) and events.get (GET), kept in memory; a request needs a
 *   bearer token (401 without one).
 * - checkip: an HTML page whose "#yourip h1 span" holds the caller's address.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class LocalServer
{
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SERVICE_NS = "http://salesvendor.example/";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final Pattern QUERY_CLAUSE = Pattern.compile(
            "\\s*(?:name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'|trashed\\s*=\\s*(true|false))\\s*(?:and\\b|$)");

    private static String sBaseUrl;
    private static final List<Map<String, String>> sUsers = new ArrayList<>();
    private static final Map<String, JSONObject> sDriveFiles = new LinkedHashMap<>();
    private static final Map<String, byte[]> sDriveContents = new LinkedHashMap<>();
    /** The bearer token that created each file, by file id. */
    private static final Map<String, String> sDriveOwners = new LinkedHashMap<>();
    /** Open resumable uploads by id: {file id or null, metadata, content type, bytes received}. */
    private static final Map<String, Object[]> sUploads = new LinkedHashMap<>();
    private static final Map<String, JSONObject> sEvents = new LinkedHashMap<>();

    /**
     * Starts the server once on 127.0.0.1 on a free port, with daemon threads only, and returns its
     * base URL "http://127.0.0.1:PORT/". Later calls return the same URL.
     */
    public static synchronized String start()
    {
        if (sBaseUrl == null)
        {
            try
            {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.setExecutor(Executors.newCachedThreadPool(runnable ->
                {
                    Thread thread = new Thread(runnable, "LocalServer");
                    thread.setDaemon(true);
                    return thread;
                }));
                server.createContext("/", LocalServer::handle);
                // The dispatcher thread takes the daemon flag of the thread that starts the server.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                sBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            }
            catch (IOException | InterruptedException e)
            {
                throw new IllegalStateException("LocalServer could not start", e);
            }
        }
        return sBaseUrl;
    }

    /**
     * The users RegisterOfflineUser has stored, in order (the id it answered is the position + 1), each as its
     * fields by name.
     */
    public static List<Map<String, String>> registeredUsers()
    {
        synchronized (sUsers)
        {
            return new ArrayList<>(sUsers);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getRawPath();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String method = override != null ? override.toUpperCase() : exchange.getRequestMethod();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
                in = new GZIPInputStream(in);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);

            if (path.equals("/CloudService.svc"))
                handleSoap(exchange, method, body.toByteArray());
            else if (path.equals("/parse/image") && method.equals("POST"))
                handleOcrApi(exchange, body.toByteArray());
            else if (path.startsWith("/drive/v3/files") || path.startsWith("/upload/drive/v3/files"))
                handleDrive(exchange, method, path, query, body.toByteArray());
            else if (path.startsWith("/calendar/v3/"))
                handleCalendar(exchange, method, path, body.toByteArray());
            else if (path.equals("/checkip") && method.equals("GET"))
                send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>Check IP</title></head><body>"
                        + "<div id=\"yourip\"><h1>Your IP Address: <span>"
                        + exchange.getRemoteAddress().getAddress().getHostAddress() + "</span></h1></div></body></html>");
            else
                send(exchange, 404, "text/plain; charset=utf-8", "Not found: " + method + " " + path);
        }
        catch (Exception e)
        {
            send(exchange, 500, "text/plain; charset=utf-8", "Server error: " + e);
        }
        finally
        {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- cloud SOAP service

    private static void handleSoap(HttpExchange exchange, String method, byte[] body) throws IOException
    {
        if (method.equals("GET"))
        {
            send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>CloudService</h1><p>SOAP 1.1 operations in "
                    + SERVICE_NS + ": GetOCR, RegisterOfflineUser.</p></body></html>");
            return;
        }
        Element operation = null;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node soapBody = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body))
                    .getElementsByTagNameNS(SOAP_NS, "Body").item(0);
            for (Node node = soapBody == null ? null : soapBody.getFirstChild(); node != null && operation == null;
                 node = node.getNextSibling())
                operation = node instanceof Element ? (Element) node : null;
        }
        catch (Exception e)
        {
            sendSoapFault(exchange, "Request is not a SOAP envelope: " + e.getMessage());
            return;
        }
        String name = operation != null && SERVICE_NS.equals(operation.getNamespaceURI()) ? operation.getLocalName() : "";
        String result;
        if (name.equals("RegisterOfflineUser"))
        {
            Map<String, String> user = new LinkedHashMap<>();
            for (String field : Arrays.asList("FirstName", "LastName", "Email", "ContactNo", "CompanyName",
                    "TimeZone", "PushNotificationId", "DeviceFlag", "IPAddress"))
                user.put(field, childText(operation, field));
            synchronized (sUsers)
            {
                sUsers.add(user);
                result = String.valueOf(sUsers.size());
            }
        }
        else if (name.equals("GetOCR"))
        {
            String base64 = childText(operation, "filecontent");
            try
            {
                if (base64 == null || base64.trim().isEmpty())
                    throw new IOException("no file content");
                result = runTesseract(Base64.getMimeDecoder().decode(base64.trim()), null).trim().replaceAll("\\s+", " ");
                result = result.isEmpty() ? "No recognized text !" : result;
            }
            catch (Exception e)
            {
                result = "Error: " + e.getMessage();
            }
        }
        else
        {
            sendSoapFault(exchange, "Server did not recognize the operation: " + (operation == null ? "(none)"
                    : "{" + operation.getNamespaceURI() + "}" + operation.getLocalName()));
            return;
        }
        send(exchange, 200, "text/xml; charset=utf-8", soapEnvelope("<" + name + "Response xmlns=\"" + SERVICE_NS
                + "\"><" + name + "Result>" + escapeXml(result) + "</" + name + "Result></" + name + "Response>"));
    }

    private static String childText(Element parent, String localName)
    {
        Node node = parent.getElementsByTagNameNS("*", localName).item(0);
        return node == null ? null : node.getTextContent();
    }

    private static String soapEnvelope(String content)
    {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + content + "</soap:Body></soap:Envelope>";
    }

    private static void sendSoapFault(HttpExchange exchange, String message) throws IOException
    {
        send(exchange, 500, "text/xml; charset=utf-8", soapEnvelope("<soap:Fault><faultcode>soap:Client</faultcode>"
                + "<faultstring>" + escapeXml(message) + "</faultstring></soap:Fault>"));
    }

    private static String escapeXml(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- OCR web API

    private static void handleOcrApi(HttpExchange exchange, byte[] body) throws IOException
    {
        // The apikey and isOverlayRequired fields are never read, so any key is accepted and no
        // text overlay is built, unlike OCR.space, which rejects an unknown key.
        Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
        String reply;
        try
        {
            String image = form.get("base64Image");
            if (image == null || image.isEmpty())
                throw new IOException("No base64Image given");
            image = image.substring(image.indexOf(',') + 1).trim();
            StringBuilder text = new StringBuilder();
            for (String line : runTesseract(Base64.getMimeDecoder().decode(image), form.get("language")).split("\n"))
                text.append(line.trim().isEmpty() ? "" : line.trim() + "\r\n");
            // The reply carries only ParsedText, OCRExitCode and IsErroredOnProcessing, while
            // OCR.space also sends fields such as FileParseExitCode and
            // ProcessingTimeInMilliseconds.
            reply = "{\"ParsedResults\":[{\"ParsedText\":" + JSONObject.quote(text.toString())
                    + "}],\"OCRExitCode\":1,\"IsErroredOnProcessing\":false}";
        }
        catch (Exception e)
        {
            reply = "{\"OCRExitCode\":3,\"IsErroredOnProcessing\":true,\"ErrorMessage\":["
                    + JSONObject.quote(String.valueOf(e.getMessage())) + "]}";
        }
        send(exchange, 200, JSON, reply);
    }

    /** Runs "tesseract image stdout [-l language]" and returns what it printed. */
    private static String runTesseract(byte[] image, String language) throws IOException, InterruptedException
    {
        File dir = Files.createTempDirectory("localserver-ocr").toFile();
        File in = new File(dir, "image"), out = new File(dir, "out.txt"), err = new File(dir, "err.txt");
        try
        {
            Files.write(in.toPath(), image);
            List<String> command = new ArrayList<>(Arrays.asList("tesseract", in.getPath(), "stdout"));
            if (language != null && !language.isEmpty())
                command.addAll(Arrays.asList("-l", language));
            Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
            if (!process.waitFor(60, TimeUnit.SECONDS))
                process.destroyForcibly();
            if (process.isAlive() || process.exitValue() != 0)
                throw new IOException("tesseract failed: "
                        + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
            return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        }
        finally
        {
            for (File file : new File[] {in, out, err, dir})
                file.delete();
        }
    }

    // ---------------------------------------------------------------- Google Drive v3

    private static void handleDrive(HttpExchange exchange, String method, String path, Map<String, String> query,
                                    byte[] body) throws IOException, JSONException
    {
        String rest = path.substring(path.indexOf("/files") + "/files".length());
        String fileId = rest.startsWith("/") ? URLDecoder.decode(rest.substring(1), "UTF-8") : null;
        boolean resumable = path.startsWith("/upload/") && "resumable".equals(query.get("uploadType"));
        String fields = query.get("fields");
        String owner = bearerToken(exchange);
        synchronized (sDriveFiles)
        {
            if (owner == null)
            {
                sendGoogleError(exchange, 401, "required", "Login Required.");
            }
            else if (fileId != null && !owner.equals(sDriveOwners.get(fileId)))
            {
                sendGoogleError(exchange, 404, "notFound", "File not found: " + fileId + ".");
            }
            else if (method.equals("PUT") && resumable)
            {
                Object[] session = sUploads.get(query.get("upload_id"));
                if (session == null)
                {
                    sendGoogleError(exchange, 404, "notFound", "Upload not found.");
                    return;
                }
                ByteArrayOutputStream received = (ByteArrayOutputStream) session[3];
                received.write(body);
                Matcher range = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+|\\*)")
                        .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
                if (range.find() && (range.group(1).equals("*") || Long.parseLong(range.group(1)) > received.size()))
                {
                    // More chunks to come: 308 with the range received so far.
                    if (received.size() > 0)
                        exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
                    send(exchange, 308, null, "");
                    return;
                }
                sUploads.remove(query.get("upload_id"));
                String id = saveDriveFile(owner, (String) session[0], (JSONObject) session[1], (String) session[2],
                        received.toByteArray());
                send(exchange, 200, JSON, pickFields(sDriveFiles.get(id), fields).toString());
            }
            else if (method.equals("GET") && fileId == null)
            {
                listDriveFiles(exchange, query, owner);
            }
            else if (method.equals("GET") && "media".equals(query.get("alt")))
            {
                byte[] content = sDriveContents.get(fileId);
                Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)")
                        .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
                if (!range.find() || content.length == 0)
                {
                    send(exchange, 200, "application/octet-stream", content);
                    return;
                }
                // A start offset past the end is clamped to the last byte and still answered with
                // 206, where HTTP calls for 416 Range Not Satisfiable.
                int from = (int) Math.min(Long.parseLong(range.group(1)), content.length - 1);
                int to = (int) Math.min(range.group(2).isEmpty() ? Long.MAX_VALUE : Long.parseLong(range.group(2)),
                        content.length - 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
                send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(content, from, to + 1));
            }
            else if ((method.equals("POST") && fileId == null) || (method.equals("PATCH") && fileId != null))
            {
                JSONObject meta = new JSONObject(body.length > 0 ? new String(body, StandardCharsets.UTF_8) : "{}");
                if (resumable)
                {
                    String uploadId = UUID.randomUUID().toString().replace("-", "");
                    sUploads.put(uploadId, new Object[] {fileId, meta,
                            exchange.getRequestHeaders().getFirst("X-Upload-Content-Type"), new ByteArrayOutputStream()});
                    exchange.getResponseHeaders().set("Location", sBaseUrl + "upload/drive/v3/files"
                            + (fileId == null ? "" : "/" + fileId) + "?uploadType=resumable&upload_id=" + uploadId
                            + (fields == null ? "" : "&fields=" + URLEncoder.encode(fields, "UTF-8")));
                    send(exchange, 200, null, "");
                    return;
                }
                String id = saveDriveFile(owner, fileId, meta, null, null);
                send(exchange, 200, JSON, pickFields(sDriveFiles.get(id), fields).toString());
            }
            else
            {
                // DELETE and any other verb not matched above get 405 here, unlike Drive, whose
                // files.delete removes a file.
                sendGoogleError(exchange, 405, "methodNotAllowed", "Method not allowed: " + method + " " + path);
            }
        }
    }

    /** Creates (fileId null) or updates a file's metadata and, when content is non-null, its content. */
    private static String saveDriveFile(String owner, String fileId, JSONObject meta, String contentType, byte[] content)
            throws JSONException
    {
        JSONObject file = fileId == null ? new JSONObject() : sDriveFiles.get(fileId);
        if (fileId == null)
        {
            fileId = UUID.randomUUID().toString().replace("-", "");
            file.put("kind", "drive#file");
            file.put("id", fileId);
            file.put("name", "Untitled");
            file.put("mimeType", contentType != null ? contentType : "application/octet-stream");
            // Parents are set only when a file is created; the addParents and removeParents query
            // parameters that Drive's files.update uses to move a file are never read here.
            file.put("parents", meta.has("parents") ? meta.get("parents") : new JSONArray().put("root"));
            sDriveFiles.put(fileId, file);
            sDriveContents.put(fileId, new byte[0]);
            sDriveOwners.put(fileId, owner);
        }
        for (String key : Arrays.asList("name", "mimeType"))
        {
            if (!meta.isNull(key))
                file.put(key, meta.get(key));
        }
        if (content != null)
            sDriveContents.put(fileId, content);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        file.put("modifiedTime", format.format(new Date()));
        return fileId;
    }

    private static void listDriveFiles(HttpExchange exchange, Map<String, String> query, String owner)
            throws IOException, JSONException
    {
        List<String[]> clauses = new ArrayList<>();
        String q = query.containsKey("q") ? query.get("q") : "";
        Matcher m = QUERY_CLAUSE.matcher(q);
        // Only name = '...' and trashed = true|false clauses joined by and are understood, so any
        // other clause, such as mimeType = or 'x' in parents, gets 400 here, whereas Drive accepts
        // them.
        for (int pos = 0; !q.substring(pos).trim().isEmpty(); pos = m.end())
        {
            if (!m.region(pos, q.length()).lookingAt())
            {
                sendGoogleError(exchange, 400, "invalid", "Invalid Value: q");
                return;
            }
            clauses.add(new String[] {m.group(1) == null ? null : m.group(1).replaceAll("\\\\(.)", "$1"), m.group(2)});
        }
        String fields = query.get("fields");
        Matcher listed = Pattern.compile("files(?:\\(([^)]*)\\))?").matcher(fields == null ? "files" : fields);
        boolean all = fields != null && fields.trim().equals("*");
        String fileFields = fields == null ? null : all || !listed.find() || listed.group(1) == null ? "*" : listed.group(1);
        // No pageSize or pageToken is read and no nextPageToken is written, so every matching file
        // comes back in one list, unlike Drive, which pages its results.
        JSONArray files = new JSONArray();
        for (JSONObject file : sDriveFiles.values())
        {
            boolean match = owner.equals(sDriveOwners.get(file.opt("id")));
            for (String[] clause : clauses)
            {
                // Nothing here is ever trashed.
                match &= clause[1] != null ? clause[1].equals("false") : clause[0].equals(file.opt("name"));
            }
            if (match)
                files.put(pickFields(file, fileFields));
        }
        String top = fields == null ? "kind,incompleteSearch,files" : fields.replaceAll("\\([^)]*\\)", "");
        JSONObject reply = new JSONObject();
        if (all || top.contains("kind"))
            reply.put("kind", "drive#fileList");
        if (all || top.contains("incompleteSearch"))
            reply.put("incompleteSearch", false);
        if (all || top.contains("files"))
            reply.put("files", files);
        send(exchange, 200, JSON, reply.toString());
    }

    /** The file's metadata cut to a "fields" list; without one, Drive's default kind, id, name, mimeType. */
    private static JSONObject pickFields(JSONObject file, String fields) throws JSONException
    {
        if (fields != null && fields.trim().equals("*"))
            return file;
        String[] wanted = (fields == null ? "kind,id,name,mimeType" : fields).split(",");
        for (int i = 0; i < wanted.length; i++)
            wanted[i] = wanted[i].replaceAll("\\(.*", "").trim();
        return new JSONObject(file, wanted);
    }

    // ---------------------------------------------------------------- Google Calendar v3

    private static void handleCalendar(HttpExchange exchange, String method, String path, byte[] body)
            throws IOException, JSONException
    {
        Matcher m = Pattern.compile("/calendar/v3/calendars/primary/events(?:/([^/]+))?").matcher(path);
        String eventId = m.matches() && m.group(1) != null ? URLDecoder.decode(m.group(1), "UTF-8") : null;
        synchronized (sEvents)
        {
            if (bearerToken(exchange) == null)
            {
                sendGoogleError(exchange, 401, "required", "Login Required.");
                return;
            }
            // Events are shared by all tokens, so any token reaches any event id, unlike Google
            // Calendar, where primary is each user's own calendar.
            if (!m.matches() || (eventId != null && !sEvents.containsKey(eventId)))
            {
                sendGoogleError(exchange, 404, "notFound", "Not Found");
                return;
            }
            JSONObject event;
            // Only insert, update and get are served; a PATCH, which Google Calendar takes as
            // events.patch, or a DELETE gets 405 here.
            if (eventId == null ? method.equals("POST") : method.equals("PUT"))
                event = new JSONObject(new String(body, StandardCharsets.UTF_8));
            else if (eventId != null && method.equals("GET"))
                event = sEvents.get(eventId);
            else
            {
                sendGoogleError(exchange, 405, "methodNotAllowed", "Method not allowed: " + method + " " + path);
                return;
            }
            // An id given in the inserted event's body is replaced by a random one, unlike Google
            // Calendar, which keeps a valid client-supplied id on insert.
            eventId = eventId != null ? eventId : UUID.randomUUID().toString().replace("-", "");
            event.put("kind", "calendar#event");
            event.put("id", eventId);
            sEvents.put(eventId, event);
            send(exchange, 200, JSON, event.toString());
        }
    }

    /** The token of an "Authorization: Bearer ..." header, or null without one. */
    private static String bearerToken(HttpExchange exchange)
    {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token is accepted as it stands, unlike Google's APIs, which answer
        // 401 to a token they did not issue or that has expired.
        return authorization != null && authorization.startsWith("Bearer ") && authorization.length() > 7
                ? authorization.substring(7) : null;
    }

    private static void sendGoogleError(HttpExchange exchange, int code, String reason, String message) throws IOException
    {
        send(exchange, code, JSON, "{\"error\":{\"errors\":[{\"domain\":\"global\",\"reason\":\"" + reason
                + "\",\"message\":" + JSONObject.quote(message) + "}],\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}");
    }

    // ---------------------------------------------------------------- HTTP, forms

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException
    {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            exchange.getResponseBody().write(body);
    }

    /** Decodes "a=1&b=2" (a URL query or an urlencoded form). */
    private static Map<String, String> parseForm(String text) throws IOException
    {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&"))
        {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
