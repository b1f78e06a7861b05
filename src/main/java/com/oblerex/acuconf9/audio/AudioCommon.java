/*
 * Runs two-way audio for a conference service. A recording thread captures microphone PCM and
 * hands each block to ConferenceMediator.SendAudio. A playback thread pulls audio from
 * ConferenceMediator.GetAudioData and writes it to an AudioTrack. StartEx builds the audio
 * manager, starts the recorder only when GlobalSettings.bConference is set, waits briefly for it
 * so playback can join the recorder's audio session, and then starts playback. Stop saves the
 * service's audio profile into GlobalSettings, clears the volatile loop flags and joins both
 * threads; both threads report their chosen sample rates to the service and share the audioRecord
 * field.
 */
package com.oblerex.acuconf9.audio;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.oblerex.acuconf9.MainActivity;
import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.service.ConferenceMediator;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;

public class AudioCommon {

    private static final String TAG = "StartAudio";
    /**
     * Loop flags read by the two worker threads; they are volatile so a change made by Stop on the
     * caller's thread is seen by the running loops.
     */
    private volatile boolean bIsRecording = false;
    private volatile boolean bIsPlaying = false;
    /**
     * Playback frame buffer, allocated by the playback thread once the output rate is known; the
     * service fills its array and the array is written to the AudioTrack.
     */
    private ByteBuffer byteBuffer;
    /**
     * Default rates; each worker thread overwrites its own with the rate it settles on and passes
     * it to the service.
     */
    int infrequency = 16000;
    int outfrequency = 16000;
    int inChannelConfiguration = AudioFormat.CHANNEL_IN_MONO;//单声道输入
    int outChannelConfiguration = AudioFormat.CHANNEL_OUT_MONO;//单声道输出
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;//音频数据编码方式
    private RecordAudioThread pRecordThread = null;
    private TrackAudioThread pTrackThread = null;
    private ConferenceMediator m_service = null;
    /**
     * Created and cleared by the recording thread; the playback thread reads it only to borrow its
     * audio session id.
     */
    private AudioRecord audioRecord = null;
    private AppAudioManager myAudioManager = null;
    private Context mMainContext = null;
    /**
     * Set by the recording thread once the recorder is built or has failed; StartEx polls it
     * before starting playback.
     */
    private boolean bStartRecord = false;
    /**
     * Whether the service's own echo cancelling is turned on; loaded from GlobalSettings.bAEC just
     * before recording begins.
     */
    private boolean mbAEC = true;

    /**
     * Carries the gain, echo ratio and delay values between GlobalSettings and the service;
     * StartEx creates it before any thread runs because the recorder reads its fields.
     */
    private ConferenceMediator.AudioProfile ap = null;

    public AudioCommon(ConferenceMediator service) {
        m_service = service;
    }

    /**
     * Copies the profile into GlobalSettings and, when the activity exists, asks it to persist the
     * values; does nothing while no profile has been made or fetched yet.
     */
    private synchronized void OnSaveAudioParam() {

        if (ap == null) {
            return;
        }
        GlobalSettings gs = GlobalSettings.GetInstance();
        gs.fAGCGain = ap.agc_gain;
        gs.fDefAGCGain = ap.agc_default;
        gs.fAECRatio = ap.aec_ratio;
        gs.nDelay = ap.delay;
        if (MainActivity.GetInstance() != null) {
            MainActivity.GetInstance().SaveAudioParam();
        }
    }

    /**
     * Reverse of OnSaveAudioParam: it fills the profile from GlobalSettings, so ap must already
     * exist, which StartEx ensures before starting the recorder.
     */
    private synchronized void OnGetAudioParam() {
        GlobalSettings gs = GlobalSettings.GetInstance();
        ap.agc_gain = gs.fAGCGain;
        ap.agc_default = gs.fDefAGCGain;
        ap.aec_ratio = gs.fAECRatio;
        ap.delay = gs.nDelay;
    }

    private synchronized void OnGetAECParam() {
        GlobalSettings gs = GlobalSettings.GetInstance();
        mbAEC = gs.bAEC;
    }

    public boolean isBluetoothON() {
        BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
        return bAdapter != null && bAdapter.isEnabled();
    }

