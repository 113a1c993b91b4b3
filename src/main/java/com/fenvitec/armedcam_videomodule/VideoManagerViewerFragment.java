/*
 * Shows the state of video processing in a scrolling log view and a progress bar. The data comes
 * from a CursorLoader over AppInfo.VIDEOS_URI and from StatusLogger messages. onCreateView builds
 * the views and registers for messages, and onResume then creates and starts the loader once. Its
 * results reach onLoadFinished through onLoadComplete. VideoManager.videoId picks the mode: zero
 * shows filmed and editing totals plus the saved last log, while any other value tracks that
 * video's step and percent on the bar.
 */
package com.fenvitec.armedcam_videomodule;

import android.app.Fragment;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VideoManagerViewerFragment extends Fragment implements Loader.OnLoadCompleteListener<Cursor>, MessageListener{	
	RelativeLayout rootLayout;
	TextView logView;
	ProgressBar progressBar;
	SharedPreferences prefs;
	CursorLoader loader = null;
	/**
	 * Lets progress mode make the bar visible on its first load only.
	 */
	boolean firstUpdate=true;
	AppInfo appInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		prefs = getActivity().getSharedPreferences("vals", Context.MODE_PRIVATE);
		appInfo=new AppInfo(getActivity());
		View containerView=inflater.inflate(R.layout.videomanagerviewer, container, false);
								
		rootLayout=containerView.findViewById(R.id.root_vmvRL);
		logView=containerView.findViewById(R.id.log_vmvTV);
		progressBar=containerView.findViewById(R.id.progress_vmvPB);
		
		logView.setMovementMethod(new ScrollingMovementMethod());
		
		progressBar.setProgress(0);
		progressBar.setSecondaryProgress(0);
		
		// Progress is encoded as 100 units per step in onLoadFinished, so this max sets how many
		// steps fit: two or three.
		if (VideoManager.twoStepProgress)
			progressBar.setMax(200);
		else
			progressBar.setMax(300);
		
		// Routes StatusLogger messages to onMessage.
		StatusLogger.getInstance().setListener(this);
		
		return containerView;
	}
	
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // The loader stays null if onResume never ran.
        if(loader != null) {
        	loader.unregisterListener(this);
        	loader.cancelLoad();
        	loader.stopLoading();
        }
    }
	
	
	/**
	 * Turns milliseconds into MM:SS, or HH:MM:SS when there are hours. For example, 3725000 gives
	 * val 5, min 2 and hour 1, which prints 01:02:05.
	 */
	private String formatDuration(long duration)
	{
		String res="";
		
		//seconds
		int val=(int)(duration/1000);
		val=val%60;
		
		//minutes
		long min=duration/60000;
		min=min%60;
		
		//hours
		long hour=duration/3600000;
		// Hours are not wrapped at 24, so 100 hours prints as 100:.
		if (hour>0)
			if (hour<10)
				res+="0"+hour+":";
			else
				res+=hour+":";
		
		if (min<10)
			res+="0"+min+":";
		else
			res+=min+":";
		
		if (val<10)
			res+="0"+val;
		else
			res+=""+val;
		
		return res;
	}

	@Override
	public void onMessage(String message)
	{
		// In summary mode a message reloads the totals instead of being shown.
		if (VideoManager.videoId!=0)
			logView.setText(message);
		else
			loader.startLoading();
	}


	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor cursor)
	{
		onLoadFinished(loader, cursor);
	}


	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// Id 2 is the one passed to registerListener in onResume, so every load from this loader
		// takes that case.
		switch(loader.getId())
		{
			case 2:
				if (VideoManager.videoId==0)
				{
					String log=appInfo.describeApp();
					progressBar.setVisibility(ProgressBar.INVISIBLE);
					if (cursor.moveToFirst())
					{
						long totalTimeEditing=0;
						long totalTimeFilmed=0;
						
						do
						{
							// Rows without a duration add to neither total.
							if (cursor.getString(cursor.getColumnIndex("video_duration"))!=null)
							{
								totalTimeFilmed+=Long.parseLong(cursor.getString(cursor.getColumnIndex("video_duration")));
								totalTimeEditing+=Long.parseLong(cursor.getString(cursor.getColumnIndex("time_stamp")));
							}
							
							Log.d("videomodule", "VIDEO_DURATION - "+cursor.getString(cursor.getColumnIndex("video_duration")));
							Log.d("videomodule", "VIDEO_TIMESTAMP - "+cursor.getString(cursor.getColumnIndex("time_stamp")));
						}
						while(cursor.moveToNext());
						
						// Requiring both totals to be positive also keeps the ratio below from
						// dividing by zero.
						if (totalTimeFilmed>0 && totalTimeEditing>0)
						{
							Log.d("videomodule", "totalTimeFilmed - "+totalTimeFilmed);
							Log.d("videomodule", "totalTimeEditing - "+totalTimeEditing);
							
							String filmed=formatDuration(totalTimeFilmed);
							String editing=formatDuration(totalTimeEditing);
							
							log+=filmed+" - "+getString(R.string.total_time_filmed)+"\n";
							log+=editing+" - "+getString(R.string.total_time_editing)+"\n";
							// The score is editing time over filmed time to five decimals. For
							// example, 90000 over 60000 prints 1.50000.
							log+=String.format("%.5f", (double)totalTimeEditing/totalTimeFilmed)+" - "+getString(R.string.global_score);
							
						}
						
						String lastlog=prefs.getString("lastlog", "");
						if (lastlog!=null)
						{
							// Removes the app description because the log text already starts with
							// it.
							lastlog=lastlog.replace(appInfo.describeApp(), "");
							log+=lastlog.isEmpty() ? "" : "\n\n"+getString(R.string.lastlog)+lastlog;
						}
					}
					else 
						log+=getString(R.string.no_data);
					
					logView.setText(log);
				}
				else
				{
					if(firstUpdate)
					{
						progressBar.setVisibility(ProgressBar.VISIBLE);
						firstUpdate=false;
					}
						
					
					if (cursor.moveToFirst())
					{
						int progress=0;
						do
						{
							int id=cursor.getInt(cursor.getColumnIndex("_id"));
							// Reads only the row whose _id matches videoId, then breaks out of the
							// loop.
							if (VideoManager.videoId==id)
							{
								int step=cursor.getInt(cursor.getColumnIndex("step"));
								
								if (step<5)
								{
									progress=cursor.getInt(cursor.getColumnIndex("percent"));
									
									// The secondary bar shows the current step's percent scaled to
									// max, so 40 at max 300 gives 120. At 100 it resets to 0.
									if (progress==100)
										progressBar.setSecondaryProgress(0);
									else
										progressBar.setSecondaryProgress((progressBar.getMax()*progress)/100);
									
									if (step>1)
									{
										if (progress==100){
											progress=--step;
											progress*=100;
										}
										else
											progress=Integer.parseInt(""+(--step)+(progress<10 ? "0" : "")+progress);
									}
									
									progressBar.setProgress(progress);
								}
								
								break;
							}
						}
						while(cursor.moveToNext());
					}
				}
			break;
		}
	}

	
	@Override
    public void onPause()
    { 
		super.onPause();
    }
    
    
    @Override
    public void onResume()
    { 
    	super.onResume();
    	
    	if (loader==null)
    	{
    		// Created only once and kept across pauses, since onPause does not stop it.
    		loader=new CursorLoader(getActivity().getApplicationContext(), AppInfo.VIDEOS_URI, AppInfo.PROJECTION, null, null, null);
    		loader.registerListener(2, this);
    		loader.startLoading();
    	}
    }
}
