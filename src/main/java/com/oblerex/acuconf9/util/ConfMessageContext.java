/*
 * Turns decoded conference events into calls on the main activity, a conference state watcher and
 * a room state listener. All three are passed to the constructor and kept for the object's
 * lifetime. ConfMessageEnumType handlers call the public methods here: role and mode changes set
 * the local audio button, exit and disconnect events leave the conference, and layout, app-share
 * and second-video events pick a screen layout. A FakeViewHolder, obtained from the activity,
 * remembers a slide layout while a video-only layout is shown, so that opening a share can restore
 * it and closing one can save it.
 */
package com.oblerex.acuconf9.util;

import android.widget.Toast;

import com.oblerex.acuconf9.ConfStateWatcher;
import com.oblerex.acuconf9.MainActivity;
import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.service.RoomStateListener;

import java.util.ArrayList;

public class ConfMessageContext {
    /**
     * Receives every UI call, and also supplies the local user id, the roles, the current view and
     * the fake view holder.
     */
    private MainActivity mContext = null;
    private ConfStateWatcher mStateWatcher = null;

    /**
     * Stores the conference mode and the view id. The role-change methods read back the mode last
     * stored by onConfModeChanged.
     */
    private RoomStateListener mRoomStateListener = null;

    /**
     * None of the arguments is checked; a null one fails only when the first method that uses it
     * runs.
     */
    public ConfMessageContext(MainActivity context, ConfStateWatcher stateWatcher, RoomStateListener roomStateListener) {
        this.mContext = context;
        this.mStateWatcher = stateWatcher;
        this.mRoomStateListener = roomStateListener;
    }

    /**
     * Marks app share as running before switching, so a later onLayoutChanged shows slide layouts
     * directly instead of saving them.
     */
    public void onOpenAppShareView() {
        mStateWatcher.setAppShareState(true);
        SwitchToSlideView();
    }

    public void attentionEvent(boolean bAttention) {
        mContext.attentionEvent(bAttention);
        mStateWatcher.setAttention(bAttention);
    }

