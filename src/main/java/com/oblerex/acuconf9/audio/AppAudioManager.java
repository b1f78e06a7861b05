package com.oblerex.acuconf9.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Sets the device's audio up for a call between start() and stop(): communication mode, output on
 * the wired headset when one is plugged in and on the speaker phone otherwise. stop() puts back
 * the mode, speaker phone and microphone mute that start() found.
 */
public class AppAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager mAudioManager;
    private boolean mStarted = false;
    private int mSavedMode = AudioManager.MODE_NORMAL;
    private boolean mSavedSpeakerphoneOn = false;
    private boolean mSavedMicrophoneMute = false;

    public static AppAudioManager create(Context context) {
        return new AppAudioManager(context);
    }

    private AppAudioManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Reports the selected and available devices to events once, before returning. A second
     * start() without stop() does nothing, so the state saved by the first one is kept.
     */
    public void start(AudioManagerEvents events) {
        if (mStarted) {
            return;
        }
        mStarted = true;

        mSavedMode = mAudioManager.getMode();
        mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mSavedMicrophoneMute = mAudioManager.isMicrophoneMute();

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setMicrophoneMute(false);

        Set<AudioDevice> available = GetAvailableDevices();
        AudioDevice selected = available.contains(AudioDevice.WIRED_HEADSET)
                ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        // With the speaker phone off, the platform plays the call on the plugged-in headset.
        mAudioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        available.add(selected);

        events.onAudioDeviceChanged(selected, available);
    }

    /**
     * Does nothing unless start() ran since the last stop().
     */
    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;

        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        mAudioManager.setMicrophoneMute(mSavedMicrophoneMute);
        mAudioManager.setMode(mSavedMode);
    }

    /**
     * Volume of STREAM_MUSIC, the stream AudioCommon plays on.
     */
    public int getStreamVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setStreamVolume(int volume, int flags) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, flags);
    }

    private Set<AudioDevice> GetAvailableDevices() {
        Set<AudioDevice> devices = new HashSet<AudioDevice>();
        // getDevices needs M; the app also runs on 21 and 22, where only the headset is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (mAudioManager.isWiredHeadsetOn()) {
                devices.add(AudioDevice.WIRED_HEADSET);
            }
            return devices;
        }
        for (AudioDeviceInfo info : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (info.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    devices.add(AudioDevice.WIRED_HEADSET);
                    break;
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    devices.add(AudioDevice.SPEAKER_PHONE);
                    break;
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    devices.add(AudioDevice.EARPIECE);
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    devices.add(AudioDevice.BLUETOOTH);
                    break;
                default:
                    break;
            }
        }
        return devices;
    }
}
