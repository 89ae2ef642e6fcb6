/*
 * Wraps an incoming servlet request for the AppHub proxy: it gathers the request's numbered
 * framework headers, works out placeholder properties and the target endpoint, and resolves
 * placeholders and Spring EL expressions for the code that builds responses. The constructor reads
 * the headers. setApplicationContext must run next, because it stores the placeholder helpers, the
 * properties and the endpoint as request attributes and creates the EL resolver that every replace
 * call and every EL context depends on. Framework headers are JSON objects carried in headers
 * numbered by one shared counter; they are read on arrival and added through addFrameworkHeader.
 * The inner EL classes are reached from expressions as properties of the root context, and they
 * build URLs and view identifiers from the endpoint and the placeholders.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import co.com.zalmeto.sla.apphub.api.AppHubApplication;
import co.com.zalmeto.sla.apphub.api.Application;
import co.com.zalmeto.sla.apphub.api.Endpoint;
import co.com.zalmeto.sla.apphub.api.GuestApplication;
import co.com.zalmeto.sla.apphub.api.JsfTargetFramework;
import co.com.zalmeto.sla.apphub.api.JspTargetFramework;
import co.com.zalmeto.sla.apphub.api.NgTargetFramework;
import co.com.zalmeto.sla.apphub.api.Routing;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_Endpoint;
import co.com.zalmeto.sla.commons.dispatch.ActionDispatcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.AsyncContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A request subclass that carries per-request proxy state: original headers, parsed framework
 * headers, connection mode, an optional method override and a memoized async context.
 */
