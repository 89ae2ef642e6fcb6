package co.com.zalmeto.sla.apphub.api;

/**
 * Names of request headers read by the hub. Prefix constants are completed with a name: header
 * "AppHub-Param-title" carries parameter title, and "AppHub-JS-main" carries the definition of
 * module main.
 */
public class HttpHeaders
{
    /**
     * Optional values:
     * <ul>
     * <li><b>AppHub</b>: pass-through request</li>
     * <ul>
     */
    public static final String APPHUB = "AppHub";
    /**
     * Authorization for Guest applications. In most cases, this header is injected/replaced by
     * AppHub. Supported schemes:
     *
     * <pre>
     * Basic auth {:apikey}
     * Basic auth {username}:{password}
     * ApiKey {apikey}
     * JavaBean {session-id}
     * Header {key}:{value}
     * </pre>
     */
    public static final String APPHUB_AUTH = "AppHub-Auth";
    /**
     * The value of this header determines that target Guest application.
     *
     * <pre>
     * &lt;header name&gt;: &lt;app-name&gt;
     * </pre>
     */
    public static final String APPHUB_APPNAME = "AppHub-AppName";
    /**
     * Enables RequireJS-based module management.
     *
     * <ul>
     * <li><b>true</b>: RequireJS will be used to retrieve JavaScript</li>
     * <li><b>false</b>: insert script tags</li>
     * <ul>
     */
    public static final String APPHUB_REQUIREJS = "AppHub-RequireJS";
    /**
     * The header is used to specify the target framework, which may be inferred from the request
     * automatically.
     * 
     * <ul>
     * <li><b>ng</b>: Angular2+</li>
     * <li><b>jsf</b>: Java Server Faces</li>
     * <li><b>jsp</b>: Java Server Pages</li>
     * <ul>
     * 
     * @see Endpoint#getTargetFramework()
     * @see TargetFramework.Type
     */
    public static final String APPHUB_FRAMEWORK = "AppHub-Framework";
    /**
     * Optional values:
     * <ul>
     * <li><b>AppHub-Param-{name}</b>: The parameter {param} will be replaced in the generated
     * output</li>
     * <ul>
     */
    public static final String APPHUB_PARAM_PREFIX = "AppHub-Param-";
    /**
     * Optional values:
     * <ul>
     * <li><b>AppHub-JS-{module-name}</b>: module definition, without surrounding quotes</li>
     * <ul>
     */
    public static final String APPHUB_JS_PREFIX = "AppHub-JS-";

}
