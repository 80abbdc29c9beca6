package de.tordevo.rocket.model.api.base;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Diese Klasse beschreibt einen Request, der JSON liefert.
 * Der einzige Unterschied ist hier das man die Priorität des Requests festsetzen kann.
 */
public class PrioritizedJsonRequest extends JsonObjectRequest {

    /**
     * Defaults to NORMAL. Volley orders the queue when a request is added, so setPriority has to
     * run before queueing.
     */
    private Request.Priority priority = Request.Priority.NORMAL;

    public PrioritizedJsonRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Request.Priority getPriority() {
        return priority;
    }

    public void setPriority(Request.Priority priority) {
        this.priority = priority;
    }
}
