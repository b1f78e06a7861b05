/*
 * Runs the conference or live-viewing screen: it opens the camera, copies each preview frame into
 * a one-slot queue for VideoSendThread, and sends outgoing frames through
 * GlobalSettings.confMediator, either resized by the mediator or through the hardware
 * ConfVideoEncoder. Remote video flows the other way: RunnableDraw pulls frames from the mediator
 * and uploads them on the GLSurfaceView thread, then asks for a redraw. Mediator messages reach
 * mServiceHandler once onPostCreate attaches it, and are dispatched by message type through
 * ConfMessageContext. Call order matters: onCreate picks renderer and camera, onPostCreate starts
 * the draw and send threads, and destroying the preview surface or leaving the conference stops
 * them again.
 */
package com.oblerex.acuconf9;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.service.ConfVideoEncoder;
import com.oblerex.acuconf9.service.ConfVideoEncoder.VideoParam;
import com.oblerex.acuconf9.service.ConferenceMediator;
import com.oblerex.acuconf9.service.RoomStateListener;
import com.oblerex.acuconf9.service.VideoConfig;
import com.oblerex.acuconf9.service.VideoData;
import com.oblerex.acuconf9.service.VideoSendThread;
import com.oblerex.acuconf9.service.VideoUtil;
import com.oblerex.acuconf9.util.BaseView;
import com.oblerex.acuconf9.util.ChatEntity;
import com.oblerex.acuconf9.util.CommdHelper;
import com.oblerex.acuconf9.util.ConfMessageContext;
import com.oblerex.acuconf9.util.ConfMessageEnumType;
import com.oblerex.acuconf9.util.FakeViewHolder;
import com.oblerex.acuconf9.util.GL10Renderer;
import com.oblerex.acuconf9.util.GL20Renderer;
import com.oblerex.acuconf9.util.GLRenderer;
import com.oblerex.acuconf9.util.ParticipantEntity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Listens to both preview TextureViews through SurfaceTextureListener and receives camera frames
 * through PreviewCallback, so one instance drives both the preview surface lifetime and frame
 * capture.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements
		SurfaceTextureListener, Camera.PreviewCallback
{
	/**
	 * Return values of isFastMobileNetwork; FAST covers Wi-Fi, Ethernet and LTE, SLOW covers other
	 * mobile networks.
	 */
	public static final int NETWORK_TYPE_NONE = 0;
	public static final int NETWORK_TYPE_FAST_MOBILE = 1;
	public static final int NETWORK_TYPE_SLOW_MOBILE = 2;
	/**
	 * Display rotation in degrees written by SetOrientation2 (and SetOrientation); any value above
	 * zero sends outgoing frames through SendVideoAfterRotaion instead of NormalSendVideo.
	 */
	private int mCamerDegrees = 0;
	private static boolean mRunOnce = true;
	/**
	 * Set in onCreate and returned by GetInstance, so it refers to the most recently created
	 * activity.
	 */
	private static MainActivity instance;
	private View mMainView;
	private View mLayoutBB;
	private View mSpeakerCB;
	/**
	 * Pixels moved per step by moveMainView(int,int), and the divisor AsynMove uses to count its
	 * steps.
	 */
	private static final int SCROLL_SPEED = 80;
	/**
	 * A third of the screen width, set by AdjustPreviewSize; clamp for the left position of the
	 * main view.
	 */
	private int mLeftMaxWidth;
	/**
	 * Screen width minus two thirds of it; screenWidth - mRightMaxPadding is the furthest the main
	 * view may shift right.
	 */
	private int mRightMaxPadding;
	public int mScreenWidth;
	public int mScreenHeight;
	/**
	 * Subtracted from the display height when AdjustPreviewSize computes mScreenHeight.
	 */
	public int mStausBarHeight = 38;
	private boolean mRightViewShown = true;
	private List<ChatEntity> mChatEntities = new ArrayList<ChatEntity>();
	/**
	 * Holds a CameraInfo facing constant, and the same value is passed to Camera.open and
	 * Camera.getCameraInfo as the camera index.
	 */
	private int mCamId = Camera.CameraInfo.CAMERA_FACING_FRONT;
	/**
	 * Requested preview format; OpenCamera replaces it with the first supported format when NV21
	 * is not offered, then reads back what the camera actually uses.
	 */
	private int mPreFormat = ImageFormat.NV21;
	/**
	 * Bytes in one preview frame, computed in OpenCamera from the size and the format's bits per
	 * pixel; both the callback buffers and the copy in onPreviewFrame use it.
	 */
	private int mPreviewBufferSize = 0;
	private int mPreWidth;
	private int mPreHeight;
	private TextureView mPreview;
	private TextureView mPreviewHD;
	private ToggleButton mLocalPreviewButton;
	private View mPreviewLayout;
	private ToggleButton mSwitchCameraButton;
	private Camera mCamera;
	private GLSurfaceView mGLView;
	private GLRenderer mRenderer;
	private GestureDetector mGestureDetector;
	private View mButtonBar;
	private ButtonBarClickListener mButtonBarClickListener;
	private View mControlBar;
	ConfGroupChatAdapter mConfGroupChatAdapter;
	private ImageView mNetState;
	private byte[] mFrameData = null;
	boolean mIsHD = false;
	/**
	 * Read and written only under mViewLock.
	 */
	protected BaseView.VIEWS mCurView = BaseView.VIEWS.VIEW_1V;
	/**
	 * Also held while RunnableDraw queues its GL job, so a view switch and a frame upload are not
	 * queued at the same moment.
	 */
	private final Object mViewLock = new Object();
	private GlobalSettings m_Settings = null;
	private Timer mReqVideoTimer;
	private TimerTask mReqVideoTimerTask;
	private ToggleButton mAudioState;
	private ToggleButton mVideoState;
	private ConfMessageContext mConfMessageContext;
	private CheckBox mSwitchCamCB;
	private CheckBox mAudioCB;
	private CheckBox mVideoCB;
	private CheckBox mPinCB;

	private View mPopView;
	private PopupWindow mPopWin;
	private ConfChatTips mConfChatTips = null;
	private FakeViewHolder mFakeViewHolder = new FakeViewHolder();
	private ArrayAdapter<CharSequence> m_conf_mode_adapter = null;
	private Spinner m_video_quality_spinner = null;
	ArrayAdapter<String> m_video_quality_adapter = null;
	private ConfVideoEncoder mVideoEncoder = null;
	/**
	 * True once the hardware encoder has been started successfully; it picks between the encoder
	 * path and the mediator-only path when sending video.
	 */
	private boolean m_avc_encoder_avaiable = false;
	/**
	 * Capacity of one: offer() fails instead of blocking when the send thread has not taken the
	 * previous frame, so the camera callback never waits and the excess frame is dropped.
	 */
	private ArrayBlockingQueue<byte[]> mYUVQueue = new ArrayBlockingQueue<byte[]>(1);
	private RoomStateListener mRoomStateListener = new RoomStateListener();
	/**
	 * Built at field initialization, so it gets whatever GlobalSettings.confMediator holds when
	 * the activity object is constructed.
	 */
	private VideoSendThread mVideoSendThread = new VideoSendThread(mYUVQueue,
			GlobalSettings.confMediator,this);
	/**
	 * Reused copy of the latest preview frame; the same array is offered to mYUVQueue each time,
	 * so the next frame overwrites the data the send thread may still be reading.
	 */
	private byte[] mYUVBufer = null;
	private byte[] mI420Bytes = null;
	private List<ParticipantEntity> mParticipantList = new ArrayList<ParticipantEntity>();
	private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;
	private long mPreviewFrameTimeStamp = 0;
	private RunnableDraw mRunnableDraw = new RunnableDraw();
	
	/**
	 * Stores the four audio tuning values from GlobalSettings in the "acuconf9" preferences;
	 * apply() commits in memory at once and writes to disk in the background.
	 */
	public void SaveAudioParam() {		
		SharedPreferences vAudioSet=getSharedPreferences("acuconf9",Context.MODE_PRIVATE); 
		SharedPreferences.Editor vEditor=vAudioSet.edit(); 			
		vEditor.putFloat("fAGCGain", m_Settings.fAGCGain); 
		vEditor.putFloat("fDefAGCGain", m_Settings.fDefAGCGain);         
        vEditor.putFloat("fAECRatio", m_Settings.fAECRatio);
        vEditor.putInt("nDelay", m_Settings.nDelay);
		vEditor.apply();       
	}	
	
	public FakeViewHolder getFakeViewHolder() {	
		return mFakeViewHolder;
	}
	
	public static MainActivity GetInstance() {
		return instance;
	}
	
	/**
	 * Keeps the screen in landscape: a change to portrait requests landscape again, and a
	 * landscape change needs no action.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must come before anything reads m_Settings.bConference, which selects most of the setup
		// below.
		m_Settings = GlobalSettings.GetInstance();		
		// Seeds the room state listener with the mediator's conference mode, which NormalSendVideo
		// later uses through getCurView and getCurVideoQuality.
		mRoomStateListener.updateConfMode(GlobalSettings.confMediator.GetConfMode());
		
		mMainView = findViewById(R.id.view_layout);
		mOrientation = getResources().getConfiguration().orientation;		

		// Touches on the main view go to the gesture detector, where a single tap toggles the
		// button bar.
		mGestureDetector = new GestureDetector(this, OnGesture);
		mMainView.setOnTouchListener(OnTouch);

		mButtonBar = findViewById(R.id.ButtonBar);

		mControlBar = findViewById(R.id.control_bar);
		mNetState = (ImageView) this.findViewById(R.id.net_state);

		mVideoEncoder = new ConfVideoEncoder(GlobalSettings.confMediator);
		mPreviewLayout = this.findViewById(R.id.preview_layout);
		mSpeakerCB = findViewById(R.id.main_button_bar_speak_btn);
		mAudioState = (ToggleButton) findViewById(R.id.local_mic_btn);
		mVideoState = (ToggleButton) findViewById(R.id.local_camera_btn);
		mLocalPreviewButton = (ToggleButton) this.findViewById(R.id.pin_local_preview);
		
		// Conference-only UI: preview surfaces, button bar, layout popup, state bar and chat; in
		// live-viewing mode these listeners are never attached.
		if (m_Settings.bConference) {
			mPreviewLayout.setVisibility(View.VISIBLE);
			mPreview = (TextureView) findViewById(R.id.main_preview_surface);
			mPreview.setSurfaceTextureListener(this);
			mPreviewHD = (TextureView) findViewById(R.id.main_preview_surface_hd);
			mPreviewHD.setSurfaceTextureListener(this);

			// The hardware-encoder path previews into the HD texture view; otherwise the normal
			// one is shown, though SwitchCamera may still swap to HD for a wide preview size.
			if (VideoConfig.isSupportHardwareEncode()) {				
				mPreview.setVisibility(View.GONE);
				mPreviewHD.setVisibility(View.VISIBLE);								
			} else {
				mPreviewHD.setVisibility(View.GONE);
				mPreview.setVisibility(View.VISIBLE);
			}
			
			AdjustPreviewSize();

			mLayoutBB = findViewById(R.id.main_button_bar_layout_btn);
			
			mSpeakerCB.setVisibility(View.VISIBLE);
			mButtonBarClickListener = new ButtonBarClickListener(this,
					mSpeakerCB,mParticipantList);
			findViewById(R.id.main_button_bar_users_btn).setOnClickListener(
					mButtonBarClickListener);
			findViewById(R.id.main_button_bar_more_btn).setOnClickListener(
					mButtonBarClickListener);
			mLayoutBB.setOnClickListener(new ConfLayoutButtonBarListener(MainActivity.this));
			mSpeakerCB.setOnClickListener(mButtonBarClickListener);			
			findViewById(R.id.main_button_bar_exit_btn)
					.setOnClickListener(mButtonBarClickListener);

			
			// Inflated once here and shown by ShowLayoutPopupWnd; the last constructor argument
			// makes the popup focusable, and with outside touches disabled it does not react to
			// taps around it.
			mPopView = getLayoutInflater().inflate(R.layout.main_popup, null);
			mPopWin = new PopupWindow(mPopView,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, true);
			mPopWin.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_rounded_popup));
			mPopWin.setOutsideTouchable(false);
			
			View mStateBar = findViewById(R.id.StateBar);
			mStateBar.setVisibility(View.VISIBLE);
			// Microphone toggle: every state change is forwarded to CommdHelper, and setChecked
			// below fires it only if the layout's initial state differs.
			mAudioState
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {											
							CommdHelper.enableAudioCommand(isChecked,MainActivity.this);
						}
					});
			mAudioState.setChecked(true);

			mVideoState
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Video toggle: each change sends command 41 with the new enable flag
							// and is_send_status set to true.
							JSONObject obj = new JSONObject();
							obj.put("enable", isChecked);
							obj.put("is_send_status", true);
							SendCommand(41,
									JSONValue.toJSONString(obj));
						}
					});
			mVideoState.setChecked(true);

			// Pinning the local preview keeps it on screen; unpinned, ShowHideButtonBar hides it
			// together with the button bar.
			mLocalPreviewButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								mPreviewLayout.setVisibility(View.VISIBLE);
								mPreviewLayout.bringToFront();
							} else {
								mPreviewLayout.setVisibility(View.INVISIBLE);
							}
						}
					});

			// The chat tips object is built on the adapter and loads its stored state right away.
			mConfGroupChatAdapter = new ConfGroupChatAdapter(this);					
			mConfChatTips = new ConfChatTips(this,mConfGroupChatAdapter);
			mConfChatTips.Load();
		}
        
		// Bundles this activity, a fresh ConfStateWatcher and the room listener; mServiceHandler
		// passes this context to every message type handler.
		mConfMessageContext = new ConfMessageContext(this,new ConfStateWatcher(),mRoomStateListener);
		mConfMessageContext.getStateWatcher().setConnectionStated(true);
        
		mGLView = (GLSurfaceView) findViewById(R.id.gl_surface);
		mGLView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);

		// Check if the system supports OpenGL ES 2.0.
		if (HasGLES20()) {
			// Request an OpenGL ES 2.0 compatible context.
			mGLView.setEGLContextClientVersion(2);
            // Keeps the GL context across pause so textures do not have to be recreated; only the
            // ES 2.0 renderer gets this.
            mGLView.setPreserveEGLContextOnPause(true);
			mRenderer = new GL20Renderer();
		} else {
			// Fall back to the OpenGL ES 1.0 renderer.
			mRenderer = new GL10Renderer();
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// A hardware layer is requested only when the view is actually hardware accelerated.
			if (mGLView.isHardwareAccelerated())
				mGLView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

        
        // The renderer must be set before the render mode; WHEN_DIRTY means frames are drawn only
        // on requestRender, which RunnableDraw calls after each upload.
        mGLView.setRenderer(mRenderer);
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mRenderer.setContext(mGLView.getContext());

		instance = this;
		// Initial camera comes from settings; the feature checks below can still move it to the
		// other camera when the wanted one is reported missing.
		if (m_Settings.bFront)
			mCamId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		else
			mCamId = Camera.CameraInfo.CAMERA_FACING_BACK;
		
		// Reports local capabilities with command 37: in conference mode has_audio follows the
		// microphone feature and one video stream is announced, in live-viewing mode everything is
		// reported as 0.
		PackageManager pm = this.getApplicationContext().getPackageManager();
		if (pm != null) {
			if (m_Settings.bConference) {					
				if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) 
						|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
						|| true) {
					
					int has_audio = 0;
					
					if (m_Settings.bFront) {
						if (!pm
								.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
							mCamId = Camera.CameraInfo.CAMERA_FACING_BACK;
					} else {
						if (!pm
								.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
							mCamId = Camera.CameraInfo.CAMERA_FACING_FRONT;
					}

					if (pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
						has_audio = 1;

					JSONObject obj = new JSONObject();
					obj.put("has_audio", has_audio);
					obj.put("has_video_1", 1);
					obj.put("has_video_2", 0);
					SendCommand(37,
							JSONValue.toJSONString(obj));
					
				}
			} else {
				JSONObject obj = new JSONObject();
				obj.put("has_audio", 0);
				obj.put("has_video_1", 0);
				obj.put("has_video_2", 0);				
				SendCommand(37,
						JSONValue.toJSONString(obj));
			}
		}
		
		// mCamera is still null here, so SwitchCamera opens mCamId without toggling it.
		if (m_Settings.bConference)
			SwitchCamera();

		// Audio starts only when a mediator exists; the video threads start later in onPostCreate.
		if (GlobalSettings.confMediator != null)
			GlobalSettings.confMediator.StartAudio(this);		
						
        // Asks for stream number 2 at startup through command 77.
        ChangeVideoStreamQuality(2);    
        
        mSwitchCameraButton = (ToggleButton) findViewById(R.id.switch_camera_btn);
        // Either state of this toggle flips the camera; the checked value itself is ignored.
        mSwitchCameraButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
				SwitchCamera();
			}
		});
                
        // Shown regardless of mode.
        mPreviewLayout.setVisibility(View.VISIBLE);
        
        // In conference mode 1 a participant who is neither moderator nor presenter starts muted;
        // unchecking the mic fires its listener, which sends the disable command through
        // CommdHelper.
        if(GlobalSettings.confMediator.GetConfMode()==1){
        	if(!IsModerator()&&!IsPresenter()){
        		mAudioState.setChecked(false);
        	}
        }		
	}
	
	/**
	 * setChecked does not fire the listener when the state already matches, so in that case the
	 * command is sent directly; either way one enable or disable command goes out.
	 */
	public void setAudioBtnChecked(boolean checked) {
		if(mAudioState.isChecked()==checked){
			//force update button state
			CommdHelper.enableAudioCommand(checked,MainActivity.this);
		}
		mAudioState.setChecked(checked);
	}
	
	public ConfStateWatcher getStateWatcher(){
		return mConfMessageContext.getStateWatcher();
	}
	
    /**
     * Requests the given video stream number.
     */
    public void ChangeVideoStreamQuality(int nQuality)
    {
    	// Body is a JSON object holding stream_number, for example {"stream_number":2} from
    	// onCreate.
    	JSONObject obj = new JSONObject();
    	obj.put("stream_number", nQuality);
        SendCommand(77, JSONValue.toJSONString(obj));
    }

	/**
	 * Attaches mServiceHandler so mediator messages reach this activity, then starts the draw and
	 * send threads; the toggle scheduled after 3 s hides the button bar if it is still visible.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (GlobalSettings.confMediator != null) {
			GlobalSettings.confMediator.AttachHandler(mServiceHandler);
			StartReqVideoTimer();
		}
		delayedHide(3000);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back never finishes directly; Exit(false) asks first or offers a moderator transfer.
		Exit(false);
	}

	/**
	 * Fires for whichever preview TextureView becomes available; in conference mode the camera is
	 * reopened (OpenCamera releases any open one first) and attached to this surface.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		if (m_Settings.bConference)
			OpenCamera(mCamId);
		try {			
			// No camera, either because opening failed or because this is live-viewing mode, means
			// command 37 is re-sent with both video flags at 0.
			if (mCamera == null) {
				int has_audio = 0;				
				if (this.getApplicationContext().getPackageManager()
						.hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
					has_audio = 1;
				JSONObject obj = new JSONObject();
				obj.put("has_audio", has_audio);
				obj.put("has_video_1", 0);
				obj.put("has_video_2", 0);
				SendCommand(37,
						JSONValue.toJSONString(obj));
			} else {				
				if (m_Settings.bConference) {					
					// If setPreviewTexture throws, startPreview is skipped and the preview stays
					// stopped.
					mCamera.setPreviewTexture(surface);
					mCamera.startPreview();
				}
			}			
		} catch (IOException t) {
		}
	}

	/**
	 * Stops the draw and send threads before releasing the camera, so no frame is handed on after
	 * the camera is gone; returning true lets the TextureView release the SurfaceTexture itself.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		StopReqVideoTimer();
		if (m_Settings.bConference)
			ReleaseCamera();
		return true;
	}
	
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {

	}
	
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
        // Empty callbacks are ignored; note that such a buffer is then not handed back to the
        // camera.
        if (data == null || data.length == 0) {
            return;
        }
        
        mFrameData = data;                            

		Camera.Size s = camera.getParameters().getPreviewSize();
		// Gives the send thread the frame geometry before the first frame is queued.
		if (!mVideoSendThread.isVideoSizeValid()) {
			mVideoSendThread.SetVideoInfo(mPreWidth, mPreHeight,
					mPreviewBufferSize, mPreFormat);
		}

		// The copy grows only when the buffer is missing or too small; data must hold at least
		// mPreviewBufferSize bytes or arraycopy throws.
		if (mYUVBufer == null || mYUVBufer.length < mPreviewBufferSize) {
			mYUVBufer = new byte[mPreviewBufferSize];
			System.arraycopy(data, 0, mYUVBufer, 0, mPreviewBufferSize);			
		} else {
			System.arraycopy(data, 0, mYUVBufer, 0, mPreviewBufferSize);
		}

		mVideoSendThread.SetVideoInfo(mPreWidth, mPreHeight,
				mPreviewBufferSize, mPreFormat);
		// If the queue still holds the earlier frame, offer returns false and this one is dropped.
		mYUVQueue.offer(mYUVBufer);

		if (mPreviewFrameTimeStamp == 0) {
			mPreviewFrameTimeStamp = SystemClock.uptimeMillis(); 
		} else {
			long timedif = SystemClock.uptimeMillis() - mPreviewFrameTimeStamp;
			mPreviewFrameTimeStamp = SystemClock.uptimeMillis();			
		}		
		
		int degrees = 0;
		Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(mCamId, info);
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		
		// With setPreviewCallbackWithBuffer the camera delivers frames only into returned buffers;
		// without this the callbacks stop once the three buffers from OpenCamera are used.
		camera.addCallbackBuffer(data);
	}

    /**
     * The renderer is switched on the GL thread through queueEvent; the queued job reads mCurView
     * when it runs, so a later switch queued before it wins.
     */
    public void SwitchViews(final BaseView.VIEWS view)
    {
        synchronized (mViewLock)
        {
            if (mCurView != view)
            {
                mCurView = view;
                if (mRenderer != null)
                	
                	mGLView.queueEvent(new Runnable(){
                    	@Override
                		public void run()
                    	{
                			mRenderer.SwitchViews(mCurView);                		
                    	}
                	});                	
            }
        }
    }
    
    
    /**
     * Shows the layout popup centred in the anchor's window, 300 px below the centre.
     */
    public void ShowLayoutPopupWnd(View anchor, int xoffset, int yoffset, int gravity) {
		mPopWin.showAtLocation(anchor, Gravity.CENTER, 0, 300);
	}

	public BaseView.VIEWS getCurView()
    {
        synchronized (mViewLock)
        {
            return mCurView;
        }
    }

	private OnTouchListener OnTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}
	};

	/**
	 * Example for a 1280x720 display: mScreenHeight = 720 - 38 = 682, mLeftMaxWidth = 426,
	 * mRightMaxPadding = 1280 - 852 = 428.
	 */
	private void AdjustPreviewSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels - mStausBarHeight;
		mLeftMaxWidth = mScreenWidth / 3;
		mRightMaxPadding = mScreenWidth - mLeftMaxWidth * 2;
	}

	
	/**
	 * Classifies the active network: no connection or an unknown type gives NONE, Wi-Fi or
	 * Ethernet gives FAST, mobile gives FAST only on LTE and SLOW on any other radio type.
	 */
	@SuppressWarnings("deprecation")
	public static int isFastMobileNetwork(Context context) {
		ConnectivityManager connectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectManager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_TYPE_NONE;
		}
		String name = info.getTypeName();
		if (name.equalsIgnoreCase("WIFI")
				|| name.equalsIgnoreCase("ETHERNET")) {
			return NETWORK_TYPE_FAST_MOBILE;
		} else if (name.equalsIgnoreCase("MOBILE")) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) ? NETWORK_TYPE_FAST_MOBILE
					: NETWORK_TYPE_SLOW_MOBILE;
		} else {
			return NETWORK_TYPE_NONE;
		}
	}

	/**
	 * Video property chosen from network speed (only FAST counts as fast) and hardware encode
	 * support.
	 */
	VideoConfig.VideoProperty GetVideoProp() {
		return VideoConfig.getVideoProp(isFastMobileNetwork(this) == NETWORK_TYPE_FAST_MOBILE,
				VideoConfig.isSupportHardwareEncode()
				);
	}

	
	/**
	 * Starts from the size VideoConfig wants for this network and encoder; if the camera lacks it,
	 * CameraUtil's closest size is used and EnablePreviewSize(false) tells OpenCamera to derive
	 * fps and bit rate from that size instead.
	 */
	private void SelectPreviewSize(Parameters parameters) {
		VideoConfig.VideoProperty videoProp = VideoConfig
				.getVideoProp(isFastMobileNetwork(this) == NETWORK_TYPE_FAST_MOBILE,
						VideoConfig.isSupportHardwareEncode()
						);

		mPreWidth = videoProp.width;
		mPreHeight = videoProp.height;

		if (!CameraUtil.isSupportPreviewSize(mCamera, mPreWidth, mPreHeight)) {
			Size psize = CameraUtil.getBestSize(mCamera, mPreWidth, mPreHeight);
			mPreWidth = psize.width;
			mPreHeight = psize.height;
			VideoConfig.EnablePreviewSize(false);
		} else {
			VideoConfig.EnablePreviewSize(true);
		}
	}

	/**
	 * Logs current picture and preview formats and sizes, then each supported size and format.
	 */
	public static void LogCameraInfo(Parameters params) {
		String strpicformat = Format2String(params.getPictureFormat());
		String strprevformat = Format2String(params.getPreviewFormat());
		Log.i("current pic format", "format = " + strpicformat);
		Log.i("current pre format", "format = " + strprevformat);

		Size currentpicsize = params.getPictureSize();
		Log.i("current pic size", currentpicsize.width + "x"
				+ currentpicsize.height);

		Size currentPreviewsize = params.getPreviewSize();
		Log.e("current pre size", currentPreviewsize.width + "x"
				+ currentPreviewsize.height);

		List<Size> picsizes = params.getSupportedPictureSizes();
		List<Size> presizes = params.getSupportedPreviewSizes();
		List<Integer> pictureFormats = params.getSupportedPictureFormats();
		List<Integer> previewformates = params.getSupportedPreviewFormats();
		List<int[]> fpses = params.getSupportedPreviewFpsRange();

		for (int i = 0; i < picsizes.size(); i++) {
			Size s = picsizes.get(i);

			Log.i("picture size", s.width + "x" + s.height);
		}

		for (int i = 0; i < presizes.size(); i++) {
			Size s = presizes.get(i);

			Log.e("Preview Size", s.width + "x" + s.height);
		}

		for (int i = 0; i < pictureFormats.size(); i++) {
			int f = pictureFormats.get(i);

			String strf = Format2String(f);

			Log.i("pictureFormats", "format(" + i + "):" + strf);
		}

		for (int i = 0; i < previewformates.size(); i++) {
			int f = previewformates.get(i);
			String strPreview = Format2String(f);
			Log.i("previewformates", "format(" + i + "):" + strPreview);
		}

	}

	public RoomStateListener getRoomStateListener(){
		return mRoomStateListener;
	}

	
	/**
	 * reqGlEsVersion keeps the major version in the upper 16 bits, so 0x00020000 and above means
	 * OpenGL ES 2.0 or later.
	 */
	private boolean HasGLES20() {
		final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo info = am.getDeviceConfigurationInfo();
		return info.reqGlEsVersion >= 0x00020000;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void OpenCamera(int idx) {
		// Released first so that at most one Camera object is held.
		ReleaseCamera();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				// A RuntimeException, for example when the camera is busy, leaves mCamera null;
				// the null check below and the callers cope with that.
				mCamera = Camera.open(idx);
			} catch (RuntimeException e) {
			}
		} else {
			mCamera = Camera.open();
		}

		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();

			SelectPreviewSize(parameters);
			parameters.setPreviewSize(mPreWidth, mPreHeight);
			// Falls back to the first format the camera lists when the wanted one is not
			// supported.
			if (!CameraUtil.isSupportPreviewFmt(mCamera, mPreFormat)) {
				List<Integer> formats = parameters.getSupportedPreviewFormats();
				mPreFormat = formats.get(0);
				parameters.setPreviewFormat(mPreFormat);
			}

			int kbps = 0;
			int fps;
			int i_frame_interval_second = 0;

			boolean bFastWork = isFastMobileNetwork(this) == NETWORK_TYPE_FAST_MOBILE;
			boolean has_hardware_encoder = VideoConfig
					.isSupportHardwareEncode();
			VideoConfig.VideoProperty videoProp = VideoConfig.getVideoProp(
					bFastWork, has_hardware_encoder);

			fps = videoProp.frame_per_second;
			kbps = videoProp.kbps;
			i_frame_interval_second = videoProp.i_frame_interval_second;

			// A fallback preview size invalidates the property's fps and kbps, so both are
			// recomputed from the size actually used.
			if (!VideoConfig.isSupportPreviwSize()) {
				fps = VideoConfig.getFrameRateByVideoSize(mPreWidth, mPreHeight,
						bFastWork, has_hardware_encoder);
				kbps = VideoConfig.getKbpsByVideoSize(mPreWidth, mPreHeight,
						bFastWork, has_hardware_encoder);
			}

			// Preview fps ranges are in thousandths: a supported fps of 15 becomes the fixed range
			// 15000..15000.
			if (CameraUtil.isSupportFpsEx(mCamera, fps, new int[] { 30, 30 })) {
				parameters.setPreviewFpsRange(fps * 1000, fps * 1000);
			} else {
				// Otherwise the last listed range is used and fps becomes its upper bound, so
				// {15000, 30000} gives 30; the I-frame interval is recomputed for that rate. An
				// empty list throws.
				List<int[]> fpses = parameters.getSupportedPreviewFpsRange();
				if (fpses.size() == 0)
					throw new UnsupportedOperationException(String.format(
							"Not support fps: %d", fps));

				int[] selFps = fpses.get(fpses.size() - 1);
				parameters.setPreviewFpsRange(selFps[0], selFps[1]);

				fps = selFps[1] / 1000;
				i_frame_interval_second = VideoConfig.getIFrameIntervalSecond(fps);
			}

			// A rejected parameter set is only logged, leaving the camera on its previous
			// settings.
			try {
				if (parameters.getSupportedFocusModes().contains("continuous-video")) {
					parameters.setFocusMode("continuous-video");
				}

				parameters.setAntibanding(Parameters.ANTIBANDING_50HZ);
				mCamera.setParameters(parameters);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			// Reads back what the camera accepted, since setParameters may have failed. Example:
			// NV21 has 12 bits per pixel, so 640x480 gives 640*480*1.5 = 460800 bytes.
			parameters = mCamera.getParameters();
			mPreFormat = parameters.getPreviewFormat();
			mPreWidth = parameters.getPreviewSize().width;
			mPreHeight = parameters.getPreviewSize().height;
			mPreviewBufferSize = (int) ((parameters.getPreviewSize().width
					* parameters.getPreviewSize().height * (ImageFormat
					.getBitsPerPixel(parameters.getPreviewFormat()) / 8.0)));
			
			// Three buffers let the camera fill one while onPreviewFrame copies another.
			mCamera.addCallbackBuffer(new byte[mPreviewBufferSize]);
			mCamera.addCallbackBuffer(new byte[mPreviewBufferSize]);
			mCamera.addCallbackBuffer(new byte[mPreviewBufferSize]);
			mCamera.setPreviewCallbackWithBuffer(this);
			// The mediator gets the final fps, possibly the fallback-range value, and bit rate.
			if (GlobalSettings.confMediator != null)
				GlobalSettings.confMediator.SetVideoParam(kbps, fps, i_frame_interval_second);

			// Sets the display orientation and mCamerDegrees, which decides whether outgoing
			// frames are rotated.
			SetOrientation2();			
			// The hardware encoder is started only once, at a fixed 960x544 and 1024000 bit rate;
			// the send paths re-initialize it when the target size differs.
			if (has_hardware_encoder && !m_avc_encoder_avaiable) {
				mVideoEncoder.Init(mVideoEncoder.new VideoParam(fps,
						1024000, i_frame_interval_second, 960,
						544, parameters.getPreviewFormat()));
				m_avc_encoder_avaiable = mVideoEncoder.Start();
			}
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private boolean SwitchCamera() {
		if (mCamera != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				return false;
			}
			if (mCamId == Camera.CameraInfo.CAMERA_FACING_BACK) {
				mCamId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			} else {
				mCamId = Camera.CameraInfo.CAMERA_FACING_BACK;
			}		
			OpenCamera(mCamId);
		} else {
			OpenCamera(mCamId);
		}

		if (mCamera != null) {
			try {				
				// Picks the preview surface by aspect ratio unless hardware encode forces the HD
				// view: 1280x720 gives 1.78 and uses HD, 640x480 gives 1.33 and uses the normal
				// view.
				if (VideoConfig.isSupportHardwareEncode()) {
					mCamera.setPreviewTexture(mPreviewHD.getSurfaceTexture());
				} else if ((float) mPreWidth / (float) mPreHeight >= 1.7) { // 16:9 or wider
					mPreview.setVisibility(View.GONE);
					mPreviewHD.setVisibility(View.VISIBLE);
					mCamera.setPreviewTexture(mPreviewHD.getSurfaceTexture());
				} else {
					mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
				}
			} catch (IOException t) {				
			}
			mCamera.startPreview();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Display orientation is applied only when it comes out as 0 or 180, after which the screen
	 * metrics are recomputed. Example: front camera with orientation 270 on ROTATION_90 gives
	 * (270+90)%360 = 0, then (360-0)%360 = 0.
	 */
	private void SetOrientation() {
		Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		Camera.getCameraInfo(mCamId, info);
		int degrees = 0;

		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}

		if (result == 0 || result == 180) {	
			if (mCamera != null)
				mCamera.setDisplayOrientation(result);
			mCamerDegrees = result;
			AdjustPreviewSize();
		}
	}

	/**
	 * Stops the preview, detaches surface and callback, then releases; mCamera is cleared so later
	 * null checks see no camera.
	 */
	private void ReleaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			try {
				mCamera.setPreviewTexture(null);
			} catch (IOException t) {				
			}
			mCamera.setPreviewCallbackWithBuffer(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Created with the activity, so its callbacks run on the main thread where the views may be
	 * touched.
	 */
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			ShowHideButtonBar();
		}
	};

	/**
	 * Removing first keeps at most one pending toggle.
	 */
	private void delayedHide(int delayMillis) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	GestureDetector.OnGestureListener OnGesture = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {			
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		// a single tap toggles the button bar
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			ShowHideButtonBar();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (m_Settings.bConference) {
				float x = e2.getX() - e1.getX();
			}
			return true;
		}
	}; // end GestureDetector

	/**
	 * Hiding cancels the pending auto-toggle and hides the preview unless it is pinned; showing
	 * brings both bars to the front and schedules another toggle after 5 s, which hides them
	 * again.
	 */
	void ShowHideButtonBar() {
		if (mButtonBar.getVisibility() == View.VISIBLE) {
			mSpeakerCB.refreshDrawableState();
			mHideHandler.removeCallbacks(mHideRunnable);
			mButtonBar.setVisibility(View.GONE);
			if (!mLocalPreviewButton.isChecked()) {
				mPreviewLayout.setVisibility(View.INVISIBLE);
			}
			mControlBar.setVisibility(View.INVISIBLE);
		} else {
			mButtonBar.setVisibility(View.VISIBLE);
			mButtonBar.bringToFront();
			mControlBar.setVisibility(View.VISIBLE);
			mControlBar.bringToFront();
			mPreviewLayout.setVisibility(View.VISIBLE);
			delayedHide(5000);
		}
	}
	
	//animation to show/hide the right panel
	class AsynMove extends AsyncTask<Integer, Integer, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			int size = params[2]/SCROLL_SPEED;
			int redundant = params[2]%SCROLL_SPEED;
			size = (redundant>0)?size+1:size;
			int i = 0;
			while (i<size) {
				publishProgress(params[0],params[1]);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				i++;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			moveMainView(values[0],values[1]);
		}
	}

	/**
	 * Shifts the main view by margin and clamps it to 0..max, where max depends on whether the
	 * right view is shown; rightMargin mirrors leftMargin so the view slides instead of shrinking.
	 */
	private void moveMainView(int margin) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMainView
				.getLayoutParams();
		lp.leftMargin += margin;
		int maxMargin = mRightViewShown ? mScreenWidth - mRightMaxPadding
				: mLeftMaxWidth;
		if (lp.leftMargin > maxMargin)
			lp.leftMargin = maxMargin;
		if (lp.leftMargin < 0)
			lp.leftMargin = 0;
		lp.rightMargin = -lp.leftMargin;
		mMainView.setLayoutParams(lp);
	}

	/**
	 * Encodes the transition as oldState*10 + newState with states 0 to 2, so 0 to 1 is key 1 and
	 * 2 to 1 is key 21; any other key leaves the layout unchanged. Example at 1280 width: key 2
	 * moves 80 px per step up to 1280 - 428 = 852.
	 */
	private void moveMainView(int oldState, int newState) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMainView
				.getLayoutParams();
		switch (oldState * 10 + newState) {
		case 1:
			lp.leftMargin += SCROLL_SPEED;
			if (lp.leftMargin > mLeftMaxWidth)
				lp.leftMargin = mLeftMaxWidth;
			break;
		case 2:
		case 12:
			lp.leftMargin += SCROLL_SPEED;
			if (lp.leftMargin > mScreenWidth - mRightMaxPadding)
				lp.leftMargin = mScreenWidth - mRightMaxPadding;
			break;
		case 10:
		case 20:
			lp.leftMargin -= SCROLL_SPEED;
			if (lp.leftMargin < 0)
				lp.leftMargin = 0;
			break;
		case 21:
			lp.leftMargin -= SCROLL_SPEED;
			if (lp.leftMargin < mLeftMaxWidth)
				lp.leftMargin = mLeftMaxWidth;
			break;
		default:
			return;
		}
		lp.rightMargin = -lp.leftMargin;
		mMainView.setLayoutParams(lp);
	}

	/**
	 * Message codes with no ConfMessageEnumType are ignored, yet every message is reported as
	 * handled.
	 */
	private Handler mServiceHandler = new Handler(new Callback() {
		@Override
		public boolean handleMessage(Message msg) {			
			// dispatch service messages to their message type handlers
			ConfMessageEnumType type=ConfMessageEnumType.getMessageEnum(msg.what);
			if(type!=null) {		
				type.onMessage(mConfMessageContext,msg);
			}		
			return true;
		}
	});
	
	/**
	 * kk formats the hour as 1-24, so midnight shows as 24.
	 */
	private void UpdateChat(String strContainer, boolean fromMe, String fname) {
		SimpleDateFormat formatter = new SimpleDateFormat("kk:mm:ss",
				Locale.getDefault());
		Date curDate = new Date();
		String strDateTime = formatter.format(curDate);
		mChatEntities.add(new ChatEntity(strContainer, strDateTime, fromMe,
				fname));

	}
	
	/**
	 * Refills the same list object that ButtonBarClickListener received, so it sees the new
	 * participants without being told; the hand indicator shows while anyone has a hand raised.
	 */
	public void UpdateUserList(ArrayList<ParticipantEntity> participants) {
		if (m_Settings.bConference) {
			// Update speaker list
			mParticipantList.clear();
			mParticipantList.addAll(participants);
			
			View v = this.findViewById(R.id.conf_hand);
			
			if(GlobalSettings.confMediator.getConfDataHolder().getHandUpNumber()>0){
				if (v.getVisibility() == View.INVISIBLE)
					v.setVisibility(View.VISIBLE);
			}else{
				v.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Pulls remote frames in a loop on its own thread; Start creates the thread only when none has
	 * been created yet, and Stop clears the flag and waits for the loop to end.
	 */
	class RunnableDraw implements Runnable {
		private volatile boolean mRunning = false;
		private Thread mThread = null;

		public void Start() {
			if (mThread == null) {
				mThread = new Thread(this);
				mThread.start();
			}
		}

		public void Stop() {
			mRunning = false;
			try {
				if (mThread != null)
					mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			mRunning = true;

			Random rand = new Random();

			try {
				// Gives the mediator time to produce video before the first upload.
				Thread.sleep(1500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			while (mRunning) {
				final int videocount = GetVideoCount();
				// The latch holds this thread until the GL thread has run the upload, so at most
				// one upload job is queued and requestRender follows the finished upload.
				final CountDownLatch latch = new CountDownLatch(1);

				synchronized (mViewLock) {
					mGLView.queueEvent(new Runnable() {						
						@Override
						public void run() {
							for (int i = 0; i < videocount; i++) {
								VideoData data = GetVideoData(i);
								if (data != null && data.GetVideoDataLen() > 0) {
									// In conference mode each tile is labelled with the
									// participant's name, otherwise with the studio id from
									// settings.
									if (m_Settings.bConference)
										mRenderer
												.UpdateOneFrame(i,
														data.GetWidth(),
														data.GetHeight(),
														ColorSpaceCovert(data
																.GetColorSpace()),
														data.GetVideoData(),
														data.GetName(),
														data.IsActiveSpeaker());
									else {
										mRenderer
												.UpdateOneFrame(i,
														data.GetWidth(),
														data.GetHeight(),
														ColorSpaceCovert(data
																.GetColorSpace()),
														data.GetVideoData(),
														m_Settings.StudioID,
														data.IsActiveSpeaker());
									}								
								}
							}
							latch.countDown();
						}
					});
				}
				
				try {
					latch.await();					
					mGLView.requestRender();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
    
    /**
     * On any message, queues one GL job that uploads every frame the mediator returns, even an
     * empty one, without requesting a render.
     */
    private Handler mReqVideoHandler = new Handler(new Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
        	if (mRenderer != null)	{
        		mGLView.queueEvent(new Runnable(){
                	@Override
            		public void run()
                	{
                		int videocount = GetVideoCount();                		
                		for (int i = 0; i < videocount; i++) {
        					VideoData data = GetVideoData(i);
        					if(data!=null){
                        		mRenderer.UpdateOneFrame(i, data.GetWidth(), data.GetHeight(), 
                        				ColorSpaceCovert(data.GetColorSpace()), data.GetVideoData(), data.GetName(), data.IsActiveSpeaker());
        					}
                    	}                	
                	}
            	});        		
        	}
            return true;
        }
    });
	/**
	 * Maps the mediator's colour space code to the format the renderer expects; codes 9 and 11 map
	 * to NV12 and YUY2, and any unlisted code falls back to I420.
	 */
	private int ColorSpaceCovert(int colorSpace) {
		int nFormat = GLRenderer.I420;
		switch (colorSpace) {
		case VideoUtil.CSP_YV12:
			nFormat = ImageFormat.YV12;
			break;
		case 9:
			nFormat = GLRenderer.NV12;
			break;
		case VideoUtil.CSP_NV21:
			nFormat = ImageFormat.NV21;
			break;
		case 11:
			nFormat = ImageFormat.YUY2;
			break;
		default:
			break;
		}
		return nFormat;
	}
	
	/**
	 * Name of an ImageFormat constant for logging; unlisted formats give "Unknown".
	 */
	public static String Format2String(int format) {
		String strformat="Unknown";
		switch(format) {
		case ImageFormat.RGB_565:
			strformat="RGB565";
			break;
		case ImageFormat.JPEG:
			strformat="JPEG";
			break;
		case ImageFormat.NV16:
			strformat="NV16";
			break;
		case ImageFormat.NV21:
			strformat="NV21";
			break;
		case ImageFormat.YV12:
			strformat="YV12";
			break;
		case ImageFormat.YUY2:
			strformat="YUY2";
			break;
		}
		
		return strformat;
	}
	
	private void StartReqVideoTimer() {
		// Stopping first prevents a second timer or a second set of threads.
		StopReqVideoTimer();

		// The true argument makes the timer thread a daemon, so it cannot keep the process alive.
		mReqVideoTimer = new Timer(true);
		mReqVideoTimerTask = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				mReqVideoHandler.sendMessage(msg);
			}
		};

		// The draw loop and send thread start here, and StopReqVideoTimer stops them again.
		mRunnableDraw.Start();
		mVideoSendThread.Start();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void StopReqVideoTimer() {
		if (mReqVideoTimer != null)	{
			mReqVideoTimer.cancel();
		}
		if (mReqVideoTimerTask != null)	{
			mReqVideoTimerTask.cancel();
		}

		// Stop joins the draw thread, so this returns only after its current loop pass finishes.
		mRunnableDraw.Stop();
		mVideoSendThread.Stop();
	}

	public void ReceiveChat(String strMsg, String fromName) {
		// strMsg must not be null; an empty message changes nothing.
		if (!strMsg.isEmpty()) {
			{
				SimpleDateFormat fmt = new SimpleDateFormat(
						"kk:mm:ss", Locale.getDefault());
				Date curDate = new Date();
				String time = fmt.format(curDate);
				// Each message raises the unread count by 1 and shows the incoming-chat indicator.
				mConfChatTips.AddReceiptMessage(new ChatEntity(strMsg, time,
						true, fromName));
				mConfChatTips.UpdateReceiptMsgCout(1);
				View v = this.findViewById(R.id.incoming_chat_msg);
				if (v.getVisibility() == View.INVISIBLE)
					v.setVisibility(View.VISIBLE);
			}
		}
    }

	/**
	 * Only the local user's own id matters; nSpeak equal to 1 shows the speaking icon, any other
	 * value the idle icon, and the state is stored in the conference data holder.
	 */
	public void SpeakerChanged(int id, int nSpeak) {
		int user_id = GetMyId();
		boolean bMyId = (id == user_id) ? true : false;
		
		if (bMyId) {
			boolean is_speaking = (nSpeak == 1) ? true
					: false;
			Drawable img_speak = is_speaking ? getResources().getDrawable(R.drawable.hand_up_speak_on) : getResources().getDrawable(R.drawable.hand_up_speak);
			((ImageButton)mSpeakerCB).setImageDrawable(img_speak);
			mSpeakerCB.refreshDrawableState();			
			GlobalSettings.confMediator.getConfDataHolder().setSpeaking(is_speaking);
		}
	}
    
	/**
	 * OK only closes the dialog; the screen stays open.
	 */
	private void ShowDisconnectDlg() {
		final Dialog msg = new Dialog(this, R.style.AppThemeDialog);
		msg.setContentView(R.layout.dlg_message);
		TextView t = (TextView) msg.findViewById(R.id.textMessage);
		Button b = (Button) msg.findViewById(R.id.btnDlgok);
		t.setText(R.string.main_disconnect_dlg_msg);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msg.dismiss();
			}
		});
		msg.show();
	}
	
    /**
     * OK closes the dialog and finishes the activity.
     */
    public void ShowKickOutDlg()
    {
		final Dialog msg = new Dialog(this, R.style.AppThemeDialog);
		msg.setContentView(R.layout.dlg_message);
		TextView t = (TextView) msg.findViewById(R.id.textMessage);
		Button b = (Button) msg.findViewById(R.id.btnDlgok);
		t.setText(R.string.main_kickout_dlg_msg);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msg.dismiss();
				MainActivity.this.finish();
			}
		});
		msg.show();
    }
    
    public void ShowInviteSpeakerDlg()
    {
		// With auto-accept enabled, command 14 goes out at once without asking; declining sends
		// nothing.
		if (!GlobalSettings.confMediator.IsAutoAcceptInviting()) {
			final Dialog msg = new Dialog(this, R.style.AppThemeDialog);
			msg.setContentView(R.layout.dlg_message);
			TextView t = (TextView) msg.findViewById(R.id.textMessage);
			Button b = (Button) msg.findViewById(R.id.btnDlgok);
			Button btnyes = (Button) msg.findViewById(R.id.btnDlgyes);
			Button btnno = (Button) msg.findViewById(R.id.btnDlgno);
			b.setVisibility(View.GONE);
			btnyes.setVisibility(View.VISIBLE);
			btnno.setVisibility(View.VISIBLE);
			t.setText(R.string.main_invite_speaker_dlg_msg);
			btnyes.setText(R.string.accept);
			btnno.setText(R.string.refuse);
			btnyes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SendCommand(14, "");
					msg.dismiss();
				}
			});
			btnno.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					msg.dismiss();
				}
			});
			msg.show();
		} else {
			SendCommand(14, "");
		}
    }

    public void ShowInvitePresenterDlg()
{
	// Same flow as the speaker invitation, with command 11.
	if (!GlobalSettings.confMediator.IsAutoAcceptInviting()) {
		final Dialog msg = new Dialog(this, R.style.AppThemeDialog);
		msg.setContentView(R.layout.dlg_message);
		TextView t = (TextView) msg.findViewById(R.id.textMessage);
		Button b = (Button) msg.findViewById(R.id.btnDlgok);
		Button btnyes = (Button) msg.findViewById(R.id.btnDlgyes);
		Button btnno = (Button) msg.findViewById(R.id.btnDlgno);
		b.setVisibility(View.GONE);
		btnyes.setVisibility(View.VISIBLE);
		btnno.setVisibility(View.VISIBLE);
		t.setText(R.string.main_invite_presenter_dlg_msg);
		btnyes.setText(R.string.accept);
		btnno.setText(R.string.refuse);
		btnyes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendCommand(11, "");
				msg.dismiss();
			}
		});
		btnno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msg.dismiss();
			}
		});
		msg.show();
	} else {
		SendCommand(11, "");
    }
}

