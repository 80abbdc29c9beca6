/*
 * Sends a string body as UTF-8 XML through Volley's string request, so the listener still receives
 * the response as a String.
 */
package de.tordevo.rocket.model.api.base;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class XmlRequest extends StringRequest {

    public String body;

    public XmlRequest(int method, String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        // The body is encoded again on every call and must be non-null; for example "<a/>" yields
        // four bytes.
        return body.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns a fresh map that holds only this one header.
        Map<String, String> headers = new HashMap<>();
        headers.put("Mime-Type", "application/xml; charset=UTF-8");
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/xml;";
    }
}
