package de.tordevo.rocket.model.api.base;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.tordevo.rocket.model.backend.stream.StreamRequest;
import de.tordevo.rocket.model.util.AppLog;

/**
 * TODO: abklären ob der parserNetworkResponse auch manchmal String Bytes,
 * manchmal byte[] bodys und manchmal byte[] downloads erhaltet.
 */
public class ByteArrayRequest extends Request<byte[]> {

    /**
     * Called with every successful response without a null check, so it must not be null.
     */
    private final Response.Listener<byte[]> listener;

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the byte[] at
     * @param listener      Listener to receive the byte[]
     * @param errorListener Error listener, or null to ignore errors
     */
    public ByteArrayRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // Caching is off, so every call goes to the network and nothing is stored.
        setShouldCache(false); // TODO evtl. cachen verwenden wenn möglich (bei overviews)
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        AppLog.debug("deliverResponse response: " + response);
        listener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        AppLog.debug("parseNetworkResponse response: " + response);
        // Logging only. The stream is never read; the delivered bytes always come from
        // response.data.
        if (response instanceof StreamRequest) {
            AppLog.debug("parseNetworkResponse ins: " + ((StreamRequest) response).stream);
        }
        // Raw bytes are passed on unparsed. The cache entry is built from the headers, but it is
        // not stored while caching is off.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
