/*
 * Adapts HTTP and WebSocket traffic to the viwi server service: WebSocket upgrades are handed to
 * ViwiSocket, while GET, POST, PUT and DELETE requests are forwarded to
 * IViwiServerService.doRequest along with the path info, query parameters, any body and a service
 * version taken from the Accept header. Each handler then collects the result from a per-request
 * ViwiRequestResultHandler and turns it into an HTTP status plus a JSON ResponseObject body. Every
 * reply path, error or success, ends in sendJsonResponse. The only state kept across requests is
 * the lazily looked-up server service and two helper objects.
 */
package coreservices.viwi.requests;

import coreservices.configuration.SystemConfigData;
import coreservices.viwi.IViwiServerService;
import coreservices.viwi.ViwiRequestResultHandler;
import coreservices.viwi.ViwiServiceUtil;
import coreservices.viwi.configuration.ViwiSystemConfiguration;
import coreservices.viwi.sockets.ViwiSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mitetec.os.ServiceManager;
import mitetec.util.Log;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import viwi.common.v1_0.jsonconverter.ResponseObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.StatusState;

/**
 * One servlet instance serves many requests, so per-request data lives in locals: each handler
 * creates its own ResponseObject and result handler and never stores them in fields.
 */
public class ViwiRequestServlet extends WebSocketServlet
{
    private static final String LOG_TAG = ViwiRequestServlet.class.getSimpleName();
    
    /**
     * Starts null and is filled on first use by getViwiServerService. If the lookup returns null,
     * the field stays null and the lookup is tried again on the next request.
     */
    private IViwiServerService mViwiServerService = null;
    
    /**
     * Holds the sort check, sort conversion and property filtering that doGet uses to build the
     * JSON data of non-ResponseObject results.
     */
    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();
    
    /**
     * Serializes the finished ResponseObject into the JSON text that sendJsonResponse writes for
     * every reply.
     */
    private final ResponseObjectJsonConverter mResponseObjectJsonConverter =
        new ResponseObjectJsonConverter();
    
    /**
     * Called by Jetty's WebSocketServlet to set up upgrade handling; plain HTTP requests still
     * reach the doX methods below.
     */
    @Override
    public void configure(WebSocketServletFactory factory)
    {
        // The largest int value is used as the idle timeout, so a WebSocket connection that stays
        // quiet is in effect never closed for being idle.
        factory.getPolicy().setIdleTimeout(Integer.MAX_VALUE);
        // Each upgraded connection is served by a ViwiSocket created from this class, not by this
        // servlet.
        factory.register(ViwiSocket.class);
    }
    
    /**
     * The answer to HEAD depends on configuration. In 1.6.0 mode it is a bare 400 with no body.
     * Otherwise the standard HttpServlet handling runs doGet and drops any body, which is why
     * doGet checks the method before writing.
     */
    protected void doHead(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // Returns false when the system configuration is missing, so HEAD then takes the inherited
        // path.
        if (isViwiVersion1_6_0())
        {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            // No JSON is written in this branch, so the client gets only the status and the
            // content-type headers.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // 400
        }
        else
            super.doHead(request, response);
    }
    
