/*
 * Plain holder for one song's title, artist, time text and two image addresses, set once by the
 * constructor.
 */
package com.melnetor.m3148f4735;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song (String _title, String _artist, String _image, String _bigImage, String _time) {
        title = _title;
        artist = _artist;
        time = _time;
        imageUrl = _image;
        bigImageUrl = _bigImage;
    }
}