public class AppHubRequest extends MutableHttpServletRequest
      implements ProxyRequest, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(AppHubRequest.class);

    /* Json parser. */
    public static final JsonParser PARSER = new JsonParser();
    /* Decimal format of three digits. */
    private final DecimalFormat FORMAT = new DecimalFormat("000");
    /* Attribute name for an instance of this class (object). */
    public static final String INSTANCE = "AppHub-"+AppHubRequest.class.getName()+"$INSTANCE";
    /* Framework header key for indexing. See addFrameworkHeader() method. */
    private final String ATTR_FRAMEWORK_HEADER = "AppHub-["+hashCode()+"]-"+AppHubRequest.class.getName()+"$FRAMEWORK-HEADER";
    /* Attribute name of endpoint of request's URI path. */
    private final String ATTR_ENDPOINT = "AppHub-["+hashCode()+"]-"+AppHubRequest.class.getName()+"$ENDPOINT";
    /* Attribute name of placeholder properties helper. */
    private final String ATTR_PLACEHOLDER_HELPER = "AppHub-["+hashCode()+"]-"+AppHubRequest.class.getName()+"$PLACEHOLDER-HELPER";
    /* Attribute name of placeholder properties helper in expression language. */
    private final String ATTR_PLACEHOLDER_HELPER_EL = "AppHub-["+hashCode()+"]-"+AppHubRequest.class.getName()+"$PLACEHOLDER-HELPER-EL";
    /* Attribute name of placeholder properties. */
    private final String ATTR_PLACEHOLDER_PROPERTIES = "AppHub-["+hashCode()+"]-"+AppHubRequest.class.getName()+"$PLACEHOLDER-PROPERTIES";

    /* Context. */
    private ApplicationContext ctx;
    /* Spring expression language placeholder resolver. */
    private SpringELResolver elresolver;
    /* Framework headers available in internal proxy communication. */
    private Map<String,List<JsonElement>> fheaders = new HashMap<String,List<JsonElement>>();

    /* Connection mode of the request. */
    private ConnectionMode connectionMode;
    /* Asynchronous context, if any. */
    private AsyncContext async;
    /* HTTP method. */
    private String method;
    /* Headers received by the proxy. */
    private Map<String,List<String>> originalHeaders = new HashMap<String,List<String>>();


    /**
    * Constructor.
    * 
    * @param request HTTP servlet request object.
    */
    public AppHubRequest(HttpServletRequest request) {
      // Field initializers such as FORMAT and the ATTR_ names run right after this call, so the
      // header loop below can use them.
      super(request);
      // Wrapping an AppHubRequest again is refused, so framework headers are never parsed twice
      // into a second instance.
      if (request instanceof AppHubRequest) {
        throw new IllegalArgumentException("Already a ProxyHttpServletRequest");
      }
      // Initialize framework headers.
      Enumeration<String> headers = getHeaderNames();
      int maxindex = 0;
      // Each header is recorded in originalHeaders with all its values. Only the connection-mode
      // header and headers whose lower-cased name starts with the framework prefix get further
      // handling.
      while (headers.hasMoreElements()) {
        String header = headers.nextElement();
        String header_lc = header.toLowerCase();
        String value = getHeader(header);
        if (!originalHeaders.containsKey(header)) { originalHeaders.put(header, new ArrayList<String>()); }
        originalHeaders.get(header).addAll(Collections.<String>list(getHeaders(header)));
        if (header_lc.equals(HEADER_CONNECTION_MODE_LC)) {
          // valueOf throws IllegalArgumentException for a value that does not match a
          // ConnectionMode constant exactly, and this aborts construction.
          connectionMode = ProxyRequest.ConnectionMode.valueOf(value);
        } else if (header_lc.startsWith(HEADER_LC)) {
          // Verify header has right format (index).
          try {
            // The index is the text after the last '-'. For example, "AppHub-Framework-007" yields
            // 7, and the largest index seen becomes the counter's start. A non-numeric suffix
            // aborts construction through the RuntimeException below. The index is taken before
            // the JSON check, so malformed headers still count toward the maximum.
            maxindex = Math.max(maxindex, Integer.valueOf(header.substring(header.lastIndexOf('-')+1), 10));
          } catch (Exception e) {
            throw new RuntimeException("HEADER: value="+header+", lastIndexOf="+header.lastIndexOf('-')+", substring="+header.substring(header.lastIndexOf('-')+1), e);
          }
          // Verify header has a json object as value.
          String jsonstring = getHeader(header);
          JsonElement obj = null;
          try {
            // Headers that are not valid JSON, or not JSON objects, are logged and skipped without
            // stopping construction.
            obj = PARSER.parse(jsonstring);
          } catch (Exception e) {
            log.warn("The request header '{}' is not a valid json string: {}", header,  jsonstring);
            continue;
          }
          if (!obj.isJsonObject()) {
            log.warn("The request header '{}' is not a json object: {}", header, obj.toString());
            continue;
          }
          // Iterate through json object's entries.
          Iterator<Map.Entry<String,JsonElement>> entries = obj.getAsJsonObject().entrySet().iterator();
          // Each entry of the object is merged into fheaders by key. A header such as
          // {"placeholders":{...}} therefore adds one element to the "placeholders" list.
          while (entries.hasNext()) {
            Map.Entry<String,JsonElement> entry = entries.next();
            if (!fheaders.containsKey(entry.getKey())) { fheaders.put(entry.getKey(), new ArrayList<JsonElement>()); }
            fheaders.get(entry.getKey()).add(entry.getValue());
          }
        }
      }
      // Set initial header index.
      setAttribute(ATTR_FRAMEWORK_HEADER, new AtomicInteger(maxindex));
    }

    /**
     * Factory hook used by make(), so a subclass can return its own type for derived requests.
     */
    protected AppHubRequest newInstance(HttpServletRequest request) {
      return new AppHubRequest(request);
    }

    /**
    * Creates a new request based on this one, with the original headers
    * and the given request URI.
    * 
    * @param requestURI
    * @return AppHubRequest
    */
    public AppHubRequest make(final String requestURI) {
      return make(null, requestURI);
    }

    /**
     * Builds a sibling request for another URI (and optionally another servlet path). It has the
     * originally received headers but none added later through putHeader. The new instance
     * re-parses those headers and runs setApplicationContext with the same context, so its
     * placeholders and endpoint are recomputed for the new URI.
     */
    public AppHubRequest make(final String servletPath, final String requestURI) {
      HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(this) {
        // A case-insensitive map, so header lookups on the derived request ignore letter case, as
        // servlet header names do.
        private Map<String,List<String>> headers = new CaseInsensitiveMap<String,List<String>>();
        {
          Map<String,List<String>> headers = originalHeaders;
          Enumeration<String> names = Collections.enumeration(headers.keySet());
          while (names.hasMoreElements()) {
            String name = names.nextElement();
            List<String> values = headers.get(name);
            if (!this.headers.containsKey(name)) { this.headers.put(name, new ArrayList<String>()); }
            for (String value : values) {
              this.headers.get(name).add(value);
            }
          }
        }
        
        @Override
        public String getServletPath() {
          // A null servletPath keeps the wrapped request's servlet path. Only the URI is always
          // replaced.
          return servletPath == null ? super.getServletPath() : servletPath;
        }

        @Override
        public String getRequestURI() {
          return requestURI;
        }

        @Override
        public String getHeader(String name) {
          // Returns the first received value of a header, or null when the header is absent.
          return this.headers.containsKey(name) ? this.headers.get(name).get(0) : null;
        }

        @Override
        public Enumeration<String> getHeaderNames() {
          return Collections.enumeration(this.headers.keySet());
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
          // An unknown header gives an empty enumeration rather than null.
          return this.headers.containsKey(name) ? Collections.enumeration(this.headers.get(name)) : Collections.enumeration(Arrays.<String>asList());
        }
      };
      AppHubRequest req = newInstance(wrapper);
      req.setApplicationContext(this.ctx);
      return req;
    }

    @Override
    public String getMethod() {
      // An explicit method set through setMethod takes priority. Otherwise the wrapped request's
      // method is returned.
      return method != null ? method : ((HttpServletRequest)getRequest()).getMethod();
    }

    public void setMethod(final String method) {
      this.method = method;
    }

    public Map<String,List<String>> getOriginalHeaders() {
      return originalHeaders;
    }

    @Override
    public synchronized AsyncContext startAsync() throws IllegalStateException {
      // Memoized and synchronized, so later calls return the first AsyncContext instead of
      // starting async processing again. The same holds for the two-argument form below.
      return async != null ? async : (async=super.startAsync());
    }

    @Override
    public synchronized AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
          throws IllegalStateException {
      return async != null ? async : (async=super.startAsync(servletRequest, servletResponse));
    }

    public ApplicationContext ctx() {
      return ctx;
    }

    @Override
    public ConnectionMode getConnectionMode() {
      // Requests without a connection-mode header are treated as PUBLIC.
      return connectionMode == null ? ProxyRequest.ConnectionMode.PUBLIC : connectionMode;
    }

    /**
    * Indicates whether the https is required for accessing the guest application.
    */
    @Override
    public boolean isHttpsForAccess() {
      // Resolves the environment through both placeholder passes, so it requires
      // setApplicationContext to have run.
      String environment = this.replacePlaceholders("%p{environment}");
      return isHttpsForAccess(environment);
    }

    public boolean isHttpsForAccess(String environment) {
      // The routing comes from the AppHub or guest application bean. Any other application type
      // falls back to a Routing built from an empty JSON object.
      Application webapp = ctx.getBean(Application.class);
      Routing routing = new Routing(new JsonObject());
      if (webapp instanceof AppHubApplication) {
        AppHubApplication apphub = (AppHubApplication)webapp;
        routing = apphub.getRouting();
      } else if (webapp instanceof GuestApplication) {
        GuestApplication guestapp = (GuestApplication)webapp;
        routing = guestapp.getRouting();
      }
      return routing.isHttpsForAccess(environment);
    }

    /**
    * Sets up the placeholder helpers, the placeholder properties and the
    * endpoint of this request.
    *
    * Outside of PROXY connection mode the placeholders (environment, apphub,
    * apphub.name, apphub.port, apphub.tunnel, static, app.name, app) are
    * computed from the accessed URI; in PROXY connection mode they are
    * rebuilt from the "placeholders" framework headers.
    */
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
      // Every Exception below is wrapped in a BeanCreationException. IllegalAccessError is an
      // Error, not an Exception, so the invalid-domain checks propagate unwrapped.
      try {
        this.ctx = ctx;
        ActionDispatcher dispatcher = ctx.getBean(ActionDispatcher.class);
        PropsPlaceholderHelper helper = ctx.getBean(PropsPlaceholderHelper.class);
        setAttribute(ATTR_PLACEHOLDER_HELPER, helper);
        ElPlaceholderHelper helperEl = ctx.getBean(ElPlaceholderHelper.class);
        setAttribute(ATTR_PLACEHOLDER_HELPER_EL, helperEl);
        Properties placeholders = new Properties();
        // The Properties object is stored before it is filled. Later setProperty calls are visible
        // through getPlaceholderProperties because the same object is shared.
        setAttribute(ATTR_PLACEHOLDER_PROPERTIES, placeholders);

        Application webapp = ctx.getBean(Application.class);

        // Set router resolver properties.
        if (webapp instanceof AppHubApplication) {
          // Add general placeholder values based on the accessed URI.
          JsonObject obj = new JsonObject();
          String url = getRequestURL().toString();
          URI uri = new URI(url);
          // Setup environment placeholder value.
          String placeholder = uri.getHost();
          // Rejects hosts made of four dot-separated groups of one to three digits (IPv4-style)
          // and hosts with no dot. The environment is everything after the first label, so a bare
          // hostname has none.
          if (placeholder.matches("[0-9]?[0-9]?[0-9]\\.[0-9]?[0-9]?[0-9]\\.[0-9]?[0-9]?[0-9]\\.[0-9]?[0-9]?[0-9]") || placeholder.indexOf('.') == -1) {
            throw new IllegalAccessError("The application was accessed through an invalid domain: "+uri.getHost());
          }
          // For the host "hub.staging.local" the environment becomes "staging.local" and
          // apphub.name below becomes "hub".
          placeholder = placeholder.substring(placeholder.indexOf('.')+1, placeholder.length());
          obj.addProperty("environment", placeholder);
          placeholders.setProperty("environment", placeholder);
          // Setup apphub placeholder value.
          placeholder = "//"+uri.getHost()+((uri.getPort()>0 && uri.getPort()!=80 && uri.getPort()!=443) ? ":"+uri.getPort() : "");
          obj.addProperty("apphub", placeholder);
          placeholders.setProperty("apphub", placeholder);
          // Setup apphub.name placeholder value.
          placeholder = uri.getHost();
          placeholder = placeholder.substring(0, placeholder.indexOf('.'));
          obj.addProperty("apphub.name", placeholder);
          placeholders.setProperty("apphub.name", placeholder);
          // Setup apphub.port placeholder value.
          placeholder = (uri.getPort()>0 && uri.getPort()!=80 && uri.getPort()!=443) ? ":"+uri.getPort() : "";
          obj.addProperty("apphub.port", placeholder);
          placeholders.setProperty("apphub.port", placeholder);

          // Setup apphub.tunnel placeholder value.
          placeholder = ((AppHubApplication)webapp).getCoreProxyContextPath();
          obj.addProperty("apphub.tunnel", placeholder);
          placeholders.setProperty("apphub.tunnel", placeholder);
          // Add those generic placeholders as part of the response headers.
          addFrameworkHeader("placeholders", obj);
        } else if (webapp instanceof GuestApplication) {
          // A guest application reached directly derives only environment from its host and gets
          // an empty tunnel. In PROXY mode these values come from the framework headers instead.
          if (getConnectionMode() != ProxyRequest.ConnectionMode.PROXY) {
            String url = getRequestURL().toString();
            URI uri = new URI(url);
            // Verify that the public host is a domain name, not an ip address.
            String placeholder = uri.getHost();
            if (placeholder.matches("[0-9]?[0-9]?[0-9]\\.[0-9]?[0-9]?[0-9]\\.[0-9]?[0-9]?[0-9]\\.[0-9]?[0-9]?[0-9]") || placeholder.indexOf('.') == -1) {
              throw new IllegalAccessError("The application was accessed through an invalid domain: "+uri.getHost());
            }
            // Setup environment placeholder value.
            placeholder = placeholder.substring(placeholder.indexOf('.')+1, placeholder.length());
            placeholders.setProperty("environment", placeholder);
            // Setup default apphub.tunnel placeholder value.
            placeholders.setProperty("apphub.tunnel", "");
          }
        }
        if (getConnectionMode() != ProxyRequest.ConnectionMode.PROXY) {
          // The endpoint is resolved for every guest request, but for the AppHub application only
          // when isEndpointURI accepts the request URI.
          if (webapp instanceof GuestApplication || (webapp instanceof AppHubApplication && ((AppHubApplication)webapp).isEndpointURI(getRequestURI()))) {
            Endpoint endpoint = dispatcher.execute(new AC_Endpoint(this));
            setAttribute(ATTR_ENDPOINT, endpoint);
            // Setup static placeholder value.
            Properties props = new Properties(placeholders);
            props.setProperty("app.name", "static");
            Routing routing = new Routing(new JsonObject());
            if (webapp instanceof AppHubApplication) {
              AppHubApplication apphub = (AppHubApplication)webapp;
              routing = apphub.getRouting();
            } else if (webapp instanceof GuestApplication) {
              GuestApplication guestapp = (GuestApplication)webapp;
              routing = guestapp.getRouting();
            }
            String environment = helper.replacePlaceholders("%p{environment}", props);
            // Builds "//" + the routing's subdomain for the environment + "." + environment, then
            // resolves any placeholders the subdomain contains, with app.name seen as "static".
            String hostname = "//"+routing.getSubdomain(environment)+"."+environment;
            hostname = helper.replacePlaceholders(hostname, props);
            // The two local environments get the fixed port 21000 added to the static host.
            if (environment.equals("localdomain") || environment.equals("localheroku")) {
              hostname += ":21000";
            }
            placeholders.setProperty("static", hostname);
            JsonObject obj = new JsonObject();
            obj.addProperty("static", hostname);
            // Guest applications keep static only in their own properties. Only the AppHub
            // application sends it on as a framework header.
            if (webapp instanceof AppHubApplication) { addFrameworkHeader("placeholders", obj); }
            if (endpoint != null && endpoint.getAppInfo() != null) {
              // Setup app placeholder value.
              obj = new JsonObject();
              obj.addProperty("app.name", endpoint.getAppInfo().getName());
              placeholders.setProperty("app.name", obj.get("app.name").getAsString());
              // app depends on which wrapper filter flag is set. With the guest wrapper active it
              // is "". With the AppHub wrapper active it is the tunnel path + "/" + app name, for
              // example "/tunnel/shop" when the tunnel path is "/tunnel". With neither, app is not
              // set.
              if (GuestAppWrapperFilter.ACTIVE.get() != null && GuestAppWrapperFilter.ACTIVE.get().booleanValue()) {
                obj.addProperty("app", "");
                placeholders.setProperty("app", obj.get("app").getAsString());
              } else if (AppHubWrapperFilter.ACTIVE.get() != null && AppHubWrapperFilter.ACTIVE.get().booleanValue()) {
                AppHubApplication apphub = (AppHubApplication)webapp;
                obj.addProperty("app", apphub.getCoreProxyContextPath()+"/"+endpoint.getAppInfo().getName());
                placeholders.setProperty("app", obj.get("app").getAsString());
              }
              addFrameworkHeader("placeholders", obj);
            }
          }
        } else {
          // Rebuild placeholders.
          List<JsonElement> headers = getFrameworkHeader("placeholders");
          // In PROXY mode the properties are rebuilt from every "placeholders" header in order, so
          // a later header overrides an earlier one for the same key. Non-string values are stored
          // as their JSON text.
          for (JsonElement obj : headers) {
            Iterator<Map.Entry<String,JsonElement>> entries = obj.getAsJsonObject().entrySet().iterator();
            while (entries.hasNext()) {
              Map.Entry<String,JsonElement> entry = entries.next();
              String value = (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) ? entry.getValue().getAsString() : entry.getValue().toString();
              placeholders.setProperty(entry.getKey(), value);
            }
          }
          Endpoint endpoint = dispatcher.execute(new AC_Endpoint(this));
          // The endpoint's app name is replaced by the app.name placeholder received from
          // upstream. It becomes null if no header carried app.name.
          if (endpoint != null && endpoint.getAppInfo() != null) { endpoint.getAppInfo().setName(placeholders.getProperty("app.name")); }
          setAttribute(ATTR_ENDPOINT, endpoint);
        }
        // Created last because the SpringELContext constructor resolves %p{app} through the
        // attributes stored above. Calling replacePlaceholders before this point would find no
        // resolver.
        elresolver = new SpringELResolver();
      } catch (Exception e) {
        // The wrapped exception carries the cause; the message itself is empty.
        throw new BeanCreationException("", e);
      }
    }

    /**
    * get.
    * 
    * @param req The current HTTP servlet request.
    * @return the AppHubRequest instance.
    */
    public static AppHubRequest get(ServletRequest req) {
      // A request that already is an AppHubRequest is returned unchanged. Otherwise the web
      // application context is asked for an AppHubRequest bean, with the request as constructor
      // argument, each time.
      if (req instanceof AppHubRequest) {
        return (AppHubRequest)req;
      }
      long time = System.currentTimeMillis();
      ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(req.getServletContext());
      AppHubRequest preq = ctx.getBean(AppHubRequest.class, (HttpServletRequest)req);
      // Stores the instance on the original request under INSTANCE. This method writes that
      // attribute but does not read it.
      req.setAttribute(INSTANCE, preq);
      time = System.currentTimeMillis() - time;
      log.debug("[{}] Initialization time: {} ms", preq.hashCode(), time);
      return preq;
    }

    /**
    * Add a framework header. There may be more than one header of the same type.
    * Each header is a json object with a single key (the type) whose value
    * is a json element:
    * 
    * e.g. AppHub-Framework-001: { type: json-element }
    * 
    * @param type Framework header type (name).
    * @param value The value of the header.
    */
    @Override
    public synchronized void addFrameworkHeader(String type, JsonElement value) {
      // The header value is {type: value}. The counter is incremented before formatting with at
      // least three digits, so a counter at 4 yields "AppHub-Framework-005", and 1000 still
      // formats as "1000".
      JsonObject obj = new JsonObject();
      obj.add(type, value);
      putHeader("AppHub-Framework-"+FORMAT.format(( (AtomicInteger)getAttribute(ATTR_FRAMEWORK_HEADER) ).incrementAndGet()), obj.toString());
      if (!fheaders.containsKey(type)) { fheaders.put(type, new ArrayList<JsonElement>()); }
      // The value is also recorded in fheaders, so getFrameworkHeader sees headers added here as
      // well as those received.
      fheaders.get(type).add(value);
    }

    /**
     * Writes the header onto a response instead. It shares the request's counter, so its numbers
     * never repeat one used on the request, but the value is not added to fheaders.
     */
    public void addFrameworkHeader(HttpServletResponse res, String type, JsonElement value) {
      JsonObject obj = new JsonObject();
      obj.add(type, value);
      res.setHeader("AppHub-Framework-"+FORMAT.format(( (AtomicInteger)getAttribute(ATTR_FRAMEWORK_HEADER) ).incrementAndGet()), obj.toString());
    }

    @Override
    public List<JsonElement> getFrameworkHeader(String type) {
      List<JsonElement> values = fheaders.get(type);
      // Returns a read-only view of the live list, so values added later show up in it. An unknown
      // type gives an empty list.
      return values == null ? Collections.<JsonElement>unmodifiableList(Arrays.<JsonElement>asList()) : Collections.<JsonElement>unmodifiableList(values);
    }

    public Endpoint getEndpoint() {
      return (Endpoint)getAttribute(ATTR_ENDPOINT);
    }

    public AppHubPlaceholderHelper getPlaceholderHelper() {
      return (AppHubPlaceholderHelper)getAttribute(ATTR_PLACEHOLDER_HELPER);
    }

    public Properties getPlaceholderProperties() {
      return (Properties)getAttribute(ATTR_PLACEHOLDER_PROPERTIES);
    }

    /**
    * Returns a placeholder for the given property
    *
    * @param name the name of the property
    * @return a placeholder for the given property
    */
    public String ph(String name) {
      // Wraps name in the helper's prefix and suffix, producing the placeholder text that
      // replacePlaceholders later resolves.
      AppHubPlaceholderHelper helper = (AppHubPlaceholderHelper)getAttribute(ATTR_PLACEHOLDER_HELPER);
      return helper.getPlaceholderPrefix() + name + helper.getPlaceholderSuffix();
    }

    /**
    * Replaces the placeholders in the given text using a mix of
    * regular placeholder properties resolution and EL resolution, in that order.
    * 
    * This method delegates the replacing logic to the request's
    * placeholder helpers.
    *
    * @param text text containing the placeholders to replace
    * @return the text where the placeholders were replaced
    */
    public String replacePlaceholders(String text) {
      AppHubPlaceholderHelper helper = (AppHubPlaceholderHelper)getAttribute(ATTR_PLACEHOLDER_HELPER);
      Properties properties = (Properties)getAttribute(ATTR_PLACEHOLDER_PROPERTIES);
      // The properties pass runs first and the EL pass runs on its output. EL placeholders that
      // appear inside property values are therefore evaluated in the second pass.
      text = helper.replacePlaceholders(text, properties);
      helper = (AppHubPlaceholderHelper)getAttribute(ATTR_PLACEHOLDER_HELPER_EL);
      text = helper.replacePlaceholders(text, elresolver);
      return text;
    }

    /**
    * Replaces the placeholders in the given text using a regular
    * placeholder properties resolution.
    * 
    * This method delegates the replacing logic to the request's
    * placeholder helper.
    *
    * @param text text containing the placeholders to replace
    * @return the text where the placeholders were replaced
    */
    public String replacePropertiesPlaceholders(String text) {
      AppHubPlaceholderHelper helper = (AppHubPlaceholderHelper)getAttribute(ATTR_PLACEHOLDER_HELPER);
      Properties properties = (Properties)getAttribute(ATTR_PLACEHOLDER_PROPERTIES);
      text = helper.replacePlaceholders(text, properties);
      return text;
    }

    /**
    * Gets a hash of the request's properties.
    * 
    * @return The properties hash as text.
    * @throws NoSuchAlgorithmException 
    */
    public String getPlaceholderPropertiesHash() throws NoSuchAlgorithmException {
      Properties properties = (Properties)getAttribute(ATTR_PLACEHOLDER_PROPERTIES);
      // Copies the properties, including inherited defaults, into a TreeMap. Equal property sets
      // then give the same hash whatever their insertion order.
      TreeMap<String,String> sorted = new TreeMap<String,String>();
      Enumeration<String> keys = Collections.enumeration(properties.stringPropertyNames());
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();
        String value = properties.getProperty(key);
        sorted.put(key, value);
      }
      StringBuilder payload = new StringBuilder();
      keys = Collections.<String>enumeration(sorted.keySet());
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();
        String value = sorted.get(key);
        // Each line is "key = value\n". The SHA-256 digest of this text is returned as 44 Base64
        // characters.
        payload.append(key).append(" = ").append(value).append("\n");
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(payload.toString().getBytes());
      return Base64.getEncoder().encodeToString(digest.digest());
    }

    public void destroy() {}

    /* Placeholder resolver using the Spring Expression Language. */
    protected class SpringELResolver implements PropertyPlaceholderHelper.PlaceholderResolver {
      /**
       * Resolves each placeholder name as a SpEL expression against a SpringELContext root. The
       * evaluation context permits only read-only property access through getters and instance
       * method calls, so "url.web" calls getUrl().web and "app.root" calls getApp().getRoot().
       */
      private ExpressionParser parser = new SpelExpressionParser();
      private EvaluationContext context;
      public SpringELResolver() {
        context = SimpleEvaluationContext.forReadOnlyDataBinding()
              .withInstanceMethods()
              .withRootObject(new SpringELContext())
              .build();
      }
      public String resolvePlaceholder(String placeholderName) {
        Expression exp = parser.parseExpression(placeholderName);
        // Concatenating with "" turns a null result into the text "null".
        return "" + exp.getValue(context);
      }
    }

    /* Spring Expression Language context. */
    protected class SpringELContext {
      /**
       * Built once per resolver. root is the app placeholder resolved by properties only, because
       * the EL pass is not available yet.
       */
      private String root;
      private ELUrl url;
      private ELApp app;
      private ELNg applet;
      private ELTemplate template;
      private ELMeta meta;
      private ELLink link;
      public SpringELContext() {
        root = replacePropertiesPlaceholders("%p{app}");
      }
      /**
       * Prefixes root and adds a leading slash when missing. With root "/tunnel/shop", url("a/b")
       * gives "/tunnel/shop/a/b", and "?clean" is appended when the request has a clean parameter.
       */
      public String url(String url) {
        url = url.trim();
        if (!url.startsWith("/")) { url = "/"+url; }
        url = root + url;
        if (getParameterMap().containsKey("clean")) { url += "?clean"; }
        return url;
      }
      public ELUrl getUrl() {
        if (url == null) { url = new ELUrl(root); }
        return url;
      }
      public ELLink getLink() {
        if (link == null) { link = new ELLink(); }
        return link;
      }
      public ELMeta getMeta() {
        if (meta == null) { meta = new ELMeta(); }
        return meta;
      }
      public ELApp getApp() {
        // A fresh ELApp is built on each call while an endpoint exists. Without one, the
        // expression fails with IllegalStateException.
        if (getEndpoint() != null) { app = new ELApp(); }
        if (app == null) { throw new IllegalStateException("This is not an application request"); }
        return app;
      }
      public ELNg getNg() {
        getApp();
        // getApp() runs first so a missing endpoint fails with its message. An ELNg is only built
        // for an Angular target framework. Expressions reach it as "ng", from this getter's name.
        if (getEndpoint().getTargetFramework() != null && getEndpoint().getTargetFramework() instanceof NgTargetFramework) { applet = new ELNg(root); }
        if (applet == null) { throw new IllegalStateException("Request's target framework is not angular"); }
        return applet;
      }
      public ELTemplate getTemplate() {
        getApp();
        // Fails unless the endpoint names a template. getTpl offers the same object under the
        // shorter property "tpl".
        if (getEndpoint().getTemplate() != null) { template = new ELTemplate(); }
        if (template == null) { throw new IllegalStateException("There is no template associated with this request"); }
        return template;
      }
      public ELTemplate getTpl() {
        return getTemplate();
      }
    }

    /**
     * Builds URLs inside the current app by joining root, the target framework's path element and
     * the given path. Each method with a path adds a leading slash when missing and appends
     * "?clean" for clean requests.
     */
    protected class ELUrl {
      private String root;
      public ELUrl(String root) {
        this.root = root;
      }
      public String web() {
        return root+"/"+JspTargetFramework.TYPE.getPathElement();
      }
      public String web(String url) {
        url = url.trim();
        if (!url.startsWith("/")) { url = "/"+url; }
        url = root+"/"+JspTargetFramework.TYPE.getPathElement() + url;
        if (getParameterMap().containsKey("clean")) { url += "?clean"; }
        return url;
      }
      public String faces() {
        return root+"/"+JsfTargetFramework.TYPE.getPathElement();
      }
      public String faces(String url) {
        return faces(true, url);
      }
      /**
       * With absolute false, only the normalized path is returned, without the root or the
       * framework element.
       */
      public String faces(boolean absolute, String url) {
        url = url.trim();
        if (!url.startsWith("/")) { url = "/"+url; }
        if (absolute) { url = root+"/"+JsfTargetFramework.TYPE.getPathElement() + url; }
        if (getParameterMap().containsKey("clean")) { url += "?clean"; }
        return url;
      }
      public String ng(String owner, String name, String url) {
        url = url.trim();
        if (!url.startsWith("/")) { url = "/"+url; }
        url = root+"/"+NgTargetFramework.TYPE.getPathElement()+"/"+owner+"/"+name + url;
        if (getParameterMap().containsKey("clean")) { url += "?clean"; }
        return url;
      }
    }

    /**
     * Builds links into an owner's app. The AppHub application links through its tunnel path. A
     * guest application in PROXY mode links under "/raw". A guest in PUBLIC mode links only to its
     * own app, through the app placeholder. Every other case returns "#".
     */
    protected class ELLink {
      public ELLink() {}
      public String web(String owner, String url) {
        url = url.trim();
        if (!url.startsWith("/")) { url = "/"+url; }
        Application webapp = ctx.getBean(Application.class);
        if (webapp instanceof AppHubApplication) {
          AppHubApplication app = (AppHubApplication)webapp;
          url = app.getCoreProxyContextPath()+"/"+owner+"/"+JspTargetFramework.TYPE.getPathElement() + url;
          if (getParameterMap().containsKey("clean")) { url += "?clean"; }
          return url;
        } else if (webapp instanceof GuestApplication) {
          if (getConnectionMode() == ConnectionMode.PROXY) {
            String root = "/raw";
            url = root+"/"+owner+"/"+JspTargetFramework.TYPE.getPathElement() + url;
            if (getParameterMap().containsKey("clean")) { url += "?clean"; }
            return url;
          } else if (getConnectionMode() == ConnectionMode.PUBLIC && getEndpoint().getAppInfo().getName().equals(owner)) {
            String root = replacePropertiesPlaceholders("%p{app}");
            url = root+"/"+JspTargetFramework.TYPE.getPathElement() + url;
            if (getParameterMap().containsKey("clean")) { url += "?clean"; }
            return url;
          }
        }
        return "#";
      }
      public String faces(String owner, String url) {
        url = url.trim();
        if (!url.startsWith("/")) { url = "/"+url; }
        Application webapp = ctx.getBean(Application.class);
        if (webapp instanceof AppHubApplication) {
          AppHubApplication app = (AppHubApplication)webapp;
          url = app.getCoreProxyContextPath()+"/"+owner+"/"+JsfTargetFramework.TYPE.getPathElement() + url;
          if (getParameterMap().containsKey("clean")) { url += "?clean"; }
          return url;
        } else if (webapp instanceof GuestApplication) {
          if (getConnectionMode() == ConnectionMode.PROXY) {
            String root = "/raw";
            url = root+"/"+owner+"/"+JsfTargetFramework.TYPE.getPathElement() + url;
            if (getParameterMap().containsKey("clean")) { url += "?clean"; }
            return url;
          } else if (getConnectionMode() == ConnectionMode.PUBLIC && getEndpoint().getAppInfo().getName().equals(owner)) {
            String root = replacePropertiesPlaceholders("%p{app}");
            url = root+"/"+JsfTargetFramework.TYPE.getPathElement() + url;
            if (getParameterMap().containsKey("clean")) { url += "?clean"; }
            return url;
          }
        }
        return "#";
      }
      public String ng(String owner, String name) {
        return ng(owner, name, null);
      }
      public String ng(String owner, String name, String path) {
        // A non-null path gains a leading slash and is added after "#" as a fragment. For example,
        // ng("acme", "dash", "list") under tunnel "/t" gives "/t/acme/" + the Angular path element
        // + "/dash#/list".
        path = path==null ? null : (path.startsWith("/") ? path : "/"+path);
        Application webapp = ctx.getBean(Application.class);
        if (webapp instanceof AppHubApplication) {
          AppHubApplication app = (AppHubApplication)webapp;
          String url = app.getCoreProxyContextPath()+"/"+owner+"/"+NgTargetFramework.TYPE.getPathElement()+"/"+name+(path != null ? "#"+path : "");
          if (getParameterMap().containsKey("clean")) { url += "?clean"; }
          return url;
        } else if (webapp instanceof GuestApplication) {
          if (getConnectionMode() == ConnectionMode.PROXY) {
            String root = "/raw";
            String url = root+"/"+owner+"/"+NgTargetFramework.TYPE.getPathElement()+"/"+name+(path != null ? "#"+path : "");
            if (getParameterMap().containsKey("clean")) { url += "?clean"; }
            return url;
          } else if (getConnectionMode() == ConnectionMode.PUBLIC && getEndpoint().getAppInfo().getName().equals(owner)) {
            String root = replacePropertiesPlaceholders("%p{app}");
            String url = root+"/"+NgTargetFramework.TYPE.getPathElement()+"/"+name+(path != null ? "#"+path : "");
            if (getParameterMap().containsKey("clean")) { url += "?clean"; }
            return url;
          }
        }
        return "#";
      }
    }

    /**
     * Exposes the endpoint's template name and, through view, the main view identifier for the
     * endpoint's target framework.
     */
    protected class ELTemplate {
      private ELView view = new ELView();
      public ELTemplate() {}
      public String getName() {
        return getEndpoint().getTemplate();
      }
      public ELView getView() {
        return view;
      }
      protected class ELView {
        private ELJspView jspview = new ELJspView();
        private ELFacesXhtmlView facesxhtmlview = new ELFacesXhtmlView();
        private ELNgView ngview = new ELNgView();
        public ELView() {}
        @Override
        public String toString() {
          // Converting the view to text picks the main view for the endpoint's framework after
          // validate(true). A framework other than JSP, JSF or Angular raises
          // IllegalStateException.
          if (getEndpoint().getTargetFramework() instanceof JspTargetFramework) {
            getEndpoint().getTargetFramework().validate(true);
            return jspview.getMain();
          } else if (getEndpoint().getTargetFramework() instanceof JsfTargetFramework) {
            getEndpoint().getTargetFramework().validate(true);
            return facesxhtmlview.getMain();
          } else if (getEndpoint().getTargetFramework() instanceof NgTargetFramework) {
            getEndpoint().getTargetFramework().validate(true);
            return ngview.getMain();
          }
          throw new IllegalStateException("Unsupported target framework: "+getEndpoint().getTargetFramework().getClass().getName());
        }
        public ELJspView getJsp() {
          return jspview;
        }
        public ELFacesXhtmlView getFacesXhtml() {
          return facesxhtmlview;
        }
        public ELNgView getNg() {
          return ngview;
        }
        protected class ELJspView {
          public ELJspView() {}
          public String getMain() {
            if (!(getEndpoint().getTargetFramework() instanceof JspTargetFramework)) { throw new IllegalStateException("Request's target framework is not jsp"); }
            getEndpoint().getTargetFramework().validate(true);
            return "jsp://"+getEndpoint().getAppInfo().getName()+getEndpoint().getPath()+".jsp";
          }
          public String extra(String owner, String path) {
            if (!path.startsWith("/")) { path = "/"+path; }
            return "jsp://"+owner+path;
          }
        }
        protected class ELFacesXhtmlView {
          public ELFacesXhtmlView() {}
          public String getMain() {
            if (!(getEndpoint().getTargetFramework() instanceof JsfTargetFramework)) { throw new IllegalStateException("Request's target framework is not faces-xhtml"); }
            getEndpoint().getTargetFramework().validate(true);
            return "jsf://"+getEndpoint().getAppInfo().getName()+getEndpoint().getPath()+".xhtml";
          }
          public String extra(String owner, String path) {
            if (!path.startsWith("/")) { path = "/"+path; }
            return "jsf://"+owner+path;
          }
        }
        protected class ELNgView {
          public ELNgView() {}
          public String getMain() {
            if (!(getEndpoint().getTargetFramework() instanceof NgTargetFramework)) { throw new IllegalStateException("Request's target framework is not angular"); }
            getEndpoint().getTargetFramework().validate(true);
            return "ng://"+getEndpoint().getAppInfo().getName()+"/"+((NgTargetFramework)getEndpoint().getTargetFramework()).getName();
          }
          public String extra(String owner, String applet) {
            return "ng://"+owner+"/"+applet;
          }
        }
      }
    }

    protected class ELApp {
      private String root;
      private String nav;
      public ELApp() {
        // Both values go through the properties and EL passes when the ELApp is created.
        // root(path) and nav(path) append a path with a leading slash.
        root = replacePlaceholders("%p{app.root}");
        nav = replacePlaceholders("%p{app.nav}");
      }
      public String getName() {
        return getEndpoint().getAppInfo().getName();
      }
      public String getRoot() {
        return root;
      }
      public String root(String path) {
        if (!path.startsWith("/")) { path = "/"+path; }
        return root+""+path;
      }
      public String getNav() {
        return nav;
      }
      public String nav(String path) {
        if (!path.startsWith("/")) { path = "/"+path; }
        return nav+""+path;
      }
    }

    protected class ELNg {
      private NgTargetFramework ngtarget;
      private String root;
      public ELNg(String root) {
        // Only a guest application is supported. Its root gains the Angular path element, so
        // html("main") gives root + "/ng-element/" + applet + "/html/main.html" with the real
        // element in place. css and res follow the same pattern.
        ngtarget = (NgTargetFramework)getEndpoint().getTargetFramework();
        this.root = root;
        Application webapp = ctx.getBean(Application.class);
        if (webapp instanceof GuestApplication) {
          this.root += "/"+NgTargetFramework.TYPE.getPathElement();
        } else {
          throw new IllegalStateException("Unsupported application type");
        }
      }
      public String getOwner() {
        return getEndpoint().getAppInfo().getName();
      }
      public String getName() {
        return ngtarget.getName();
      }
      public ELNgController controller(String name) {
        return new ELNgController(name);
      }
      public ELNgController ctrl(String name) {
        return controller(name);
      }
      public String html(String name) {
        if (!name.startsWith("/")) { name = "/"+name; }
        return root+"/"+getName()+"/html"+name+".html";
      }
      public String css(String name) {
        if (!name.startsWith("/")) { name = "/"+name; }
        return root+"/"+getName()+"/css"+name+".css";
      }
      public String res(String name) {
        if (!name.startsWith("/")) { name = "/"+name; }
        return root+"/"+getName()+"/res"+name;
      }
      protected class ELNgController {
        private String name;
        public ELNgController(String name) {
          if (!name.startsWith("/")) { name = "/"+name; }
          this.name = name;
        }
        public String getName() {
          return name.substring(1);
        }
        public String getId() {
          return "ngc://"+getOwner()+"/"+ELNg.this.getName()+name;
        }
        public String getModule() {
          return "@ng/"+getOwner()+"/"+ELNg.this.getName()+"/js/controllers"+name+".ctrl";
        }
      }
    }

    protected class ELMeta {
      private ELEndpoint endpoint;
      public ELMeta() {}
      /**
       * Created lazily. Its getPath uses AppHubRequest.this because this getEndpoint hides the
       * outer method of the same name.
       */
      public ELEndpoint getEndpoint() {
        if (endpoint == null) { endpoint = new ELEndpoint(); }
        return endpoint;
      }
      protected class ELEndpoint {
        public ELEndpoint() {}
        public String getPath() {
          return AppHubRequest.this.getEndpoint().getPath();
        }
      }
    }
}