    /**
     * Shows a long toast with the activity as context, which Android requires on a thread with a
     * Looper, normally the main thread.
     */
    public void ShowLogMessage(String value) {
        Toast toast = Toast.makeText(mContext, value, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Acts only on the local user's own role change while the conference mode is 1. Gaining
     * moderator checks the audio button; losing it unchecks the button only if the user is not
     * also presenter, so a presenter keeps audio.
     */
    public void onModeratorChanged(int userId, boolean bModerator) {
        if(userId == mContext.GetMyId())
        {
            if(1 == mRoomStateListener.getConfMode())
            {
                if(bModerator)
                {
                    mContext.setAudioBtnChecked(true);
                }
                else if(!mContext.IsPresenter())
                {
                    mContext.setAudioBtnChecked(false);
                }
            }
        }
    }

    /**
     * Mirrors onModeratorChanged with the roles swapped: losing presenter unchecks audio only when
     * the user is not moderator.
     */
    public void onPresenterChanged(int userId, boolean bPresenter) {
        if(userId == mContext.GetMyId())
        {
            if(1 == mRoomStateListener.getConfMode())
            {
                if(bPresenter)
                {
                    mContext.setAudioBtnChecked(true);
                }
                else if(!mContext.IsModerator())
                {
                    mContext.setAudioBtnChecked(false);
                }
            }
        }
    }

    /**
     * Stores the mode first, so later role events compare against it. Entering mode 1 unchecks
     * audio for a user who is neither moderator nor presenter; any other mode leaves the button as
     * it was.
     */
    public void onConfModeChanged(int confode) {
        mRoomStateListener.updateConfMode(confode);

        if(1 == confode)
        {
            if(!mContext.IsModerator() && !mContext.IsPresenter())
            {
                mContext.setAudioBtnChecked(false);
            }
        }
    }

    public void onCloseAppShareView() {
        mStateWatcher.setAppShareState(false);
        SwitchToVideoView();
    }

    public void onOpenSecondVideo() {
        mStateWatcher.setSecondVideoState(true);
        SwitchToSlideView();
    }

    public void onCloseSecondVideo() {
        mStateWatcher.setSecondVideoState(false);
        SwitchToVideoView();
    }

    /**
     * The result is set before Exit(true), since Android passes an activity's result back only
     * when it finishes.
     */
    public void onControlChannelDisconnected() {
        mContext.setResult(100);
        mContext.Exit(true);
    }

    public void onRemoteChat(String msg, int userId) {
        mContext.ReceiveChat(msg, mContext.GetUserNameById(userId));
    }

    public void onUserListChanged(ArrayList<ParticipantEntity> arrayList) {
        mContext.UpdateUserList(arrayList);
    }

    /**
     * Both branches leave the conference first. Any reason other than 3 is handed on to
     * ShowExitDlg2.
     */
    public void onExitConference(int key) {
        if(key == 3) //you have been kicked out
        {
            mContext.ExitConference(false);
            mContext.ShowKickOutDlg();
        }
        else
        {
            mContext.ExitConference(false);
            mContext.ShowExitDlg2(key);
        }
    }

    public void onSpeakerChanged(int userId, int status) {
        mContext.SpeakerChanged(userId, status);
    }

    public void onAcceptSpeakingInvite() {
        mContext.ShowInviteSpeakerDlg();
    }

    public void onLocalVideoStateChanged(boolean status) {
        mContext.SetVideoState(status);
    }

    public void onLocalAudioState(boolean status) {
        mContext.SetAudioState(status);
    }

    public void onNetworkBandwidthChanged(int networkQuality) {
        mContext.SetNetState(networkQuality);
    }

    public void onAcceptPresenterInvite() {
        mContext.ShowInvitePresenterDlg();
    }

    /**
     * Stores the raw id, even an unknown one, then maps it to a layout. For ids 2, 3, 5 and 14
     * with neither app share nor second video running, the slide layout is saved in the holder and
     * the video-only form is shown; for example, 14 saves VIEW_3V_S and shows VIEW_4V. While a
     * share runs, the holder is cleared and the slide layout is shown. Ids 4, 6 to 11, 13 and 15
     * clear the holder, and any other id shows VIEW_1V without touching it.
     */
    public void onLayoutChanged(final int viewId) {
        mRoomStateListener.updateViewId(viewId);
        BaseView.VIEWS view = BaseView.VIEWS.VIEW_UNKNOWN;
        switch(viewId)
        {
            case 2:
                view = BaseView.VIEWS.VIEW_1V_S;
                if ((!mStateWatcher.isAppShareRunning()) && (!mStateWatcher.isSecondVideoRunning())) {
                    mContext.getFakeViewHolder().setView(view);
                    view = BaseView.VIEWS.VIEW_1V;
                } else {
                    mContext.getFakeViewHolder().clean();;
                }
                break;
            case 3:
                view = BaseView.VIEWS.VIEW_4V_S;
                if ((!mStateWatcher.isAppShareRunning()) && (!mStateWatcher.isSecondVideoRunning())) {
                    mContext.getFakeViewHolder().setView(view);
                    view = BaseView.VIEWS.VIEW_4V;
                } else {
                    mContext.getFakeViewHolder().clean();;
                }
                break;
            case 4:
                view = BaseView.VIEWS.VIEWS_0V_S;
                mContext.getFakeViewHolder().clean();;
                break;
            case 5:
                view = BaseView.VIEWS.VIEW_2V_S;
                if ((!mStateWatcher.isAppShareRunning()) && (!mStateWatcher.isSecondVideoRunning())) {
                    mContext.getFakeViewHolder().setView(view);
                    view = BaseView.VIEWS.VIEW_2V;
                } else {
                    mContext.getFakeViewHolder().clean();;
                }
                break;
            case 6:
                view = BaseView.VIEWS.VIEW_1V;
                mContext.getFakeViewHolder().clean();;
                break;
            case 7:
                view = BaseView.VIEWS.VIEW_2V;
                mContext.getFakeViewHolder().clean();;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 15:
                view = BaseView.VIEWS.VIEW_4V;
                mContext.getFakeViewHolder().clean();;
                break;
            case 14:
                view = BaseView.VIEWS.VIEW_3V_S;
                if ((!mStateWatcher.isAppShareRunning()) && (!mStateWatcher.isSecondVideoRunning())) {
                    mContext.getFakeViewHolder().setView(view);
                    view = BaseView.VIEWS.VIEW_4V;
                } else {
                    mContext.getFakeViewHolder().clean();;
                }
                break;
            default:
                view = BaseView.VIEWS.VIEW_1V;
                break;
        }

        // Outside a conference the layout is forced to VIEW_1V, but only after the holder was
        // updated above, so a saved slide layout can still be restored later.
        if (!GlobalSettings.GetInstance().bConference)
            view = BaseView.VIEWS.VIEW_1V;

        mContext.SwitchViews(view);
    }

    public RoomStateListener getRoomListener() {
        return this.mRoomStateListener;
    }

    public ConfStateWatcher getStateWatcher() {
        return this.mStateWatcher;
    }

    /**
     * Prefers a saved layout: the holder is cleared whenever it holds one, and if that view counts
     * as a slide view it is shown and the method returns. Otherwise the current layout picks its
     * slide form (VIEW_1V to VIEW_1V_S, VIEW_2V to VIEW_2V_S, VIEW_4V to VIEW_3V_S), and any other
     * layout stays.
     */
    protected void SwitchToSlideView() {
        BaseView.VIEWS nView = mContext.getCurView();
        if (mContext.getFakeViewHolder().hasFakeView()) {
            final BaseView.VIEWS fakeView = mContext.getFakeViewHolder().getView();
            mContext.getFakeViewHolder().clean();
            if (FakeViewHolder.isSlideView(fakeView)) {
                mContext.SwitchViews(fakeView);
                return;
            } else {
                nView = mContext.getCurView();
            }
        }

        if (nView == BaseView.VIEWS.VIEW_1V) {
            mContext.SwitchViews(BaseView.VIEWS.VIEW_1V_S);
        } else if (nView == BaseView.VIEWS.VIEW_2V) {
            mContext.SwitchViews(BaseView.VIEWS.VIEW_2V_S);
        } else if (nView == BaseView.VIEWS.VIEW_4V) {
            mContext.SwitchViews(BaseView.VIEWS.VIEW_3V_S);
        }
    }

    /**
     * Saves the current slide layout before showing its video-only form, so SwitchToSlideView can
     * bring it back. VIEW_3V_S and VIEW_4V_S both become VIEW_4V, and a non-slide layout is left
     * alone.
     */
    protected void SwitchToVideoView() {
        BaseView.VIEWS nView = mContext.getCurView();
        if (nView == BaseView.VIEWS.VIEW_1V_S) {
            mContext.getFakeViewHolder().setView(nView);
            mContext.SwitchViews(BaseView.VIEWS.VIEW_1V);
        } else if (nView == BaseView.VIEWS.VIEW_2V_S) {
            mContext.getFakeViewHolder().setView(nView);
            mContext.SwitchViews(BaseView.VIEWS.VIEW_2V);
        } else if (nView == BaseView.VIEWS.VIEW_3V_S) {
            mContext.getFakeViewHolder().setView(nView);
            mContext.SwitchViews(BaseView.VIEWS.VIEW_4V);
        } else if (nView == BaseView.VIEWS.VIEW_4V_S) {
            mContext.getFakeViewHolder().setView(nView);
            mContext.SwitchViews(BaseView.VIEWS.VIEW_4V);
        }
    }
}
