/*
 * Screens each incoming HTTP request in order and either writes a JSON error response or passes
 * the request down the filter chain. TRACE is refused first, then a request with no path info.
 * When the util's mIsUseMod4Registry flag is set, a GET for certain single root-level path
 * elements is refused. Then any request whose first service segment does not match the port it
 * arrived on is refused. Surviving requests that carry an Origin header get CORS response headers
 * before the chain runs. The static path and port checks read the service-to-port map from the
 * SystemConfigData singleton on every call.
 */
package coreservices.viwi.requests;

import coreservices.configuration.SystemConfigData;
import coreservices.viwi.ViwiConsts;
import coreservices.viwi.ViwiServiceUtil;
import coreservices.viwi.configuration.ViwiSystemConfiguration;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mitetec.util.Log;

import org.eclipse.jetty.http.HttpHeader;

import viwi.common.v1_0.jsonconverter.ResponseObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.StatusState;

public class ViwiRequestFilter implements Filter {

    private final String LOG_TAG = ViwiRequestFilter.class.getSimpleName();
    private static final String ORIGIN_HEADER = "Origin";
    public static final String ACCESS_CONTROL_REQUEST_METHOD_HEADER = "Access-Control-Request-Method";
    public static final String ACCESS_CONTROL_REQUEST_HEADERS_HEADER = "Access-Control-Request-Headers";
    public static final String ACCESS_CONTROL_ALLOW_ORIGIN_HEADER = "Access-Control-Allow-Origin";
    public static final String ACCESS_CONTROL_ALLOW_METHODS_HEADER = "Access-Control-Allow-Methods";
    public static final String ACCESS_CONTROL_ALLOW_HEADERS_HEADER = "Access-Control-Allow-Headers";
    public static final String ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER = "Access-Control-Allow-Credentials";
    public static final String ACCESS_CONTROL_EXPOSE_HEADERS_HEADER = "Access-Control-Expose-Headers";
    private static final String ANY_ORIGIN = "*";

    /**
     * Matched case-sensitively with List.contains, so a lowercase "get" is not treated as simple.
     */
    private static final List<String> SIMPLE_HTTP_METHODS = Arrays.asList(
            "GET", "POST", "HEAD"
    );

    public static final String HTTP_TRACE = "TRACE";
    public static final String HTTP_OPTIONS = "OPTIONS";