/**
 * Text is picked by bConference only; OK finishes the activity.
 */
public void ShowExitDlg2(int nExitReason) {
		final Dialog msg = new Dialog(this, R.style.AppThemeDialog);
		msg.setContentView(R.layout.dlg_message);
		TextView t = (TextView) msg.findViewById(R.id.textMessage);
		Button b = (Button) msg.findViewById(R.id.btnDlgok);
			if (m_Settings.bConference) {
				t.setText(R.string.main_exit_conference_reason0);
			} else {
				t.setText(R.string.main_exit_live_reason0);
			}
		
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msg.dismiss();
				MainActivity.this.finish();
			}
		});
		msg.show();
	}

	/**
	 * Confirming leaves the conference with activeExit false before finishing.
	 */
	private void ShowExitDlg() {
		final Dialog msg = new Dialog(this, R.style.AppThemeDialog);
		msg.setContentView(R.layout.dlg_message);
		TextView t = (TextView) msg.findViewById(R.id.textMessage);
		Button b = (Button) msg.findViewById(R.id.btnDlgok);
		Button btnyes = (Button) msg.findViewById(R.id.btnDlgyes);
		Button btnno = (Button) msg.findViewById(R.id.btnDlgno);
		b.setVisibility(View.GONE);
		btnyes.setVisibility(View.VISIBLE);
		btnno.setVisibility(View.VISIBLE);
		t.setText(R.string.main_exit_dlg_msg);
		btnyes.setText(R.string.yes);
		btnno.setText(R.string.no);
		btnyes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msg.dismiss();
				ExitConference(false);
				MainActivity.this.finish();
			}
		});
		btnno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msg.dismiss();
			}
		});
		msg.show();
	}

	private void ShowTransHostExitDlg() {
		final Dialog msg = new Dialog(this, R.style.AppThemeDialog);
		msg.setContentView(R.layout.dlg_message);
		TextView t = (TextView) msg.findViewById(R.id.textMessage);
		Button b = (Button) msg.findViewById(R.id.btnDlgok);
		Button btnyes = (Button) msg.findViewById(R.id.btnDlgyes);
		Button btnno = (Button) msg.findViewById(R.id.btnDlgno);
		// The buttons are relabelled: b reads yes and hands over moderation, btnyes reads no and
		// leaves without handing over, btnno reads cancel.
		btnyes.setVisibility(View.VISIBLE);
		btnno.setVisibility(View.VISIBLE);
		t.setText(R.string.main_transfer_host_dlg_msg);
		b.setText(R.string.yes);
		btnyes.setText(R.string.no);
		btnno.setText(R.string.cancel);	
		
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				// Moderation goes to the first entry of the participant list.
				ParticipantEntity entity = mParticipantList.get(0);										
				TransModerator(entity.id);	
				// The transfer is posted, so leaving is posted after it and runs once it is sent.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						ExitConference(false);
						MainActivity.this.finish();
					}
				});
			}
		});

		btnyes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends command 0 with an empty body before leaving.
				SendCommand(0, "");
				ExitConference(false);
				MainActivity.this.finish();
			}
		});
		
		btnno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				msg.dismiss();
			}
		});
		msg.show();
	}
	
	
	public boolean IsHDMode() {
		return mIsHD;
	}

	public void SetHDMode(boolean bHD) {
		mIsHD = bHD;
	}
	
	/**
	 * bleave true leaves and finishes at once; otherwise a moderator with more than one
	 * participant is offered the transfer dialog, and everyone else gets the plain exit dialog.
	 */
	public void Exit(boolean bleave) {
		if (bleave) {
			ExitConference(false);
			finish();
			return;
		}

		if (m_Settings.bConference) {
			if (mParticipantList.size() > 1&&IsModerator()) {
				ShowTransHostExitDlg();
			} else {
				ShowExitDlg();
			}
		} else {
			ShowExitDlg();
		}
	}
	
	/**
	 * 1 shows yellow, 2 green, and any other value, including 0 or negative, red.
	 */
	public void SetNetState(int networkQuality) {
		switch (networkQuality) {
		case 1:
			mNetState.setImageResource(R.drawable.conf_net_yellow);
			break;
		case 2:
			mNetState.setImageResource(R.drawable.conf_net_green);
			break;
		default:
			mNetState.setImageResource(R.drawable.conf_net_red);
			break;
		}
	}

	/**
	 * Threads stop before the encoder and mediator so no frame is handed to them while they shut
	 * down; nothing happens without a mediator.
	 */
	public void ExitConference(boolean activeExit) {
		if (GlobalSettings.confMediator != null) {
			StopReqVideoTimer();
			mVideoEncoder.Stop();
			GlobalSettings.confMediator.Stop();
			GlobalSettings.confMediator.ExitConference(activeExit);
		}
	}
	
	
	/**
	 * Null frames are dropped; a nonzero camera rotation sends the frame through the rotation
	 * path.
	 */
	public void SendVideo(byte[] data, int nDataLen, int width, int height, int colorspace) {
		if (data == null)
			return;
		if (GlobalSettings.confMediator != null) {
			if (mCamerDegrees > 0)
				SendVideoAfterRotaion(data,nDataLen,width,height,colorspace,mCamerDegrees);
			else
				NormalSendVideo(data,nDataLen,width,height,colorspace);
		}
	}

	
	/**
	 * Target size comes from the room's current view and quality when dynamic sizing is supported,
	 * otherwise from the network-based property forced to 16:9.
	 */
	private void NormalSendVideo(byte[] data, int nDataLen, int width,
			int height, int colorspace) {
		VideoConfig.VideoProperty prop;
		
		if(VideoConfig.IsSupportDynamicVideoSize()){
			prop = VideoConfig.getVideoProp(mRoomStateListener.getCurView(),
					mRoomStateListener.getCurVideoQuality());
		}else{
			prop = VideoConfig.To16_9_AspectRatio(GetVideoProp());	
		}
		
		int ow = prop.width;
		int oh = prop.height;
		
		
		// Without the hardware encoder the mediator resizes and sends the frame itself.
		if (!m_avc_encoder_avaiable) {
			GlobalSettings.confMediator.SendVideoWithResize(data, nDataLen,width, height, colorspace, ow, oh);
		} else {
			// Large targets go through the encoder: 640x360 = 230400 qualifies, while 480x270 =
			// 129600 is resized and sent by the mediator with encoder sending turned off.
			if (ow * oh>= 230400) { //480*480				
				byte[] resizeData = GlobalSettings.confMediator.ResizeVideo(data,nDataLen,width,height, colorspace, ow, oh);
				if (!mVideoEncoder.isEnableSending()) {
					mVideoEncoder.EnableSendVideo(true);
				}
				
				VideoParam vp=mVideoEncoder.getVideoParam();
								
				// A target size different from the encoder's current one restarts the encoder at
				// the new size, using prop.kbps * 1000 as bit rate.
				if(vp.m_width!=ow||vp.m_height!=oh) {
					mVideoEncoder.Stop();
					mVideoEncoder.Init(mVideoEncoder.new VideoParam(prop.frame_per_second,
							prop.kbps * 1000, prop.i_frame_interval_second, ow, oh,
							mCamera.getParameters().getPreviewFormat()));
					m_avc_encoder_avaiable = mVideoEncoder.Start();
				}
				
				mVideoEncoder.offerEncoderEx(resizeData);
			} else {
				if (mVideoEncoder.isEnableSending()) {
					mVideoEncoder.EnableSendVideo(false);
				}
				GlobalSettings.confMediator.SendVideoWithResize(data, nDataLen,width, height, colorspace, ow, oh);
			}
		}
	}
	
	private void SendVideoAfterRotaion(byte[] data, int nDataLen, int width,
			int height, int colorspace,int degree) {
		// Front-camera frames use the display rotation as is; back-camera frames at 90 or 270 get
		// 180 more, so 90 becomes 270 and 270 becomes 90.
		int rotaion = degree;
		if(mCamId==Camera.CameraInfo.CAMERA_FACING_BACK) {
			if (degree == 90 || degree == 270) {
				rotaion=degree+180;
				rotaion=rotaion%360;
			}		
		}
		
		boolean bRotated = GlobalSettings.confMediator.RotateVideoFrame(data, nDataLen, width,
				height, colorspace, rotaion);

		// The rotated frame is held by the mediator and fetched back; a failed rotation or an
		// empty frame sends nothing.
		if (bRotated) {
			ConferenceMediator.PreviewVideoFrame frame = GlobalSettings.confMediator
					.getPreviewVideoFramAfterRotation();

			if (frame != null && frame.getDataLen() > 0) {
				VideoConfig.VideoProperty prop;

				if (VideoConfig.IsSupportDynamicVideoSize()) {
					prop = VideoConfig.getVideoProp(mRoomStateListener.getCurView(),
							mRoomStateListener.getCurVideoQuality());
				} else {
					prop = VideoConfig.To16_9_AspectRatio(GetVideoProp());
				}

				int ow = prop.width;
				int oh = prop.height;

				// Same size and encoder choice as NormalSendVideo, applied to the rotated frame's
				// dimensions.
				if (!m_avc_encoder_avaiable) {
					
					GlobalSettings.confMediator.SendVideoWithResize(
									frame.getData(), frame.getDataLen(), frame.getWidth(),
									frame.getHeight(), colorspace, ow, oh);
				} else {
					Log.e("Video Size","w = " + frame.getWidth() + " h = "+ frame.getHeight() + " !");
					if (ow * oh >= 230400) { // 480*480	
						byte[] resizeData = GlobalSettings.confMediator.ResizeVideo(
								frame.getData(), frame.getDataLen(), frame.getWidth(),
								frame.getHeight(), colorspace, ow, oh);
						
						if (!mVideoEncoder.isEnableSending()) {
							mVideoEncoder.EnableSendVideo(true);
						}

						VideoParam vp = mVideoEncoder.getVideoParam();
						
						if(vp.m_width!=ow||vp.m_height!=oh) {
							mVideoEncoder.Stop();
							mVideoEncoder.Init(mVideoEncoder.new VideoParam(prop.frame_per_second,
									prop.kbps * 1000, prop.i_frame_interval_second, ow, oh,
									mCamera.getParameters().getPreviewFormat()));
							m_avc_encoder_avaiable = mVideoEncoder.Start();
						}
						
						mVideoEncoder.offerEncoderEx(resizeData);
					} else {
						if (mVideoEncoder.isEnableSending()) {
							mVideoEncoder.EnableSendVideo(false);
						}
						
						GlobalSettings.confMediator.SendVideoWithResize(frame.getData(),
								frame.getDataLen(), frame.getWidth(),
								frame.getHeight(), colorspace, ow, oh);
					}
				}
			}
		}
	}

	/**
	 * Without a mediator this reports no videos, so the draw loops upload nothing.
	 */
	public int GetVideoCount() {
		if (GlobalSettings.confMediator != null) {
			return GlobalSettings.confMediator.GetVideoCount();
		}
		return 0;
	}

	public VideoData GetVideoData(int i) {
		if (GlobalSettings.confMediator != null) {
			return GlobalSettings.confMediator.GetVideoData(i);
		}
		return null;
	}

	/**
	 * Returns false when there is no mediator to send through.
	 */
	public boolean SendCommand(int type, String strBody) {
		if (GlobalSettings.confMediator != null) {
			return GlobalSettings.confMediator.SendCommand(type, strBody);
		}
		return false;
	}

	/**
	 * 0 when there is no mediator.
	 */
	public int GetMyId() {
		if (GlobalSettings.confMediator != null)
			return GlobalSettings.confMediator.GetMyId();
		return 0;
	}

	public String GetUserNameById(int id) {
		if (GlobalSettings.confMediator != null) {
			return GlobalSettings.confMediator.GetUserNameById(id);
		}
		return null;
	}

	public boolean IsModerator() {
		if (GlobalSettings.confMediator != null) {
			return GlobalSettings.confMediator.IsModerator();
		}
		return false;
	}

	public boolean IsSpeaker() {
		if (GlobalSettings.confMediator != null) {
			return GlobalSettings.confMediator.IsSpeaker();
		}
		return false;
	}
    
    public boolean IsPresenter()
    {
        if (GlobalSettings.confMediator != null)
            return GlobalSettings.confMediator.IsPresenter();
        return false;
    }

	/**
	 * Looks up the local user in the last participant list; false when the user is not listed.
	 */
	public boolean isHandUp() {
		int myID = GetMyId();
		for(ParticipantEntity pe:mParticipantList){
			if(pe.id==myID){
				return pe.hand_up_speaking;
			}
		}
		return false;
	}
	
	/**
	 * The command is posted to the calling thread's looper, so it runs after the current handler
	 * finishes; ShowTransHostExitDlg posts its exit after this for that reason.
	 */
	public void TransModerator(final int ID) {		
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject obj = new JSONObject();
				obj.put("user_id", ID);
				SendCommand(1, JSONValue
						.toJSONString(obj));
			}
		});
	}
	
	/**
	 * Reads through the mediator's data holder without a null check, so it needs a mediator.
	 */
	public int getHandUpNumber() {
		return GlobalSettings.confMediator.getConfDataHolder().getHandUpNumber();
	}
	
	/**
	 * An attention event mutes non-moderators by unchecking the mic; false does nothing.
	 */
	public void attentionEvent(boolean bAttention) {
		if(bAttention){
			if(!IsModerator()){
				if(!mAudioState.isChecked())
					CommdHelper.enableAudioCommand(false,this);
				setAudioBtnChecked(false);
			}
		}
	}
	
	/**
	 * Same orientation formula as SetOrientation, but every result is applied and stored. Example:
	 * back camera with orientation 90 gives 0 on ROTATION_90, while ROTATION_0 gives 90 and sends
	 * outgoing frames through SendVideoAfterRotaion.
	 */
	private void SetOrientation2() {
		Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		Camera.getCameraInfo(mCamId, info);
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}

		if (mCamera != null) {
			mCamera.setDisplayOrientation(result);		
		}
		mCamerDegrees = result;
	}

	/**
	 * setChecked fires the toggle's listener when the state changes, so this also sends the
	 * matching audio command.
	 */
	public void SetAudioState(boolean b) {
		mAudioState.setChecked(b);
	}

	/**
	 * A change fires the video listener, which sends command 41.
	 */
	public void SetVideoState(boolean b) {
		mVideoState.setChecked(b);
	}

}
