/*
 * Fetches JSON from one of three HTTP endpoints, picked by a type string, reads the whole response
 * body and parses it into a JSONObject; ConfigSingleton supplies the history and status URLs.
 */
package com.melnetor.m3148f4735;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class APIManager {

    private static final String CONFIG_API = "https://public.radio.co/apps/YOUR_APP_ID/config";

    public static JSONObject getDataFromServer(String data_type){
        JSONObject object = null;
        try{
            ConfigSingleton config = ConfigSingleton.getInstance();
            URL url;
            if ("History".equals(data_type)){
                url = new URL(config.getHistoryURL());
            }
            else if ("Config".equals(data_type)){
                url = new URL(System.getProperty("radioco.config.url", CONFIG_API));
            }
            else {
                // Any other value, null included, falls through to the status URL.
                url = new URL(config.getStatusURL());
            }
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", "Radio.co Android App");
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder json = new StringBuilder(1024);
            String tmp;
            while ((tmp = reader.readLine()) != null)
                json.append(tmp).append("\n");
            reader.close();

            object = new JSONObject(json.toString());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    return object;
    }
}
