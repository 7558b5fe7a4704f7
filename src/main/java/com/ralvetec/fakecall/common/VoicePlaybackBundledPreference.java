/*
 * A list preference whose dialog plays a bundled sound each time an entry is tapped, taking the
 * resource from Utils.BUNDLED_MP3_FILES at the tapped position. The tapped index is held in
 * mClickedDialogEntryIndex and becomes the value only when the dialog closes positively and the
 * change listener accepts it. When the dialog closes, any player left running is stopped and
 * released.
 */
package com.ralvetec.fakecall.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.ralvetec.fakecall.utils.Utils;

public class VoicePlaybackBundledPreference extends ListPreference {
    
    /**
     * Starts at the position of the current value, or -1 when that value is not among entryValues.
     */
    private int mClickedDialogEntryIndex;
    private MediaPlayer player;

    public VoicePlaybackBundledPreference(Context context, AttributeSet attrs) {
        
        super(context, attrs);
    }
    
    private int getValueIndex() {
        
        return findIndexOfValue(getValue());
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        
        super.onDialogClosed(positiveResult);
        
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        
        CharSequence[] entryValues = getEntryValues();
        
        // With -1, meaning no value matched and nothing was tapped, a positive close leaves the
        // value unchanged.
        if (positiveResult && (mClickedDialogEntryIndex >= 0) && (entryValues != null)) {
            
            String value = entryValues[mClickedDialogEntryIndex].toString();
            
            if (callChangeListener(value)) setValue(value);
        }
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        
        if ((entries == null) || (entryValues == null))
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        
        // -1 leaves no item checked in the dialog.
        mClickedDialogEntryIndex = getValueIndex();
        
        builder.setSingleChoiceItems(entries, mClickedDialogEntryIndex, 
                                     new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                
                mClickedDialogEntryIndex = which;
                
                if (player != null) {
                    player.stop();
                    player.release();
                }
                
                // The entry position indexes the bundled array directly, so it needs an item for
                // every entry.
                int resid = Utils.BUNDLED_MP3_FILES[mClickedDialogEntryIndex];
                player = MediaPlayer.create(VoicePlaybackBundledPreference.this.getContext(), resid);
                player.start();
            }
        });
    }
}
