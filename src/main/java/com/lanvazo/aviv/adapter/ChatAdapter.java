package com.lanvazo.aviv.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.ComposeChat;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.DatabaseHandler;
import com.lanvazo.aviv.utils.IMEvent;
import com.lanvazo.aviv.utils.IMUtils;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter
{
  private static final String TAG = ChatAdapter.class.getCanonicalName();
  private LayoutInflater inflater;
  /**
   * Static, so every ChatAdapter instance reads the same list, and setData on any instance
   * replaces it for all of them, including the adapter held by ComposeChat.
   */
  public static ArrayList<IMEvent> imEvents = new ArrayList<IMEvent>();

  public ChatAdapter(Activity activity)
  {
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Use this to set chat messages list in adapter
   * 
   * @param imEvents
   *          list of {@link IMEvent} to this adapter
   */
  public void setData(ArrayList<IMEvent> imEvents)
  {
    ChatAdapter.imEvents = imEvents;
  }

  @Override
  public int getCount()
  {
    return imEvents.size();
  }

  @Override
  public Object getItem(int position)
  {

    try
    {
      // An out-of-range position is caught below, and the method then returns null instead of
      // throwing.
      return imEvents.get(position);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public long getItemId(int position)
  {
    // The id is the row position, so ids are not stable across reloads that change the list.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    try
    {
      ViewHolder viewHolder = null;
      if (convertView == null)
      {
        viewHolder = new ViewHolder();
        // Inflated with a null parent, so the root layout_ parameters in chat_messages are not
        // applied.
        convertView = inflater.inflate(R.layout.chat_messages, null);
        initializeLayouts(viewHolder, convertView);
        // The holder is stored on the view so that recycled views skip the findViewById lookups.
        convertView.setTag(viewHolder);
      }
      else
        viewHolder = (ViewHolder) convertView.getTag();
      // Recycled rows may still show the container from a previous message, so both containers are
      // hidden before one is made visible again.
      hideAllLayouts(viewHolder);
      loadMessage(viewHolder, convertView, imEvents.get(position));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }

    return convertView;
  }

  /**
   * This will set the chat as seen in database
   * 
   * @param receiptId
   */
  private void setChatAsSeen(String receiptId)
  {
    try
    {
      // Called from getView, so each unseen row opens, writes and closes a database handle on the
      // UI thread.
      DatabaseHandler dbHandler = new DatabaseHandler(AppController.getInstance());
      dbHandler.setMessageAsSeen(receiptId);
      dbHandler.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Based on the {@IMEvent} this will load the different chat view in lis items
   * 
   * @param viewHolder
   *          {@linkplain ViewHolder}
   * @param convertView
   *          {@linkplain View}
   * @param imEvent
   *          from which {@linkplain IMEvent}
   */
  private void loadMessage(ViewHolder viewHolder, View convertView, IMEvent imEvent)
  {
    try
    {

      // Only type 1 is drawn. Types 0 and any other value leave the row with both containers
      // hidden, so it shows as blank.
      switch (imEvent.getChatType())
      {
        case 0:
          Log.e(TAG, "Unable to load messages in list view");
          break;
        case 1:
          loadTextMessage(viewHolder, imEvent);
          break;
        default:
          break;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * This will load text message in list view
   * 
   * @param viewHolder
   *          {@linkplain ViewHolder} is reference Object
   * @param imEvent
   *          {@linkplain IMEvent} from which {@linkplain IMEvent}
   */
  private void loadTextMessage(ViewHolder viewHolder, IMEvent imEvent)
  {
    try
    {
      if (imEvent.isIncoming())
      {
        visibleRelativeLayout(viewHolder.textMessages.rl_remoteTextMessageContainer);
        viewHolder.textMessages.tv_remoteMessageContent.setText(imEvent.getChatContent());
        viewHolder.textMessages.tv_remoteDateTime.setText(IMUtils.getDateTime(imEvent.getDateTime()));
        if (!imEvent.isSeen())
        {
          // A row is marked seen in the database as soon as it is rendered, not when it is read.
          // The in-memory flag below stops repeat database writes when the same row is redrawn.
          setChatAsSeen(imEvent.getReceiptId());
          imEvent.setIsSeen(true);
        }
      }
      else
      {
        visibleRelativeLayout(viewHolder.textMessages.rl_myTextMessageContiner);
        viewHolder.textMessages.tv_myMessageContent.setText(imEvent.getChatContent());
        viewHolder.textMessages.tv_myMessageDateTime.setText(IMUtils.getDateTime(imEvent.getDateTime()));
        setChatStatus(viewHolder.textMessages.imvChatStatus, imEvent.getChatStatus());
        if (!imEvent.isSeen())
        {
          setChatAsSeen(imEvent.getReceiptId());
          imEvent.setIsSeen(true);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  /**
   * Set the chat status of the chat
   * 
   * @param imvChatStatus
   *          {@link ImageView} view on which image has to be set
   * @param chatStatus
   *          {@link IMEvent} status on the basis of which images will set
   */
  private void setChatStatus(ImageView imvChatStatus, int chatStatus)
  {

    // 2 = delivered, 1 = sent, anything else = not yet sent
    if (chatStatus == 2)
    {
      imvChatStatus.setImageResource(R.drawable.chat_delivered);
    }
    else if (chatStatus == 1)
    {
      imvChatStatus.setImageResource(R.drawable.chat_sent);
    }
    else
    {
      imvChatStatus.setImageResource(R.drawable.yet_to_send);
    }

  }

  /**
   * Hide all layouts before assigning the layout to specific {@IMEvent}
   * 
   * @param viewHolder
   *          {@linkplain ViewHolder} object through which views will be get
   */
  private void hideAllLayouts(ViewHolder viewHolder)
  {
    try
    {
      viewHolder.textMessages.rl_remoteTextMessageContainer.setVisibility(RelativeLayout.GONE);
      viewHolder.textMessages.rl_myTextMessageContiner.setVisibility(RelativeLayout.GONE);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Set relative layout visible in list view
   * 
   * @param relativeLayout
   *          {@linkplain RelativeLayout}
   */
  private void visibleRelativeLayout(RelativeLayout relativeLayout)
  {
    try
    {
      relativeLayout.setVisibility(RelativeLayout.VISIBLE);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * This will initialize all layouts
   * 
   * @param viewHolder
   *          {@linkplain ViewHolder}
   * @param convertView
   *          {@linkplain View}
   */
  private void initializeLayouts(ViewHolder viewHolder, View convertView)

  {
    try
    {
      initializeTextMessageLayout(viewHolder, convertView);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * This will initialize all UI controls which are used to show of type text chat
   * 
   * @param viewHolder
   *          {@linkplain ViewHolder} object
   * @param convertView
   *          {@linkplain View} view to fetch UI controls
   */
  private void initializeTextMessageLayout(ViewHolder viewHolder, View convertView)
  {
    try
    {
      viewHolder.textMessages.rl_remoteTextMessageContainer = (RelativeLayout) convertView.findViewById(R.id.singleMessageContainer_remote_party);
      viewHolder.textMessages.tv_remoteMessageContent = (EmojiconTextView) convertView.findViewById(R.id.singleMessage_remote_party);
      viewHolder.textMessages.tv_remoteDateTime = (TextView) convertView.findViewById(R.id.singleMessage_remote_party_date_time);
      viewHolder.textMessages.rl_myTextMessageContiner = (RelativeLayout) convertView.findViewById(R.id.singleMessageContainer_my_message);
      viewHolder.textMessages.tv_myMessageContent = (EmojiconTextView) convertView.findViewById(R.id.singleMessage_my_message);
      viewHolder.textMessages.tv_myMessageDateTime = (TextView) convertView.findViewById(R.id.singleMessage_my_message_date_time);
      viewHolder.textMessages.imvChatStatus = (ImageView) convertView.findViewById(R.id.imv_chat_status);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static class TextMessage
  {
    private RelativeLayout rl_remoteTextMessageContainer;
    private RelativeLayout rl_myTextMessageContiner;
    private EmojiconTextView tv_remoteMessageContent;
    private EmojiconTextView tv_myMessageContent;
    private TextView tv_remoteDateTime;
    private TextView tv_myMessageDateTime;
    private ImageView imvChatStatus;

  }

  public static class ViewHolder

  {
    public TextMessage textMessages = new TextMessage();
  }

  /**
   * This will append iMEvent if composed chat opened is same as event has received
   * 
   * @param iMEvent
   *          received event {@linkplain IMEvent}
   */
  public synchronized static void addIMEvent(IMEvent iMEvent)
  {
    try
    {
      if (ComposeChat.lv_chatEvents != null && ComposeChat.chatAdapter != null)
      {
        if (ComposeChat.toAddress != null)
        {
          Log.i(TAG, "To address in chat adapter on receiveing message : " + ComposeChat.toAddress + " Event addrss" + iMEvent.getRemotePartyNumber());
          // The open chat's address is compared with the event's number after getNumberOnly,
          // ignoring case. Events for any other conversation are dropped here.
          if (ComposeChat.toAddress.equalsIgnoreCase(IMUtils.getNumberOnly(iMEvent.getRemotePartyNumber())))
          {
            // This does not append the single event. It reloads the whole conversation from the
            // database for the open chat.
            updateListView(ComposeChat.toAddress);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Update chat view in list view for the given address
   * 
   * @param fromAddress
   *          {@linkplain String}
   *          <p/>
   *          from where message has received
   */
  public synchronized static void updateListView(final String fromAddress)
  {
    // Static and synchronized, so concurrent reloads from addIMEvent and other callers run one at
    // a time on the class lock.
    try
    {
      DatabaseHandler dbHandle = new DatabaseHandler(AppController.getInstance());
      try
      {
        // The database query runs on the calling thread. Only the adapter and list view updates
        // are posted to the UI thread, because the ListView reads the adapter data there.
        final ArrayList<IMEvent> chatIMEvents = dbHandle.getChatsByNumber(fromAddress);
        if (ComposeChat.composeChat != null)
        {
          ComposeChat.composeChat.runOnUiThread(new Runnable()
          {

            @Override
            public void run()
            {
              // Checked again inside the runnable because ComposeChat.chatAdapter can change
              // between posting and running.
              if (ComposeChat.chatAdapter != null)
              {
                ComposeChat.chatAdapter.setData(chatIMEvents);
                ComposeChat.chatAdapter.notifyDataSetChanged();
                if (ComposeChat.lv_chatEvents != null)
                  ComposeChat.lv_chatEvents.invalidateViews();
              }
            }
          });
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        if (dbHandle != null)
        {
          // The handle is closed only after the query, since the runnable uses the returned list
          // rather than the database.
          dbHandle.close();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

}
