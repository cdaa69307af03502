/*
 * Pairs each request kind with a Jetty HTTP method; SUBSCRIBE and UNSUBSCRIBE have none, so
 * asHttpMethod returns null for those two.
 */
package coreservices.viwi.client;

import org.eclipse.jetty.http.HttpMethod;

public enum ViwiRequestMethod {

    PUT(HttpMethod.PUT), POST(HttpMethod.POST), GET(HttpMethod.GET), DELETE(HttpMethod.DELETE), SUBSCRIBE(
        null), UNSUBSCRIBE(null), HEAD(HttpMethod.HEAD);

    private HttpMethod mHttpMethod;

    ViwiRequestMethod(HttpMethod httpMethod) {
        mHttpMethod = httpMethod;
    }

    public HttpMethod asHttpMethod() {
        return mHttpMethod;
    }

}
