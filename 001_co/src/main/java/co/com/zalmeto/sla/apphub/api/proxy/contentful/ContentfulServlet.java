/*
 * Proxies requests of the form servlet-path/spaces/{spaceId}/... and caches the rewritten JSON in
 * Redis. service first looks for a stored response keyed by a hash of the path info and sorted
 * parameters. On a miss it runs the proxy action into an in-memory response and copies error
 * responses through unchanged; otherwise it decodes, parses and optionally resolves links before
 * writing and caching the result. Link resolution forwards the same request back into this servlet
 * for each link, so nested fetches reuse the cache, and a request attribute tracks paths in
 * progress to stop cycles. init empties the Redis database at start.
 */
package co.com.zalmeto.sla.apphub.api.proxy.contentful;

import co.com.zalmeto.sla.apphub.api.Application;
import co.com.zalmeto.sla.apphub.api.proxy.PropsPlaceholderHelper;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_ContentfulProxy;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_CopyResponseContent;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_CopyResponseHeaders;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_ReadString;
import co.com.zalmeto.sla.commons.dispatch.ActionDispatcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ContentfulServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(ContentfulServlet.class);

    /**
     * Pretty printing makes every response this servlet rewrites come out as indented JSON,
     * whatever the upstream formatting.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Request attribute with the paths whose links are being resolved by nested forwards.
     */
    private static final String ATTR_RESOLVING = ContentfulServlet.class.getName() + "$RESOLVING";

    /**
     * Maps a link type to a path template. Space, Entry and Asset are the only types resolveLink
     * can follow; any other link is kept as it is, with a warning.
     */
    public static final Map<String, String> PATHS_FOR_LINK_TYPES;

    static {
        HashMap<String, String> pathsForLinkTypes = new HashMap<>();
        pathsForLinkTypes.put("Space", "%p{servlet-path}/spaces/%p{id}");
        pathsForLinkTypes.put("Entry", "%p{servlet-path}/spaces/%p{spaceId}/entries/%p{id}");
        pathsForLinkTypes.put("Asset", "%p{servlet-path}/spaces/%p{spaceId}/assets/%p{id}");
        PATHS_FOR_LINK_TYPES = Collections.unmodifiableMap(pathsForLinkTypes);
    }





    /**
     * Snapshots what has already been written to res (headers except length and encoding, content
     * type, charset) together with the encoded bytes. It stores the snapshot under the key of this
     * request's signature, overwriting any earlier entry with that key; no expiry is set here.
     */
    private void cache(ApplicationContext ctx, HttpServletRequest req, HttpServletResponse res, byte[] content) {
        Cached cached = new Cached(req, res, content);
        if (log.isDebugEnabled()) {
            log.debug("Response cached: {}\n\n>>>> SIGNATURE >>>>\n{}\n\n>>>> HEADERS >>>>\n{}\n\n>>>> CONTENT >>>>\n{}",
                cached.getKey(),
                cached.getSignature(),
                cached.getHeaders(),
                new String(cached.getContent())
            );
        }

        ContentfulRedisTemplate template = ctx.getBean(ContentfulRedisTemplate.class);
        template.opsForValue().set(cached.getKey(), cached);
    }

    /**
     * Recomputes the signature and key from req and returns whatever is stored under that key, or
     * null when nothing is.
     */
    private Cached cache(ApplicationContext ctx, HttpServletRequest req) {
        String signature = Cached.getSignature(req);
        String key = Cached.getKey(signature);

        ContentfulRedisTemplate template = ctx.getBean(ContentfulRedisTemplate.class);
        return (Cached)template.opsForValue().get(key);
    }


    @Override
    public void init() throws ServletException {
        super.init();

        log.info("Cleaning contentful cache...");

        ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
        ContentfulRedisTemplate template = ctx.getBean(ContentfulRedisTemplate.class);

        // flushDb empties the whole Redis database the factory connects to, not only entries
        // written here, so responses cached by an earlier run are never replayed. The connection
        // is closed in finally even if flushing fails.
        RedisConnection con = template.getConnectionFactory().getConnection();
        try {
            con.flushDb();
        }
        finally {
            con.close();
        }

        log.info("Contentful cache is empty now");
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(req.getServletContext());

        // A hit replays the stored headers, content type, charset and bytes, then returns without
        // calling the target. The stored bytes are already decoded and re-encoded, which is why
        // Content-Length is taken from their length rather than from stored headers.
        Cached cached = cache(ctx, req);
        if (cached != null) {
            for (String name : cached.getHeaders().keySet()) {
                ArrayList<String> values = cached.getHeaders().get(name);
                for (String value : values) {
                    res.addHeader(name, value);
                }
            }
            res.setContentType(cached.getContentType());
            res.setCharacterEncoding(cached.getCharset());

            byte[] bytes = cached.getContent();
            res.setContentLength(bytes.length);
            res.getOutputStream().write(bytes);
            return;
        }

        // Path info "/spaces/abc/entries/x1" yields the tokens spaces, abc, entries and x1. Only
        // the first two are checked here; the rest is left to the target built from req. A null
        // path info counts as empty and fails the first check.
        StringTokenizer tokens = new StringTokenizer(req.getPathInfo() != null ? req.getPathInfo() : "", "/");
        // Used only in the error messages below.
        String path = req.getServletPath() + "/";

        if (!tokens.hasMoreTokens()) {
            throw new IllegalArgumentException("Path element expected after path '" + path + "'");
        }
        String token = tokens.nextToken();
        if ("spaces".equals(token)) {
            if (!tokens.hasMoreTokens()) {
                throw new IllegalArgumentException("Space ID expected after path '" + path + "'");
            }
            String spaceId = tokens.nextToken();

            Application app = ctx.getBean(Application.class);
            // Only the presence of the parameter counts, so resolve=false still resolves links.
            boolean resolve = req.getParameterMap().containsKey("resolve");

            // The target bean is requested from the context with req as its argument.
            ContentfulTarget target = ctx.getBean(ContentfulTarget.class, req);
            ActionDispatcher dispatcher = ctx.getBean(ActionDispatcher.class);
            // The proxied response is collected in memory so it can be inspected and rewritten
            // before anything reaches res. UTF-8 is its charset unless the proxy action sets
            // another.
            MockHttpServletResponse mres = new MockHttpServletResponse();
            mres.setCharacterEncoding("UTF-8");
            dispatcher.execute(new AC_ContentfulProxy(target, mres));

            // Statuses 400 through 600 inclusive pass through unparsed and all headers are copied.
            // An empty body becomes sendError with the mock's error message, while a non-empty
            // body is copied as is. These responses are never cached.
            if (mres.getStatus() >= 400 && mres.getStatus() <= 600) {
                dispatcher.execute(new AC_CopyResponseHeaders(mres, res));
                if (mres.getContentAsByteArray().length == 0) {
                    res.sendError(mres.getStatus(), mres.getErrorMessage());
                }
                else {
                    res.setStatus(mres.getStatus());
                    dispatcher.execute(new AC_CopyResponseContent(mres, res));
                }
            }
            else {
                res.setStatus(mres.getStatus());
                // The three names passed are exactly what the rewrite below changes: the body is
                // decompressed and re-serialised, so its encoding, length and tag no longer match
                // upstream.
                dispatcher.execute(new AC_CopyResponseHeaders(mres, res, "Content-Encoding", "Content-Length", "ETag"));
                res.setContentType(mres.getContentType());

                // Only a gzip Content-Encoding, in any letter case, is decompressed; any other
                // value is read as plain bytes.
                String encoding = mres.getHeader("Content-Encoding");
                if (encoding == null) {
                    encoding = "";
                }
                encoding = encoding.toLowerCase();
                BufferedInputStream in;
                if ("gzip".equals(encoding)) {
                    in = new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(mres.getContentAsByteArray())));
                }
                else {
                    in = new BufferedInputStream(new ByteArrayInputStream(mres.getContentAsByteArray()));
                }

                // The charset falls back from the proxied response to res and then to the
                // application default. The same charset decodes the body, re-encodes it and labels
                // res, so the bytes match the declared charset.
                String charset = mres.getCharacterEncoding();
                if (charset == null) {
                    charset = res.getCharacterEncoding();
                }
                if (charset == null) {
                    charset = app.getCharacterEncoding();
                }
                res.setCharacterEncoding(charset);

                String content = dispatcher.execute(new AC_ReadString(in, charset));
                JsonObject data = GSON.fromJson(content, JsonObject.class);

                if (resolve) {
                    build(ctx, app, req, spaceId, data);
                }
                content = GSON.toJson(data);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(out, charset);
                writer.write(content);
                writer.close();

                // The length counts re-encoded bytes, not characters; for example, "é" in UTF-8
                // adds 2.
                byte[] bytes = out.toByteArray();
                res.setContentLength(bytes.length);
                res.getOutputStream().write(bytes);
                // The entry is taken after the body is written, so it captures the headers res
                // carries at this point. Inside a forward from resolveLink, res is that call's
                // in-memory response, and the nested fetch is cached under its own path.
                cache(ctx, req, res, bytes);
            }
        }
        else {
            throw new IllegalArgumentException("Unexpected path element '" + token + "' after path '" + path + "'");
        }
    }

    /**
     * Walks root depth first and replaces each resolvable link. A member named sys that is a link
     * is removed, and every member of the fetched object is added to root in its place,
     * overwriting same-named members. For example,
     * {"sys":{"type":"Link","linkType":"Entry","id":"x1"}} takes on the fetched entry's own sys
     * and fields. Other objects are walked recursively, including objects inside arrays; arrays
     * nested directly in arrays are not entered.
     */
    private void build(ApplicationContext ctx, Application app, HttpServletRequest req, String spaceId, JsonObject root) throws ServletException, IOException {
        // Walks a copy of the members, because a resolved link changes root.
        Iterator<Map.Entry<String, JsonElement>> entries = new ArrayList<>(root.entrySet()).iterator();
        while (entries.hasNext()) {
            Map.Entry<String, JsonElement> entry = entries.next();
            if (entry.getValue().isJsonObject() && isLink(entry.getKey(), entry.getValue().getAsJsonObject())) {
                JsonObject obj = resolveLink(ctx, app, req, spaceId, entry.getValue().getAsJsonObject());
                // Identity check: resolveLink hands back the same object for unsupported types and
                // for cycles. The link then stays in place and is not walked further.
                if (obj == entry.getValue().getAsJsonObject()) {
                    continue;
                }
                root.remove(entry.getKey());
                // Members added here are not walked by this loop, which runs over the snapshot.
                // The fetched object was already resolved by the nested request, since that
                // request carried the same resolve parameter.
                Iterator<Map.Entry<String, JsonElement>> innerentries = obj.entrySet().iterator();
                while (innerentries.hasNext()) {
                    Map.Entry<String, JsonElement> innerentry = innerentries.next();
                    root.add(innerentry.getKey(), innerentry.getValue());
                }
            }
            else if (entry.getValue().isJsonObject()) {
                build(ctx, app, req, spaceId, entry.getValue().getAsJsonObject());
            }
            else if (entry.getValue().isJsonArray()) {
                JsonArray array = entry.getValue().getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    if (array.get(i).isJsonObject()) {
                        build(ctx, app, req, spaceId, array.get(i).getAsJsonObject());
                    }
                }
            }
        }
    }

    /**
     * True only for a member named sys whose object has a type equal to "Link" plus string
     * linkType and id. Each check guards the next, so missing or non-string values give false
     * instead of throwing.
     */
    private boolean isLink(String name, JsonObject obj) {
        boolean link = name.equals("sys");
        link = link && obj.has("type") && obj.get("type").isJsonPrimitive() && obj.get("type").getAsJsonPrimitive().isString() && obj.get("type").getAsString().equals("Link");
        link = link && obj.has("linkType") && obj.get("linkType").isJsonPrimitive() && obj.get("linkType").getAsJsonPrimitive().isString();
        link = link && obj.has("id") && obj.get("id").isJsonPrimitive() && obj.get("id").getAsJsonPrimitive().isString();
        return link;
    }

    /**
     * Fetches the target by forwarding the original request back into this servlet. Its
     * parameters, including resolve, therefore apply to the nested fetch, and that fetch goes
     * through the cache too. For example, Entry with servlet path "/contentful", space "abc" and
     * id "x1" becomes "/contentful/spaces/abc/entries/x1". A link to a target whose fetch is
     * still going on further up, as when two entries link to each other, stays a link.
     */
    private JsonObject resolveLink(ApplicationContext ctx, Application app, HttpServletRequest req, String spaceId, JsonObject obj) throws ServletException, IOException {
        String linkType = obj.get("linkType").getAsString();
        String id = obj.get("id").getAsString();
        String path = PATHS_FOR_LINK_TYPES.get(linkType);
        if (path == null) {
            if (log.isWarnEnabled()) {
                log.warn("ResolveLink: unsupported link type '{}'", linkType);
            }
            return obj;
        }

        // These three names are the placeholders used in the PATHS_FOR_LINK_TYPES templates.
        Properties properties = new Properties();
        properties.setProperty("servlet-path", req.getServletPath());
        properties.setProperty("spaceId", spaceId);
        properties.setProperty("id", id);
        PropsPlaceholderHelper helper = ctx.getBean(PropsPlaceholderHelper.class);
        path = helper.replacePlaceholders(path, properties);

        RequestDispatcher dispatcher = req.getRequestDispatcher(path);

        @SuppressWarnings("unchecked")
        Set<String> resolving = (Set<String>) req.getAttribute(ATTR_RESOLVING);
        // The set lives on the request, so every nested forward of one top-level request shares
        // it.
        if (resolving == null) {
            req.setAttribute(ATTR_RESOLVING, resolving = new HashSet<>());
        }
        // add fails when this path is already being fetched further up the forward chain;
        // returning obj keeps the link and ends the cycle.
        if (!resolving.add(path)) {
            return obj;
        }
        MockHttpServletResponse mres = new MockHttpServletResponse();
        try {
            dispatcher.forward(req, mres);
        }
        finally {
            // Removal in finally, even if the forward throws, blocks only paths still in progress.
            // A later link to a target that was already fetched is resolved again, and that fetch
            // can then be served from the cache.
            resolving.remove(path);
        }

        // Falls back to the application charset when the forwarded response has none.
        String charset = mres.getCharacterEncoding();
        if (charset == null) {
            charset = app.getCharacterEncoding();
        }
        String content = new String(mres.getContentAsByteArray(), charset);

        return GSON.fromJson(content, JsonObject.class);
    }


    /**
     * Value stored in Redis for one response: the request signature and its hash key, the response
     * headers grouped by name in sorted order, the charset, the content type and the body bytes.
     */
    public static class Cached implements Serializable {

        /**
         * Names are compared in lower case. These two are left out because the stored body is
         * decoded and service sets the length again on replay.
         */
        private static final List<String> EXCL_RESPONSE_HEADERS = Arrays.asList("content-length", "content-encoding");

        private String signature;
        private String key;
        private TreeMap<String, ArrayList<String>> headers;
        private String charset;
        private byte[] content;
        private String contentType;

        public Cached(HttpServletRequest req, HttpServletResponse res, byte[] content) {
            this.signature = getSignature(req);
            this.key = getKey(this.signature);

            this.charset = res.getCharacterEncoding();
            this.contentType = res.getContentType();

            this.headers = new TreeMap<>();
            for (String name : res.getHeaderNames()) {
                if (EXCL_RESPONSE_HEADERS.contains(name.toLowerCase())) {
                    continue;
                }
                // One list per name; every value of a multi-valued header is appended to it.
                if (!headers.containsKey(name)) {
                    headers.put(name, new ArrayList<>());
                }
                for (String value : res.getHeaders(name)) {
                    headers.get(name).add(value);
                }
            }

            this.content = content;
        }


        public String getSignature() {
            return signature;
        }

        public String getKey() {
            return key;
        }

        public Map<String, ArrayList<String>> getHeaders() {
            return Collections.unmodifiableMap(headers);
        }

        public String getCharset() {
            return charset;
        }

        public String getContentType() {
            return contentType;
        }

        public byte[] getContent() {
            return content;
        }



        /**
         * SHA-256 yields 32 bytes, which Base64 turns into a 44-character key. Every Java platform
         * must provide SHA-256, so the wrapped exception is not expected in practice.
         */
        public static String getKey(String payload) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(payload.getBytes());
                return Base64.getEncoder().encodeToString(hash);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Parameter names are ordered by the TreeMap, and each name's values are sorted and
         * written as a JSON array. For example, ?locale=en&locale=de&resolve=1 gives the lines
         * locale = ["de","en"] and resolve = ["1"], so neither parameter order nor value order
         * changes the key.
         */
        public static String getSignature(HttpServletRequest req) {
            String payload = "#---START---#";
            payload += "\n[General]";
            // A null path info appears as the text "null".
            payload += "\nPathInfo = " + req.getPathInfo();
            payload += "\n";

            payload += "\n[Parameters]";
            TreeMap<String, String[]> params = new TreeMap<>();
            params.putAll(req.getParameterMap());
            for (Iterator<String> keys = params.keySet().iterator(); keys.hasNext();) {
                String key = keys.next();
                payload += "\n" + key + " = ";

                JsonArray array = new JsonArray();
                List<String> values;
                Collections.sort(values = Arrays.asList(req.getParameterValues(key)));
                for (String value : values) {
                    array.add(value);
                }
                payload += array.toString();
            }
            payload += "\n";

            // The section has no entries, so requests that differ only in their headers share a
            // key.
            payload += "\n[Headers]";
            payload += "\n#---END---#";
            return payload;
        }
    }
}
