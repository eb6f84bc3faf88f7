/*
 * Feeds a list view from a list of songs, making or reusing one row per position and filling its
 * title, artist, time and thumbnail. getView reads each song through getSong and getItem, then
 * passes the small image address, the row's image view and a default drawable to an image loader.
 */
package com.melnetor.m3148f4735;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;
    public ImageLoader imageLoader;
    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        // Stores the caller's list reference, not a copy, so the count and items follow whatever
        // that list holds.
        objects = songs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new ImageLoader();
        imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids shift when songs are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is, and its fields are overwritten below.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        if (position < getCount()) {
            Song song = getSong(position);
            if (song != null) {
                ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(song.time);
                imageLoader.DisplayImage(song.imageUrl, (ImageView)view.findViewById(R.id.songImage), R.drawable.avatar);
            }
        }
        return view;
    }

    Song getSong(int position) {
        return ((Song) getItem(position));
    }
}
