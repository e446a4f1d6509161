/*
 * Plays an MPEG audio network stream on Android using two worker threads. Play starts a receiving
 * thread that opens the URL and reads the body one byte at a time. That thread strips ICY metadata
 * blocks into a key/value map, finds MPEG frame sync words and appends complete frames to a shared
 * synchronized list. Once more than BUFFER_FRAMES_SIZE frames are queued, it starts a decoder
 * thread that feeds frames to a MediaCodec and writes the PCM output to an AudioTrack, pausing
 * when the queue runs low. Both threads report through the listener lists, and their fatal paths
 * end in StopPlayback, which interrupts both threads, releases codec and track and calls Reset.
 */
package com.zenvovan.networkaudioplayer;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.zenvovan.mpeg.MPEGAudioFrame;
import com.zenvovan.mpeg.MPEGAudioFrameHeader;
import com.zenvovan.onlineradioplayer.BinaryParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkAudioPlayer
{
	private final String LOG_TAG = "NAP";
	
	/**
	 * The listener lists are iterated by the Call methods on whichever thread triggers them, often
	 * the receiving or decoder thread rather than the thread that registered the listener.
	 */
	ArrayList< OnPlaybackComplete > OnPlaybackComplete_Listeners = new ArrayList< OnPlaybackComplete >();
	ArrayList< OnStateChange > OnStateChange_Listeners = new ArrayList< OnStateChange >();
	ArrayList< OnMetadataUpdate > OnMetadataUpdate_Listeners = new ArrayList< OnMetadataUpdate >();
	
	/**
	 * Kept so StartDecoder can apply it to the AudioTrack it creates later; Reset does not clear
	 * it.
	 */
	private float				_Volume;		
	/**
	 * Frame queue shared by the receiving thread, which appends at the end, and the decoder
	 * thread, which reads and removes index 0. It is a synchronized list, and compound steps such
	 * as size-then-get also lock it explicitly.
	 */
	private List< MPEGAudioFrame >	_StreamSamlesList;
	
	private boolean _ProcessIcyMetadata;
	private boolean _isPlaying;
	private boolean _isBuffering;
	private boolean _isConnecting;
	private boolean _isError;
	private boolean _HasMetadata;

	

	private URL	_streamUrl;
	private InputStream		stream;
	private URLConnection 	con;
	private AudioTrack 		_LocalAudioTrack;
	
	/**
	 * Total counters are cleared only by Reset, while the Session counters are also cleared on
	 * every Connect, so Session counts restart after a reconnect.
	 */
	private long	TotalAudioFramesRecived;
	private long	TotalBytesReaded;
	private long	SessionAudioFramesRecived;
	private long	SessionBytesReaded;
	private String	_MIMEType;
	/**
	 * _StreamMetaData holds the last parsed metadata block plus the response headers; icyheaders
	 * is filled in Connect and merged into each parse.
	 */
	private Map< String, String > _StreamMetaData;
	private Map< String, String > icyheaders;

	
	/**
	 * Set when the decoder thread is created, so the receiving thread starts it at most once per
	 * Reset.
	 */
	private boolean _DecoderStarted;
	
	/**
	 * The buffer arrays are used only below Lollipop; newer levels ask the codec for a buffer per
	 * index.
	 */
	private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;
    
    private MediaCodec codec;
    protected int inputBufIndex;
    
    private Thread DecoderThread, PlayThread;
    
    
    /**
     * Queue thresholds in frames. The decoder starts when the queue exceeds 200 and rebuffers when
     * it falls to 100 or less. The receiver waits once the queue reaches 1500, until the decoder
     * drains it to 200.
     */
    private static int BUFFER_FRAMES_SIZE = 200; 
    private static int MIN_BUFFER_FRAMES_SIZE = 100; 
    private static int MAX_BUFFER_FRAMES_SIZE = 1500;
    
    /**
     * Returns every playback and parser field to its starting state and allocates a new frame
     * queue and metadata map. The URL, volume and listeners are kept, and stream and con are left
     * as they are. Called from the constructor, initStop, setStreamUrl and release.
     */
    private void Reset() 
    {
    	_ProcessIcyMetadata = false;
		_isPlaying =  false; 
		_isBuffering = false;
		_isError = false;
		_HasMetadata = false;
		_isConnecting = false;
		
		_StreamSamlesList = Collections.synchronizedList( new ArrayList< MPEGAudioFrame >() );
		_StreamMetaData = Collections.synchronizedMap( new HashMap< String, String >() );
		
    	_LocalAudioTrack = null;
		TotalAudioFramesRecived = 0;
		TotalBytesReaded = 0;
		SessionAudioFramesRecived = 0;
		SessionBytesReaded = 0;
		_MIMEType = "";
		_DecoderStarted = false;
		codecInputBuffers = null;
	    codecOutputBuffers = null;
	    codec = null;
	    inputBufIndex = 0;
	    DecoderThread = null;
	    PlayThread = null;
	    
	    metaData = new StringBuilder();
        // Starts at -4 so that the four header bytes of the next frame do not count as skipped
        // bytes.
        BytesAfterPrevFrame =  -4;
        metaDataCount = 0;
        metaDataLength = 0; 
        FrameBytesCount = 0;
        FrameDataLength = 0;
        NetworkReadTryCount = 0;
        metaDataOffset = 0;
        icyheaders = null;
        inData = false;
        inFrameRead = false;
        
        FrameDataBuffer = null;
        NewHeader = null;
        NewFrame = null;
        
        Arrays.fill( FrameHeaderArray, (byte) 0 );
        Arrays.fill( SkpedBytes, (byte) 0 );
    }
    
	//**************** Methods ********************************
    public NetworkAudioPlayer( URL StreamUrl )
    {
    	Reset();
    	_streamUrl = StreamUrl;
    }
    
    public void setMetadataUpdateListener( OnMetadataUpdate listener ) {
    	OnMetadataUpdate_Listeners.add( listener );
    }
    
    public void setPlaybackCompleteListener( OnPlaybackComplete listener ) {
    	OnPlaybackComplete_Listeners.add( listener );
    }
    
    public void setStateChangeListener( OnStateChange listener ) {
    	OnStateChange_Listeners.add( listener );
    }
    
    private void CallOnMetadataUpdate() {
    	for ( OnMetadataUpdate ou : OnMetadataUpdate_Listeners ) {
    		ou.MetadataUpdate( this.getName(), this.getTitle(), this.getArtist() );
    	}
    }
    
    /**
     * error is true when playback ended on its own, through a failure or end of stream, and false
     * for a Stop call; error_code is one of the ERROR_ constants.
     */
    private void CallOnPlaybackComplete( boolean error, int error_code ) {
    	for ( OnPlaybackComplete ou : OnPlaybackComplete_Listeners ) {
    		ou.PlaybackComplete( error, error_code );
    	}
    }
    
    private void CallStateChangeListener() {
    	for ( OnStateChange ou : OnStateChange_Listeners ) {
    		ou.StateChange(_isConnecting, _isBuffering, _isPlaying, _isError );
    	}
    }
    
    /**
     * Codes delivered to OnPlaybackComplete and returned by Connect.
     */
    public static final int ERROR_NO_ERROR = 0;
	public static final int ERROR_HOST_IS_UNREACHABLE = 1;
	public static final int ERROR_UNSUPORTED_STREAM_FORMAT = 2;
	public static final int ERROR_IO_STREAM_ERROR = 3;
	public static final int ERROR_CONNECTION_LOST = 4;
	public static final int ERROR_DECODER_ERROR = 5;
	public static final int ERROR_ICY_META_OFFSET_ERROR = 6;
	public static final int ERROR_DECODER_EOS = 7;
	
    @SuppressLint("NewApi")
	public int setVolume( float value ) {
    	_Volume = value;
		int res = 0;
        if (_LocalAudioTrack != null) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) { 
            	res = _LocalAudioTrack.setStereoVolume(value, value);
            }
            else {
            	res = _LocalAudioTrack.setVolume(value);
            }
        }
        return res;
	}
    
    /**
     * Stops or resets, then drops the frame queue and metadata map. Play itself does not call
     * Reset, so after release the queue stays null until setStreamUrl or another Reset runs.
     */
    public void release()
    {
    	if ( _isPlaying ) {
    		Stop(); // Reset() call in Stop;
    	}
    	else {
    		Reset();
    	}
    	_StreamSamlesList = null;
    	_StreamMetaData = null;
    }
    
    public void setProcessIcyMetadata( boolean ProcessIcyMetadata ) {
    	_ProcessIcyMetadata = ProcessIcyMetadata;
    }
    
    public boolean getProcessIcyMetadata() {
    	return _ProcessIcyMetadata; 
    }
    
    /**
     * Takes the StreamTitle text before the first '-', trimmed, so 'Artist - Song' gives 'Artist'.
     * Without a '-', indexOf returns -1 and substring(0, -1) throws, so the result is empty.
     */
    public String getArtist() {
    	if ( _ProcessIcyMetadata ) {
    		String Artist = "";
    		Map< String, String > Metadata = getMetadata();
    		if ( !Metadata.containsKey( "StreamTitle" ) ) {
				return Artist;
			}
    		try {
				String Text = Metadata.get( "StreamTitle" );
    			int frst = Text.indexOf( "-" );
    			Artist = Text.substring( 0, frst ).trim();
			} catch (StringIndexOutOfBoundsException e) {
				// no "-" separator in the title
			}
    		return Artist;
		}
    	return "";
    }
    
    /**
     * Takes the text after the first '-', so 'Artist - Song' gives 'Song'. Without a '-', indexOf
     * is -1 and substring(0) returns the whole title.
     */
    public String getTitle() {
    	if ( _ProcessIcyMetadata ) {
    		String Title = "";
        	Map< String, String > Metadata = getMetadata();
    		if ( !Metadata.containsKey( "StreamTitle" ) ) {
				return Title;
			}
    		try {
				String Text = Metadata.get( "StreamTitle" );
				int frst = Text.indexOf( "-" );
	    		Title = Text.substring( frst + 1 ).trim();
			} catch (Exception e) {
				// fall back to an empty title
			}
    		return Title;
    	}
    	return "";
    }
    
    /**
     * The metadata pattern in parseMetadata only accepts letter-only keys, so icy-name can only
     * come from the response headers that parseMetadata copies in.
     */
    public String getName() {
    	if ( _ProcessIcyMetadata ) {
    		String Name = "";
    		Map< String, String > Metadata = getMetadata();
    		if ( !Metadata.containsKey( "icy-name" ) ) {
				return Name;
			}
    		try {
				String Text = Metadata.get( "icy-name" );
    			Name = Text.trim();
			} catch (StringIndexOutOfBoundsException e) {
				// fall back to an empty name
			}
    		return Name;
    	}
    	return "";
    }
    
    /**
     * Same lookup as getName.
     */
    public String getStation() {
    	if ( _ProcessIcyMetadata ) {
    		String Name = "";
    		Map< String, String > Metadata = getMetadata();
    		if ( !Metadata.containsKey( "icy-name" ) ) {
				return Name;
			}
    		try {
				String Text = Metadata.get( "icy-name" );
    			Name = Text.trim();
			} catch (StringIndexOutOfBoundsException e) {
				// fall back to an empty name
			}
    		return Name;
    	}
    	return "";
    }
    
    /**
     * Returns a copy so callers can read it while the receiving thread replaces the contents. When
     * processing is off or the map is gone, _HasMetadata is cleared and an empty map is returned.
     * The result is also empty before the first metadata block arrives.
     */
    public Map<String, String> getMetadata() { 
    	if ( _StreamMetaData == null  || !_ProcessIcyMetadata ) {
    		_HasMetadata = false;
    	}
    	if ( !_HasMetadata  ) {
    		return new HashMap<String, String>();
    	}
    	else {
    		synchronized (_StreamMetaData) {
    			return new HashMap<String, String>( _StreamMetaData );
    		}
    	}
    	
    }
    
	/**
	 * Stops the track before relaxResources releases it, then clears all state.
	 */
	private void initStop() throws IOException {
		try {
			if ( _LocalAudioTrack != null ) {
				_LocalAudioTrack.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		// The decoder thread may not have released them yet, and Reset drops the references.
		relaxResources(true);
		Reset();
		
	}
	
	/**
	 * Common exit for user stops and internal failures. Interrupting first makes both worker loops
	 * leave at their next check, and closing the stream unblocks a pending read. Reset runs before
	 * the listeners are called, so state listeners see every flag cleared; a failure reaches them
	 * only through the flag and code of PlaybackComplete. When called from the receiving thread,
	 * it interrupts that thread itself, and that thread's later checks then treat the session as
	 * stopped.
	 */
	private void StopPlayback( boolean ucall, int Error ) {
		if ( PlayThread != null  ) {
			PlayThread.interrupt();
		}
		if ( DecoderThread != null ) {
			DecoderThread.interrupt();
		}
		if ( stream != null ) {
			try { stream.close(); } catch (IOException e) { }
		}
		
		try { initStop(); } catch (Exception e) { e.printStackTrace(); }
		PlayThread = null;
		DecoderThread = null;
		
		CallStateChangeListener();
		CallOnPlaybackComplete( ucall, Error );
	}
	
	/**
	 * Reports to OnPlaybackComplete with error false and ERROR_NO_ERROR.
	 */
	public void Stop() {
		StopPlayback( false, ERROR_NO_ERROR );
	}
	
	/**
	 * With true, it also clears connecting and buffering and notifies. In every case it clears
	 * _HasMetadata and closes and forgets the current connection. Connect calls it with false
	 * before opening a new connection.
	 */
	private void updateState(Boolean isThreadRun) {
		if (isThreadRun) {
			_isConnecting = false; 
			_isBuffering = false;
			CallStateChangeListener();
		}
		_HasMetadata = false;
		
		if (stream != null) {
			try { 
				stream.close(); 
				} catch (Exception e) { 
				}
			finally {
				stream = null;
			}
		}
		con = null;
		stream = null;
	}
	
	/**
	 * Resets the per-connection parser state and session counters so a new connection starts ICY
	 * counting and frame sync from the start of its body. Queued frames and total counters are
	 * kept.
	 */
	private void initConncetionVariables() {
		metaData = new StringBuilder();
        BytesAfterPrevFrame =  -4;
        metaDataCount = 0;
        metaDataLength = 0; 
        FrameBytesCount = 0;
        FrameDataLength = 0;
        NetworkReadTryCount = 0;
        metaDataOffset = 0;
        icyheaders = null;
        inData = false;
        inFrameRead = false;
        _HasMetadata = false;
        
        FrameDataBuffer = null;
        NewHeader = null;
        NewFrame = null;
        
        SessionAudioFramesRecived = 0;
        SessionBytesReaded = 0;
        
        Arrays.fill( FrameHeaderArray, (byte) 0 );
        Arrays.fill( SkpedBytes, (byte) 0 );
	}
	
	/**
	 * Returns ERROR_NO_ERROR also when interrupted, so callers must check the interrupt flag
	 * themselves. On a reconnect (isReconnect), a failure does not notify listeners, and
	 * _HasMetadata is set so the previous metadata keeps being reported.
	 */
	private int Connect( Boolean isReconnect ) throws IOException, InterruptedException {
		Boolean ucall = false;
		if (isReconnect) {
			Log.d( LOG_TAG, "Reconnecting to " + _streamUrl.toString() );
		} else {
			Log.d( LOG_TAG, "Connecting to "+_streamUrl.toString() );
		}
		updateState(ucall);
		if ( Thread.currentThread().isInterrupted() ) {
			if (stream != null)
				stream.close();
			return ERROR_NO_ERROR;
		}
		// During a reconnect after end-of-stream reads the flag is already set, so listeners are
		// not notified again.
		if (!_isConnecting) {
			_isConnecting = true; 
			_isBuffering = true;
			CallStateChangeListener(); 
		}
		initConncetionVariables();
		if ( !Thread.currentThread().isInterrupted() && !ucall ) {
			if (isReconnect) {_HasMetadata = true;} 
			
	        try {
	        	con = _streamUrl.openConnection();
	        	if ( _ProcessIcyMetadata ) {
	           		 // Asks an ICY server to interleave metadata blocks into the audio body.
	           		 con.setRequestProperty( "Icy-MetaData", "1" );
	        	}
           		con.setRequestProperty("Connection", "close");
           		con.setRequestProperty("Connection", "Keep-Alive");
           		// The connect timeout is 10 seconds; no read timeout is set here.
           		con.setConnectTimeout(10000);
            	con.connect();
            	stream = con.getInputStream();
	        } catch (Exception e) {
				// An interruption while connecting is not an error; it leads to the quiet
				// ERROR_NO_ERROR return below.
				if (Thread.currentThread().isInterrupted() && !ucall ) { 
					ucall = true;
				}
				else {
					if ( e.getClass() == InterruptedException.class || e.getClass() == InterruptedIOException.class) { 
						ucall = true;
					}
					else {
						e.printStackTrace();
						// On a reconnect, _isConnecting stays true after a failure. The decoder
						// then skips its low-buffer wait, and its finally block does not stop
						// playback while the receiving thread retries.
						if ( !isReconnect ) {
							_isConnecting = false;
							CallStateChangeListener();
						}
						return ERROR_HOST_IS_UNREACHABLE;
					}
				}
			}
	        _isConnecting = false;
	        CallStateChangeListener();
	        
	        if ( Thread.currentThread().isInterrupted() || ucall ) {
	        	 if (stream != null)
	                 stream.close();
	            return ERROR_NO_ERROR;
	        }
	        	
	        Log.d( LOG_TAG, "Preparing stream." );
			
			Map<String,List<String>> headers = con.getHeaderFields();
			
			icyheaders = new HashMap<String, String>();
			if ( headers.containsKey( "Content-Type" ) ) {
				_MIMEType = headers.get("Content-Type").get(0);
			}
			else {
				Log.e( LOG_TAG, "Can't find stream Content-Type stoping playback!" );
				return ERROR_UNSUPORTED_STREAM_FORMAT;
			}
			
			// TODO: Rewrite mime type switch.
			if ( !_MIMEType.equalsIgnoreCase( "audio/mpeg" ) ) {
				Log.e( LOG_TAG, "Unknown stream Content-Type : "+_MIMEType+", stoping playback!" );
				return ERROR_UNSUPORTED_STREAM_FORMAT;
			} 
			
			if ( _ProcessIcyMetadata ) {
				// Without an icy-metaint response header, the code reads body bytes up to the
				// first blank line and searches them for an icy-metaint line. Those bytes are
				// consumed and never reach the frame parser.
				if ( !headers.containsKey( "icy-metaint" ) ) {
					StringBuilder sb = new StringBuilder();
					char ch;
					while ( true ) {
						ch = (char) stream.read();
						// read() returns -1 at end of stream, and the char cast turns it into the
						// same value as (char) -1.
						if ( ch == (char) -1 ) {
							break;
						}
						sb.append(ch);
						if ( sb.length() > 5 ) { 
							String test = sb.substring(sb.length() - 4, sb.length());
							if ( test.equals("\r\n\r\n") ) {
								break; 
							}
						}
					}
					Pattern pattern = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
					Matcher matcher = pattern.matcher(sb.toString()); 
					if ( matcher.find() ) {
						metaDataOffset = Integer.parseInt( matcher.group( 2 ) );
					}
				}
				else {
					// Every header with a non-null name is copied. Multiple values are joined,
					// each with a leading ';', so values a and b give ';a;b'.
					for ( String key : headers.keySet() ) {
						if ( key != null ) {
							String concat = "";
							List<String> values = headers.get( key );
							if (values.size() == 1) {
								concat = values.get(0);
							}
							else {
								concat = "";
								for(String value: values) {
									concat += ";" + value;
								}
							}
							icyheaders.put( key, concat );
						}
					}
					// metaDataOffset is the number of audio bytes between metadata blocks.
					metaDataOffset = Integer.parseInt( headers.get("icy-metaint").get(0) );
				}
			}
			if ( Thread.currentThread().isInterrupted() ) {
				if (stream != null)
					stream.close();
				return ERROR_NO_ERROR;
			}
			// Metadata was requested but no interval was found, so byte counting is impossible and
			// the error code is returned.
			if ( _ProcessIcyMetadata && metaDataOffset == 0 ) {
				return ERROR_ICY_META_OFFSET_ERROR;
			}
			return ERROR_NO_ERROR;
		}
		else {
			if (stream != null)
				stream.close();
			return ERROR_NO_ERROR;
		}
	}
	
	/**
	 * Text of the current metadata block, built up by the receiving loop and parsed when the block
	 * ends.
	 */
	private StringBuilder metaData;
	
	/**
	 * Limit on consecutive failed reads or reconnect attempts. With 100 ms sleeps on end of stream
	 * this is about 10 seconds; with 500 ms between reconnects it is about 50 seconds.
	 */
	private final int MaxNetworkReadTryCount = 100;
	
	/**
	 * Parser state for the byte loop. metaDataCount counts bytes since the last metadata block,
	 * and metaDataLength is the current block size. FrameBytesCount and FrameDataLength track the
	 * frame body being filled, and BytesAfterPrevFrame counts bytes since the last complete frame.
	 */
	private int	BytesAfterPrevFrame,
				metaDataCount,
				metaDataLength, 
				FrameBytesCount,
				FrameDataLength,
				NetworkReadTryCount,
				metaDataOffset;
	/**
	 * Sliding window over the last four non-metadata bytes, tested for a frame sync.
	 */
	private final byte FrameHeaderArray[] = new byte[4];
	/**
	 * Copy of the bytes skipped between frames, used only for the warning log; positions past its
	 * length are not stored.
	 */
	private final byte SkpedBytes[] = new byte[4048];
	
	byte [] FrameDataBuffer;

	
	/**
	 * inData marks bytes that belong to a metadata block; inFrameRead marks bytes that belong to a
	 * frame body after a valid header.
	 */
	private boolean inData = false;
	boolean inFrameRead = false;
	
	MPEGAudioFrameHeader NewHeader;
	MPEGAudioFrame NewFrame;
	
	/**
	 * Stops a running session, then starts the receiving thread and returns at once. _isPlaying
	 * becomes true only when that thread runs, so isPlaying can still be false right after this
	 * call.
	 */
	public void Play() throws IOException
    {
		if ( _isPlaying ) {
			Stop();
		}
		PlayThread = new Thread(new Runnable() {
			
			public void run() {
				_isPlaying = true;
				_isError = false;
				boolean ucall = false;
				try {
					try { 
						int result = Connect(false);
						// A Connect failure that is not an interruption ends the session through
						// StopPlayback with Connect's own code.
						if ( result != ERROR_NO_ERROR ) {
							if ( Thread.currentThread().isInterrupted() || ucall ) { 
								ucall = true;
							}
							else {
								_isError = true;
								StopPlayback( true, result );
								Log.d( LOG_TAG, "Reciving thread finished (1)..." );
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if ( Thread.currentThread().isInterrupted() || ucall ) { 
							ucall = true;
						}
						else {
							_isError = true;
							StopPlayback( true, ERROR_IO_STREAM_ERROR );
							Log.d( LOG_TAG, "Reciving thread finished (2)..." );
							return;
						}
					}
					
					int NetByte = 0;
					// Only StopPlayback interrupts this thread, and it has reported the end already.
					if ( Thread.currentThread().isInterrupted() || ucall ) {
						_isError = false;
						Log.d( LOG_TAG, "Reciving thread finished (interrupted)..." );
						return;
					}
					Log.d( LOG_TAG, "Data reciving started" );
					// One stream byte per iteration. The try block reads it and handles end of
					// stream and dropped connections; the code after it routes the byte to
					// metadata or frame parsing.
					readLoop: while ( true ) 
					{
						try {
							
							if ( _isError ) { break readLoop; }
							if ( ucall ) { break readLoop; }
							if ( Thread.currentThread().isInterrupted() ) {
								ucall = true;
								break readLoop;
							}
							if ( stream != null ) {
								NetByte = stream.read();
								// A -1 read is treated as a stall, not an end. The player shows
								// connecting, sleeps 100 ms and retries. After 100 consecutive -1
								// reads it sets _isError, the next iteration leaves the loop, and
								// the code after the loop stops with ERROR_CONNECTION_LOST.
								if ( NetByte == -1 ) {
									if ( !_isConnecting ) {
										_isConnecting = true; _isBuffering = true;
										CallStateChangeListener();
									}
									NetworkReadTryCount++;
									if ( NetworkReadTryCount >= MaxNetworkReadTryCount ) { _isError = true; }
									Thread.sleep(100);
									continue readLoop;
								} else {
									// The first byte after a stall clears the retry counter and
									// the connecting state.
									if ( NetworkReadTryCount > 0 ) { 
										NetworkReadTryCount = 0; 
										if ( _isConnecting ) {
											_isConnecting = false;
											_isBuffering = false;
											CallStateChangeListener();
										}
									}
								}
							}
							else {
								if ( Thread.currentThread().isInterrupted() || ucall) { 
									ucall = true;
									_isError = false;
									break readLoop; 
								}
								else {
									_isError = true;
									break readLoop; 
								}
							}
							
						} catch (SocketException e) {
							if ( Thread.currentThread().isInterrupted() || ucall ) {
								ucall = true;
								break readLoop;
							}
							e.printStackTrace();
							// connection dropped: reconnect while buffered frames are still playing
							NetworkReadTryCount = 0;
							int size;
							int res;
							synchronized (_StreamSamlesList) {
								size = _StreamSamlesList.size();
								res = ERROR_HOST_IS_UNREACHABLE;
							}
							while ( !Thread.currentThread().isInterrupted() && !ucall && _isPlaying
									&& res == ERROR_HOST_IS_UNREACHABLE
									&& NetworkReadTryCount < MaxNetworkReadTryCount && size > 0 ) {
								try {
									res = Connect( true );
									if ( res == ERROR_NO_ERROR ) {
										if ( NetworkReadTryCount > 0 ) { NetworkReadTryCount = 0; }
									}
									else {
										NetworkReadTryCount++;
										synchronized (_StreamSamlesList) {
											size = _StreamSamlesList.size();
										}
										Thread.sleep(500);
									}
								} catch (Exception e1) {
									// Catching InterruptedException clears the interrupt flag, so
									// it is set again here for the stop test that follows.
									if ( e1 instanceof InterruptedException ) { Thread.currentThread().interrupt(); }
									if ( !Thread.currentThread().isInterrupted() && !ucall ) {
										e.printStackTrace();
										_isError = true;
										StopPlayback( true, ERROR_IO_STREAM_ERROR );
										Log.d( LOG_TAG, "Reciving thread finished (3)..." );
										return;
									}
								}
							}
							if ( Thread.currentThread().isInterrupted() || ucall ) {
								ucall = true;
								_isError = false;
								break readLoop;
							}
							synchronized (_StreamSamlesList) {
								size = _StreamSamlesList.size();
							}
							if ( res != ERROR_NO_ERROR || NetworkReadTryCount >= MaxNetworkReadTryCount || size <= 0 ) {
								_isError = true;
								StopPlayback( true, ERROR_CONNECTION_LOST );
								Log.d( LOG_TAG, "Reciving thread finished (4)..." );
								return;
							}
							if ( !_isPlaying ) {
								Log.d( LOG_TAG, "Reciving thread finished  (5)..." );
								return;
							}
							// After a successful reconnect the loop restarts with the fresh parser
							// state Connect set, so the first five frames of the new body are
							// again dropped.
							if ( !_isError ) {
								continue readLoop;
							}
						} catch (Exception e) {
							if ( Thread.currentThread().isInterrupted() || ucall ) {
								ucall = true;	
								break readLoop;
							}
							if ( e.getClass() == InterruptedException.class || e.getClass() == InterruptedIOException.class) { 
								ucall = true;
								break readLoop;
							}
							else {
								e.printStackTrace();
								_isError = true;
								StopPlayback( true, ERROR_IO_STREAM_ERROR );
								Log.d( LOG_TAG, "Reciving thread finished (6)..." );
								return;
							}
						}
						// read byte
						TotalBytesReaded++; SessionBytesReaded++;
						// ICY layout: after every metaDataOffset audio bytes comes one length
						// byte, then length*16 bytes of text. With offset 16000, byte 16001 is the
						// length byte; if it is 2, metaDataLength is 32 and bytes 16002 to 16033
						// are metadata. inData stays set from the length byte until the reset
						// below at byte 16033, which is why the upper bound here may end before
						// the block does.
						if ( _ProcessIcyMetadata ) {
							metaDataCount++;
							if ( metaDataCount == metaDataOffset + 1 ) { metaDataLength = NetByte * 16; }
							if ( ( metaDataCount > metaDataOffset + 1 && metaDataCount < metaDataOffset + metaDataLength )
							|| metaDataCount == metaDataOffset + 1 )
							{
								inData = true;
							}
						}
						else {
							inData = false;
						}
						if ( inData ) {
							// The length byte itself and zero padding bytes are not added to the
							// text.
							if ( metaDataLength > 0 ) { 
								if ( metaDataCount != metaDataOffset + 1 &&
									NetByte != 0 
								) { metaData.append((char)NetByte); }
							}
						} else {
							// Outside a frame body, each byte shifts into the four-byte window and
							// is counted as skipped.
							if ( !inFrameRead ) {
								BytesAfterPrevFrame++;
								FrameHeaderArray[0] = FrameHeaderArray[1];
								FrameHeaderArray[1] = FrameHeaderArray[2];
								FrameHeaderArray[2] = FrameHeaderArray[3];
								FrameHeaderArray[3] = (byte) NetByte;
								if ( BytesAfterPrevFrame > 0 && BytesAfterPrevFrame <= SkpedBytes.length ) {
									SkpedBytes[BytesAfterPrevFrame - 1] = (byte) NetByte;
								}
								// The patterns ask for 0xFF followed by a byte whose top three
								// bits are set. When they match, the window already holds the
								// whole four-byte header.
								if ( BinaryParser.matchPattern( FrameHeaderArray[0], "11111111" ) &&
									BinaryParser.matchPattern( FrameHeaderArray[1], "111xxxxx" ) 
								) {
									try {
										// Skipped bytes are reported only after the session's
										// first frame, because bytes before it are the ordinary
										// search for sync.
										if ( SessionAudioFramesRecived > 0 && BytesAfterPrevFrame > 0 ) {
											Log.w("NetworkAudioPlayer", BytesAfterPrevFrame + " Bytes skiped beetwin frames!" );
											int loggedSkipped = Math.min( BytesAfterPrevFrame, SkpedBytes.length );
											for (int i = 0; i <= loggedSkipped - 1; i++) {
												Log.w("NetworkAudioPlayer","\t" + i + "1 : " + SkpedBytes[i] );
											}
											Arrays.fill( SkpedBytes, (byte) 0 );
										}
										NewHeader = new MPEGAudioFrameHeader( FrameHeaderArray );
										// A valid header switches to frame-body mode with a buffer
										// sized from the header. The window is zeroed so that body
										// bytes cannot complete a stale sync.
										if ( NewHeader.isValid() ) {
											inFrameRead = true;
											
											FrameDataLength = NewHeader.getFrameDataLenght();
											FrameBytesCount = 0;
											FrameDataBuffer = new byte[FrameDataLength];
											Arrays.fill( FrameHeaderArray, (byte) 0 );
										}
										else {
											FrameBytesCount = 0;
											FrameDataLength = 0;
											inFrameRead = false;
											Log.w("NetworkAudioPlayer","BAD FRAME AFTER FRAME SYNC AT " + SessionBytesReaded );		
										}
									} catch (Exception e2) {
										FrameBytesCount = 0;
										FrameDataLength = 0;
										inFrameRead = false;
										Log.w("NetworkAudioPlayer","BAD FRAME AFTER FRAME SYNC AT " + SessionBytesReaded );
										e2.printStackTrace();
									}
								}	
							}
							else {
								// Body bytes go straight into the buffer. When it is full, the
								// frame is built and sync search resumes with BytesAfterPrevFrame
								// back at -4.
								FrameDataBuffer[FrameBytesCount] = (byte) NetByte;
								FrameBytesCount++;							
								if ( FrameBytesCount >= FrameDataLength ) { 
									BytesAfterPrevFrame = -4;
									try {
										
										NewFrame = new MPEGAudioFrame( NewHeader, FrameDataBuffer ); 
										if ( NewFrame.getHeader().getFrameDataLenght() > 0 ) {
											TotalAudioFramesRecived++; SessionAudioFramesRecived++;
											// The first five frames of each session are parsed but
											// not queued.
											if ( SessionAudioFramesRecived > 5 ) {
												int size;
												synchronized (_StreamSamlesList) {
													size = _StreamSamlesList.size();
												}
												int waitCount = 0;
												// Back-pressure: at 1500 queued frames the receiver
												// sleeps in 100 ms steps until the decoder brings
												// the queue down to 200. After 1001 steps, about 100
												// s, it gives up, and the check below sets _isError
												// and leaves the loop.
												if ( size >= MAX_BUFFER_FRAMES_SIZE ) {
													// wait until the decoder drains the buffer
													while ( size > BUFFER_FRAMES_SIZE ) {
														if (waitCount > 1000) { break; }
														waitCount++;
														Thread.sleep(100);
														synchronized (_StreamSamlesList) {
															size = _StreamSamlesList.size();
														}
													} 
													Log.d(LOG_TAG,"Buffer is full.");
												}
												synchronized (_StreamSamlesList) {
													_StreamSamlesList.add( NewFrame );
													size = _StreamSamlesList.size();
												}
												// The decoder starts once the queue first exceeds
												// 200 frames; with the first five frames dropped,
												// that is frame 206 of the first session. Until
												// then, every frame logs buffering progress.
												if ( !_DecoderStarted && size > BUFFER_FRAMES_SIZE  ) {
													StartDecoder();
												}
												else {
													if ( !_DecoderStarted ) {
														Log.d( LOG_TAG, "Buffering (" + size + " / " + BUFFER_FRAMES_SIZE + ")..." );
														if ( !_isBuffering ) {
															_isBuffering = true;
															CallStateChangeListener();
														}
													}
												}
												if ( waitCount > 1000 ) {
													_isError = true;
													Log.e( LOG_TAG,"Buffer is excided maximum limit and can't be free." );
													CallStateChangeListener();
													break readLoop;
												}
											} // SessionAudioFramesRecived > 5
										}
										else {
											Log.w( LOG_TAG, "Frame data Lenght < 0. Frame skiped." );
										}
									}
									catch (Exception e) {
										e.printStackTrace();
										if ( e instanceof InterruptedException ) { Thread.currentThread().interrupt(); }
									}
									finally {
										FrameDataBuffer = null;
										inFrameRead = false;
										
										FrameDataLength = 0;
										FrameBytesCount = 0;
										
										// Runs after every completed frame, so state listeners are
										// notified once per frame.
										CallStateChangeListener();
									}
								}
							}
							
						} // else - insde data
						// End of a metadata block. A non-empty block is parsed and replaces the
						// whole map, and listeners are called while the map is still locked.
						// Counting then restarts for the next audio interval.
						if ( metaDataCount > metaDataOffset + metaDataLength  ) {
							if ( metaDataLength > 0 ) {		
								_HasMetadata = true;
								synchronized (_StreamMetaData) {
									_StreamMetaData.clear();
									_StreamMetaData.putAll( parseMetadata( metaData.toString(), icyheaders ) );
									CallOnMetadataUpdate();
								}
							}
							metaDataCount = 0;
							metaDataLength = 0;
							inData = false;
							metaData.setLength(0);
						}
					} // while true
					
					// Leaving the loop after an end-of-stream read that was not a stop counts as
					// an error.
					if ( NetByte == -1 ) {
						if ( Thread.currentThread().isInterrupted() || ucall ) {
							ucall = true;
						}
						else {
							_isError = true;
						}
					}
					if (stream != null) {
						stream.close();
					}
					// Only failures that arrive here without their own StopPlayback call stop the
					// session now; a stop or interruption ends quietly.
					if ( Thread.currentThread().isInterrupted() || ucall ) {
						_isError = false;
					}
					else {
						if ( _isError ) {
							StopPlayback( true, ERROR_CONNECTION_LOST );
						}
					}
					if ( Thread.currentThread().isInterrupted() || ucall ) { 
						Log.d( LOG_TAG, "Reciving thread finished(interrupted)..." );
					}
					
					else {
						Log.d( LOG_TAG, "Reciving thread finished (9)..." );
					}
				} catch (SocketException e) {
					e.printStackTrace();
					if ( !Thread.currentThread().isInterrupted() && !ucall ) {
						_isError = true;
						StopPlayback( true, ERROR_CONNECTION_LOST );
						Log.d( LOG_TAG, "Reciving thread Connection lost!" );
					}
					else {
						_isError = false;
					}
					Log.d( LOG_TAG, "Reciving thread finished (7)..." );
				} catch (Exception e) {
					e.printStackTrace();
					if ( !Thread.currentThread().isInterrupted() && !ucall ) {
						_isError = true;
						StopPlayback( true, ERROR_IO_STREAM_ERROR );
						Log.d( LOG_TAG, "Reciving thread IO ERROR!" );
					}
					else {
						_isError = false;
						Log.d( LOG_TAG, "Reciving thread interrupted." );
					}
					Log.d( LOG_TAG, "Reciving thread finished (8)..." );
				}
				
			}	 
		});
		PlayThread.start();
    }
	
	/**
	 * Starts the consumer thread. It runs until output end of stream, 1000 iterations without
	 * output data, _isPlaying turning false, or an interrupt. Its finally block ends playback only
	 * on error or input end of stream.
	 */
	@SuppressLint("NewApi")
	private void StartDecoder() throws IOException {
		_DecoderStarted = true;
		Log.d( LOG_TAG, "Starting decoder..." );
		DecoderThread = new Thread(new Runnable() {
			public void run() {
				
				boolean	sawInputEOS = false, 		sawOutputEOS = false; 
				int Idle = 0;
				
				byte [] pcmdata;
				
				try {
					// The codec and track are configured from the first queued frame. Output is
					// opened as 16-bit mono or stereo, as that frame's channel mode, at its sample
					// rate, with twice the platform minimum buffer.
					MediaFormat format = _StreamSamlesList.get(0).getMediaFormat();
			    	// The decoder is chosen by the MIME type in the first frame's format.
			    	codec = MediaCodec.createDecoderByType( format.getString(MediaFormat.KEY_MIME) );
					codec.configure(format, null, null, 0 );
					codec.start();
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
						codecInputBuffers  = codec.getInputBuffers();
						codecOutputBuffers = codec.getOutputBuffers();
					}
			        
					int SampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					int ChannelConfig = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
					_LocalAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC,  SampleRate, 
											ChannelConfig,
											AudioFormat.ENCODING_PCM_16BIT,
											AudioTrack.getMinBufferSize(SampleRate, 
											ChannelConfig,
											AudioFormat.ENCODING_PCM_16BIT)*2,
											AudioTrack.MODE_STREAM );
					setVolume( _Volume );
	
					if ( Thread.currentThread().isInterrupted() ) { 
						return; 
					}
					
					_LocalAudioTrack.play();
					// start decode loop
			        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					while ( !sawOutputEOS && Idle < 1000 && _isPlaying && !Thread.currentThread().isInterrupted() ) 
					{
						int size;
						synchronized (_StreamSamlesList) {
							size = _StreamSamlesList.size();
						}
						// Low buffer: at 100 queued frames or fewer, and not while reconnecting,
						// the decoder shows buffering and sleeps in 100 ms steps until the queue
						// exceeds 200. waitCount grows only while the queue is empty, so the wait
						// gives up after 1001 empty checks, about 100 s. The empty queue then
						// leads to input end of stream.
						if ( size <= MIN_BUFFER_FRAMES_SIZE && !_isConnecting ) {
							int waitCount = 0;
							while ( size <= BUFFER_FRAMES_SIZE ) {
								if (waitCount > 1000) { break; }
								if ( _isConnecting ) { break; }
								Log.d( LOG_TAG, "Decoder wait for a Buffer (" + size + "/"+ BUFFER_FRAMES_SIZE +")..." );
								Thread.sleep(100);
								synchronized (_StreamSamlesList) {
									size = _StreamSamlesList.size();
								}
								if ( !_isBuffering ) {
									_isBuffering = true;
									CallStateChangeListener();
								}
								if (size == 0  ) { waitCount++; }
							}
						}
						if ( _isBuffering ) {
							_isBuffering = false;
							CallStateChangeListener();
						}
						// Idle counts iterations since the last output that carried data; 1000 in
						// a row end the loop.
						Idle++;
						if (!sawInputEOS) {					
							// Waits up to 10 ms for an input buffer, since the timeout is in
							// microseconds. A negative index is logged, and the iteration goes on
							// to the output side.
							inputBufIndex = codec.dequeueInputBuffer( 10000 );
							if (inputBufIndex >= 0) { // fill inputBuffers[inputBufIndex] with valid data
								ByteBuffer inputBuffer;
								if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
									inputBuffer = codecInputBuffers[inputBufIndex];
								}
								else {
									inputBuffer = codec.getInputBuffer(inputBufIndex);
								}
								// An empty queue at this point is taken as end of input: the buffer
								// goes back empty with the end-of-stream flag, and from then on no
								// more input buffers are dequeued.
								int LenghtInBytes = -1;
								if ( size > 0 ) {
									synchronized (_StreamSamlesList) {
										inputBuffer.clear();
										inputBuffer.put( _StreamSamlesList.get(0).getFrame() );
										LenghtInBytes = _StreamSamlesList.get(0).getHeader().getFrameLenght();
									}
								}
								long presentationTimeUs = 0;
								if ( LenghtInBytes < 0 ) {
									Log.d( LOG_TAG, "saw input EOS." );
									sawInputEOS = true;
									LenghtInBytes = 0;
								} 
								else {
									presentationTimeUs = _StreamSamlesList.get(0).getHeader().getLenghtInMiliseconds();
								}
								codec.queueInputBuffer( inputBufIndex, 0, LenghtInBytes, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
								// The frame is cleared and removed only after the codec holds its
								// bytes; nothing is removed once input EOS has been sent.
								if (!sawInputEOS) {
									synchronized (_StreamSamlesList) {
										if ( _StreamSamlesList.size() > 0 ) {
											_StreamSamlesList.get(0).clear();
											_StreamSamlesList.remove(0);
										}
									}
								}
							} else {
								Log.e( LOG_TAG, "inputBufIndex " +inputBufIndex);
							} 
						}			
						// Each iteration also takes at most one output buffer, waiting up to 10
						// ms.
						int res = codec.dequeueOutputBuffer(info, 10000);
						if (res >= 0) {
							if ( info.size > 0 ) { Idle = 0; }
							int outputBufIndex = res;
							ByteBuffer buf;
							if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
								buf = codecOutputBuffers[outputBufIndex];
							}
							else {
								buf = codec.getOutputBuffer(outputBufIndex);
							}
							// The PCM bytes are copied out and written to the track before the
							// buffer is handed back to the codec.
							int chunk = info.size;
							pcmdata = new byte[chunk];
							buf.get(pcmdata); 
							buf.clear();
							if ( pcmdata.length > 0 ){
								_LocalAudioTrack.write( pcmdata, 0, pcmdata.length );
					        }
							if ( codec != null ) {
								codec.releaseOutputBuffer( outputBufIndex, false );
							}
					        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					            Log.d( LOG_TAG, "saw output EOS.");
					            sawOutputEOS = true;
					        }
						} else if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP && res ==  MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
							codecOutputBuffers = codec.getOutputBuffers();
						}
					} // while
					
				} catch (Exception e) {
					e.printStackTrace();
					// A caught interrupt has cleared the flag; it is set again so that the checks below see it.
					if ( e instanceof InterruptedException ) { Thread.currentThread().interrupt(); }
					if ( !Thread.currentThread().isInterrupted() ) {
						_isError = true;
						CallStateChangeListener();
					}
				} finally {
					Log.d( LOG_TAG, "Stopping decoder..." );	
					// initStop also calls relaxResources, which nulls the fields, so a second call
					// skips what the first has already released.
					relaxResources(true);
					// After an interrupt, the stop is already under way elsewhere. Otherwise an
					// error ends with ERROR_DECODER_ERROR and input end of stream with
					// ERROR_DECODER_EOS, but not while reconnecting or once playing is cleared.
					// Leaving through the idle limit alone does not stop playback.
					if ( !Thread.currentThread().isInterrupted() ) {
						if ( _isError  ) {
							if ( !_isConnecting && _isPlaying ) { 
								StopPlayback( true, ERROR_DECODER_ERROR );
							}
						}
						else if (sawInputEOS) {
							if ( !_isConnecting && _isPlaying ) { 
								StopPlayback( true, ERROR_DECODER_EOS );
							}
						}
					}
				}
			}
		});
		DecoderThread.start();
	}
	
	/**
	 * The flag gates only the codec; the track is always flushed and released. Both fields are
	 * nulled even when a release call throws.
	 */
	private void relaxResources( Boolean release) {
		if(codec != null && release) {
        	try {
				codec.stop();
				if(codec != null) codec.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				codec = null;
			}
        }
		if(_LocalAudioTrack != null) {
        	try {
				_LocalAudioTrack.flush();
				_LocalAudioTrack.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				_LocalAudioTrack = null;
			}
        }
	}
	
	public long getTotalAudioFramesRecived() { return TotalAudioFramesRecived; }
	public long getTotalBytesReaded() { return TotalBytesReaded; }
	public boolean isError() { return _isError; }  
	public boolean isPlaying() { return _isPlaying; }
	/**
	 * True only with metadata processing on and a parsed block, or a reconnect, since the flag was
	 * last cleared.
	 */
	public boolean hasMetadata() {
		if ( _ProcessIcyMetadata ) {
			return _HasMetadata; 
		}
		else {
			return false;
		}
	}
	public boolean isBuffering() { return _isBuffering; }
	
	public URL getStreamUrl() { return _streamUrl; }
	/**
	 * Refused while playing. Otherwise it clears all state, which also restores the queue and map
	 * after release.
	 */
	public void setStreamUrl( URL StreamUrl ) throws Exception { 
		if ( _isPlaying ) {
			throw new Exception( "Can't set new Stream URL while playing" );
		}
		Reset();
		_streamUrl = StreamUrl;
	} 
	
	/**
	 * Splits the block text on ';' and keeps parts of the form key='value' with a letter-only key.
	 * For example, "StreamTitle='A - B';StreamUrl='';" gives StreamTitle 'A - B' and an empty
	 * StreamUrl. A value that contains ';' or a quote fails the pattern, and that entry is left
	 * out. Response headers are then copied over, replacing keys of the same name.
	 */
	private Map<String, String> parseMetadata( String metaString, Map<String, String> icyheaders ) {
		Map<String, String> metadata = new HashMap<String, String>();
		if ( _ProcessIcyMetadata ) {
			String[] metaParts = metaString.split( ";" );
			Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");
			Matcher m;
	
			for ( int i = 0; i < metaParts.length; i++ ) {
				m = p.matcher( metaParts[i] );
				if ( m.find() ) {
					metadata.put( m.group( 1 ), m.group( 2 ) );
				}
			}
			for ( String key : icyheaders.keySet() ) {
				metadata.put( key, icyheaders.get( key ) );
			}
		}
		return metadata;
	}

}
