/*
 * Maps conference event codes from ConfMessageConst to handlers that decode an android.os.Message
 * and call ConfMessageContext. Each constant passes its code to the constructor and overrides
 * onMessage, and getMessageEnum scans values() to find the constant for a received code. Simple
 * events carry their data in arg1 and arg2, while richer ones put a JSON object string under the
 * bundle key "value", parsed with json-simple. Those handlers catch only ParseException. A missing
 * key makes get return null, so toString throws NullPointerException, and a non-numeric field
 * makes parseInt throw NumberFormatException; either one propagates out of onMessage.
 */
package com.oblerex.acuconf9.util;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public enum ConfMessageEnumType {
    MESSAGE_OPEN_APP_SHARE(ConfMessageConst.event_open_app_share_viewer) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            context.onOpenAppShareView();
        }
    },
    MESSAGE_CLOSE_APP_SHARE(ConfMessageConst.event_close_app_share_viewer) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            context.onCloseAppShareView();
        }
    },
    /**
     * Code 1047 starts the slide switch and code 1049 reverses it, with the same layout logic as
     * app share.
     */
    MESSAGE_OPEN_SECOND_VIDEO(ConfMessageConst.event_begin_second_video) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            context.onOpenSecondVideo();
        }
    },
    MESSAGE_CLOSE_SECOND_VIDEO(ConfMessageConst.event_second_video_stopped) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            context.onCloseSecondVideo();
        }
    },
    MESSAGE_CHANNEL_CONNECTION(ConfMessageConst.event_channel_connn) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            Bundle bundle = msg.getData();
            try {
                JSONParser jsonParser = new JSONParser();
                JSONObject obj = (JSONObject) jsonParser.parse(bundle.getString("value"));
                String server = obj.get("server").toString();
                int server_port = Integer.parseInt(obj.get("server_port").toString());
                int connect_type = Integer.parseInt(obj.get("connection_type").toString());
                // connection_type is only logged: 1 as TCP and 0 as UDP, while any other value is
                // not logged at all.
                if(connect_type==1)
                {
                    Log.w("network", "connect type : TCP");
                }
                else if(connect_type==0)
                {
                    Log.w("network", "connect type : UDP");
                }

                int channel_type = Integer.parseInt(obj.get("channel_type").toString());
                if (channel_type == 2)
                {
                } else if (channel_type == 3)
                {
                } else if (channel_type == 1)
                {
                } else if (channel_type == 4)
                {
                } else if (channel_type == 0)
                {
                    Log.e("network", "connect type : UNKNOWN");
                }

                // Only channel_type 1 changes state. Status 0 marks the watcher connected. Status
                // 2 or 1 calls onControlChannelDisconnected only if the watcher already reports
                // connected, so a failure before the first successful connection does not exit.
                // Status 3 is only logged.
                int conn_status = Integer.parseInt(obj.get("channel_conn_status").toString());
                if (conn_status == 0)
                {
                    if (channel_type == 1)
                    {
                        context.ShowLogMessage("set connection status : true");
                        context.getStateWatcher().setConnectionStated(true);
                    }
                    Log.e("network", "Connection is ok!");
                } else if (conn_status == 2)
                {
                    if (channel_type == 1) {
                        // The toast shows the watcher's state before any disconnect handling, for
                        // example "set connection status :true" when the channel had come up
                        // earlier.
                        context.ShowLogMessage("set connection status :" + context.getStateWatcher().isConnected());
                        if(context.getStateWatcher().isConnected())
                        {
                            context.ShowLogMessage("Network : control channel disconnected!");
                            context.onControlChannelDisconnected();
                        }
                    }
                } else if (conn_status == 1)
                {
                    Log.e("network", "Failed to connection");
                    if (channel_type == 1)
                    {
                        if (context.getStateWatcher().isConnected()) {
                            context.ShowLogMessage("control channel : failed to connect server");
                            context.onControlChannelDisconnected();
                        }
                    }
                } else if (conn_status == 3) {
                    Log.e("network", "Connection...");
                }
            } catch (ParseException e) {
                // A malformed payload is reported both in the log and as a toast, and no state
                // changes.
                Log.e("event_channel_connn", "parse error");
                context.ShowLogMessage("event_channel_connn parse error");
            }
        }
    },
    /**
     * Handled like a control-channel disconnect, without checking whether the connection was ever
     * up.
     */
    MESSAGE_RETRY_CONN_ERROR(ConfMessageConst.event_retry_conn_error) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            context.ShowLogMessage("Network : retry connection error");
            context.onControlChannelDisconnected();
        }
    },
    MESSAGE_CONFERENCE_MODE_CHANGED(ConfMessageConst.event_conference_mode_changed) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            context.onConfModeChanged(msg.arg1);
        }
    },
    MESSAGE_USER_ENTER_ROOM(ConfMessageConst.event_user_enter) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            int userID = msg.arg1;
        }
    },
    /**
     * An arg1 of 1 means attention on, and any other value means off.
     */
    MESSAGE_ATTENTION(ConfMessageConst.event_attention) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            context.attentionEvent(msg.arg1 == 1 ? true : false);
        }
    },
    MESSAGE_PRESENTER_BUTTON_CHANGED(ConfMessageConst.event_update_presenter_button_status) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            int available = msg.arg1;

        }
    },
    MESSAGE_ACTIVE_SPEAKER_CHANGED(ConfMessageConst.event_active_speaker) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            int userId = msg.arg1;
        }
    },
    MESSAGE_CHAT_MSG(ConfMessageConst.event_user_chat_message) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            Bundle bundle = msg.getData();
            try {
                JSONParser jsonParser = new JSONParser();
                JSONObject obj = (JSONObject) jsonParser.parse(bundle.getString("value"));
                int senderId = Integer.parseInt(obj.get("sender_id").toString());
                String chatText = obj.get("message").toString();

                context.onRemoteChat(chatText, senderId);
            } catch (ParseException e) {
                Log.e("event_user_chat_message", "parse error");
            }
        }
    },
    MESSAGE_CUSTOM_COMMAND_TYPE(ConfMessageConst.event_custom_command_notification) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            Bundle bundle = msg.getData();
            try {
                JSONParser jsonParser = new JSONParser();
                JSONObject obj = (JSONObject) jsonParser.parse(bundle.getString("value"));
            } catch (ParseException e) {
                Log.e("custom_command", "parse error");
            }
        }
    },
    MESSAGE_USER_HANDS_UP(ConfMessageConst.event_user_hand_up_changed) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            int userId = msg.arg1;
        }
    },
    MESSAGE_USER_LIST_CHANGED(ConfMessageConst.event_user_list_changed) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            // The raw cast does not check element types, so a list holding something other than
            // ParticipantEntity fails only when its elements are read as that type.
            ArrayList roomDetails = (ArrayList) msg.obj;
            context.onUserListChanged(roomDetails);
        }
    },
    MESSAGE_EXTI_CONFERENCE(ConfMessageConst.event_exit_conference) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            Bundle bundle = msg.getData();
            try {
                JSONParser jsonParser = new JSONParser();
                JSONObject obj = (JSONObject) jsonParser.parse(bundle.getString("value"));
                // exit_reason is passed on as an integer; ConfMessageContext treats 3 as a
                // kick-out and passes any other value to ShowExitDlg2.
                int exitReason = Integer.parseInt(obj.get("exit_reason").toString());
                String description = obj.get("reason_description").toString();

                context.onExitConference(exitReason);
            } catch (ParseException e) {
                Log.e("event_exit_conference", "parse error");
            }
        }
    },
    MESSAGE_MODERATOR_CHANGED(ConfMessageConst.event_moderator_role_changed) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            // arg1 is the user id; an arg2 of 1 means the role was gained, and any other value
            // means it was lost.
            context.onModeratorChanged(msg.arg1, msg.arg2 == 1);
        }
    },
    MESSAGE_PRESENTER_CHANGED(ConfMessageConst.event_presenter_role_changed) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            // Unlike the moderator event, the user id and status come from the JSON payload; a
            // status of 1 means the role was gained.
            Bundle bundle = msg.getData();
            try {
                JSONParser jsonParser = new JSONParser();
                JSONObject obj = (JSONObject) jsonParser.parse(bundle.getString("value"));
                int userId = Integer.parseInt(obj.get("user_id").toString());
                int status = Integer.parseInt(obj.get("status").toString());

                context.onPresenterChanged(userId, status == 1);
            } catch (ParseException e) {
                Log.e("presenter_role_changed", "parse error");
            }
        }
    },
    MESSAGE_SPEAKER_CHANGED(ConfMessageConst.event_speaker_role_changed) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            Bundle bundle = msg.getData();
            try {
                JSONParser jsonParser = new JSONParser();
                JSONObject obj = (JSONObject) jsonParser.parse(bundle.getString("value"));
                int userId = Integer.parseInt(obj.get("user_id").toString());
                int status = Integer.parseInt(obj.get("status").toString());

                // The speaker status is passed on unchanged rather than reduced to a boolean.
                context.onSpeakerChanged(userId, status);
            } catch (ParseException e) {
                Log.e("speaker_role_changed", "parse error");
            }
        }
    },
    MESSAGE_INVITE_YOU_TO_PRESENTER(ConfMessageConst.event_be_invited_presenter) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            context.onAcceptPresenterInvite();
        }
    },
    MESSAGE_INVITE_YOU_TO_SPEAK(ConfMessageConst.event_be_invited_speaker) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
           context.onAcceptSpeakingInvite();
        }
    },
    MESSAGE_NETWORK_BANDWIDTH_CHANGED(ConfMessageConst.event_update_bandwidth_measure) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            context.onNetworkBandwidthChanged(msg.arg1);
        }
    },
    MESSAGE_LOCAL_VIDEO_STATE_CHANGED(ConfMessageConst.event_local_video_status_changed) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            // Any arg2 of 1 or more counts as on, so 2 is on too; arg1 is not read.
            context.onLocalVideoStateChanged(msg.arg2 >= 1);
        }
    },
    MESSAGE_REMOTE_CHANGE_LOCAL_VIDEO_STATE(ConfMessageConst.event_remote_user_video_status_changed) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            // Routed to the same local-video setter as the previous constant, with the same arg2
            // test.
            context.onLocalVideoStateChanged(msg.arg2 >= 1);
        }
    },
    MESSAGE_LOCAL_AUDIO_STATE_CHANGED(ConfMessageConst.event_local_audio_status_changed) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            context.onLocalAudioState(msg.arg2 >= 1);
        }
    },
    MESSAGE_REMOTE_CHANGE_LOCAL_AUDIO_STATE(ConfMessageConst.event_remote_user_audio_status_changed) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            // Routed to the same local-audio setter as the previous constant, with the same arg2
            // test.
            context.onLocalAudioState(msg.arg2 >= 1);
        }
    },
    MESSAGE_ROOM_VIDEO_SIZE_CHANGED(ConfMessageConst.event_room_video_size_changed) {
        @Override
        public void onMessage(ConfMessageContext context, Message msg) {
            int width = msg.arg1;
            int height = msg.arg2;

            // Only five exact sizes update the quality: 1280x720 gives 3 and 640x360 gives 0. Any
            // other pair, including a swapped 720x1280, leaves the previous quality in place.
            if(width == 1920 && height == 1080)
                context.getRoomListener().updateVideoQuality(4);
            else if(width == 1280 && height == 720)
                context.getRoomListener().updateVideoQuality(3);
            else if(width == 960 && height == 540)
                context.getRoomListener().updateVideoQuality(2);
            else if(width == 800 && height == 450)
                context.getRoomListener().updateVideoQuality(1);
            else if(width == 640 && height == 360)
                context.getRoomListener().updateVideoQuality(0);
        }
    },
    MESSAGE_LAYOUT_CHANGED(ConfMessageConst.event_follow_presenter_layout) {
        @Override
        public void onMessage(final ConfMessageContext context, final Message msg) {
            Bundle bundle = msg.getData();
            try {
                JSONParser jsonParser = new JSONParser();
                JSONObject obj = (JSONObject) jsonParser.parse(bundle.getString("value"));
                int viewId = Integer.parseInt(obj.get("view_id").toString());

                // The raw view_id goes to onLayoutChanged, which maps it to a layout and also
                // stores it in the room listener.
                context.onLayoutChanged(viewId);
            } catch (ParseException e) {
                Log.e("follow_presenter_layout", "parse error");
            }
        }
    };

    /**
     * Event code bound at construction and compared in getMessageEnum.
     */
    private int mMessageType;

    ConfMessageEnumType(int messageType)
    {
        this.mMessageType = messageType;
    }

    /**
     * Each constant overrides this with its own decoding of msg; the context provides every UI and
     * state action.
     */
    public abstract void onMessage(ConfMessageContext context, Message msg);

    /**
     * Linear search over values(), which builds a new array on each call. The codes are distinct,
     * so at most one constant matches. A code with no constant, such as event_user_exit (1005),
     * returns null, so callers must check the result before calling onMessage.
     */
    public static ConfMessageEnumType getMessageEnum(int messageType)
    {
        for(ConfMessageEnumType enumType : values())
        {
            if(enumType.mMessageType == messageType)
                return enumType;
        }
        return null;
    }
}
