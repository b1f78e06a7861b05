/*
 * Handles taps on the video-resolution buttons of a popup. Each click posts its work to a Handler,
 * which clears the previously highlighted button, dismisses the popup and dispatches on the view
 * id to one per-resolution method. Each of those methods builds a JSON object with video_width and
 * video_height and passes a quality level to the room state listener. It also sends the JSON as
 * command 63, but only when the conference mediator reports a moderator. setLastSelected must be
 * called beforehand for a highlight to be cleared, since onClick never updates that field.
 */
package com.oblerex.acuconf9;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.oblerex.acuconf9.data.GlobalSettings;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ConfVideoQualityBtnListener implements View.OnClickListener
{
    private MainActivity mActivity = null;
    private PopupWindow mParent = null;
    /**
     * Button whose selected state is cleared on the next click; it is assigned only through
     * setLastSelected, so it keeps pointing at the same button until that is called again.
     */
    private ImageButton mLastSelectedBtn = null;

    public ConfVideoQualityBtnListener(MainActivity theActivity,PopupWindow parent)
    {
        mActivity=theActivity;
        mParent=parent;
    }

    public void setLastSelected(ImageButton newSelectedButton)
    {
        this.mLastSelectedBtn = newSelectedButton;
    }

    /**
     * The five handlers differ only in their numbers: levels go from 4 for 1920x1080 down to 0 for
     * 640x360. The local room state is updated on every call, while the width/height message goes
     * out only for a moderator.
     */
    protected void on1920x1080Clicked()
    {
        JSONObject msg = new JSONObject();

        msg.put("video_width",1920);
        msg.put("video_height",1080);
        mActivity.getRoomStateListener().updateVideoQuality(4);

        //send change video quality message
        GlobalSettings.GetInstance();
        if(GlobalSettings.confMediator.IsModerator())
            mActivity.SendCommand(63, JSONValue.toJSONString(msg));
    }

    protected void on1280x720Clicked()
    {
        JSONObject msg = new JSONObject();

        msg.put("video_width",1280);
        msg.put("video_height",720);
        mActivity.getRoomStateListener().updateVideoQuality(3);

        //send change video quality message
        GlobalSettings.GetInstance();
        if(GlobalSettings.confMediator.IsModerator())
            mActivity.SendCommand(63, JSONValue.toJSONString(msg));
    }

    protected void on960x540Clicked()
    {
        JSONObject msg = new JSONObject();

        msg.put("video_width",960);
        msg.put("video_height",540);
        mActivity.getRoomStateListener().updateVideoQuality(2);

        //send change video quality message
        GlobalSettings.GetInstance();
        if(GlobalSettings.confMediator.IsModerator())
            mActivity.SendCommand(63, JSONValue.toJSONString(msg));
    }

    protected void on800x450Clicked()
    {
        JSONObject msg = new JSONObject();

        msg.put("video_width",800);
        msg.put("video_height",450);
        mActivity.getRoomStateListener().updateVideoQuality(1);

        //send change video quality message
        GlobalSettings.GetInstance();
        if(GlobalSettings.confMediator.IsModerator())
            mActivity.SendCommand(63, JSONValue.toJSONString(msg));
    }

    protected void on640x360Clicked()
    {
        JSONObject msg = new JSONObject();

        msg.put("video_width",640);
        msg.put("video_height",360);
        mActivity.getRoomStateListener().updateVideoQuality(0);

        //send change video quality message
        GlobalSettings.GetInstance();
        if(GlobalSettings.confMediator.IsModerator())
            mActivity.SendCommand(63, JSONValue.toJSONString(msg));
    }

    @Override
    public void onClick(final View v)
    {
        // Handler() binds to the current thread's Looper, here the thread delivering the click, so
        // the runnable runs on that thread after onClick returns.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unhighlights the earlier choice and refreshes its drawable so the change shows
                // at once; the null check covers the case where setLastSelected was never called.
                if(mLastSelectedBtn!= null)
                {
                    mLastSelectedBtn.setSelected(false);
                    mLastSelectedBtn.refreshDrawableState();
                }
                mParent.dismiss();

                // An id matching none of the five branches leaves the quality unchanged, though
                // the popup has already been dismissed.
                int id = v.getId();

                if(id == R.id.video_1920x1080)
                {
                    on1920x1080Clicked();
                } else if(id == R.id.video_1280x720)
                {
                    on1280x720Clicked();
                } else if(id == R.id.video_960x540)
                {
                    on960x540Clicked();
                } else if(id == R.id.video_800x450)
                {
                    on800x450Clicked();
                } else if(id == R.id.video_640x360)
                {
                    on640x360Clicked();
                }
            }
        });
    }
}
