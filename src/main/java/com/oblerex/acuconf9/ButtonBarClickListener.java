/*
 * Handles clicks on the conference button bar and builds the popups they open. Each click is
 * posted to a Handler, which toggles the bar through MainActivity and then picks the speak, exit,
 * users or more action by view id. The users action shows the participant list. Tapping a
 * participant parses that participant's menu options from the conference mediator into the shared
 * operation list and, for a speaker, opens a context menu beside the list; choosing an item there
 * sends a command carrying the user id. The more action shows a menu whose moderator rows are
 * hidden from other users.
 */
package com.oblerex.acuconf9;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.util.ConfModeBtnListener;
import com.oblerex.acuconf9.util.ParticipantAdapter;
import com.oblerex.acuconf9.util.ParticipantEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ButtonBarClickListener  implements View.OnClickListener {
	
	private  MainActivity mainActivity = null;
	private View mSpeakBtn = null;
	/**
	 * Participant list passed in by MainActivity; the list adapter and the participant click
	 * handler both index into it, so its order decides which participant a row stands for.
	 */
	private List<ParticipantEntity> mParticipantList = null;
	
	/**
	 * Replaced on every press of the more button; only the latest window is held.
	 */
	private PopupWindow mPopupWindow = null;
	/**
	 * Context menu for one participant, created anew on each participant tap and dismissed before
	 * its command is sent.
	 */
	private ListPopupWindow mOperationListWnd = null;
	/**
	 * Operations of the participant tapped last; the menu adapter and the command listener both
	 * read this list, so a menu position maps straight to an index here.
	 */
	private ArrayList<UserOperationItem> mUserOperatioImteList = null; 
	/**
	 * Participant list window, set by OnUsersBtnClicked; the context menu uses its width as a
	 * horizontal offset, so it must exist before any participant tap.
	 */
	private PopupWindow mUserListWnd =  null;
	/**
	 * Display size captured once in the constructor and used to centre the more menu;
	 * getDisplayMetrics reads fresh values instead.
	 */
	private DisplayMetrics mDisplay = new DisplayMetrics();

	public ButtonBarClickListener(MainActivity mainActivity, View speakBtn,
			List<ParticipantEntity> mParticipantList) {
		super();
		this.mainActivity = mainActivity;
		this.mSpeakBtn = speakBtn;
		this.mParticipantList = mParticipantList;
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplay);
	}

	/**
	 * When not speaking, a raised hand sends 15 and otherwise 12 is sent; while speaking 15 is
	 * sent too, so the same command covers both a raised hand and speaking.
	 */
	protected void OnSpeakBtnClicked(View v) {
	
		if ( !GlobalSettings.GetInstance().confMediator.getConfDataHolder().isSpeaking()){
			if ( mainActivity.isHandUp()){
				// take back the raised hand
				mainActivity.SendCommand(15, "");
			}
			else
				mainActivity.SendCommand(12, "");
		}
		else{		
		 	mainActivity.SendCommand(15, "");					
		}
	}

	/**
	 * Queries the display on every call, so the values follow the current orientation, unlike the
	 * mDisplay snapshot.
	 */
	public DisplayMetrics  getDisplayMetrics(){	
		DisplayMetrics metric = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);			
		return metric;
	}
	
	private void OnMoreButtonClicked(View v) {
		LayoutInflater inflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View popView = inflater.inflate(R.layout.conf_more_menu_bar, null);
		View view = mainActivity.findViewById(R.id.ButtonBar);
		
		if ( null ==  popView){
			return;
		}		
		// A MeasureSpec of 0 is UNSPECIFIED, so the view takes its natural size; the measured
		// width and height read below are only valid after this call.
		popView.measure(0, 0);
		mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		mPopupWindow.setWidth(popView.getMeasuredWidth());
		MoreButtonListener listener = new MoreButtonListener(mainActivity, mPopupWindow,  popView);
		
		
		// Conference mode, video quality and the attention toggle are only offered to a moderator;
		// the toggle starts from the state watcher's current attention flag.
		if ( mainActivity.IsModerator()){			
			popView.findViewById(R.id.conf_mode_frame_layout).setVisibility(View.VISIBLE);
			popView.findViewById(R.id.video_quality_frame_layout).setVisibility(View.VISIBLE);
			popView.findViewById(R.id.attention_layout).setVisibility(View.VISIBLE);
			
			popView.findViewById(R.id.conf_mode).setOnClickListener(listener);
			popView.findViewById(R.id.video_quality).setOnClickListener(listener);
			ToggleButton toggle =(ToggleButton) popView.findViewById(R.id.attention_btn);
			toggle.setChecked(mainActivity.getStateWatcher().isAttention());
			toggle.setOnCheckedChangeListener(listener);
			}
		else{
			popView.findViewById(R.id.conf_mode_frame_layout).setVisibility(View.GONE);
			popView.findViewById(R.id.video_quality_frame_layout).setVisibility(View.GONE);
			popView.findViewById(R.id.attention_layout).setVisibility(View.GONE);
		}
				
		// Button image and label both follow IsHDMode, so they show the current video mode each
		// time the menu opens.
		ImageButton btn = (ImageButton)popView.findViewById(R.id.video_mode);		
		btn.setImageResource( mainActivity.IsHDMode()? R.drawable.button_sd_c: R.drawable.button_sd);		
		popView.findViewById(R.id.video_mode).refreshDrawableState();
		
		TextView videoModeLabel = (TextView)popView.findViewById(R.id.text_video_mode);	
		videoModeLabel.setText( mainActivity.IsHDMode()? R.string.rev_video_quality_hd : R.string.rev_video_quality_standard  );		
		popView.findViewById(R.id.video_mode).setOnClickListener(listener);
		mPopupWindow.setAnimationStyle(R.style.conf_anim_menu_bar);		
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		
		// An empty bitmap drawable draws nothing but still gives the popup a background, which
		// PopupWindow needs to close on outside touches and the back key.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(mainActivity.getResources(), (Bitmap) null));
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
		mPopupWindow.getContentView().setFocusable(true);

		// The offset is measured up from the bottom edge, so half the free height centres the
		// menu: a 1080 px display and a 400 px menu give 340 px.
		int displayHeight = mDisplay.heightPixels;
		int popHeight = popView.getMeasuredHeight();
		int popBottom = (displayHeight - popHeight)/2;		
		mPopupWindow.showAtLocation(view,	Gravity.BOTTOM, 0,  popBottom);			
	}
	
	
	/**
	 * Returns null when the mediator gives an empty option string or the string is not valid JSON.
	 * Otherwise it returns one item per array element, with the command id and text resource id
	 * parsed from menu_comm_id and menu_res_id through toString. A missing key or a non-integer
	 * value throws here, since nothing in this method catches it.
	 */
	ArrayList<UserOperationItem>  getUserOperationList( ParticipantEntity curParticipant ){
		ArrayList<UserOperationItem>  userOperationList = new ArrayList<UserOperationItem>();
		
		String menuOption = GlobalSettings.GetInstance().confMediator.GetMenuOption(curParticipant.id);
		if (menuOption.isEmpty()){
			return  null;
		}
		
		JSONParser parser = new JSONParser();
		JSONArray json = null;
		try {
			// A ParseException is only printed; json stays null and the null check below ends the
			// method.
			json = (JSONArray) parser.parse(menuOption);
		} catch (ParseException e) {	
			e.printStackTrace();
		}
		
		if (null == json ){
			return null;
		}
				
		for (Object o : json)
		{
		  JSONObject option = (JSONObject) o;
		  int  menuCommandId = Integer.parseInt(option.get("menu_comm_id").toString());
		  int  menuResourceId = Integer.parseInt(option.get("menu_res_id").toString());
		  UserOperationItem opItem = new UserOperationItem(menuResourceId, menuCommandId, curParticipant.id);
		  userOperationList.add(opItem);
		}
		return userOperationList;		
	}
	
	
	/**
	 * Rows of the participant list: position 0 is the header, so position n maps to participant n
	 * - 1.
	 */
	private AdapterView.OnItemClickListener  OnParticipantClick = new AdapterView.OnItemClickListener() {	
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {	
			if (position > 0){	//except the listview header.
				boolean found = false;
				int i = 0;
				// Example: position 3 gives index 2, the third participant; the loop below only
				// confirms that this index lies within the list.
				int  targetIndex = position -1 ;   //An item of header: position(0)				
				for (ParticipantEntity item : mParticipantList) {					
					if (targetIndex == i++) {
						found = true;
						break;
					}
				}
				
				if (found ){					
					ParticipantEntity curParticipant =  mParticipantList.get(targetIndex);
					
					//to get the user menu options. 
					mUserOperatioImteList = getUserOperationList(curParticipant);
					
					// No menu is shown when the participant has no options or when the local user
					// is not a speaker, though the operation list is still replaced.
					if (mUserOperatioImteList == null || mUserOperatioImteList.size() == 0) {
						return;
					}

					if (!mainActivity.IsSpeaker()) {
						return;
					}

					// Width is a fixed 950 px and height two thirds of the current display, e.g.
					// 1080 px gives 712 px after the cast truncates 712.8.
					mOperationListWnd = new ListPopupWindow(mainActivity.getApplicationContext());
					UserContextMenuItemAdapter menuAdapter = new UserContextMenuItemAdapter(
							mainActivity, mUserOperatioImteList);
					mOperationListWnd.setAdapter(menuAdapter);
					mOperationListWnd.setWidth(950);
					mOperationListWnd.setHeight((int) (getDisplayMetrics().heightPixels * 0.66));

					mOperationListWnd.setAnchorView(view);
					// Anchored to the tapped row and shifted right by the list window's width plus
					// 10 px, so the menu opens beside the list instead of over it.
					mOperationListWnd.setHorizontalOffset(mUserListWnd.getWidth() + 10);
					mOperationListWnd.setModal(false);
					// Same colour value as the participant list window's background.
					mOperationListWnd.setBackgroundDrawable(new ColorDrawable(0xB0323232));
					// Context.getDrawable only exists from API 21; older versions load the
					// selector through Resources.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mOperationListWnd.setListSelector(mainActivity.getApplicationContext().getDrawable(R.drawable.list_item_selector));
					} else {
						mOperationListWnd.setListSelector(mainActivity.getApplicationContext().getResources().getDrawable(R.drawable.list_item_selector));
					}
					mOperationListWnd.setOnItemClickListener(userOperationCommandListner); 	
					mOperationListWnd.show();
				}
			}
		}		
	};
	
	/**
	 * Handles items in the context menu; position indexes mUserOperatioImteList directly, because
	 * this list has no header row.
	 */
	private AdapterView.OnItemClickListener  userOperationCommandListner = new AdapterView.OnItemClickListener(){		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Closed first, so the menu is gone before a dialog opens or the command is sent.
			mOperationListWnd.dismiss();
			final UserOperationItem  item = mUserOperatioImteList.get(position);
			// command 9 changes the layout and needs confirmation
			if ( 9 ==  item.mCmdId){
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);				
				
				
				// The dialog cannot be cancelled, so it only closes through Yes, which sends the
				// command, or No, which sends nothing.
				builder.setTitle( R.string.alert)
				.setMessage(R.string.change_layout_warning)
				.setIcon(R.mipmap.ic_launcher)     
				.setCancelable(false)    				
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {             
					public void onClick(DialogInterface dialog, int id) {                 
						dialog.dismiss();
		 				// The payload is a JSON object holding only the target user id, the same
		 				// as in the branch without confirmation.
		 				JSONObject obj = new JSONObject(); 
		 				obj.put("user_id", item.mUserId );               
		 				mainActivity.SendCommand(item.mCmdId, JSONValue.toJSONString(obj));
					}            
				})         
				.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {               
					public void onClick(DialogInterface dialog, int id) {                 
						dialog.dismiss();            
					}         
				});
				
				AlertDialog dialog = builder.create();
				dialog.setCancelable(false);
				dialog.show();				
			}
			else{		 				
 				JSONObject obj = new JSONObject(); 
 				obj.put("user_id", item.mUserId );               
 				mainActivity.SendCommand(item.mCmdId, JSONValue.toJSONString(obj));
			}
		}		
	};
			
	/**
	 * Builds the participant list window on each press; its rows lead to OnParticipantClick, and
	 * it sets mUserListWnd, which the context menu later reads.
	 */
	protected void OnUsersBtnClicked(View view) {    	      	
	
		LayoutInflater inflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 		
		
		View popView = inflater.inflate(R.layout.participant_view, null);
		View parent = mainActivity.findViewById(R.id.ButtonBar);
		
		if ( null ==  popView){
			return;
		}
		
		ListView listView = (ListView)popView.findViewById(R.id.user_list_view);
		ViewGroup headerView = (ViewGroup)inflater.inflate(R.layout.participant_list_header, null, false);
		
		// The header shows the participant and raised-hand counts at the moment the window opens;
		// they are not refreshed while it stays open.
		TextView headerUserCount = (TextView)headerView.findViewById(R.id.header_user_count);
		headerUserCount.setText(String.valueOf(mParticipantList.size()));
		TextView headerWaitingCount = (TextView)headerView.findViewById(R.id.header_hand_up_count);
		headerWaitingCount.setText(String.valueOf(mainActivity.getHandUpNumber()));
		
		// The header is added before setAdapter, which older ListView versions require; it shifts
		// every participant row down by one, which OnParticipantClick undoes.
		listView.addHeaderView(headerView);
		
		//list selector
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			listView.setSelector(mainActivity.getApplicationContext().getDrawable(R.drawable.list_item_selector));
		} else {
			listView.setSelector(mainActivity.getApplicationContext().getResources().getDrawable(R.drawable.list_item_selector));
		}
		listView.setOnItemClickListener(OnParticipantClick);
		
		ParticipantAdapter adapter = new ParticipantAdapter(mainActivity.getApplicationContext(), mParticipantList);
		listView.setAdapter(adapter); 
		
		// Measured before the window is created, in the same way as the more menu.
		popView.measure(0, 0);
		mUserListWnd = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		new ConfModeBtnListener( mainActivity, mUserListWnd);
		mUserListWnd.setAnimationStyle(R.style.conf_anim_menu_bar);		
		mUserListWnd.setTouchable(true);
		mUserListWnd.setOutsideTouchable(true);
		mUserListWnd.setBackgroundDrawable(new ColorDrawable(0xB0323232));
		
		mUserListWnd.getContentView().setFocusableInTouchMode(true);
		mUserListWnd.getContentView().setFocusable(true);
		
		// A third of the screen width, and the display height less the tapped button's height,
		// e.g. 1080 - 120 = 960 px.
		mUserListWnd.setWidth( getDisplayMetrics().widthPixels/3); 
		mUserListWnd.setHeight(getDisplayMetrics().heightPixels -  view.getHeight());
		// Show the participant list at the bottom left of the button bar
		mUserListWnd.showAtLocation(parent, Gravity.LEFT | Gravity.BOTTOM, 10,	50);
	}
		
	/**
	 * The bar is toggled first for every button, then the view id picks the action; any other id
	 * only toggles the bar.
	 */
	@Override
	public void onClick(final View view) {
		
		// to use Handler to avoid control button's size unstable . 
		Handler mHandler = new Handler();
		mHandler.post(  new Runnable() {			
			@Override
			public void run() {
				mainActivity.ShowHideButtonBar();
				int viewid = view.getId();	
				if (viewid == R.id.main_button_bar_speak_btn) {
					OnSpeakBtnClicked(view);
				}
				else if (viewid == R.id.main_button_bar_exit_btn) {
					mainActivity.Exit(false);
				}
				else if (viewid == R.id.main_button_bar_users_btn) {
					OnUsersBtnClicked(view);
				}
				else if (viewid == R.id.main_button_bar_more_btn) {
					OnMoreButtonClicked(view);
				}
			}
		});
	}
}
