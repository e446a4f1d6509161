package com.zenvovan.onlineradioplayer;

/**
 * Mutable holder for title, artist and album. All three start as empty strings, and Reset puts
 * them back to that state.
 */
public class TrackInfo
{
	private String __TrackTitle = "";
	private String __TrackArtist = "";
	private String __TrackAlbum = "";
	
	public String getTrackAlbum()
	{
		return __TrackAlbum;
	}
	public void setTrackAlbum(String trackAlbum)
	{
		__TrackAlbum = trackAlbum;
	}
	public String getTrackArtist()
	{
		return __TrackArtist;
	}
	public void setTrackArtist(String trackArtist)
	{
		__TrackArtist = trackArtist;
	}
	public String getTrackTitle()
	{
		return __TrackTitle;
	}
	public void setTrackTitle(String trackTitle)
	{
		__TrackTitle = trackTitle;
	}
	public void Reset()
	{
		__TrackTitle = "";
		__TrackArtist = "";
		__TrackAlbum = "";
	}
}