    private boolean is64bitArt() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return true;
        } else {
            try {
                if (mMainContext != null) {
                    ClassLoader classLoader = mMainContext.getClassLoader();
                    Class<?> c = ClassLoader.class;
                    Method m = c.getDeclaredMethod("findLibrary", String.class);
                    Object result = m.invoke(classLoader, "art");
                    if (result != null) {
                        Log.e("AudioRecord", (String) result);
                        return ((String) result).contains("64");
                    }
                } else {
                    Log.e("AudioRecord", "is64bitCPU mMainContext is null");
                }
            } catch (Exception e) {
                Log.e("AudioRecord", "is64bitCPU Exception e");
            }
            return false;
        }

    }

    /**
     * Only logs the newly selected device and the available set; nothing else reacts to the change
     * here.
     */
    private void onAudioManagerDevicesChanged(
            final AppAudioManager.AudioDevice device,
            final Set<AppAudioManager.AudioDevice> availableDevices) {

        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    /**
     * The audio manager is replaced on every call, but the threads are made only when neither
     * exists, so a second call while audio runs just swaps the manager and context.
     */
    public void StartEx(Context ctx) {
        GlobalSettings gs = GlobalSettings.GetInstance();
        if (myAudioManager != null)
            myAudioManager.stop();
        myAudioManager = AppAudioManager.create(ctx);
        myAudioManager.start(new AppAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(AppAudioManager.AudioDevice device, Set<AppAudioManager.AudioDevice> set) {
                onAudioManagerDevicesChanged(device, set);
            }
        });

        mMainContext = ctx;

        if (pRecordThread != null || pTrackThread != null)
            return;

        // Kept across restarts, so a profile fetched by SaveAudioParam is reused.
        if (ap == null) {
            ap = m_service.new AudioProfile();
        }

        // The loop flags are set before the threads start, so a Stop that comes right after
        // StartEx still ends both loops.
        if (gs.bConference) {
            pRecordThread = new RecordAudioThread();
            bIsRecording = true;
            pRecordThread.start();
        }

        // Wait up to 600 ms for the recorder to be created before starting playback
        int i = 0;
        // Polls in 60 ms steps, so at most ten sleeps; without a conference no recorder runs to
        // set bStartRecord, and the full wait is taken unless the flag is still true from an
        // earlier session.
        while (i < 600) {
            SystemClock.sleep(60);
            i += 60;
            if (bStartRecord) {
                break;
            }
        }

        pTrackThread = new TrackAudioThread();
        bIsPlaying = true;
        pTrackThread.start();
    }

    /**
     * Pulls the current profile from the service, replacing ap, then stores it in GlobalSettings;
     * Stop calls this so tuned values carry over to the next start.
     */
    public void SaveAudioParam() {
        ap = m_service.GetAudioProfile();
        this.OnSaveAudioParam();
    }

    /**
     * Each flag is cleared before its thread is joined; otherwise the join would wait on a loop
     * that ends only when its flag clears or its audio device fails.
     */
    public void Stop() {
        myAudioManager.stop();
        SaveAudioParam();

        bIsRecording = false;

        if (null != pRecordThread) {
            pRecordThread.finish();
            pRecordThread = null;
        }

        bIsPlaying = false;
        if (null != pTrackThread) {
            pTrackThread.finish();
            pTrackThread = null;
        }

        mMainContext = null;
    }

    public static boolean runningOnLollipopOrHigher() {
        return false;
    }

    public void SetAudioInCallMode(boolean inCallMode) {
    }

    public boolean GetAudioInCallMode() {
        return false;
    }

    private void ChangeAcvitityAudioInCallMode(boolean inCallMode) {
        MainActivity.GetInstance();
    }

    /**
     * Playback worker: picks an output rate, opens a streaming AudioTrack, and copies blocks from
     * the service into it until bIsPlaying clears or a write reports ERROR_INVALID_OPERATION.
     */
    private class TrackAudioThread extends Thread {
        /**
         * Counts loop passes at 32000 Hz so the volume cap is rechecked every 200 passes.
         */
        private long uTrackCount;
        /**
         * Set in start before the thread runs, so a finish right after start still joins; cleared
         * in run's finally block on every exit path.
         */
        private boolean mRunning = false;

        @Override
        public synchronized void start() {
            mRunning = true;
            super.start();
        }

        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                // 32000 Hz is used in a conference and 44100 Hz otherwise; there is no fallback
                // list, so if the device rejects the rate the thread ends without playing.
                int frequencyCan = 32000;
                GlobalSettings gs = GlobalSettings.GetInstance();
                if (!gs.bConference) {
                    frequencyCan = 44100;
                }

                int size = AudioTrack.getMinBufferSize(frequencyCan, outChannelConfiguration, audioEncoding);
                if (size > 0) {
                    outfrequency = frequencyCan;
                    m_service.SetOutputSampleRate(outfrequency);
                }

                if (size <= 0) {
                    Log.e("AudioTrackThread", "getMinBufferSize Failed");
                    return;
                }

                // 40 ms of audio per write
                int frameLen = outfrequency * 40 / 1000;
                // frameLen counts bytes: at 32000 Hz it is 32000 * 40 / 1000 = 1280. The track
                // buffer is raised to at least one frame so a whole frame fits.
                if (size < frameLen)
                    size = frameLen;

                byteBuffer = ByteBuffer.allocate(frameLen);
                int BufLen = byteBuffer.capacity();
                AudioTrack audioTrack = null;

                try {
                    if (audioRecord != null) {
                        // Passing the recorder's session id puts playback in the same audio
                        // session as capture, which is why StartEx waits for the recorder first;
                        // if recording is off or failed, a plain track is made.
                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, outfrequency, outChannelConfiguration, audioEncoding, size, AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId());
                    } else {
                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, outfrequency, outChannelConfiguration, audioEncoding, size, AudioTrack.MODE_STREAM);
                    }
                    if (audioTrack != null) {
                        if (myAudioManager != null) {
                            // Caps the music stream volume at 13 when playback starts; at 32000 Hz
                            // the loop repeats this check every 200 passes.
                            if (myAudioManager.getStreamVolume() > 13) {
                                myAudioManager.setStreamVolume(13, 0);
                            }
                        }
                        uTrackCount = 0;

                        audioTrack.flush();
                        audioTrack.play();
                        while (bIsPlaying) {
                            if (32000 == outfrequency) {
                                uTrackCount++;
                                if (uTrackCount == 200) {
                                    uTrackCount = 0;
                                    if (myAudioManager.getStreamVolume() > 13) {
                                        myAudioManager.setStreamVolume(13, 0);
                                    }
                                }
                            }

                            // The service fills the buffer array; a positive count means data is
                            // ready and a full BufLen block is written. When the count is zero or
                            // less, the loop tries again at once without sleeping.
                            int count = m_service.GetAudioData(byteBuffer.array(), BufLen);
                            if (count > 0) {
                                int retAudio = audioTrack.write(byteBuffer.array(), 0, BufLen);
                                if (retAudio != BufLen) {
                                    // Only ERROR_INVALID_OPERATION stops playback; short writes
                                    // and other error codes are passed over and the next block is
                                    // tried.
                                    if (retAudio == AudioTrack.ERROR_INVALID_OPERATION) {
                                        bIsPlaying = false;
                                    }
                                }
                                byteBuffer.rewind();
                            }
                        }

                        // Reached after a normal exit from the loop; the catch below releases the
                        // track on any Throwable instead.
                        audioTrack.stop();
                        audioTrack.flush();
                        audioTrack.release();
                    }
                } catch (Throwable t) {
                    Log.e("AudioTrackThread", "Playback Failed");
                    if (audioTrack != null)
                        audioTrack.release();
                    return;
                }

            } finally {
                mRunning = false;
            }
        }

        /**
         * Waits for run to end and returns true once it has; it may return false if the join was
         * interrupted while the thread still runs.
         */
        public boolean finish() {
            if (mRunning) {
                try {
                    join();
                } catch (InterruptedException e){
                    Log.e("TrackAudioThread", "thread possibly still running");
                }
            }
            return !mRunning;
        }
    }
    /**
     * Capture worker: finds a supported input rate, builds the AudioRecord, sets platform effects
     * and service parameters, then streams blocks to the service until bIsRecording clears or a
     * read fails.
     */
    private class RecordAudioThread extends Thread {

        private boolean mRunning = false;

        @Override
        public synchronized void start() {
            mRunning = true;
            super.start();
        }

        public void run() {

            try {
                // Reset at the start of each run; it turns true again only after the recorder is
                // created or has failed.
                bStartRecord = false;
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                    // Rates are tried in this order and the first with a positive minimum buffer
                    // size wins; for example, a device that rejects 32000 but accepts 16000
                    // records at 16000 and reports that rate to the service.
                    int frequency[] = {32000, 16000, 8000, 22050, 44100, 48000};
                    int size = 0;
                    for (int k = 0; k < frequency.length; k++) {
                        int frequencyCan = frequency[k];
                        size = AudioRecord.getMinBufferSize(frequencyCan, inChannelConfiguration, audioEncoding);
                        if (size > 0) {
                            infrequency = frequencyCan;
                            m_service.SetInputSampleRate(infrequency);
                            break;
                        }
                    }

                    // If every rate fails, infrequency keeps its previous value and size stays
                    // non-positive, so the next step sets size to BufLen and construction is still
                    // attempted.
                    if (size <= 0) {
                        Log.e("AudioRecord", "getMinBufferSize Failed");
                    }

                    // Bytes per read: 32000 * 40 / 1000 = 1280 at 32000 Hz, or 640 at 16000 Hz.
                    int BufLen = infrequency * 40 / 1000;

                    if (size < BufLen)
                        size = BufLen;

                    // A recorder left from an earlier run is stopped and released before a new one
                    // replaces it.
                    if (audioRecord != null) {
                        if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                                audioRecord.stop();
                            }
                            audioRecord.release();
                        }
                    }

                    // API 26 and above capture from MIC; older versions use VOICE_COMMUNICATION.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, infrequency, inChannelConfiguration, audioEncoding, size);
                    else
                        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, infrequency, inChannelConfiguration, audioEncoding, size);

                    // audioRecord is cleared so that playback does not attach to a dead session.
                    if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                            audioRecord.stop();
                        }
                        audioRecord.release();
                        audioRecord = null;
                        bStartRecord = true;
                        return;
                    }
                    // This is set even when initialization fails (above), so the wait in StartEx
                    // ends early either way, and only once playback may read audioRecord.
                    bStartRecord = true;

                    // The platform echo canceller is turned on for this session, while platform
                    // gain control and noise suppression are turned off below; the service then
                    // gets its own gain and echo settings.
                    AcousticEchoCanceler echoCanceler = null;
                    if (AcousticEchoCanceler.isAvailable() && audioRecord != null) {
                        echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                        if (echoCanceler != null) {
                            if (echoCanceler.getEnabled() == false) {
                                echoCanceler.setEnabled(true);
                                echoCanceler.getEnabled();
                            }
                        }
                    }

                    AutomaticGainControl automaticGainControl = null;
                    if (AutomaticGainControl.isAvailable() && audioRecord != null) {
                        automaticGainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                        if (automaticGainControl != null) {
                            if (automaticGainControl.getEnabled()) {
                                automaticGainControl.setEnabled(false);
                            }
                        }
                    }

                    NoiseSuppressor noiseSuppressor = null;
                    if (NoiseSuppressor.isAvailable() && audioRecord != null) {
                        noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                        if (noiseSuppressor != null) {
                            if (noiseSuppressor.getEnabled()) {
                                noiseSuppressor.setEnabled(false);
                            }
                        }
                    }

                    // ap must be non-null here; StartEx creates it before starting this thread.
                    // The service's AGC is always enabled, while its AEC follows
                    // GlobalSettings.bAEC.
                    OnGetAudioParam();
                    m_service.SetAudioConfParam(ap.agc_gain, ap.agc_default, ap.delay, ap.aec_ratio);
                    m_service.EnableAGC(true);

                    OnGetAECParam();
                    m_service.EnableAEC(mbAEC);

                    // The buffer holds size bytes, which is at least BufLen, so reading BufLen
                    // bytes always fits.
                    byte[] buffer = new byte[size];
                    Arrays.fill(buffer, (byte) 0);
                    audioRecord.startRecording();
                    while (bIsRecording) {
                        // A negative result is an error code and ends the loop; a zero result is
                        // passed to SendAudio as an empty block.
                        int bufferReadResult = audioRecord.read(buffer, 0, BufLen);
                        if (bufferReadResult >= 0) {
                            if (bufferReadResult > BufLen) {
                                continue;
                            }
                            m_service.SendAudio(buffer, bufferReadResult);
                        } else {
                            break;
                        }
                    }

                    // Each effect is disabled and released before the recorder it is attached to.
                    if (null != noiseSuppressor) {
                        noiseSuppressor.setEnabled(false);
                        noiseSuppressor.release();
                    }

                    if (null != echoCanceler) {
                        echoCanceler.setEnabled(false);
                        echoCanceler.release();
                    }

                    if (null != automaticGainControl) {
                        automaticGainControl.setEnabled(false);
                        automaticGainControl.release();
                    }

                    if (null != audioRecord) {
                        audioRecord.stop();
                        audioRecord.release();
                    }
                    // Cleared so that a later playback thread does not attach to this session id.
                    audioRecord = null;
                } catch (Throwable t) {
                    // Any failure ends the thread; mRunning is still cleared by the outer finally
                    // block.
                    Log.e("AudioRecordThread", "Recording Failed");
                    return;
                }
            } finally {
                mRunning = false;
            }

        }

        /**
         * Same join logic as the playback thread's finish.
         */
        public boolean finish() {
            if (mRunning) {
                try {
                    join();
                } catch (InterruptedException e){
                    Log.e("AudioRecordThread", "thread possibly still running");
                }
            }
            return !mRunning;
        }
    }
}
