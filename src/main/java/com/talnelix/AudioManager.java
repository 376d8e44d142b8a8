/*
 * Routes audio calls to one of two back ends chosen by the incidental flag. Short sounds go into a
 * SoundPool, which hands out the ids. Ongoing sounds each get a prepared MediaPlayer, stored under
 * an id counted up from zero. The two id ranges are separate, so callers must pass the same flag
 * they used when loading. Pause, resume and volume calls only reach the ongoing side. onPause and
 * onResume forward to both back ends, whose hooks are empty.
 */
package com.talnelix;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AudioManager {

    private OngoingAudioManager mOngoing = null;
    private IncidentalAudioManager mIncidental = null;

    public AudioManager()
    {
        mIncidental = new IncidentalAudioManager();
        mOngoing = new OngoingAudioManager();
    }

    public int getAudioResource(final String pPath, boolean incidental) {
        if(incidental)
            return mIncidental.getAudioResource(pPath);
        else
            return mOngoing.getAudioResource(pPath);
    }

    public void playAudioResource(final int pId, boolean incidental) {
        if(incidental)
            mIncidental.playAudioResource(pId);
        else
            mOngoing.playAudioResource(pId);
    }

    /**
     * Has no incidental flag and always looks the id up among the ongoing players.
     */
    public void pauseAudioResource(final int pId) {
        mOngoing.pauseAudioResource(pId);
    }

    public void restartAudioResource(final int pId, boolean incidental) {
        if(incidental)
            mIncidental.restartAudioResource(pId);
        else
            mOngoing.restartAudioResource(pId);
    }

    public void pauseResourceAudioResource(final int pId, boolean incidental) {
        if(!incidental)
            mOngoing.pauseResourceAudioResource(pId);
    }

    public void resumeResourceAudioResource(final int pId, boolean incidental) {
        if(!incidental)
            mOngoing.resumeResourceAudioResource(pId);
    }

    public void setVolume(final int pId, boolean incidental, float pLeft, float pRight)
    {
        if(!incidental)
            mOngoing.setVolume(pId, pLeft, pRight);
    }

    public void deleteAudioResource(final int pId, boolean incidental) {
        if(incidental)
            mIncidental.deleteAudioResource(pId);
        else
            mOngoing.deleteAudioResource(pId);
    }

    public void onPause()
    {
        mIncidental.onPause();
        mOngoing.onPause();
    }

    public void onResume()
    {
        mIncidental.onResume();
        mOngoing.onResume();
    }

    class IncidentalAudioManager {

        private SoundPool mSoundPool = null;

        public IncidentalAudioManager() {
            // Up to 5 pool sounds can play at once, all on the music stream.
            mSoundPool = new SoundPool(5, android.media.AudioManager.STREAM_MUSIC, 0);
        }

        public int getAudioResource(final String pPath) {
            File audioFile = new File(pPath);
            // The returned id is the pool's sound id. Loading finishes in the background, so a
            // play issued straight after may not be heard.
            return mSoundPool.load(audioFile.getAbsolutePath(), 1);
        }

        public void playAudioResource(final int pId) {
            // Full volume on both channels, priority 1, no looping (0) and normal rate (1).
            mSoundPool.play(pId, 1, 1, 1, 0, 1);
        }

        /**
         * The pool cannot seek, so a restart starts another playback of the same sample, which can
         * overlap one still playing.
         */
        public void restartAudioResource(final int pId) {
            playAudioResource(pId);
        }

        public void deleteAudioResource(final int pId) {
            mSoundPool.unload(pId);
        }

        public void onResume()
        {
        }

        public void onPause() {
        }
    }

    class OngoingAudioManager implements MediaPlayer.OnCompletionListener {

        /**
         * Holds only successfully prepared players; ids left by deleted players are never reused.
         */
        private HashMap<Integer, MediaPlayer> mPlayersById = new HashMap<Integer, MediaPlayer>();
        private int mTopId = 0;
        /**
         * Records only players paused through pauseResourceAudioResource, so a sound paused by
         * pauseAudioResource is not restarted by resumeResourceAudioResource.
         */
        private ArrayList<MediaPlayer> mPausedPlayers = new ArrayList<MediaPlayer>();

        public OngoingAudioManager() {
        }

        public void setVolume(final int pId, float pLeft, float pRight)
        {
            if (mPlayersById.containsKey(pId))
                mPlayersById.get(pId).setVolume(pLeft, pRight);
        }

        public void pauseResourceAudioResource(final int pId)
        {
            MediaPlayer mp = mPlayersById.get(pId);
            // Only a playing player is paused and recorded. Calling this again while it is paused
            // adds nothing, so the list holds no duplicates.
            if(mp.isPlaying())
            {
                mp.pause();
                mPausedPlayers.add(mp);
            }
        }

        public void resumeResourceAudioResource(final int pId)
        {
            MediaPlayer mp = mPlayersById.get(pId);
            if(mPausedPlayers.contains(mp))
            {
                mp.start();
                mPausedPlayers.remove(mp);
            }
        }

        public void deleteAudioResource(final int pId) {
            // Unknown ids are ignored. The player is released before its entry is dropped.
            if (mPlayersById.containsKey(pId)) {
                mPlayersById.get(pId).release();
                mPlayersById.remove(pId);
            }
        }

        public int getAudioResource(final String pPath) {
            File audioFile = new File(pPath);
            MediaPlayer player = new MediaPlayer();
            player.setOnCompletionListener(this);
            // Preparation runs synchronously, so a player can start as soon as its id is returned.
            // On failure -1 comes back and no id is used up. Example: two loads return 0 and 1, a
            // failing third returns -1, and the next success gets 2.
            try {
                FileInputStream fis = new FileInputStream(audioFile);
                player.setDataSource(fis.getFD());
                player.prepare();

                mPlayersById.put(mTopId, player);
                ++mTopId;
                return mTopId - 1;
            } catch (final IllegalStateException e) {
                e.printStackTrace();
                return -1;
            } catch (final IOException e) {
                e.printStackTrace();
                return -1;
            }
        }

        public void playAudioResource(final int pId) {
            mPlayersById.get(pId).start();
        }

        @Override
        public void onCompletion(MediaPlayer arg0) {
        }

        public void pauseAudioResource(final int pId) {
            if (mPlayersById.get(pId).isPlaying()) {
                mPlayersById.get(pId).pause();
            }
        }

        public void restartAudioResource(final int pId) {
            MediaPlayer player = mPlayersById.get(pId);
            // Seeking to 0 before start replays from the beginning, whether the player was
            // playing, paused or finished.
            player.seekTo(0);
            player.start();
        }

        public void onResume()
        {
        }

        public void onPause() {
        }
    }
}