    /**
     * Two checks come first: the sort parameters are validated, and only then is the request
     * dispatched. When doRequest accepts the request, the result is awaited and mapped to a
     * status. When it rejects it, a short second wait still lets the service report its own error
     * object, and 404 is used only if none arrives.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        ResponseObject responseObject = new ResponseObject();
        ViwiRequestResultHandler requestResultHandler = new ViwiRequestResultHandler();
        // A request aimed at the servlet root has no path info; an empty string is passed so the
        // service always gets a non-null path.
        String pathInfo = request.getPathInfo();
        if (pathInfo == null)
            pathInfo = "";
        Map<String, String[]> parameterMap = request.getParameterMap();
        
        // X-SWID is only logged here; it is neither forwarded nor checked.
        String xSwidHeader = request.getHeader("X-SWID");
        Log.d(LOG_TAG, "MSG VEH VIWI FROM: " + getId(request) + " "
            + request.getMethod() + " " + request.getRequestURL() + " " + request.getQueryString()
            + (xSwidHeader != null ? " X-SWID: " + xSwidHeader : ""));
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // Done before any dispatch, so a request with an unsupported sort never reaches the
        // service and gets a 501 with the fixed message.
        if (!mViwiServiceUtil.sortParametersValid(parameterMap))
        {
            String message = "Only one $sortby property supported for this resource";
            Log.w(LOG_TAG, message);
            sendUnimplementedParameterError501(request, response, responseObject, message);
            return;
        }
        else
        {
            // GET is the only method that passes the local port to doRequest; POST, PUT and DELETE
            // pass null in that position. The last argument is the version parsed from Accept, or
            // null.
            boolean status =
                getViwiServerService().doRequest(HttpMethod.GET.toString(), pathInfo, parameterMap,
                    null, null, null, requestResultHandler, null, request.getLocalPort(),
                    getServiceVersionFromRequestHeader(request));

            // The boolean decides between waiting for a result (true) and the not-found handling
            // below (false).
            if (status)
            {
                // Waits on the handler with 30L as the argument. A null result here becomes a 503
                // "Service Unavailable: No Response Data".
                Object requestResultData = requestResultHandler.get(30L);
                if (null != requestResultData)
                {
                    // Any result that is not already a ResponseObject is taken as raw resource
                    // data. It is converted to JSON maps and wrapped in a new ResponseObject with
                    // status OK and HTTP 200.
                    if (!(requestResultData instanceof ResponseObject))
                    {
                        response.setStatus(HttpServletResponse.SC_OK); // 200
                        try
                        {
                            // A List is treated as a collection resource and ends up as a JSON
                            // array under data. Any other object becomes a single JSON object
                            // under data.
                            if (requestResultData instanceof List)
                            {
                                List<Object> responseList = (List<Object>)requestResultData;
                                List<Map<String, Object>> dataResponseList =
                                    new ArrayList<Map<String, Object>>();
                                // The items are sorted according to the query parameters first,
                                // and each sorted item is then filtered, so the output keeps the
                                // sort order.
                                List<Map<String, Object>> listOfPropertyMaps =
                                    mViwiServiceUtil.convertToSortedJsonMapCollection(responseList,
                                        parameterMap);
                                for (Map<String, Object> dataItemPropertyMap : listOfPropertyMaps)
                                {
                                    Map<String, Object> dataJsonMap =
                                        mViwiServiceUtil.getFilteredJsonMapFromViwiObject(
                                            parameterMap, dataItemPropertyMap);
                                    // A null filtered map drops that item from the array instead
                                    // of failing the request. For example, 3 items with one null
                                    // map give an array of 2.
                                    if (null != dataJsonMap)
                                    {
                                        // The filter reports an unsupported parameter through this
                                        // marker key rather than an exception. The 501 replaces
                                        // the 200 set above, which works because nothing has been
                                        // written to the body yet.
                                        if (dataJsonMap.containsKey("NOT_IMPLEMENTED_ERROR"))
                                        {
                                            String message =
                                                (String)dataJsonMap.get("NOT_IMPLEMENTED_ERROR");
                                            sendUnimplementedParameterError501(request, response,
                                                responseObject, message);
                                            Log.d(LOG_TAG, request.getRequestURI()
                                                + ", method: GET, HttpStatus: "
                                                + HttpServletResponse.SC_NOT_IMPLEMENTED + ", "
                                                + dataJsonMap.get("NOT_IMPLEMENTED_ERROR")); // 501
                                            return;
                                        }
                                        else
                                        {
                                            dataResponseList.add(dataJsonMap);
                                        }
                                    }
                                }
                                // Set only after the whole list has been checked, so a single
                                // marker anywhere in the list sends a 501 and no partial data.
                                responseObject.setData(dataResponseList);
                            }
                            else
                            {
                                // A single object goes through the same two steps as list items:
                                // first conversion to a property map, then filtering by the query
                                // parameters.
                                Map<String, Object> jsonPropertyMap =
                                    mViwiServiceUtil.convertToViwiJsonPropertyMap(parameterMap,
                                        requestResultData);
                                Map<String, Object> dataJsonMap =
                                    mViwiServiceUtil.getFilteredJsonMapFromViwiObject(parameterMap,
                                        jsonPropertyMap);
                                // If the filter returns null, data is left unset and the reply is
                                // still 200 with status OK.
                                if (null != dataJsonMap)
                                {
                                    if (dataJsonMap.containsKey("NOT_IMPLEMENTED_ERROR"))
                                    {
                                        String message =
                                            (String)dataJsonMap.get("NOT_IMPLEMENTED_ERROR");
                                        sendUnimplementedParameterError501(request, response,
                                            responseObject, message);
                                        Log.d(LOG_TAG, request.getRequestURI()
                                            + ", method: GET, HttpStatus: "
                                            + HttpServletResponse.SC_NOT_IMPLEMENTED + ", "
                                            + dataJsonMap.get("NOT_IMPLEMENTED_ERROR")); // 501
                                        return;
                                    }
                                    else
                                    {
                                        responseObject.setData(dataJsonMap);
                                    }
                                }
                            }
                            // Reached only when no 501 was sent, and it marks the rebuilt response
                            // as OK for both the list and single-object cases.
                            responseObject.setStatus(StatusState.OK);
                        }
                        catch (ClassNotFoundException ex)
                        {
                            // The three catch blocks handle the reflection exceptions the
                            // converters may throw in the same way: log the error and reply 500.
                            Log.e(LOG_TAG, "Json Converter Error", ex);
                            sendInternalServerError500(request, response, responseObject);
                            return;
                        }
                        catch (InstantiationException ex)
                        {
                            Log.e(LOG_TAG, "Json Converter Error", ex);
                            sendInternalServerError500(request, response, responseObject);
                            return;
                        }
                        catch (IllegalAccessException ex)
                        {
                            Log.e(LOG_TAG, "Json Converter Error", ex);
                            sendInternalServerError500(request, response, responseObject);
                            return;
                        }
                    }
                    else
                    {
                        // The service built the reply itself; its status and code decide the HTTP
                        // status, and the object is sent on as the body.
                        responseObject = (ResponseObject)requestResultData;
                        // A ResponseObject without a status cannot be mapped, so it is replaced by
                        // the generic 500 reply, which overwrites its status, message and code.
                        if (null == responseObject.getStatus())
                        {
                            sendInternalServerError500(request, response, responseObject);
                            return;
                        }
                        else
                        {
                            // For OK replies the code field only carries the HTTP status, such as
                            // 200 or 204. It is used for the status line and then cleared.
                            if (responseObject.getStatus().equals(StatusState.OK))
                            {
                                if (null != responseObject.getCode())
                                {
                                    response.setStatus(responseObject.getCode());
                                    // Clearing the code keeps it out of the JSON body for
                                    // successful replies; error replies keep theirs.
                                    responseObject.setCode(null);
                                }
                                else
                                {
                                    response.setStatus(HttpServletResponse.SC_OK); // 200
                                }
                            }
                            else
                            {
                                // An error status with no code gives no HTTP status to use, so 500
                                // is sent instead.
                                if (null == responseObject.getCode())
                                {
                                    sendInternalServerError500(request, response, responseObject);
                                    return;
                                }
                                else
                                {
                                    // For an error, the service's code becomes the HTTP status and
                                    // also stays in the body. For example, code 409 gives HTTP 409
                                    // with "code":409 in the JSON.
                                    response.setStatus(responseObject.getCode());
                                }
                            }
                        }
                    }
                    // The method check matters because doGet also runs for HEAD through the
                    // inherited doHead. In that case the status is set but no body is written.
                    if (!HttpMethod.HEAD.asString().equals(request.getMethod()))
                    {
                        sendJsonResponse(request, response, responseObject);
                    }
                }
                else
                {
                    // Reached when doRequest accepted the request but the handler gave back null
                    // within the wait.
                    sendServiceUnavailableError503(request, response, responseObject);
                }
            }
            else
            {
                // After a rejection, the handler is still checked with a much shorter wait, 1L
                // instead of 30L, in case the service left an error reply.
                Object requestResultData = requestResultHandler.get(1L);
                
                // Only a ResponseObject is used, and it is sent unchanged with its own code as the
                // HTTP status; any other value leads to 404.
                if (requestResultData != null && requestResultData instanceof ResponseObject)
                {
                    ResponseObject responseObj = (ResponseObject)requestResultData;
                    response.setStatus(responseObj.getCode());
                    sendJsonResponse(request, response, responseObj);
                }
                else
                {
                    // This is the default when the service neither accepts the path nor supplies a
                    // reply.
                    sendServiceNotFoundError404(request, response, responseObject);
                }
            }
        }
    }
    
    /**
     * Flow: read the body, reject a body that could not be read with 400, forward the JSON to the
     * service, then map the returned ResponseObject to a status. A 201 can move a path from the
     * message into the Location header. Unlike GET, a result that is not a ResponseObject is
     * answered with 500.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        ResponseObject responseObject = new ResponseObject();
        ViwiRequestResultHandler requestResultHandler = new ViwiRequestResultHandler();
        String pathInfo = request.getPathInfo();
        if (pathInfo == null)
            pathInfo = "";
        Map<String, String[]> parameterMap = request.getParameterMap();
        
        // Read before logging so the payload appears in the debug log. The body can be read only
        // once, and it is passed on as a string.
        String jsonPayload = readRequestBody(request);
        
        String xSwidHeader = request.getHeader("X-SWID");
        Log.d(LOG_TAG, "MSG VEH VIWI FROM: " + getId(request) + " "
            + request.getMethod() + " " + request.getRequestURL() + " " + jsonPayload
            + (xSwidHeader != null ? " X-SWID: " + xSwidHeader : ""));
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // readRequestBody returns null only when reading throws. An empty body gives "" and is
        // still forwarded to the service.
        if (jsonPayload == null)
        { // Verify payload.
            Log.d(LOG_TAG, "Invalid payload -> response with BAD_REQUEST_400");
            sendPayloadError400(request, response, responseObject);
        }
        else
        {
            // The raw JSON string is passed in the payload position, and the service is left to
            // parse and validate it.
            boolean status =
                getViwiServerService().doRequest(HttpMethod.POST.toString(), pathInfo, parameterMap,
                    null, null, jsonPayload, requestResultHandler, null, null,
                    getServiceVersionFromRequestHeader(request));
            
            if (status)
            {
                // The same 30L wait as in doGet. Here null leads to 503, and any
                // non-ResponseObject value to 500.
                Object requestResultData = requestResultHandler.get(30L);
                if (requestResultData != null)
                {
                    // POST has no raw-data conversion path: a bare object or list from the service
                    // is answered with a generic 500.
                    if (requestResultData instanceof ResponseObject)
                    {
                        responseObject = (ResponseObject)requestResultData;
                        if (null != responseObject.getStatus())
                        {
                            if (responseObject.getStatus().equals(StatusState.OK))
                            {
                                // As in doGet, an OK code sets the HTTP status and is then removed
                                // from the body.
                                if (null != responseObject.getCode())
                                {
                                    response.setStatus(responseObject.getCode());
                                    responseObject.setCode(null);
                                    // The status was just set from the code, so this reads back
                                    // the service's code. Only 201 leads to the Location handling.
                                    if (response.getStatus() == HttpServletResponse.SC_CREATED)
                                    { // 201
                                        String locationHeaderInfo = responseObject.getMessage();
                                        // The "/" test marks the message as a path or URL. For
                                        // example, a message "/items/42" becomes "Location:
                                        // /items/42" and is removed from the body, while a message
                                        // "created" stays in the body and no header is set.
                                        if (null != locationHeaderInfo
                                            && !locationHeaderInfo.isEmpty()
                                            && locationHeaderInfo.contains("/"))
                                        { // message in ResponseObject contains URL for LOCATION
                                          // header
                                            Log.d(LOG_TAG,
                                                "Set LOCATION Header in response: "
                                                    + locationHeaderInfo);
                                            response.setHeader(HttpHeader.LOCATION.toString(),
                                                locationHeaderInfo);
                                            responseObject.setMessage(null); // no message in the
                                                                             // JSON body, only within
                                                                             // the LOCATION header
                                        }
                                        else
                                        {
                                            Log.d(LOG_TAG,
                                                "NO LOCATION Header in response message: "
                                                    + responseObject.getMessage());
                                        }
                                    }
                                }
                                else
                                {
                                    // An OK reply without a code defaults to 200, even for a
                                    // create.
                                    response.setStatus(HttpServletResponse.SC_OK); // 200
                                }
                            }
                            else
                            {
                                // Error replies are mapped as in doGet: no code gives 500,
                                // otherwise the code becomes the HTTP status and stays in the
                                // body.
                                if (null == responseObject.getCode())
                                {
                                    sendInternalServerError500(request, response, responseObject);
                                    return;
                                }
                                else
                                {
                                    response.setStatus(responseObject.getCode());
                                }
                            }
                            sendJsonResponse(request, response, responseObject);
                        }
                        else
                        {
                            sendInternalServerError500(request, response, responseObject);
                        }
                    }
                    else
                    {
                        // Also covers a List result, which doGet would have converted.
                        sendInternalServerError500(request, response, responseObject);
                    }
                }
                else
                {
                    sendServiceUnavailableError503(request, response, responseObject);
                }
            }
            else
            {
                // Unlike doGet, a rejected POST gets 404 straight away, without the second short
                // wait for a service reply.
                sendServiceNotFoundError404(request, response, responseObject);
            }
        }
    }
    
    /**
     * Works like doPost without a body: the path and parameters go to the service, and the
     * returned ResponseObject is mapped to a status. Here doRequest is called before the content
     * type is set, which is harmless because nothing has been written yet.
     */
    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        ResponseObject responseObject = new ResponseObject();
        ViwiRequestResultHandler requestResultHandler = new ViwiRequestResultHandler();
        String pathInfo = request.getPathInfo();
        if (pathInfo == null)
            pathInfo = "";
        Map<String, String[]> parameterMap = request.getParameterMap();
        
