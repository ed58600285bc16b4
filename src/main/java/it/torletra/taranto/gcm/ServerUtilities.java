package it.torletra.taranto.gcm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

import it.torletra.taranto.utils.JSONParser;

/** Invio dei dati di registrazione al server dell'app. */
public final class ServerUtilities {

	private ServerUtilities() {
	}

	/** POST dei parametri come form; una risposta non 2xx o un errore di rete lanciano IOException. */
	public static void post(String endpoint, List<NameValuePair> params) throws IOException {
		byte[] body = JSONParser.encode(params).getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(body.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300)
				throw new IOException("Post fallito con codice " + status);
		} finally {
			conn.disconnect();
		}
	}
}
