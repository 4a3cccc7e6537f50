/*
 * Immutable value for one parsed HTTP request: the method, raw and resolved path, query and header
 * maps, body bytes and client IP. It has getters for the method and the client IP. equals,
 * hashCode and toString cover all seven fields.
 */
package app.server;

import java.util.Arrays;
import java.util.Map;

import checks.ArgChecks;
import util.HashUtils;

public final class HttpRequest {
    public final String method;
    public final String rawPath;
    public final String path;
    public final Map<String, String> query;
    public final Map<String, String> headers;
    public final byte[] body;
    public final String clientIp;

    /**
     * Only rawPath and path are null-checked. The maps and the body array are stored as passed,
     * not copied, so later changes to them show through this object.
     */
    public HttpRequest(String method, String rawPath, String path, Map<String, String> query, Map<String, String> headers, byte[] body, String clientIp) {
        ArgChecks.checkNotNullParameter(rawPath, "rawPath");
        ArgChecks.checkNotNullParameter(path, "path");
        this.method = method;
        this.rawPath = rawPath;
        this.path = path;
        this.query = query;
        this.headers = headers;
        this.body = body;
        this.clientIp = clientIp;
    }

    public final String getClientIp() {
        return this.clientIp;
    }

    public final String getMethod() {
        return this.method;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HttpRequest)) {
            return false;
        }
        HttpRequest o = (HttpRequest) other;
        return ArgChecks.areEqual(this.method, o.method)
            && ArgChecks.areEqual(this.rawPath, o.rawPath)
            && ArgChecks.areEqual(this.path, o.path)
            && ArgChecks.areEqual(this.query, o.query)
            && ArgChecks.areEqual(this.headers, o.headers)
            && ArgChecks.areEqual(this.body, o.body)
            && ArgChecks.areEqual(this.clientIp, o.clientIp);
    }

    @Override
    public final int hashCode() {
        // method, query, headers and clientIp are dereferenced here, so they must be non-null for
        // the request to be hashed.
        int result = this.method.hashCode() * 31;
        result = HashUtils.combine(this.rawPath, result, 31);
        result = HashUtils.combine(this.path, result, 31);
        // A Map's hashCode depends on its entries, and the body goes through Arrays.hashCode, so
        // bodies with equal byte contents hash alike.
        result = (this.query.hashCode() + result) * 31;
        result = (this.headers.hashCode() + result) * 31;
        result = (Arrays.hashCode(this.body) + result) * 31;
        return this.clientIp.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "HttpRequest(method=" + this.method + ", rawPath=" + this.rawPath + ", path=" + this.path + ", query=" + this.query + ", headers=" + this.headers + ", body=" + Arrays.toString(this.body) + ", clientIp=" + this.clientIp + ")";
    }
}
