package com.ralrolor.whereiamsend_app.userdatabase;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The application: talks to the server's endpoints in ConfigData. Each call posts its values as
 * form fields and returns the HTTP status.
 */
public class DBController extends Application {

	static final String TAG= "DBCONTROLLER-----";

	/** Asks whether idCode exists; the answer, a row such as ["5","Bob","2"], goes to dbResult[0]. */
	public int existUser(Context context, String idCode, String[] dbResult) {

		return post(ConfigData.SERVER_EXISTUSER, dbResult, "idCode", idCode);
	}

	/** Registers name and figureType under idCode; 202 means inserted. */
	public int registerAvatar(Context context, String idCode, String name, int figureType) {

		return post(ConfigData.SERVER_REGISTERAVATAR, null, "idCode", idCode, "name", name, "figureType", String.valueOf(figureType));
	}

	public int sendPosition(Context context, String idCode, double lat, double lon) {

		return post(ConfigData.SERVER_SENDPOSITION, null, "idCode", idCode, "lat", String.valueOf(lat), "lon", String.valueOf(lon));
	}

	/**
	 * A request that does not reach the server is tried again up to MAX_ATTEMPTS times, waiting
	 * BACKOFF_MILLI_SECONDS and doubling. Then 503 is returned, which every caller takes as failure.
	 */
	int post(String url, String[] answer, String... fields) {

		long backoff= ConfigData.BACKOFF_MILLI_SECONDS;

		for (int attempt= 1; attempt <= ConfigData.MAX_ATTEMPTS; attempt++) {

			HttpURLConnection con= null;

			try {
				StringBuilder form= new StringBuilder();
				for (int i= 0; i < fields.length; i+= 2) {
					if (i > 0) form.append('&');
					form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
				}

				con= (HttpURLConnection) new URL(url).openConnection();
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");

				OutputStream out= con.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();

				int status= con.getResponseCode();

				if ((answer != null) && (status < 400)) {
					BufferedReader reader= new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
					StringBuilder body= new StringBuilder();
					for (String line; (line= reader.readLine()) != null; ) body.append(line);
					reader.close();
					answer[0]= body.toString().trim();
				}
				return status;

			} catch (IOException e) {
				Log.e(TAG, url + ", Versuch " + attempt + ": " + e);
			} finally {
				if (con != null) con.disconnect();
			}

			if (attempt < ConfigData.MAX_ATTEMPTS) {
				try { Thread.sleep(backoff); } catch (InterruptedException e) { break; }
				backoff*= 2;
			}
		}
		return HttpURLConnection.HTTP_UNAVAILABLE;
	}
}
