package com.peltara.costabravacentre.common;

import android.content.Context;

import com.peltara.costabravacentre.object.CBConstant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a form to the backend and reads its JSON reply.
 */
public class RestJsonClient {

	/**
	 * Posts the parameters as a form to CBConstant.qSERVER + path. Any failure (no connection, a
	 * timeout, a reply that is not JSON) answers {"exception": message}. The two flags are kept
	 * as the callers pass them; nothing depends on them.
	 */
	public static JSONObject connectPost(Context context, String path, List<NameValuePair> nameValuePairs, boolean flag1, boolean flag2) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : nameValuePairs) {
				if (form.length() > 0)
					form.append('&');
				// Null values are sent empty. For example, name "Jo Ann" and a null city give
				// name=Jo+Ann&city=.
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(CBConstant.qSERVER + path).openConnection();
			connection.setConnectTimeout(CBConstant.TIMEOUT_CONNECTION);
			connection.setReadTimeout(CBConstant.TIMEOUT_SOCKET);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body is built in full first, because the fixed length must equal the bytes
			// written.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			// Replies of 400 and above are read from the error stream, and their body is still
			// parsed as JSON.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			// A null stream leaves the reply empty. That does not parse as JSON, so it ends as
			// {"exception": ...}.
			while (in != null && (length = in.read(buffer)) > 0)
				reply.write(buffer, 0, length);
			if (in != null)
				in.close();
			return new JSONObject(reply.toString("UTF-8"));
		} catch (Exception e) {
			JSONObject failure = new JSONObject();
			try {
				failure.put("exception", e.getMessage() != null ? e.getMessage() : e.toString());
			} catch (JSONException je) {
			}
			return failure;
		} finally {
			// Runs after a reply and after a failure alike.
			if (connection != null)
				connection.disconnect();
		}
	}
}
