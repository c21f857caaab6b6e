/*
 * Plain mutable holder for three tag strings; any field not assigned stays null.
 */
package id.pritafen.laguminangoffline;

/**
 * Tags of a track: artist, album and year.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
