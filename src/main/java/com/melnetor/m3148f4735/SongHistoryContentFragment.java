/*
 * Shows the station's recent tracks in a ListView: every time the fragment resumes, a background
 * thread fetches "History" through APIManager, parses each entry into a Song, and hands the
 * finished list to the UI thread. The adapter wraps the songs field itself, so that list is
 * cleared and refilled only on the UI thread and is always followed by notifyDataSetChanged. On a
 * null response or malformed JSON the list shown stays as it was.
 */
package com.melnetor.m3148f4735;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    SongHistoryListAdapter songHistoryListAdapter;
    /**
     * The same instance is passed to the adapter, so it must be refilled in place rather than
     * reassigned.
     */
    ArrayList<Song> songs = new ArrayList<>();
    /**
     * Kept from onAttach for runOnUiThread in getHistory.
     */
    Activity activity;
    View view;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return view;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Fetches only once attached to an Activity, since the result is delivered through it.
        if (activity != null) {
            getHistory();
        }
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(view.getContext(), songs);
        ListView lvMain = (ListView) view.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        // A new thread per resume keeps the network call off the main thread.
        new Thread() {
            @Override
            public void run() {
                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();
                if (json != null) {
                    try {
                        JSONArray json_tracks = json.getJSONArray("tracks");
                        // Built apart from songs off the UI thread and swapped in as a whole
                        // afterwards.
                        final ArrayList<Song> tracks = new ArrayList<>();
                        for (int i = 0; i < json_tracks.length(); i++) {
                            JSONObject song = json_tracks.getJSONObject(i);

                            String title;
                            String artist;

                            // Same "Artist - Title" split as the player: splitting at the first "
                            // - " gives artist then title; without it the whole string is the
                            // title.
                            if (!song.getString("title").contains(" - ")) {
                                title = song.getString("title");
                                artist = "";
                            } else {
                                String [] separated = song.getString("title").split(" - ", 2);
                                title = separated[1];
                                artist = separated[0];
                            }

                            // Artwork URLs are kept only in live mode; the other Song fields are
                            // left empty.
                            if (config.getLive()) {
                                tracks.add(new Song(title, artist, song.getString("artwork_url"), "", ""));
                            } else {
                                tracks.add(new Song(title, artist, "", "", ""));
                            }

                        }

                        // The list the ListView reads is changed only on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                songs.clear();
                                songs.addAll(tracks);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        // Malformed JSON is logged and the list shown stays unchanged.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