    /**
     * Only its mIsUseMod4Registry flag is read here, to decide whether root requests are
     * validated.
     */
    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String method = httpRequest.getMethod();
        // TRACE requests are always rejected
        if("TRACE".equalsIgnoreCase(method)){
            // The method name is compared ignoring case; the error body is written and the chain
            // is never invoked for this request.
            sendError(response, request, "Unauthorized Request", HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }


        // The servlet API returns null when the URL has nothing after the servlet path, so there
        // is no service segment to route on.
        String path = ((HttpServletRequest)request).getPathInfo();

        if (null == path){
            String msg = "Service must be given for the port " + request.getLocalPort();
            Log.d(LOG_TAG, msg);

            sendError(response, request, msg, HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        int clientPort = request.getLocalPort();

        int rootRequestErrorCode;
        // The assignment inside the condition happens only for an exact "GET" while the flag is
        // on; -1 means the root check passed. Leading and trailing slashes are stripped first,
        // e.g. "/api/v1/media/" becomes "api/v1/media".
        if(mViwiServiceUtil.mIsUseMod4Registry && "GET".equals(method)
                && (rootRequestErrorCode = validateRootRequest(path.replaceAll("^/+|/+$", ""), clientPort, LOG_TAG)) != -1){

            String msg;
            // validateRootRequest yields only 404 or 501 here, so any non-404 code gets the
            // not-implemented message.
            if(rootRequestErrorCode == HttpServletResponse.SC_NOT_FOUND){
                msg = clientPort + " Port is not valid list ";
            }else{
                msg = "Not Implemented";
            }

            sendError(response, request, msg, rootRequestErrorCode);
            return;
        }

        // A configured map of {"media": 8080} lets "/media/items" through on port 8080 and rejects
        // it on 9090 with 404.
        if(!isRequestAllowedByPort(path.replaceAll("^/+|/+$", ""), request.getLocalPort())){

            Log.d( LOG_TAG, String.format("Service and port combination is not match '%s':%d", path, request.getLocalPort()));

            String msg = "Required service doesn't match with corresponding port: " + request.getLocalPort();
            sendError(response, request,msg, HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String origin = httpRequest.getHeader(ORIGIN_HEADER);

        // CORS headers are added only when an Origin header is present; requests without one go
        // straight to the chain.
        if (origin != null) {
            if (isSimpleRequest(httpRequest)) {
                // Simple cross-origin request
                Log.d(LOG_TAG, "Cross-origin request to " + httpRequest.getRequestURI() + " is a simple cross-origin request");
            } else if (isPreflightRequest(httpRequest)) {
                Log.d(LOG_TAG, "Cross-origin request to " + httpRequest.getRequestURI() + " is a preflight cross-origin request");

                // Preflight requests are allowed to send custom request headers or use non-simple methods
                String accessControlRequestHeaders = httpRequest.getHeader(ACCESS_CONTROL_REQUEST_HEADERS_HEADER);

                // Echo back any headers the browser wants to send
                if (null != accessControlRequestHeaders) {
                    // Whatever header list the browser asked for in the preflight is allowed back
                    // verbatim.
                    httpResponse.setHeader(ACCESS_CONTROL_ALLOW_HEADERS_HEADER, accessControlRequestHeaders);
                }

                // Allowed HTTP methods
                httpResponse.setHeader(ACCESS_CONTROL_ALLOW_METHODS_HEADER, "GET,HEAD,PUT,PATCH,POST,DELETE");
            } else {
                Log.d(LOG_TAG, "Cross-origin request to " + httpRequest.getRequestURI() + " is a non-simple cross-origin request");
            }

            // These three headers are set for every Origin request, whichever of the three
            // branches above was taken.
            httpResponse.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN_HEADER, ANY_ORIGIN);
            httpResponse.setHeader(ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER, "true");
            httpResponse.setHeader(ACCESS_CONTROL_EXPOSE_HEADERS_HEADER, "location");
        } else {
            Log.d(LOG_TAG, "Normal request to " + httpRequest.getRequestURI());
        }

        chain.doFilter(request, response);
    }

    /**
     * Sets the status, JSON content type and UTF-8 encoding before getWriter is called, since the
     * servlet API ignores an encoding set after the writer is obtained. The logged length is the
     * byte count of the JSON in the platform default charset.
     */
    private void sendError(ServletResponse response,ServletRequest request, String msg, int errorCode) throws IOException {
        ((HttpServletResponse) response).setStatus(errorCode);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        ResponseObject responseObject = new ResponseObject();
        responseObject.setStatus(StatusState.ERROR);
        responseObject.setMessage(msg);
        responseObject.setCode(errorCode);

        ResponseObjectJsonConverter mResponseObjectJsonConverter = new ResponseObjectJsonConverter();

        String responseJson = mResponseObjectJsonConverter.toJsonString(responseObject);
        response.getWriter().write(responseJson);
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;

        Log.d(LOG_TAG, " MSG VEH VIWI TO: " + getId(httpServletRequest) + " " + httpServletRequest.getMethod() + " " + httpServletRequest.getRequestURL() + " msg-length "  + responseJson.getBytes().length);
    }
    /**
     * Builds "[referer/sessionId]", falling back to the User-Agent when there is no Referer. For
     * example, with no Referer, User-Agent "curl" and session id "s1", it returns "[curl/s1]". The
     * no-argument getSession call creates a session when none exists.
     */
    private String getId(HttpServletRequest request) {
        if (request == null) return "";

        HttpSession session = request.getSession();
        String refererHeader = request.getHeader(HttpHeader.REFERER.toString());
        String userAgentHeader = request.getHeader(HttpHeader.USER_AGENT.toString());
        String connectionHeader = request.getHeader(HttpHeader.CONNECTION.toString());
        Log.d(LOG_TAG, " Request HttpHeaders: Version = "+request.getProtocol()+", Connection = "+connectionHeader);
        if (session == null) {
            return "[no id]";
        }

        return "[" +
                (null != refererHeader ? refererHeader : userAgentHeader) +
                "/" +
                session.getId() +
                "]";
    }

    /**
     * Simple means one of the listed methods with no Access-Control-Request-Method header, because
     * that header marks a preflight.
     */
    private boolean isSimpleRequest(HttpServletRequest request) {
        String method = request.getMethod();

        if (SIMPLE_HTTP_METHODS.contains(method)) {
            // No access control header means no preflight request
            return request.getHeader(ACCESS_CONTROL_REQUEST_METHOD_HEADER) == null;
        }

        return false;
    }

    /**
     * Both conditions are required: an OPTIONS method in any case and an
     * Access-Control-Request-Method header.
     */
    private boolean isPreflightRequest(HttpServletRequest request) {
        String method = request.getMethod();

        if (!HTTP_OPTIONS.equalsIgnoreCase(method)) {
            // Preflight requests are HTTP OPTIONS requests
            return false;
        }

        if (request.getHeader(ACCESS_CONTROL_REQUEST_METHOD_HEADER) == null) {
            // Preflight requests have an Access-Control-Request-Method header
            return false;
        }

        return true;
    }

    @Override
    public void destroy() {
    }

    /**
     * Returns false when the configuration or its map is null. An empty path passes if the port
     * appears anywhere among the map's values. Otherwise the first segment must map to exactly
     * this port. For example, "api/v1/media/items" becomes ["media","items"], and with media
     * mapped to 8080 only port 8080 passes.
     */
    public static boolean isRequestAllowedByPort(String path, int serverPort) {

        boolean requestWithEmptyPath=false;
        boolean requestWithPath=false;

        path=getPathRespectToApi(path);

        // Splitting "" would give a one-element array holding "", so an empty path is turned into
        // zero segments instead.
        String [] service= path.equals("") ? new String[0] : path.split("/");

        ViwiSystemConfiguration viwiSystemConfiguration = SystemConfigData.getInstance().getViwiSystemConfiguration();

        if( null != viwiSystemConfiguration ){

            Map<String, Integer>servicesPortMap =viwiSystemConfiguration.getViwiServerServicesMap();
            if (null != servicesPortMap) {

                requestWithEmptyPath = (service.length == 0 && servicesPortMap.values().contains(serverPort));

                requestWithPath = (service.length > 0
                        && null != servicesPortMap.get(service[0])
                        && serverPort == servicesPortMap.get(service[0]));
            }
        }

        return (requestWithEmptyPath || requestWithPath);
    }

    /**
     * The path must be non-null. The marker "api/v" plus exactly one following character is
     * removed wherever that text occurs, then one leading slash is dropped. For example,
     * "api/v1/media" becomes "/media" and then "media". A path ending right at "api/v" is returned
     * unchanged.
     */
    public static String getPathRespectToApi(String path) {
        if (!path.isEmpty() && path.contains("api/v") ){
            int index = path.indexOf("api/v");
            if(path.length() >= index + "api/v".length() + 1) {
                path = path.replace(path.substring(index, index + "api/v".length() + 1), "");

                if (path.startsWith("/") && path.length() >= 1) {
                    path = path.substring(1);
                }
            }
        }
        return path;
    }

    /**
     * Only single-segment paths whose segment is listed in MOD4NotImplementedPathElements are
     * rejected. The answer is 404 when the port is not among the configured service ports and 501
     * when it is. Every other path returns -1, and so does a null configuration or map.
     */
    public static int validateRootRequest(String path, int clientPort, String logTag){

        path=getPathRespectToApi(path);

        String [] service= path.equals("") ? new String[0] : path.split("/");

        ViwiSystemConfiguration viwiSystemConfiguration = SystemConfigData.getInstance().getViwiSystemConfiguration();

        if( null != viwiSystemConfiguration ){

            Map<String, Integer>servicesPortMap = viwiSystemConfiguration.getViwiServerServicesMap();
            if (null != servicesPortMap) {

                // This condition and the next differ only in whether the port is configured, so
                // exactly one of them fires for a listed segment.
                if(service.length ==1
                        && ViwiConsts.MOD4NotImplementedPathElements.contains(service[0])
                        && !servicesPortMap.values().contains(clientPort)){
                    Log.d(logTag, "Port '" + clientPort + "' is not allowed. Path = " + path);
                    return HttpServletResponse.SC_NOT_FOUND;
                }
                if(service.length ==1
                        && ViwiConsts.MOD4NotImplementedPathElements.contains(service[0])
                        &&  servicesPortMap.values().contains(clientPort)){
                    Log.d(logTag, String.format("Path element '%s' in root level is not implemented. Port = %d, Path = %s", service[0], clientPort, path));
                    return HttpServletResponse.SC_NOT_IMPLEMENTED;
                }
            }
        }

        // -1 is the sentinel that doFilter treats as "no root-level error".
        return -1;
    }
}