        // No payload for delete http method.
        String xSwidHeader = request.getHeader("X-SWID");
        Log.d(LOG_TAG, "MSG VEH VIWI FROM: " + getId(request) + " " + request.getMethod() + " "
            + request.getRequestURL() + (xSwidHeader != null ? " X-SWID: " + xSwidHeader : ""));
        
        // Every payload-related argument is null, because DELETE carries no body.
        boolean status =
            getViwiServerService().doRequest(HttpMethod.DELETE.toString(), pathInfo, parameterMap,
                null, null, null, requestResultHandler, null, null,
                getServiceVersionFromRequestHeader(request));
        
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        if (status)
        {
            Object requestResultData = requestResultHandler.get(30L);
            if (requestResultData != null)
            {
                if (requestResultData instanceof ResponseObject)
                {
                    responseObject = (ResponseObject)requestResultData;
                    if (null != responseObject.getStatus())
                    {
                        if (responseObject.getStatus().equals(StatusState.OK))
                        {
                            // Unlike GET and POST, a code carried by an OK reply is neither used
                            // nor cleared: the status is always 200 and the code stays in the JSON
                            // body.
                            response.setStatus(HttpServletResponse.SC_OK); // 200
                        }
                        else
                        {
                            if (null == responseObject.getCode())
                            {
                                sendInternalServerError500(request, response, responseObject);
                                return;
                            }
                            else
                            {
                                response.setStatus(responseObject.getCode());
                            }
                        }
                        // Reached for OK replies and for error replies that have a code; the other
                        // cases have already returned or sent 500.
                        sendJsonResponse(request, response, responseObject);
                    }
                    else
                    {
                        sendInternalServerError500(request, response, responseObject);
                    }
                }
                else
                {
                    // A non-ResponseObject result, for example a list, is answered with 500.
                    sendInternalServerError500(request, response, responseObject);
                }
            }
            else
            {
                sendServiceUnavailableError503(request, response, responseObject);
            }
        }
        else
        {
            sendServiceNotFoundError404(request, response, responseObject);
        }
    }
    
    /**
     * Matches doPost in structure: the body is read, a body that could not be read is rejected
     * with 400, and the JSON is forwarded. The OK mapping matches doDelete: always 200, with any
     * code left in the body and no Location handling.
     */
    protected void doPut(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        ResponseObject responseObject = new ResponseObject();
        ViwiRequestResultHandler requestResultHandler = new ViwiRequestResultHandler();
        String pathInfo = request.getPathInfo();
        if (pathInfo == null)
            pathInfo = "";
        Map<String, String[]> parameterMap = request.getParameterMap();
        // Read before the payload check and the dispatch, because the body reader can be consumed
        // only once.
        String jsonPayload = readRequestBody(request);
        String xSwidHeader = request.getHeader("X-SWID");
        Log.d(LOG_TAG, "MSG VEH VIWI FROM: " + getId(request) + " " + request.getMethod() + " "
            + request.getRequestURL() + " " + jsonPayload
            + (xSwidHeader != null ? " X-SWID: " + xSwidHeader : ""));
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // Only a read failure leads to this 400. An empty body is forwarded as "".
        if (jsonPayload == null)
        { // Verify payload.
            Log.d(LOG_TAG, "Invalid payload -> response with BAD_REQUEST_400");
            sendPayloadError400(request, response, responseObject);
        }
        else
        {
            boolean status =
                getViwiServerService().doRequest(HttpMethod.PUT.toString(), pathInfo, parameterMap,
                    null, null, jsonPayload, requestResultHandler, null, null,
                    getServiceVersionFromRequestHeader(request));
            if (status)
            {
                Object requestResultData = requestResultHandler.get(30L);
                if (requestResultData != null)
                {
                    if (requestResultData instanceof ResponseObject)
                    {
                        responseObject = (ResponseObject)requestResultData;
                        if (null != responseObject.getStatus())
                        {
                            if (responseObject.getStatus().equals(StatusState.OK))
                            {
                                // A 201 or 204 code in an OK reply is not applied here; the HTTP
                                // status is 200 in every OK case.
                                response.setStatus(HttpServletResponse.SC_OK); // 200
                            }
                            else
                            {
                                if (null == responseObject.getCode())
                                {
                                    sendInternalServerError500(request, response, responseObject);
                                    return;
                                }
                                else
                                {
                                    response.setStatus(responseObject.getCode());
                                }
                            }
                            // Sent for both OK replies and error replies that have a code; the
                            // error paths without a code return through sendInternalServerError500
                            // above.
                            sendJsonResponse(request, response, responseObject);
                        }
                        else
                        {
                            sendInternalServerError500(request, response, responseObject);
                        }
                    }
                    else
                    {
                        sendInternalServerError500(request, response, responseObject);
                    }
                }
                else
                {
                    sendServiceUnavailableError503(request, response, responseObject);
                }
            }
            else
            {
                sendServiceNotFoundError404(request, response, responseObject);
            }
        }
    }
    
    /**
     * Joins the lines as they are read. readLine removes line terminators, so a body
     * "{\n\"a\":1\n}" is forwarded as "{\"a\":1}", and string values that span lines lose their
     * breaks.
     */
    private String readRequestBody(HttpServletRequest request)
    {
        try
        {
            StringBuilder buffer = new StringBuilder();
            BufferedReader reader = request.getReader();
            String line;
            // The loop runs until the reader reports end of stream, so the whole body is buffered
            // in memory before it is forwarded.
            while ((line = reader.readLine()) != null)
            {
                buffer.append(line);
            }
            // An empty body returns "" here, not null, so callers do not treat it as invalid.
            return buffer.toString();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Failed to read the request body from the request: " + e.getMessage());
        }
        // Reached only after an exception; null is the signal doPost and doPut use to reply 400.
        return null;
    }
    
    /**
     * Each sendXxx helper follows the same pattern: it sets the HTTP status, mirrors that status
     * in the body's code, marks the body ERROR, sets a message, and writes it. Any status, message
     * and code the object already carried are overwritten, but its data field is left as it was.
     */
    private void sendInternalServerError500(HttpServletRequest request, HttpServletResponse response,
                                            ResponseObject responseObject)
        throws IOException
    {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // 500
        responseObject.setStatus(StatusState.ERROR);
        responseObject.setMessage("Internal Server Error: Json Converter / Response Type");
        responseObject.setCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // 500
        
        sendJsonResponse(request, response, responseObject);
    }
    
    /**
     * The message is supplied by the caller, either the fixed sort text or the text found under
     * NOT_IMPLEMENTED_ERROR, so the client sees why the parameter was refused.
     */
    private void sendUnimplementedParameterError501(HttpServletRequest request, HttpServletResponse response,
                                                    ResponseObject responseObject, String message)
        throws IOException
    {
        response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED); // 501
        responseObject.setStatus(StatusState.ERROR);
        responseObject.setMessage(message);
        responseObject.setCode(HttpServletResponse.SC_NOT_IMPLEMENTED); // 501
        
        sendJsonResponse(request, response, responseObject);
    }
    
    /**
     * Used when the service accepted a request but no result came back from the handler.
     */
    private void sendServiceUnavailableError503(HttpServletRequest request, HttpServletResponse response,
                                                ResponseObject responseObject)
        throws IOException
    {
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE); // 503
        responseObject.setStatus(StatusState.ERROR);
        responseObject.setMessage("Service Unavailable: No Response Data");
        responseObject.setCode(HttpServletResponse.SC_SERVICE_UNAVAILABLE); // 503
        
        sendJsonResponse(request, response, responseObject);
    }
    
    /**
     * Used when doRequest returns false. The status is 404 even though the message text says "Not
     * Implemented".
     */
    private void sendServiceNotFoundError404(HttpServletRequest request, HttpServletResponse response,
                                             ResponseObject responseObject)
        throws IOException
    {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND); // 404
        responseObject.setStatus(StatusState.ERROR);
        responseObject.setMessage("Not Implemented");
        responseObject.setCode(HttpServletResponse.SC_NOT_FOUND); // 404
        
        sendJsonResponse(request, response, responseObject);
    }
    
    /**
     * Used by doPost and doPut when the body could not be read.
     */
    private void sendPayloadError400(HttpServletRequest request, HttpServletResponse response,
                                     ResponseObject responseObject)
        throws IOException
    {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // 400
        responseObject.setStatus(StatusState.ERROR);
        responseObject.setMessage("Invalid payload");
        responseObject.setCode(HttpServletResponse.SC_BAD_REQUEST); // 400
        
        sendJsonResponse(request, response, responseObject);
    }
    
    /**
     * Writes the JSON through the response writer, so the status and headers must be set before
     * this is called; every caller does that. The logged length counts the bytes of getBytes() on
     * the JSON string.
     */
    private void sendJsonResponse(HttpServletRequest request, HttpServletResponse response,
                                  ResponseObject responseObject)
        throws IOException
    {
        // Serialization happens once here, so a null data field and cleared code or message are
        // handled by the converter.
        String responseJson = mResponseObjectJsonConverter.toJsonString(responseObject);
        response.getWriter().write(responseJson);
        Log.d(LOG_TAG, " MSG VEH VIWI TO: " + getId(request) + " "
            + request.getMethod() + " " + request.getRequestURL() + " msg-length "
            + responseJson.getBytes().length);
    }
    
    /**
     * Builds a log tag of the form "[source/sessionId]". The source is the Referer header, or the
     * User-Agent when Referer is missing. For example, with no Referer, a User-Agent "client" and
     * session "ABC", the tag is "[client/ABC]".
     */
    private String getId(HttpServletRequest request)
    {
        if (request == null)
            return "";
        // getSession() without arguments creates a session when none exists, so logging a request
        // can give the client a new session.
        HttpSession session = request.getSession();
        String refererHeader = request.getHeader(HttpHeader.REFERER.toString());
        String userAgentHeader = request.getHeader(HttpHeader.USER_AGENT.toString());
        
        String connectionHeader = request.getHeader(HttpHeader.CONNECTION.toString());
        
        Log.d(LOG_TAG, " Request HttpHeaders: Version = " + request.getProtocol() + ", Connection = "
            + connectionHeader);
        
        // Whichever header is used, a missing one prints as "null", for example "[null/ABC]".
        if (session == null)
            return "[no id]";
        else
            return "[" + (null != refererHeader ? refererHeader : userAgentHeader) + "/"
                + session.getId() + "]";
    }
    
    /**
     * Lazy lookup by the registered name "viwiServerService". The result is cached in the field,
     * so the service manager is asked only until one lookup succeeds.
     */
    private IViwiServerService getViwiServerService()
    {
        // Called from every request thread without synchronization, so two first requests may both
        // perform the lookup; each stores the result of its own lookup.
        if (mViwiServerService == null)
        {
            mViwiServerService =
                (IViwiServerService)ServiceManager.getSystemServiceInterfaceEx("viwiServerService"); // Service
                                                                                                     // Name
        }
        return mViwiServerService;
    }
    
    /**
     * Reads the mode flag from the configuration singleton on each call rather than caching it, so
     * doHead follows the configuration as it currently stands.
     */
    private static boolean isViwiVersion1_6_0()
    {
        // Defaults to false, so a missing configuration is logged and treated as not 1.6.0.
        boolean isViwiVersion160 = false;
        ViwiSystemConfiguration viwiSystemConfiguration = SystemConfigData.getInstance()
            .getViwiSystemConfiguration();
        if (viwiSystemConfiguration != null)
        {
            isViwiVersion160 = viwiSystemConfiguration.isViwiVersion1_6_0();
        }
        else
        {
            Log.e(LOG_TAG, "getViwiSystemConfiguration() was null");
        }
        return isViwiVersion160;
    }
    
    private String getServiceVersionFromRequestHeader(HttpServletRequest request)
    {
        String acceptValue = request.getHeader("Accept");
        Log.d(LOG_TAG, "Http Request header value of Accept =  " + acceptValue);
        if (null != acceptValue && !acceptValue.isEmpty() && acceptValue.contains("/"))
        {
            // Only the part between the first and second "/" is kept, so parameters or a second
            // media type after another "/" are ignored.
            String serviceNameAndVersion = acceptValue.split("/")[1];
            // Removes every "+json" occurrence, not just a trailing one, before the version is
            // searched for.
            serviceNameAndVersion = serviceNameAndVersion.replace("+json", "");
            // lastIndexOf picks the final ".v". For example, "a.vendor.v3" gives "3" rather than
            // "endor.v3".
            int indexOfVersion = serviceNameAndVersion.lastIndexOf(".v");
            if (indexOfVersion > -1)
            {
                // Skips the two characters ".v". A header ending in ".v" gives an empty string,
                // not null.
                String version = serviceNameAndVersion.substring(indexOfVersion + 2);
                Log.d(LOG_TAG, "The found version of service = " + version);
                return version;
            }
            else
            {
                Log.d(LOG_TAG, serviceNameAndVersion + " does not have version");
            }
        }
        else
        {
            Log.d(LOG_TAG, "Http request does not have header field as 'Accept'");
        }
        // null means no version hint, and it is passed to doRequest as is.
        return null;
    }
    
}
