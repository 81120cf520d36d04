package com.calsatix.nnmclient;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads one page of the tracker: the saved mirror ("mirrorName") + accessMethod + query. With
 * "useProxy" on and a server saved ("serverLink", the eight parts that BottomSheetSettings
 * writes), the address goes URL-encoded through that server: prefixHttps + hostWebLink + action +
 * actionPrefix, the address, then endLink. The cookie string is sent and what the server sets is
 * kept in it.
 */
public class LoadData {
    private final SharedPreferences sharedPrefs;
    private String accessMethod = "", query = "", cookieStr = "", proxyUrl = "";

    public LoadData(Context context) {
        sharedPrefs = context.getSharedPreferences("nnmcli", Context.MODE_PRIVATE);
    }

    public void setAccessMethod(String accessMethod) {
        this.accessMethod = accessMethod;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setCookieStr(String cookieStr) {
        this.cookieStr = cookieStr;
    }

    public String getCookieStr() {
        return cookieStr;
    }

    /**
     * The server's part before the encoded address, or "" when the page is loaded directly.
     */
    public String getProxyUrl() {
        return proxyUrl;
    }

    public String run() throws IOException {
        String mirrorName = sharedPrefs.getString("mirrorName", "");
        if (mirrorName.isEmpty()) throw new IOException("No mirror is saved");
        String url = mirrorName + accessMethod + query;
        String serverLink = sharedPrefs.getString("serverLink", "");
        proxyUrl = "";
        if (sharedPrefs.getBoolean("useProxy", false) && !serverLink.isEmpty()) {
            String[] server = new Gson().fromJson(serverLink, String[].class);
            proxyUrl = server[0] + server[1] + server[2] + server[3];
            url = proxyUrl + URLEncoder.encode(url, "UTF-8") + server[6];
        }
        Request.Builder request = new Request.Builder().url(url);
        if (!cookieStr.isEmpty()) request.header("Cookie", cookieStr);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
            // Each Set-Cookie's name=value (its attributes dropped) replaces the same name.
            List<String> pairs = new ArrayList<>(Arrays.asList(cookieStr.split(";")));
            for (String setCookie : response.headers("Set-Cookie")) pairs.add(setCookie.split(";")[0]);
            Map<String, String> cookies = new LinkedHashMap<>();
            for (String pair : pairs) {
                int eq = pair.indexOf('=');
                if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
            StringBuilder cookieLine = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                if (cookieLine.length() > 0) cookieLine.append("; ");
                cookieLine.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            cookieStr = cookieLine.toString();
            return response.body().string();
        }
    }
}
