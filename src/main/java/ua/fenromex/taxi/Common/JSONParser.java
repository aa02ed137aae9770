/*
 * Fetches a URL with a GET request under the AppPrefs timeouts and returns the whole response body
 * as text, with each line ending in a newline, after logging it.
 */
package ua.fenromex.taxi.Common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JSONParser
{
	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";

	public String getJSONFromUrl(String urlString)
	{
		// Reset first so that any failure, caught and logged below, returns an empty string; json
		// is static, so every instance shares it.
		json = "";
		try {
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(AppPrefs.READ_TIMEOUT);
			urlConnection.connect();
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
			json = sb.toString();
			Logs.m("[OSRM API] ROUTE: " + json);
		} catch (Exception e) {
			Logs.m(e.toString());
		}
		return json;
	}
}
