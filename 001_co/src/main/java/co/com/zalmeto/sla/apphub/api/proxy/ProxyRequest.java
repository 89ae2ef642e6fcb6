/*
 * Request-side contract of the proxy: framework headers holding JSON values that may repeat per
 * name, the connection mode, and whether access uses HTTPS.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import com.google.gson.JsonElement;

import java.util.List;

public interface ProxyRequest {

    String HEADER = "AppHub-Framework";
    /**
     * Lower-case copies of the header names, for matching names without regard to case.
     */
    String HEADER_LC = HEADER.toLowerCase();

    String HEADER_CONNECTION_MODE = "Connection-Mode";
    String HEADER_CONNECTION_MODE_LC = HEADER_CONNECTION_MODE.toLowerCase();

    String TYPE_PROXY = "proxy";
    String TYPE_INTERNAL = "internal";
    String TYPE_PLACEHOLDERS = "placeholders";
    String TYPE_TEMPLATE_DESCRIPTOR = "template-descriptor";

    void addFrameworkHeader(String name, JsonElement value);
    List<JsonElement> getFrameworkHeader(String name);

    ConnectionMode getConnectionMode();

    boolean isHttpsForAccess();



    enum ConnectionMode {
        PROXY,
        PUBLIC
    }
}
