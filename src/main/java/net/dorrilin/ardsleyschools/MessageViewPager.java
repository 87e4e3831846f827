/*
 * Shows the locally stored inbox messages one per page, opening on the message whose id came in
 * the launching intent, and lets the user step through, delete and open attachments. The activity
 * owns the message list and the result intent: each page selection marks the message read locally
 * and on the server, and records its position. Each page is a MessageFragment that fills in its
 * view from the stored message, fetching the full detail first if it has no plain text yet. Image
 * attachments are downloaded through the activity, whose onDownloadUrlComplete opens the cached
 * file; other attachments open the PDF viewer or go to the file download helper.
 */
package net.dorrilin.ardsleyschools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.ardsleyschools.AttachType.AttachmentType;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PDFViewer;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLNetworkImageView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;
import net.dorrilin.widget.MessageAudioPlayer;
import net.dorrilin.widget.NestedScrollWebView;
import net.dorrilin.widget.PLViewPager;
import net.dorrilin.widget.ProfileIcon;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageViewPager extends PLActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one cache is shared by every instance of this activity.
     */
    private static LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
    private PLViewPager mPager;
    private List<InboxMessage> messages = new ArrayList<>();
    /**
     * Pager positions of messages that were unread and got marked read during this visit; the same
     * list is put into the result intent as "readIndices".
     */
    private ArrayList<Integer> readRowIndices = new ArrayList<>();
    /**
     * Set as the activity result in populateMessages, and the delete handler later adds
     * "deletedIndex" to this same object before finishing.
     */
    private Intent resultIntent = new Intent();
    /**
     * -1 means no page has been selected yet, so onPageSelected has no earlier fragment whose
     * audio needs pausing.
     */
    private int previousPage = -1;
    /**
     * Set by the image click handler just before downloadUrl, and read and cleared in
     * onDownloadUrlComplete to pick how the cached file is opened.
     */
    private String downloadContentType = null;
    private boolean downloadingPDF = false;

    @Override protected String getAnalyticsViewTitle() {
        // Fixed screen name reported to analytics for every message page.
        return "Notifications - Message Detail";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_pager);

        mPager = (PLViewPager) findViewById(R.id.article_pager);
        MessagePagerAdapter mPagerAdapter = new MessagePagerAdapter();
        mPager.setAdapter(mPagerAdapter);
        // Swiping is turned off, so pages change only through the previous and next menu items or
        // the initial setCurrentItem.
        mPager.setPagingEnabled(false);
        mPager.addOnPageChangeListener(this);

        // Must run after the adapter is attached, because it moves the pager and then notifies the
        // adapter.
        populateMessages();
    }

    /**
     * Permission results are forwarded to the shared PermissionUtil, which resolves whatever
     * request is pending.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        PermissionUtil.getInstance().processPermissionsResult(permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept in the base class field for later use.
        action_menu = menu;

        menu.add(Menu.NONE, R.id.ab_trash, Menu.NONE, R.string.delete).setIcon(R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Previous and next only make sense with at least two messages, so a single message shows
        // just the delete item.
        if (messages.size() > 1) {
            menu.add(Menu.NONE, R.id.ab_previous, Menu.NONE, R.string.previous).setIcon(R.drawable.ic_menu_previous).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, R.id.ab_next, Menu.NONE, R.string.next).setIcon(R.drawable.ic_menu_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ab_next: {
                // Wraps around: with 5 messages, next from position 4 gives (4 + 1) % 5 = 0.
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % messages.size());
                return true;
            }
            case R.id.ab_previous: {
                // Wraps the other way: from 0 the index becomes size, so with 5 messages
                // setCurrentItem gets 4; from 3 it stays 3 and the pager moves to 2.
                int item_index = (mPager.getCurrentItem() - 1) >= 0 ? mPager.getCurrentItem() : messages.size();
                mPager.setCurrentItem((item_index - 1));
                return true;
            }
            case R.id.ab_trash: {
                // Nothing is deleted until the user confirms in the dialog.
                PLUtil.getAlertDialogBuilder(this)
                        .setTitle(R.string.are_you_sure)
                        .setMessage(R.string.delete_notification_confirmation_message)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                int currentItem = mPager.getCurrentItem();
                                InboxMessage message = messages.get(currentItem);
                                int id = message.getId();
                                // The row is removed from the local database first; the server is
                                // only told for messages that are not anonymous.
                                DatabaseUtil.deleteInboxMessages(id);
                                if (!message.getAnonymous()) {
                                    Api.InboxMessageDelete(id, VolleyListener.stringNoop);
                                }
                                // The caller learns which position was removed through the result
                                // intent, then the screen closes, so the stale message list here
                                // is never shown again.
                                resultIntent.putExtra("deletedIndex", currentItem);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The fragment for the page being left is looked up by its position so its audio stops
        // when the user moves on.
        if (previousPage != -1) {
            // Let's pause audio in the previous fragment, if playing
            MessagePagerAdapter a = (MessagePagerAdapter) mPager.getAdapter();
            a.pauseAudio(previousPage);
        }
        previousPage = position;
        // Title reads as position of count, so position 0 of 5 messages shows 1 and 5.
        setTitle(getString(R.string.current_of_count, position + 1, messages.size()));
        InboxMessage message = messages.get(position);
        // Only the first visit to an unread message is recorded; later visits see getRead true and
        // skip the database update, the server call and the index record.
        if (!message.getRead()) {
            readRowIndices.add(position);
            message.setRead(true);
            DatabaseUtil.update(message);
            if (!message.getAnonymous()) {
                Api.InboxMessageMarkAsRead(message.getId(), VolleyListener.stringNoop);
            }
        }
        // Clears any pending new-message notifications whenever a page is shown, whether or not
        // the message was already read.
        ActiveNotification.deleteNotificationsWithType(AlertTrigger.AlertType.NewMessage);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Loads all inbox messages, finds the one to open, and sets up the activity result.
     */
    private void populateMessages() {
        Intent intent = getIntent();
        // A missing extra gives 0; if no message has the requested id, position stays 0 and the
        // first message opens.
        int id = intent.getIntExtra("id", 0);
        int position = 0;
        // Replaces the empty list the adapter was created with; the adapter reads this field, so
        // it sees the new list after notifyDataSetChanged.
        messages = DatabaseUtil.getInboxMessages();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == id) {
                position = i;
                break;
            }
        }
        mPager.setCurrentItem(position);
        // Called directly so the opening message gets its title, read marking and index record
        // even when the pager does not report a change of page.
        onPageSelected(position);
        // Runs after onPageSelected so the opening message, if unread, is already in the list.
        resultIntent.putIntegerArrayListExtra("readIndices", readRowIndices);
        setResult(Activity.RESULT_OK, resultIntent);
        mPager.getAdapter().notifyDataSetChanged();
    }


    @Override
    public void onDownloadUrlComplete(final String url, boolean success) {
        if (success) {
            final File cachedFile = PLUtil.getCachedFile(url);
            // HTML content is shown in the in-app link viewer by its URL rather than as a local
            // file.
            if (downloadContentType.equals("text/html")) {
                Intent intent = new Intent(this, CustomLink.class);
                intent.putExtra("url", url);
                startActivity(intent);
            } else {
                final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri;

                // Before Android N a plain file URI is passed; from N on, file URIs cannot leave
                // the app, so a FileProvider content URI with a temporary read grant is used
                // instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(cachedFile);
                } else {
                    viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider", cachedFile);
                }

                viewIntent.setDataAndType(uri, downloadContentType);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    PLLog.debug(this, "Could not find activity for content type " + downloadContentType + ". Opening url.");
                    PLUtil.getAlertDialogBuilder(this)
                            .setTitle(R.string.Could_not_open_file)
                            .setMessage(R.string.error_could_not_open_click_ok_to_download)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // setData clears the type set earlier, so the retried intent
                                    // carries only the remote URL and lets the system choose a
                                    // handler for it.
                                    viewIntent.setData(Uri.parse(url));
                                    startActivity(viewIntent);
                                }
                            })
                            .create()
                            .show();
                }
            }
            // Cleared only after a successful download; a failed download leaves it as set by the
            // click.
            downloadContentType = null;
        }
        super.onDownloadUrlComplete(url, success);
    }

    /**
     * Supplies one MessageFragment per message and remembers which fragments are currently alive
     * so their audio can be paused from the activity.
     */
    private class MessagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds only positions the pager has instantiated and not yet destroyed; entries are added
         * in instantiateItem and removed in destroyItem.
         */
        HashMap<Integer, MessageFragment> fragmentMap;

        public MessagePagerAdapter() {
            super(getSupportFragmentManager());
            fragmentMap = new HashMap<>();
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment receives its message through arguments, so the framework can rebuild
            // it after the state adapter drops and restores it.
            return MessageFragment.newInstance(messages.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return a restored fragment rather than calling getItem, so the
            // map is filled here to catch both cases.
            MessageFragment fragment = (MessageFragment) super.instantiateItem(container, position);
            fragmentMap.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragmentMap.remove(position);
        }

        /**
         * Does nothing when the fragment at that position has already been destroyed, as its audio
         * has then stopped with it.
         */
        public void pauseAudio(int position) {
            MessageFragment m = fragmentMap.get(position);
            if (m != null) {
                m.pauseRecording();
            }
        }
    }

    /**
     * Displays one message: header, sender icon, optional audio player, HTML body, and two
     * attachment lists, one for images and one for other files.
     */
    public static class MessageFragment extends Fragment implements MessageAudioPlayer.MessageAudioListener {
        private InboxMessage message;
        private View messageView;
        private NestedScrollWebView mWebView;
        private ViewSwitcher mSwitcher;
        private TextView mSubjectTextView;
        private TextView mDateTextView;
        private TextView mSenderTextView;
        private View mAudioRow;
        private MessageAudioPlayer audioPlayer;
        private ProfileIcon mProfileIcon;
        private boolean hasAudio = false;
        private ListRecyclerView mAttachments;
        private ListRecyclerView mImageAttachments;
        private AttachListAdapter mAttachListAdapter;
        private AttachImageListAdapter mAttachImageListAdapter;
        private View mMessageAttachRowSeparator;

        @Override
        public void onPause() {
            // Make sure audio stops playing
            audioPlayer.pauseRecording();
            super.onPause();
        }

        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            PermissionUtil.getInstance().processPermissionsResult(permissions, grantResults);
        }

        /**
         * The message is stored as a Parcelable argument instead of a field so it survives
         * fragment recreation.
         */
        static MessageFragment newInstance(InboxMessage m) {
            MessageFragment f = new MessageFragment();
            Bundle args = new Bundle();
            args.putParcelable("message",m);
            f.setArguments(args);
            return f;
        }

        /**
         * Public no-argument constructor lets the framework recreate the fragment; the message
         * then comes back from the arguments in onCreate.
         */
        public MessageFragment() {
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);


            // Without arguments the message stays null, and onCreateView reads it right away.
            if (getArguments() != null) {
                message = (InboxMessage)getArguments().getParcelable("message");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            messageView = inflater.inflate(R.layout.message_display, container, false);
            mWebView = (NestedScrollWebView) messageView.findViewById(R.id.browser);
            mSwitcher = (ViewSwitcher) messageView.findViewById(R.id.switcher);
            mSubjectTextView = (TextView) messageView.findViewById(R.id.message_subject);
            mDateTextView = (TextView) messageView.findViewById(R.id.card_subtitle);
            mSenderTextView = (TextView) messageView.findViewById(R.id.card_title);
            mAudioRow = messageView.findViewById(R.id.message_audio_row);
            audioPlayer = (MessageAudioPlayer) messageView.findViewById(R.id.message_audio_player);
            audioPlayer.setMessageAudioListener(this);
            mProfileIcon = (ProfileIcon) messageView.findViewById(R.id.stream_profile_icon);
            mAttachments = (ListRecyclerView) messageView.findViewById(R.id.message_attachments);
            mAttachments.setNestedScrollingEnabled(false);
            mImageAttachments = (ListRecyclerView) messageView.findViewById(R.id.message_images);
            mImageAttachments.setNestedScrollingEnabled(false);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mMessageAttachRowSeparator = messageView.findViewById(R.id.message_attach_row_separator);
            // A message without plain text has not had its detail fetched yet: the switcher shows
            // child 0 while LoadDetailTask fetches it, and loadMessage runs afterwards.
            if (!PLUtil.validateString(message.getPlainText())) {
                mSwitcher.setDisplayedChild(0);
                // The task is kept in a field as well as being started on the pooled executor.
                PLUtil.executePooledAsyncTask(loadDetailTask = new LoadDetailTask());
            } else {
                loadMessage();
            }
            return messageView;
        }

        private LoadDetailTask loadDetailTask;
        /**
         * Fetches the full message from the server on a background thread, stores it in the local
         * database, then renders it on the main thread.
         */
        private class LoadDetailTask extends AsyncTask<Void, Void, Boolean> {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Blocking get on the Volley future is allowed here because doInBackground
                    // runs off the main thread.
                    JSONObject result = Api.InboxMessageGet(message.getId(), new VolleyFuture<JSONObject>()).get();
                    // optString gives an empty string for a missing key, and optDouble falls back
                    // to 0, which later hides the audio row.
                    message.setContent(result.optString("message"));
                    message.setPlainText(result.optString("plaintext"));
                    message.setAudioLength(result.optDouble("audioLength", 0d));
                    message.setAttachments(result.optJSONArray("attachments"));
                    // Saving the detail means the next viewing finds plain text and skips this
                    // fetch.
                    DatabaseUtil.update(message);
                } catch (InterruptedException | ExecutionException e) {
                    // Interrupted or failed requests end with false, which shows the activity's
                    // error view instead of the message.
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    loadMessage();
                } else {
                    getActivity().findViewById(R.id.error).setVisibility(View.VISIBLE);
                    ((TextView)getActivity().findViewById(R.id.error_message)).setText(getString(R.string.error_loading_message));
                }
            }
        }

        /**
         * Fills every view from the message; needs onCreateView to have bound the views and, for
         * fetched messages, LoadDetailTask to have filled content and attachments.
         */
        public void loadMessage() {
            mSubjectTextView.setText(message.getSubject());
            DateTime date = message.getDate();
            // The date is shown in the login organization's time zone, formatted as short month,
            // day, year, then a twelve-hour time with an AM or PM marker.
            date = date.withZone(PLUtil.getLoginOrgTimezone());
            mDateTextView.setText(date.toString("MMM dd, yyyy | h:mm aaa"));
            String sender = message.getRegarding();
            // An empty or missing regarding name falls back to the organization name as the
            // sender.
            if (!PLUtil.validateString(sender))
                sender = message.getOrgName();

            mProfileIcon.init(message.getRegardingInitials(), message.getRegardingPictureUrl(), message.getOrgThumbnailUrl());

            // Deserialize, then use the "Attachment" subclasses to aid in deciphering attachment types

            Gson gson = new GsonBuilder().create();
            ArrayList<Attachment> m_att_list = new ArrayList<>();
            ArrayList<AttachImage> m_image_list = new ArrayList<>();

            try {
                // Wrapping the array text under a "data" key lets it be parsed as an object; if
                // the attachments are null the text becomes null under "data", getJSONArray
                // throws, and the whole attachment setup is skipped.
                JSONObject json = new JSONObject("{\"data\":" + message.getAttachments() + "}");
                JSONArray ja = json.getJSONArray("data");

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject attachment = (JSONObject) ja.get(i);

                    // Each entry is classified from its content type and name; a missing
                    // contentType key throws and ends the loop through the catch below.
                    AttachmentType a = AttachType.DetectAttachType((String) attachment.get("contentType"), attachment.optString("name"));
                    if (a == AttachmentType.IMAGE) {
                        // Images and other files are parsed into different classes and kept in
                        // separate lists, each with its own adapter.
                        AttachImage m = gson.fromJson(attachment.toString(), AttachImage.class);
                        // attachType is not a JSON key, so it is filled after parsing from the
                        // parsed content type and name.
                        m.setAttachType();
                        m_image_list.add(m);
                     } else {
                        Attachment att = gson.fromJson(attachment.toString(), Attachment.class);
                        att.setAttachType();
                        m_att_list.add(att);
                    }
                }

                // An empty list hides its recycler view; the separator row is shown only when
                // there is at least one non-image attachment.
                if (m_att_list.size() == 0) {
                    mAttachments.setVisibility(View.GONE);
                } else {
                    mAttachListAdapter = new AttachListAdapter(m_att_list);
                    mAttachments.setAdapter(mAttachListAdapter);
                    mMessageAttachRowSeparator.setVisibility(View.VISIBLE);
                }

                if (m_image_list.size() == 0) {
                    mImageAttachments.setVisibility(View.GONE);
                } else {
                    mAttachImageListAdapter = new AttachImageListAdapter(m_image_list);
                    mImageAttachments.setAdapter(mAttachImageListAdapter);
                }

            } catch (JSONException e) {
            }

            mSenderTextView.setText(sender);
            // No audio hides the player row; with audio the switcher stays on child 0 until
            // onMessageAudioLoaded switches it to child 1.
            if (message.getAudioLength() == 0) {
                mAudioRow.setVisibility(View.GONE);
                hasAudio = false;
            } else {
                mSwitcher.setDisplayedChild(0);
                audioPlayer.init(message.getId(), message.getAudioLength());
                hasAudio = true;
            }
            String articleWithImages = message.getContent();
            // Content is linkified before loading so plain addresses in the body become tappable
            // links handled by MessageWebViewClient.
            articleWithImages = PLUtil.linkifyHtmlForEmail(articleWithImages);
            mWebView.setWebViewClient(new MessageWebViewClient(getActivity(), message.getSubject()));
            mWebView.setFocusableInTouchMode(false);
            mWebView.setFocusable(false);
            // A null base URL means relative links in the content have no page to resolve against.
            mWebView.loadDataWithBaseURL(null, articleWithImages, "text/html", "utf8", null);
            // Without audio the body is shown at once; with audio the switch waits for the player
            // callback.
            if (!hasAudio) {
                mSwitcher.setDisplayedChild(1);
            }
        }

        // Launch "tap-able" attachments that aren't images
        private class AttachListAdapter extends PLRecyclerViewAdapter<Attachment, AttachmentViewHolder> {

            /**
             * One listener serves every row; the row view's tag holds its view holder, which gives
             * the current adapter position.
             */
            View.OnClickListener mClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows that were never bound carry no tag and are ignored.
                    if (v == null || v.getTag() == null) return;

                    MessageViewPager activity = (MessageViewPager) getActivity();

                    int position = ((AttachmentViewHolder) v.getTag()).getAdapterPosition();
                    Attachment a = rows.get(position);

                    String url = a.getUrl();

                    //
                    // PDFs open in the PDF viewer, other types go to the file download helper;
                    // if no activity can handle them, fall back to the browser view
                    //
                    try {

                        String ct = a.getContentType();

                        // Type is detected again from content type and name rather than read from
                        // the stored attachType.
                        AttachmentType type = AttachType.DetectAttachType(ct, a.getName());

                        switch (type) {
                            case PDF:
                                Intent intent = new Intent(activity, PDFViewer.class);
                                intent.putExtra("url", url);
                                startActivity(intent);
                                break;
                            default:
                                // Non-PDF files are handed to the shared download helper with
                                // their content type and URL.
                                PLUtil.requestFileDownload(ct, url, getActivity());
                                break;
                        }
                    }
                    catch (ActivityNotFoundException e) {
                        // go straight to web browser
                        Intent intent = new Intent(activity, CustomLink.class);
                        intent.putExtra("url", url);
                        getActivity().startActivity(intent);

                    }
                }
            };

            public AttachListAdapter(List<Attachment> rows) {
                super(rows);
            }

            @Override
            public void onBindViewHolder(final AttachmentViewHolder viewHolder, int position) {
                Attachment a = getRow(position);
                AttachmentType type = a.getAttachType();
                // Image rows only load the picture from its URL; no click listener or tag is set
                // here.
                if (type == AttachmentType.IMAGE) {
                    viewHolder.imageView.setImageUrl(a.getUrl());
                }
                else {

                    // The last row hides its separator and drops its bottom margin to 0 so the
                    // list ends flush; this applies only when its layout parameters carry margins.
                    if (position == (rows.size() - 1)) {
                        // final row. remove separator and adjust margin
                        viewHolder.separatorView.setVisibility(View.GONE);
                        if (viewHolder.separatorViewRow.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            int margin = 0;
                            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) viewHolder.separatorViewRow.getLayoutParams();
                            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, margin);
                            viewHolder.separatorViewRow.requestLayout();
                        }
                    }
                    viewHolder.textView.setText(a.getName());

                    // The tag lets mClickListener find this row's position when tapped.
                    viewHolder.attachmentRowView.setTag(viewHolder);
                    viewHolder.attachmentRowView.setOnClickListener(mClickListener);
                    // Non-image rows show an icon chosen by attachment type instead of loading a
                    // picture.
                    viewHolder.imageView.setImageResource(AttachType.ResourceForAttachType(type));
                }
            }

            @Override
            public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // The view type is the AttachmentType ordinal from getItemViewType, turned back
                // into the enum to pick the layout.
                switch (AttachmentType.IntToAttachType(viewType)) {
                    case IMAGE:
                        return new AttachmentViewHolder(inflater.inflate(R.layout.message_image_row, parent, false), viewType);
                    default:
                        return new AttachmentViewHolder(inflater.inflate(R.layout.message_attach_row, parent, false), viewType);
                }
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Ordinal of the attachment type, so each type gets its own view type and
                // onCreateViewHolder can pick a layout per type.
                return rows.get(position).getAttachType().ordinal();
            }

        }

        /**
         * Finds views by id according to the layout inflated for its view type; image holders get
         * only imageView and leave the rest null.
         */
        private static class AttachmentViewHolder extends PLRecyclerViewHolder {
            PLNetworkImageView imageView;
            TextView textView;
            View separatorView;
            View separatorViewRow;
            View attachmentRowView;

            AttachmentViewHolder(View itemView, int type) {
                super(itemView);
                AttachmentType at = AttachmentType.IntToAttachType(type);
                switch (at) {
                    case IMAGE:
                        imageView = (PLNetworkImageView) itemView.findViewById(R.id.message_attach_image);
                        break;
                    default:
                        imageView = (PLNetworkImageView) itemView.findViewById(R.id.message_attach_image);
                        textView = (TextView) itemView.findViewById(R.id.message_attach_name);
                        separatorView = itemView.findViewById(R.id.message_attach_separator);
                        separatorViewRow = itemView.findViewById(R.id.message_attach_separator_row);
                        attachmentRowView = itemView.findViewById(R.id.message_attach_row);
                        break;
                }
            }
        }

        /**
         * Holder for the image list; the image view itself is the tap target and carries the
         * holder as its tag.
         */
        private static class AttachImageViewHolder extends PLRecyclerViewHolder {
            PLNetworkImageView imageView;

            AttachImageViewHolder(View itemView) {
                super(itemView);
                imageView = (PLNetworkImageView) itemView.findViewById(R.id.message_attach_image);
            }
        }

        // Adapter for list of images attached to this message
        private class AttachImageListAdapter extends PLRecyclerViewAdapter<AttachImage, AttachImageViewHolder> {
            /**
             * Tapping an image downloads it through the activity, which opens the cached file in
             * onDownloadUrlComplete.
             */
            View.OnClickListener mClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (v == null || v.getTag() == null) return;

                    MessageViewPager activity = (MessageViewPager) getActivity();

                    AttachImageViewHolder viewHolder = (AttachImageViewHolder) v.getTag();

                    int position = viewHolder.getAdapterPosition();
                    AttachImage a = rows.get(position);
                    String url = a.getUrl();

                    activity.downloadingPDF = false;
                    // Must be set before downloadUrl, because onDownloadUrlComplete reads it to
                    // decide how to open the file.
                    activity.downloadContentType = a.getContentType();
                    // The boolean argument is passed through to the activity's download helper
                    // unchanged.
                    activity.downloadUrl(url, true);
                }
            };

            public AttachImageListAdapter(List<AttachImage> rows) {
                super(rows);
            }

            @Override
            public void onBindViewHolder(final AttachImageViewHolder viewHolder, int position) {
                AttachImage a = getRow(position);
                viewHolder.imageView.setImageUrl(a.getUrl());
                viewHolder.imageView.setTag(viewHolder);
                viewHolder.imageView.setOnClickListener(mClickListener);
            }

            @Override
            public AttachImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                return new AttachImageViewHolder(inflater.inflate(R.layout.message_image_row, parent, false));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Every row here is an image, so this returns the same view type for all rows.
                return rows.get(position).getAttachType().ordinal();
            }
        }

        /**
         * Attachment whose type is always image; the loader also sets the type again after
         * parsing.
         */
        private class AttachImage extends Attachment {

            public AttachImage() {
                super();
                this.attachType = AttachmentType.IMAGE;
            }

            public boolean isImage() {
                return true;
            }
        }

        /**
         * Gson target for one attachment entry; the SerializedName keys map JSON fields, and
         * attachType is filled only by setAttachType.
         */
        private class Attachment {

            /**
             * The builder used in loadMessage does not filter on Expose, so fields match by their
             * serialized names alone.
             */
            @Expose
            @SerializedName("contentType")
            protected String contentType;
            @Expose
            @SerializedName("name")
            protected String name;
            @Expose
            @SerializedName("url")
            protected String url;
            @Expose
            @SerializedName("thumbnailUrl")
            protected String thumbnailUrl;
            @Expose
            @SerializedName("id")
            protected String id;
            @Expose
            @SerializedName("size")
            protected String size;
            protected AttachmentType attachType;

            public Attachment() {
            }

            public void setAttachType() {
                // Classifies from the parsed content type and name, so it must be called after
                // Gson has filled those fields.
                this.attachType = AttachType.DetectAttachType(this.contentType, this.name);
            }

            public AttachmentType getAttachType() {
                return this.attachType;
            }

            public void setContentType(String contentType) {
                this.contentType = contentType;
            }

            public String getContentType() {
                return this.contentType;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getName() {
                return this.name;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getUrl() {
                return this.url;
            }

            public void setThumbnailUrl(String thumbnailUrl) {
                this.thumbnailUrl = thumbnailUrl;
            }

            public String getThumbnailUrl() {
                return this.thumbnailUrl;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getId() {
                return this.id;
            }

            public void setSize(String size) {
                this.size = size;
            }

            public String getSize() {
                return this.size;
            }

            public boolean isImage()
            {
                return (this.attachType == AttachmentType.IMAGE);
            }
        }

        /**
         * Handles taps inside the message body: the base client gets the first chance, then links
         * that match one of this message's attachments are opened directly.
         */
        private class MessageWebViewClient extends net.dorrilin.common.PLUtil.UrlWebViewClient {
            public MessageWebViewClient(Activity activity) {
                super(activity);
            }

            public MessageWebViewClient(Activity activity, String messageTitle) {
                super(activity, messageTitle);
            }

            /**
             * Builds a view intent for the URL passed in, using the attachment's stored content
             * type; returns false when no activity can open it so the caller can keep looking.
             */
            private boolean launchAttachment(JSONObject attachment, String url) {
                String contentType = attachment.optString("contentType");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), contentType);
                PLLog.debug(String.format("Launching attachment %s: %s", attachment.optString("id"), intent));
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (android.content.ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                JSONArray attachments = message.getAttachments();
                //see if we're trying to load an attachment
                if (super.shouldOverrideUrlLoading(view,url)) {
                    return true;
                }
                else if (PLUtil.validateJsonArray(attachments)) {
                    // Messenger links name the attachment by an attachmentID query parameter; the
                    // value is null when the link has none.
                    String attachmentId = Uri.parse(url).getQueryParameter("attachmentID");         //Messenger
                    String scheme = ".*?:";
                    // Email links are matched by URL without its scheme: the lazy pattern removes
                    // up to the first colon, so both http and https forms of a link reduce to the
                    // same text and match.
                    String urlMinusScheme = url.replaceFirst("^" + scheme, "");          //Email
                    for (int i = 0; i < attachments.length(); i++) {
                        JSONObject attachment = attachments.optJSONObject(i);
                        if (attachment != null) {
                            String attachment2Id = attachment.optString("id");
                            String attachment2Url = attachment.optString("url").replaceFirst("^" + scheme, "");
                            // A match whose launch fails does not stop the loop, so a later
                            // matching attachment still gets a chance.
                            if ((attachment2Id.equals(attachmentId) || attachment2Url.equals(urlMinusScheme)) && launchAttachment(attachment, url)) {
                                return true;
                            }
                        }
                    }
                }
                // Links that are neither handled by the base class nor launched as attachments
                // load in the web view as usual.
                return false;
            }
        }
        @Override
        public void onMessageAudioLoaded() {
            mSwitcher.setDisplayedChild(1);
        }

        /**
         * Called by the pager adapter when the user leaves this page.
         */
        protected void pauseRecording() {
            audioPlayer.pauseRecording();
        }

        @Override
        public void onDestroy() {
            // A detail fetch still under way would end after the fragment has left its activity.
            if (loadDetailTask != null)
                loadDetailTask.cancel(true);
            super.onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
