/*
 * Downloads a music item's URL into a cache file on a background thread, so playback can begin
 * from the local file while the download continues. The constructor opens the connection and fixes
 * the target path. run copies the stream in 1 KB chunks and posts the callback to the handler once
 * enough bytes are written. The volatile done flag is set by run or by done() and read by isDone.
 * getPath and getFd expose the file to the player.
 */
package com.zalralor.mediaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.models.DataRow;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;

import net.manageapps.app_68494.R;

public class DownloadThread extends Thread{
	
	public static final String TAG = DownloadThread.class.getName();
	public static final String SAVE_DIR = "/livestream";
	/**
	 * Bytes that must be on disk before the ready callback is posted.
	 */
	public static final int BUFFER_BEFORE_PLAY = 160000;

	private URLConnection connection;
	private File file;
	private File dir;
	private String fileName;
	/**
	 * Volatile so that done() called from another thread is seen by the copy loop and by isDone
	 * callers.
	 */
	private volatile boolean done = false;
	private boolean notified = false;
	private long currPos;

	private Handler handler;
	private Runnable callback;
	private Context context;
	private FileInputStream fin;

	private DataRow item;

	public DownloadThread(Context context, Handler handler, DataRow item, Runnable callback){
		super(Strings.build(TAG,"->","constructor"));
		this.callback = callback;
		this.context = context;
		this.item = item;
		this.handler = handler;
		connection = HttpClient.get().makeUrlConnection(item.getValue(R.string.K_MUSIC_URL));
		buildFileName();
	}

	public void run(){
		// Background priority keeps the download from competing with UI work.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); 

		try(FileOutputStream fos = new FileOutputStream(this.file);
				InputStream is = this.connection.getInputStream()){
			byte[] buffer = new byte[1024];
			int bufferLength = 0;		
			// done is checked after each read, so a stop request ends the loop at the next read
			// and the chunk just read is not written.
			while ((bufferLength = is.read(buffer)) != -1 && !done) {
				fos.write(buffer, 0, bufferLength);
				currPos += bufferLength;
				// With full 1024-byte reads BUFFER_BEFORE_PLAY is reached on the 157th read. The
				// callback runs once, 1 s later, and never runs if the stream is shorter.
				if(currPos >= BUFFER_BEFORE_PLAY && !notified){			
					handler.postDelayed(callback, 1000);
					notified = true;			    	
				}	
			}

		}catch(Exception e){
			L.e(TAG, "", e);
		}		
		// Reached after end of stream, a stop request or an error, so isDone turns true in every
		// case. The streams are already closed by then.
		done();		
	}

	public void buildFileName(){
		// The name is the item's GUID plus ".mp3", so the same item maps to the same cache file
		// and a new download overwrites it.
		fileName = item.getValue(R.string.K_GUID)+".mp3";
		dir = new File(context.getCacheDir()+SAVE_DIR);
		// Creates the livestream folder under the app's cache directory when it does not exist
		// yet.
		dir.mkdirs();
		file = new File(dir.getAbsolutePath(), fileName);
	}

	public void done(){
		done = true;
	}

	public boolean isDone(){
		return done;
	}

	public String getPath(){
		return file.getAbsolutePath();
	}

	/**
	 * The stream behind the descriptor stays open, so the descriptor stays valid for the caller.
	 */
	public FileDescriptor getFd(){
		try {
			fin = new FileInputStream(file);
			return fin.getFD();
		} catch (Exception e) {
			L.e(TAG, "", e);
		}

		return null;
	}
}
