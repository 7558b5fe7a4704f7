/*
 * A preference for choosing an audio file: a click starts a picker from the parent
 * PreferenceActivity under FakecallPreferenceActivity.req_song_pic, and that activity receives the
 * result. setActivity must be called before any click, because the picker is launched through
 * parent. The value lives in m_value and is persisted as a string on every setValue. isPersistent
 * always returns true.
 */
package com.ralvetec.fakecall.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;

import com.ralvetec.utils.AsLibUtils;

public class VoicePlaybackLocalPreference extends Preference {
    
    private String m_value;
    private PreferenceActivity parent;
    
    public VoicePlaybackLocalPreference(Context context) {
        
        super(context);
    }
    
    public VoicePlaybackLocalPreference(Context context, AttributeSet attrs) { 
        
        super(context, attrs); 
    }
 
    public VoicePlaybackLocalPreference(Context context, AttributeSet attrs, int defStyle) {
        
        super(context, attrs, defStyle);
    }
    
    private void startActivityToPickSong(Intent intent) {
        
        intent.setType("audio/*");
        
        // filter out non-sdcard songs
        intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        
        parent.startActivityForResult(intent, FakecallPreferenceActivity.req_song_pic);
    }
    
    public String getValue() {
        
        return m_value;
    }
    
    @Override
    public boolean isPersistent() {

        return true;
        
    }
    
    @Override  
    protected void onClick() {
        
        super.onClick();
        
        Intent intent = new Intent(Intent.ACTION_PICK);
        
        // ACTION_PICK is tried first. If no activity handles it, ACTION_GET_CONTENT is tried, and
        // if that also fails the error is only logged.
        try {
            
            startActivityToPickSong(intent);
            
        } catch (ActivityNotFoundException e) {
            
            try {
                
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                startActivityToPickSong(intent);
                
            } catch (ActivityNotFoundException e1) {
                
                Log.i("fakecall", "cannot start voice audio picker: " + AsLibUtils.getStackTrace(e1));
            }
        }
    }
    
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        
        // On restore, m_value is the fallback when nothing is stored; otherwise the default value
        // is cast to a String.
        if (restorePersistedValue) setValue(getPersistedString(m_value));
        else setValue((String)defaultValue);
    }
	
	void setActivity(PreferenceActivity parent) {
		
		this.parent = parent;
	}
    
    public void setValue(String v) {
        
        m_value = v;
        persistString(v);
    }
}
