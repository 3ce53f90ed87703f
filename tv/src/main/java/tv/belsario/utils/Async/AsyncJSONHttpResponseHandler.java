package tv.belsario.utils.Async;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;

/**
 * Parses the body as JSON and answers with the form it has: an object, an array, or (for any other
 * body, including an empty one) the text. A failure with no body comes as an object failure with a
 * null object. Every form does nothing unless overridden.
 */
public class AsyncJSONHttpResponseHandler extends AsyncHttpResponseHandler {

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String text = new String(responseBody, StandardCharsets.UTF_8);
        Object json = parse(text);
        if (json instanceof JSONObject) {
            onSuccess(statusCode, headers, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            onSuccess(statusCode, headers, (JSONArray) json);
        } else {
            onSuccess(statusCode, headers, text);
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        String text = new String(responseBody, StandardCharsets.UTF_8);
        Object json = parse(text);
        if (json instanceof JSONArray) {
            onFailure(statusCode, headers, error, (JSONArray) json);
        } else if (json instanceof JSONObject || text.isEmpty()) {
            onFailure(statusCode, headers, error, (JSONObject) json);
        } else {
            onFailure(statusCode, headers, text, error);
        }
    }

    private static Object parse(String text) {
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
    }

    public void onSuccess(int statusCode, Header[] headers, String responseString) {
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
    }

    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    }
}
