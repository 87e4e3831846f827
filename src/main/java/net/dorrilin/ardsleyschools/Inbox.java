/*
 * Shows one list of academic alert types and inbox messages, lets the user open, mark read or
 * delete them, and keeps that list in step with the server and the local database. A LoadInboxTask
 * runs getInboxRows off the main thread; it blocks on the alerts-count and inbox requests,
 * refreshes stored messages through updateInbox, and returns typed rows that onPostExecute hands
 * to a new InboxAdapter. Edit mode is shared state: the editing flag, the toBeReadOrDeleted
 * selection, and the adapter's allSelected flag and bound holders drive both the checkboxes and
 * the menu actions. Detail screens report changes back through onActivityResult, and a local
 * broadcast or the refresh item calls reloadInbox.
 */
package net.dorrilin.ardsleyschools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;
import net.dorrilin.widget.ProfileIcon;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inbox extends PLRecyclerViewActivity {

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell an alert-list
     * result from a message-pager result.
     */
    private static final int REQUEST_ALERT_DETAIL = 11;
    private static final int REQUEST_INBOX_DETAIL = 10;

    /**
     * Static flag that is true between onResume and onPause, so other code can tell whether the
     * inbox is in the foreground.
     */
    public static boolean isOnScreen = false;

    /**
     * Replaced by a new adapter after every load, so anything stored in it (selection flag, bound
     * holders) lasts only until the next reload.
     */
    private InboxAdapter adapter;
    private ConnectionUpdateReceiver connectionUpdateReceiver = new ConnectionUpdateReceiver();
    private boolean editing = false;
    private MenuItem mRefreshMenuItem;
    private MenuItem mEditMenuItem;
    private MenuItem mSettingMenuItem;
    private MenuItem mCheckAllMenuItem;
    private MenuItem mDeleteMenuItem;
    private MenuItem mReadMenuItem;
    private LoadInboxTask mLoadInboxTask;
    /**
     * Ids of messages whose full content is being fetched; onBindViewHolder checks it so rebinding
     * a row does not start a second request for the same message.
     */
    private Set<Integer> mInboxLoadingSet = new HashSet<>();
    private ReloadInboxBroadcastReceiver reloadInboxBroadcastReceiver = new ReloadInboxBroadcastReceiver();
    /**
     * Rows ticked in edit mode. It can also hold header and empty rows after a select-all, which
     * getSelectedRecords skips by type.
     */
    private Set<RecyclerViewRow<InboxRowType>> toBeReadOrDeleted = new HashSet<>();

    /**
     * Leaves edit mode and restores the normal menu. The menu items are used without null checks
     * because editing only becomes true through the edit item, which exists only if the menu was
     * built while online; the settings item is checked because it is added only when a settings
     * screen applies.
     */
    public void cancelEditing() {
        if (editing) {
            toBeReadOrDeleted.clear();
            mEditMenuItem.setIcon(R.drawable.ic_menu_edit);
            mRefreshMenuItem.setVisible(true);
            mCheckAllMenuItem.setVisible(false);
            mReadMenuItem.setVisible(false);
            mDeleteMenuItem.setVisible(false);
            if (mSettingMenuItem != null) mSettingMenuItem.setVisible(true);
            editing = false;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter position of the first message row, used to turn a message index from the
     * detail screen into a list position. With an Alerts header, two alert rows and an Inbox
     * header, the offset is 4, so message index 1 is row 5. Without message rows it returns 0.
     */
    public int getInboxOffset() {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getRow(i).type == InboxRowType.MESSAGE) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds every row for the list and runs on the AsyncTask's background thread, which is why it
     * can block on the request futures with get().
     */
    public List<RecyclerViewRow<InboxRowType>> getInboxRows() {
        List<RecyclerViewRow<InboxRowType>> rows = new ArrayList<>();
        // If the user is logged in and can configure alerts, get a list of alerts to display in the Inbox.
        if (PLUtil.isLoggedIn() && SettingsManager.getBoolean(Setting.CanConfigureAlerts, false)) {
            rows.add(RecyclerViewRow.wrap(InboxRowType.HEADER, getString(R.string.alerts)));
            // When the alerts count is not stale, nothing is fetched here, so only the Alerts
            // header is in the list and the "no alerts" row below is added.
            if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ALERTS_COUNT)) {
                try {
                    VolleyFuture<JSONObject> alertsFuture = new VolleyFuture<>(this);
                    JSONObject alertsResponse = Api.AlertsCountGet(alertsFuture).get();
                    if (alertsResponse != null) {
                        JSONArray alertDetailsArray = alertsResponse.getJSONArray("alertDetail");
                        for (int i = 0; i < alertDetailsArray.length(); i++) {
                            JSONObject jsonObject = alertDetailsArray.getJSONObject(i);
                            AlertTypeRow row = new AlertTypeRow();
                            row.alertType = jsonObject.optString("alertType");
                            row.description = jsonObject.optString("description");
                            row.unviewedCount = jsonObject.optInt("unviewedCount");
                            rows.add(RecyclerViewRow.wrap(InboxRowType.ALERT, row));
                        }
                    } else {
                        // A null response is turned into a JSONException so it takes the same
                        // catch path as a parse error and shows the "unable to retrieve" row.
                        throw new JSONException("Alerts JSONArray was null.");
                    }
                } catch (InterruptedException | ExecutionException | JSONException e) {
                    PLLog.error("Error retrieving alerts", e);
                    rows.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, getString(R.string.unable_to_retrieve, PLApplication.getContext().getString(R.string.academic_alerts))));
                }
            }
            // Size 1 means only the Alerts header was added: either no alert types came back or
            // the count was not fetched. A failed fetch adds its own error row and skips this.
            if (rows.size() == 1) {
                rows.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, getString(R.string.no_alerts)));
            }
        }

        // updateInbox runs before the database read so the messages listed here already reflect
        // the latest server copy when the fetch succeeds.
        boolean updateInboxSucceed = updateInbox();
        List<InboxMessage> messages = DatabaseUtil.getInboxMessages();

        // An empty list here means the alerts section was not shown, so messages are listed
        // without an Inbox header and notices go to the empty-text view instead of rows.
        if (!rows.isEmpty()) {
            rows.add(RecyclerViewRow.wrap(InboxRowType.HEADER, getString(R.string.inbox)));
        }

        if (messages.isEmpty()) {
            String message = getString(R.string.no_messages);
            if (!rows.isEmpty()) {
                rows.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, message));
            } else {
                setEmptyText(message);
            }
        }

        // A failed update still lists the messages already stored; when there is no alerts section
        // and the inbox is also empty, this message replaces the "no messages" empty text set just
        // above.
        if (!updateInboxSucceed) {
            String message = getString(R.string.unable_to_retrieve, getString(R.string.new_messages));
            if (!rows.isEmpty()) {
                rows.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, message));
            } else {
                setEmptyText(message);
            }
        }

        rows.addAll(RecyclerViewRow.wrapList(InboxRowType.MESSAGE, messages));

        return rows;
    }

    /**
     * Fetches one message's full content and stores it. The id goes into the loading set first,
     * and only the response path removes it, so if no response arrives the message is not
     * requested again by this screen.
     */
    private void getMessage(final InboxMessage message, final int position) {
        mInboxLoadingSet.add(message.getId());
        Api.InboxMessageGet(message.getId(), new VolleyListener<JSONObject>(Inbox.this) {
            @Override
            public void onResponse(final JSONObject msg) {
                super.onResponse(msg);
                DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Override
                    public Object databaseTransaction(Data db) throws SQLException {
                        // Missing fields fall back to optString's empty string and an audio length
                        // of 0 before the row is written back through the DAO.
                        message.setContent(msg.optString("message"));
                        message.setPlainText(msg.optString("plaintext"));
                        message.setAudioLength(msg.optDouble("audioLength", 0));
                        message.setAttachments(msg.optJSONArray("attachments"));
                        db.getInboxMessages().update(message);
                        return null;
                    }
                });
                mInboxLoadingSet.remove(message.getId());
                // Rebinds the row at the position captured when the fetch began, so the new
                // preview text appears.
                adapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_INBOX_DETAIL) {
            if (data != null) {
                // Without an adapter there are no rows to update, so load the inbox again.
                if (adapter == null) {
                    reloadInbox();
                    return;
                }
                // Read flags are applied before the deletion so the read indices still point at
                // the positions they had in the pager; removing a row first would shift every
                // later message by one.
                int inboxOffset = getInboxOffset();
                // The detail screen returns message indices relative to the first message, not
                // adapter positions, hence the offset added below.
                List<Integer> readIndices = data.getIntegerArrayListExtra("readIndices");
                if (PLUtil.validateCollection(readIndices)) {
                    for (Integer readIndex : readIndices) {
                        InboxMessage inboxMessage = (InboxMessage) adapter.getRow(readIndex + inboxOffset).data;
                        inboxMessage.setRead(true);
                    }
                }
                // -1 is the default when no deletion was reported, so no row is removed in that
                // case.
                Integer deletedIndex = data.getIntExtra("deletedIndex", -1);
                if (deletedIndex != -1) {
                    adapter.removeRowAtIndex(deletedIndex + inboxOffset);
                }
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_ALERT_DETAIL) {
            if (data != null) {
                // Without an adapter there are no rows to update, so load the inbox again.
                if (adapter == null) {
                    reloadInbox();
                    return;
                }
                boolean refresh = false;
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // Maps each alert type string to its row so the result extras, keyed by alert
                    // type, can be matched without scanning the list per key.
                    Map<String, RecyclerViewRow> unviewedCountMap = new HashMap<>();
                    for (RecyclerViewRow<InboxRowType> row : adapter.getRows()) {
                        if (row.type == InboxRowType.ALERT) {
                            AlertTypeRow alertRow = (AlertTypeRow) row.get();
                            unviewedCountMap.put(alertRow.alertType, row);
                        }
                    }
                    for (String key : extras.keySet()) {
                        // Each extra is an alert type mapped to its new unviewed count; -1 removes
                        // that type's row. For example an extra of MissingAssignment=0 clears that
                        // row's badge, while MissingAssignment=-1 drops the row.
                        int unviewedCount = extras.getInt(key);
                        RecyclerViewRow row = unviewedCountMap.get(key);
                        if (row != null) {
                            if (unviewedCount == -1) {
                                adapter.remove(row);
                            } else {
                                AlertTypeRow alertTypeRow = (AlertTypeRow) row.get();
                                alertTypeRow.unviewedCount = unviewedCount;
                            }
                            // Only extras that match a shown alert row mark the list for a redraw;
                            // unmatched keys are ignored.
                            refresh = true;
                        }
                    }
                }
                if (refresh) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the empty text and a loading state until the first LoadInboxTask finishes and
        // replaces both with the adapter.
        setTitleFromButton("NOTIFICATIONS");
        setEmptyText(getString(R.string.no_messages));

        showLoading(true);
        mLoadInboxTask = new LoadInboxTask();
        mLoadInboxTask.execute();

        // Both receivers are unregistered in onDestroy; the local broadcast reloads the list, the
        // system one toggles the edit and refresh items with connectivity.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadInboxBroadcastReceiver, new IntentFilter("BROADCAST_INBOX_CHANGED"));
        registerReceiver(connectionUpdateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        action_menu = menu;
        // Edit, select-all, refresh, delete and mark-read items are only created while the network
        // is on; offline they stay null, which is why other methods check or depend on them.
        if (PLUtil.isNetworkOn()) {

            mEditMenuItem = menu.add(0, R.id.ab_edit, 0, R.string.Edit).setIcon(R.drawable.ic_menu_edit);
            mEditMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            mCheckAllMenuItem = menu.add(0, R.id.ab_done, 0, R.string.Done).setIcon(R.drawable.ic_action_done);
            mCheckAllMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            mRefreshMenuItem = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
            mRefreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // Edit is hidden when no adapter exists yet or the list is empty, since there would be
            // nothing to select.
            mEditMenuItem.setVisible(!(adapter == null || adapter.getItemCount() == 0));

            mDeleteMenuItem = menu.add(0, R.id.menu_trash, 0, R.string.delete);
            mDeleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            mReadMenuItem = menu.add(0, R.id.menu_edit, 0, R.string.mark_read);
            mReadMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            // Select-all, mark-read and delete only appear in edit mode, so they start hidden.
            mCheckAllMenuItem.setVisible(false);
            mReadMenuItem.setVisible(false);
            mDeleteMenuItem.setVisible(false);

        }
        Intent intent = null;
        // Users who can configure alerts get the alert settings screen; otherwise, when public
        // info is enabled, a source picker limited to notification sources. With neither, no
        // settings item is added and mSettingMenuItem stays null.
        if (PLUtil.isLoggedIn() && SettingsManager.getBoolean(Setting.CanConfigureAlerts, false)) {
            intent = new Intent(this, Settings.class);
            intent.putExtra("fromInbox", true);
        } else if (PLUtil.isPublicInfoEnabled()) {
            intent = new Intent(this, SourceSelection.class);
            ArrayList<String> sourceTypeNames = PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.NOTIFICATIONS});
            intent.putStringArrayListExtra("types", sourceTypeNames);
        }
        if (intent != null) {
            intent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
            mSettingMenuItem = menu.add(0, R.id.ab_settings, 0, R.string.Settings);
            mSettingMenuItem.setIcon(R.drawable.ic_menu_preferences);
            mSettingMenuItem.setIntent(intent);
            mSettingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task stops onPostExecute from running after the activity is gone.
        if (mLoadInboxTask != null) {
            mLoadInboxTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadInboxBroadcastReceiver);
        unregisterReceiver(connectionUpdateReceiver);

        super.onDestroy();
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        RecyclerViewRow<InboxRowType> row = adapter.getRow(position);

        // Header and empty rows are not selectable in either mode.
        if (row.type == InboxRowType.HEADER || row.type == InboxRowType.EMPTY) {
            return;
        }

        if (!editing) {
            if (row.type == InboxRowType.ALERT) {
                Intent intent = new Intent(this, AlertList.class);
                AlertTypeRow alertRow = (AlertTypeRow) row.data;
                intent.putExtra("alertType", alertRow.alertType);
                // Started for a result so that changed unviewed counts or removed alert types come
                // back through onActivityResult.
                startActivityForResult(intent, REQUEST_ALERT_DETAIL);
            } else if (row.type == InboxRowType.MESSAGE) {
                Intent intent = new Intent(Inbox.this, MessageViewPager.class);
                InboxMessage item = (InboxMessage) row.data;
                intent.putExtra("id", item.getId());
                startActivityForResult(intent, REQUEST_INBOX_DETAIL);
            }
        } else {
            //Allows the checkboxes to be checked
            InboxViewHolder viewHolder = (InboxViewHolder) holder;
            if (viewHolder.selected.isChecked()) {
                viewHolder.selected.setChecked(false);
                toBeReadOrDeleted.remove(row);
                adapter.allSelected = false;
            } else {
                viewHolder.selected.setChecked(true);
                toBeReadOrDeleted.add(row);
                if (adapter.getRows().size() == toBeReadOrDeleted.size()) {
                    adapter.allSelected = true;
                }
            }
        }

    }

    private void confirmationDialog(final StringBuilder messagesToReadOrDelete, final StringBuilder alertsToReadOrDelete, final HashSet<Integer> idsToDelete, final Set<String> alertTypesToDelete) {

        // Nothing to delete means no alert types and no message ids; anonymous messages count here
        // because their ids are in idsToDelete even though they are not in the server list.
        if (alertsToReadOrDelete.length() <= 0 && idsToDelete.size() <= 0) {
            showNothingSelectedDialogWindow(Inbox.this);
        } else {

            PLUtil.getAlertDialogBuilder(Inbox.this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.Confirm_delete_selected_alerts)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The server requests use a no-op listener, so the local deletion,
                            // editing reset and reload below happen at once without waiting for
                            // the server.
                            if (alertsToReadOrDelete.length() > 0) {
                                Api.AlertTypeDelete(alertsToReadOrDelete.toString(), VolleyListener.stringNoop);
                                // alertTypesToDelete is split from the same comma list, and this
                                // loop only runs when that list is non-empty.
                                for (String alertType: alertTypesToDelete) {
                                    PLUtil.analyticsTrackEvent(Inbox.this, "Delete alert type", alertType);
                                    // Delete all active notification stream items for this alert type
                                    StreamItem.deleteItemsForAlertType(alertType);
                                }
                            }
                            if (messagesToReadOrDelete.length() > 0) {
                                Api.InboxMessagesDelete(messagesToReadOrDelete.toString(), VolleyListener.stringNoop);
                            }
                            if (idsToDelete.size() > 0) {
                                DatabaseUtil.deleteInboxMessages(idsToDelete);
                            }
                            cancelEditing();
                            // Reloading rebuilds the adapter from the database, so deleted
                            // messages disappear from the list.
                            reloadInbox();
                        }
                    })
                    .create().show();
        }
    }

    private void showNothingSelectedDialogWindow(Context context) {

        PLUtil.getAlertDialogBuilder(context)
            .setTitle(R.string.nothing_selected)
            .setMessage(R.string.please_select_messages)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            })
            .create().show();

    }

    /**
     * Builds the comma-separated id lists from the current selection. Each non-empty list gets a
     * comma before every entry after the first, for example "12,15,20". Stream items for the
     * selected alert types are removed only once a deletion is confirmed.
     */
    private void getSelectedRecords(StringBuilder messagesToReadOrDelete, StringBuilder alertsToReadOrDelete, HashSet<Integer> idsToDelete) {
        // Rows of any other type, such as headers added by select-all, are ignored.
        for (RecyclerViewRow<InboxRowType> row : toBeReadOrDeleted) {
            if (row.type == InboxRowType.ALERT) {
                AlertTypeRow alertTypeRow = (AlertTypeRow) row.data;
                String alertType = alertTypeRow.alertType;
                // Records an analytics event for each selected alert type whether the action is
                // delete or mark read.
                PLUtil.analyticsTrackEvent(this, "Delete or Mark alert type 'Read'", alertType);
                if (alertsToReadOrDelete.length() > 0) {
                    alertsToReadOrDelete.append(",");
                }
                alertsToReadOrDelete.append(alertType);
            } else if (row.type == InboxRowType.MESSAGE) {
                InboxMessage message = (InboxMessage) row.data;
                Integer messageID = message.getId();
                // Every selected message id is kept for local deletion, but anonymous messages are
                // left out of the comma list sent to the server.
                idsToDelete.add(messageID);
                if (!message.getAnonymous()) {
                    if (messagesToReadOrDelete.length() > 0) {
                        messagesToReadOrDelete.append(",");
                    }
                    messagesToReadOrDelete.append(messageID);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Fresh builders and sets are made on every menu click; only the delete and mark-read
        // cases fill them.
        final StringBuilder messagesToReadOrDelete = new StringBuilder();
        final StringBuilder alertsToReadOrDelete = new StringBuilder();
        final HashSet<Integer> idsToDelete = new HashSet<>();
        final HashSet<String> alertTypesToDelete = new HashSet<>();

        switch (item.getItemId()) {

            case R.id.ab_edit:
                if (editing) {
                    item.setIcon(R.drawable.ic_menu_edit);
                    cancelEditing();
                } else {
                    // Entering edit mode clears select-all and the tracked holders; the full
                    // redraw that follows shows the checkboxes and re-registers each bound holder
                    // through updateViewHolder.
                    item.setIcon(R.drawable.ic_menu_edit_dark);
                    mRefreshMenuItem.setVisible(false);
                    mCheckAllMenuItem.setVisible(true);
                    mDeleteMenuItem.setVisible(true);
                    mReadMenuItem.setVisible(true);
                    if (mSettingMenuItem != null) mSettingMenuItem.setVisible(false);
                    adapter.allSelected = false;
                    adapter.viewHolders.clear();
                    editing = true;
                    adapter.notifyDataSetChanged();
                }
                return true;
            case R.id.ab_settings:
                startActivity(item.getIntent());
                return true;
            case R.id.ab_done:
                // Toggles select-all; this case breaks instead of returning, so the click is also
                // passed to the superclass.
                adapter.allSelected = !adapter.allSelected;
                checkAll();
                break;
            case R.id.ab_refresh:
                reloadInbox();
                return true;
            case R.id.menu_trash:
                getSelectedRecords(messagesToReadOrDelete, alertsToReadOrDelete, idsToDelete);
                // Splits the comma list back into alert types for the per-type stream-item
                // cleanup; for example "MissingAssignment,CafeteriaBalance" yields two entries.
                alertTypesToDelete.addAll(Arrays.asList(alertsToReadOrDelete.toString().split(",")));
                confirmationDialog(messagesToReadOrDelete, alertsToReadOrDelete, idsToDelete, alertTypesToDelete);
                return true;

            case R.id.menu_edit:
                getSelectedRecords(messagesToReadOrDelete, alertsToReadOrDelete, idsToDelete);
                // Unlike delete, this checks the raw selection, so a selection of only anonymous
                // messages still proceeds and marks them read locally.
                if (alertsToReadOrDelete.length() <= 0 && toBeReadOrDeleted.size() <= 0) {
                    showNothingSelectedDialogWindow(Inbox.this);
                } else {
                    if (alertsToReadOrDelete.length() > 0) {
                        // The alert-type list goes to the server with fixed extra arguments and
                        // its response is ignored.
                        Api.AlertsSetViewed(alertsToReadOrDelete.toString(), true, 0, "", 0, VolleyListener.stringNoop);
                    }
                    if (messagesToReadOrDelete.length() > 0) {
                        Api.InboxMessagesMarkAsRead(messagesToReadOrDelete.toString(), VolleyListener.stringNoop);
                    }
                    // Message rows are marked read and written to the database before the reload,
                    // so the rebuilt list shows them as read even before the server replies.
                    for (RecyclerViewRow<InboxRowType> row : toBeReadOrDeleted) {
                        if (row.type == InboxRowType.MESSAGE) {
                            InboxMessage inboxMessage = (InboxMessage) row.data;
                            inboxMessage.setRead(true);
                            DatabaseUtil.update(row.data);
                        }
                    }
                    cancelEditing();
                    reloadInbox();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        isOnScreen = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnScreen = true;
    }

    /**
     * Starts a new load only if none is running, so repeated refresh taps or broadcasts do not
     * start a second task. It clears only the inbox's update time, not the alerts count's, before
     * the load.
     */
    public void reloadInbox() {
        if (!PLUtil.asyncTaskIsRunning(mLoadInboxTask)) {
            if (mRefreshMenuItem != null) {
                // The refresh item shows a progress view until onPostExecute resets it.
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
            mLoadInboxTask = new LoadInboxTask();
            mLoadInboxTask.execute();
        }
    }

    /**
     * Row data for one alert type, filled from one entry of the alerts-count response.
     */
    private static class AlertTypeRow {
        public String alertType;
        public String description;
        public Integer unviewedCount;
        public String preview;
    }

    /**
     * Holds the views for one row type; fields for other types stay null, so callers must only
     * touch the fields matching type.
     */
    private static class InboxViewHolder extends PLRecyclerViewHolder {

        public final InboxRowType type;
        public TextView detail;
        public TextView subject;
        public TextView alertType;
        public TextView preview;
        public TextView regarding;
        public TextView date;
        public CheckBox selected;
        private View topSeparator;
        private ProfileIcon inboxIcon;
        private TextView initials;
        public ImageView icon;

        public InboxViewHolder(View view, InboxRowType type) {
            super(view);

            this.type = type;
            switch (type) {
                case HEADER:
                    detail = (TextView) view.findViewById(R.id.header_text);
                    topSeparator = view.findViewById(R.id.header_top_separator);
                    break;
                case EMPTY:
                    // The empty-row layout's root view is itself the TextView.
                    detail = (TextView) view;
                    break;
                case ALERT:
                    alertType = (TextView) view.findViewById(R.id.alert_type);
                    detail = (TextView) view.findViewById(R.id.alert_new_count);
                    selected = (CheckBox) view.findViewById(R.id.msg_selected);
                    preview = (TextView) view.findViewById(R.id.alert_preview);
                    icon = (ImageView) view.findViewById(R.id.alert_icon);
                    break;
                case MESSAGE:
                    subject = (TextView) view.findViewById(R.id.msg_subject);
                    regarding = (TextView) view.findViewById(R.id.msg_regarding);
                    preview = (TextView) view.findViewById(R.id.msg_preview);
                    date = (TextView) view.findViewById(R.id.msg_date);
                    selected = (CheckBox) view.findViewById(R.id.msg_selected);
                    initials = (TextView) view.findViewById(R.id.message_initials);
                    inboxIcon = (ProfileIcon) view.findViewById(R.id.inbox_profile_icon);
                    break;
            }
        }

        @Override
        public boolean shouldDecorate() {
            // Only alert and message rows get the base holder's decoration; headers and empty rows
            // do not.
            return type == InboxRowType.ALERT || type == InboxRowType.MESSAGE;
        }
    }

    /**
     * Applies allSelected to every tracked holder's checkbox and rebuilds the selection from
     * scratch: empty when off, every adapter row when on. Holders not yet bound are caught later
     * by updateViewHolder.
     */
    public void checkAll() {
        toBeReadOrDeleted.clear(); // remove all first

        // Only holders registered by updateViewHolder are in this list, so header and empty
        // holders, whose checkbox field is null, are never touched here.
        for (InboxViewHolder holder : adapter.viewHolders) {
            if (adapter.allSelected) {
                holder.selected.setChecked(true);
            } else {
                holder.selected.setChecked(false);
            }
        }

        if (adapter.allSelected) {
            List<RecyclerViewRow<InboxRowType>> rows = adapter.getRows();
            toBeReadOrDeleted.addAll(rows); // selected all item so need to add back to the list
        }
    }

    /**
     * Registers each bound alert or message holder once so checkAll can reach it, and reapplies
     * select-all so rows scrolled into view while everything is selected appear ticked.
     */
    private void updateViewHolder(List<InboxViewHolder> viewHolders, InboxViewHolder holder) {
        if (!viewHolders.contains(holder)) {
            viewHolders.add(holder);
        }

        if (adapter.allSelected && editing) {
            checkAll();
        }
    }

    private class ConnectionUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction() != null) && (intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE"))) {
                // Offline, editing and refreshing are hidden because both depend on server
                // requests.
                boolean isNetOn = PLUtil.isNetworkOn();
                if (mEditMenuItem != null) mEditMenuItem.setVisible(isNetOn);
                if (mRefreshMenuItem != null) mRefreshMenuItem.setVisible(isNetOn);
            }
        }
    }

    /**
     * Refreshes stored messages from the server only when the inbox resource is stale. Returns
     * false only when the request fails or is interrupted; a fresh inbox or a successful sync
     * returns true.
     */
    public boolean updateInbox() {
        if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.INBOX)) {
            try {
                VolleyFuture<JSONArray> messagesFuture = new VolleyFuture<>();
                // Blocks the calling thread on the request, so this must run off the main thread,
                // as it does inside getInboxRows.
                final JSONArray messages = Api.InboxMessagesGet(messagesFuture).get();
                DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Override
                    public Object databaseTransaction(Data db) throws SQLException {
                        Dao<InboxMessage, Integer> inboxDao = db.getInboxMessages();
                        List<Integer> messageIds = new ArrayList<>();
                        // Entries that are not JSON objects are skipped; each valid one is
                        // inserted through the helper and its messageID kept for the delete below.
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject messageJSON = messages.optJSONObject(i);
                            if (messageJSON != null) {
                                int messageId = messageJSON.optInt("messageID");
                                messageIds.add(messageId);
                                CommunityDataUtil.insertInboxMessage(messageJSON, db);
                            }
                        }
                        // Deletes every stored message whose _id was not in the server's list, so
                        // messages removed on the server disappear locally. This runs in the same
                        // transaction as the inserts.
                        DeleteBuilder<InboxMessage, Integer> deleteBuilder = inboxDao.deleteBuilder();
                        Where<InboxMessage, Integer> where = deleteBuilder.where();
                        where.notIn("_id", messageIds);
                        deleteBuilder.delete();
                        // The update time is set inside the transaction, so a failure before this
                        // point leaves the inbox stale for the next load.
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
                        return null;
                    }
                });
            } catch (InterruptedException | ExecutionException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Notifications";
    }

    /**
     * onCreateViewHolder turns the view type back into this enum by ordinal, so reordering these
     * constants changes which layout each view type gets.
     */
    private enum InboxRowType {
        HEADER,
        EMPTY,
        ALERT,
        MESSAGE
    }

    private class InboxAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<InboxRowType>, InboxViewHolder> {

        /**
         * Select-all state for the current edit session; toggled by the done item and cleared on
         * entering edit mode or unticking a row.
         */
        private boolean allSelected = false;
        private List<InboxViewHolder> viewHolders = new ArrayList<>();

        public InboxAdapter(List<RecyclerViewRow<InboxRowType>> rows) {
            super(rows);
        }

        @Override
        public void onBindViewHolder(InboxViewHolder holder, final int position) {
            RecyclerViewRow<InboxRowType> row = getRow(position);

            switch (row.type) {
                case HEADER:
                    // The top separator is hidden only for the Alerts header, the first section,
                    // so a line appears above the Inbox header alone.
                    CharSequence title = row.getAsCharSequence();
                    holder.detail.setText(title);
                    holder.topSeparator.setVisibility(title.equals(getString(R.string.alerts)) ? View.GONE : View.VISIBLE);
                // HEADER has no break and continues here, so the header text is set a second time
                // from the same row.
                case EMPTY:
                    holder.detail.setText(row.getAsCharSequence());
                    break;
                case ALERT:
                    AlertTypeRow alertTypeRow = (AlertTypeRow) row.data;
                    holder.alertType.setText(alertTypeRow.description);
                    // Each known alert type hides the preview and picks its own icon.
                    switch (alertTypeRow.alertType) {
                        case "LowAssignmentScore":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.low_assignment);
                            break;
                        case "MissingAssignment":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.missing_assignment);
                            break;
                        case "AssignmentGraded":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.assignment_graded);
                            break;
                        case "CafeteriaBalance":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.lunch_balance);
                            break;
                        case "ClassGradeUpdate":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.grade_update);
                            break;
                        case "ClassGradeDropped":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.grade_dropped);
                            break;
                        default:
                            holder.preview.setText("Biology: Predators & Prey in Ecosystems throughout Near East");
                            holder.icon.setImageResource(R.drawable.assignment_graded);
                            break;
                    }
                    // A null or zero unviewed count shows no badge instead of "0".
                    if ((alertTypeRow.unviewedCount == null) || (alertTypeRow.unviewedCount == 0)) {
                        holder.detail.setText("");
                    } else {
                        holder.detail.setText(String.valueOf(alertTypeRow.unviewedCount));
                    }
                    if (editing) {
                        // The checkbox state is taken from the selection on every bind because
                        // recycled holders may carry another row's state.
                        holder.selected.setChecked(toBeReadOrDeleted.contains(row));
                        holder.selected.setVisibility(View.VISIBLE);
                    } else {
                        holder.selected.setChecked(false);
                        holder.selected.setVisibility(View.GONE);
                    }
                    updateViewHolder(viewHolders, holder);
                    break;
                case MESSAGE:
                    InboxMessage message = (InboxMessage) row.data;

                    // Fetch the full message content if it hasn't been loaded yet
                    if (!PLUtil.validateString(message.getContent()) && !mInboxLoadingSet.contains(message.getId())) {
                        getMessage(message, position);
                    }

                    holder.subject.setText(message.getSubject());

                    final String markdownPreview;
                    if (PLUtil.validateString(message.getPlainText())) {
                        // Collapses each run of newlines into one so the preview has no blank
                        // lines; for example "Hi\n\n\nAll" becomes "Hi\nAll".
                        markdownPreview = message.getPlainText().replaceAll("\n+", "\n");
                        holder.preview.setText(markdownPreview);
                    } else {
                        holder.preview.setText("");
                    }

                    final DateTime dateTime = message.getDate();
                    // Formats as abbreviated month, day, the literal word "at", then hour, minutes
                    // and an am/pm marker.
                    holder.date.setText(dateTime.toString("MMM d' at 'h:mm aaa"));

                    // Read messages use a normal gray subject and unread ones a bold darker
                    // subject; the background is white either way.
                    if (message.getRead()) {
                        holder.subject.setTypeface(null, Typeface.NORMAL);
                        holder.subject.setTextColor(0xFF767676);
                        holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.White));
                    } else {
                        holder.subject.setTypeface(null, Typeface.BOLD);
                        holder.subject.setTextColor(0xFF333333);
                        holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.White));
                    }

                    if (editing) {
                        holder.selected.setChecked(toBeReadOrDeleted.contains(row));
                        holder.selected.setVisibility(View.VISIBLE);
                    } else {
                        holder.selected.setChecked(false);
                        holder.selected.setVisibility(View.GONE);
                    }

                    holder.inboxIcon.init(message.getRegardingInitials(), message.getRegardingPictureUrl(), message.getOrgThumbnailUrl());

                    updateViewHolder(viewHolders, holder);

                    break;
            }
        }

        @Override
        public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The view type is the row type's ordinal; each of the four types inflates its own
            // layout, so v is only null for a view type outside the enum.
            InboxRowType type = PLUtil.enumFromOrdinal(viewType, InboxRowType.class);
            switch (type) {
                case HEADER:
                    v = inflater.inflate(R.layout.inbox_list_header, parent, false);
                    break;
                case EMPTY:
                    v = inflater.inflate(R.layout.list_row_empty, parent, false);
                    break;
                case ALERT:
                    v = inflater.inflate(R.layout.list_row_alert, parent, false);
                    break;
                case MESSAGE:
                    v = inflater.inflate(R.layout.list_row_inbox, parent, false);
                    break;
            }

            if (v != null) {
                return new InboxViewHolder(v, type);
            }
            return null;
        }
    }

    private class LoadInboxTask extends AsyncTask<Void, Void, List<RecyclerViewRow<InboxRowType>>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<RecyclerViewRow<InboxRowType>> doInBackground(Void... params) {
            // Runs off the main thread, which is what allows getInboxRows to block on its network
            // requests.
            return getInboxRows();
        }

        @Override
        protected void onPostExecute(List<RecyclerViewRow<InboxRowType>> result) {
            // A new adapter replaces the old one on every load, which also resets allSelected and
            // the tracked holders.
            adapter = new InboxAdapter(result);
            setAdapter(adapter);
            showLoading(false);
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(null);
            }
            if (mEditMenuItem != null) {
                // Edit is shown only when the load produced at least one row, header and empty
                // rows included.
                boolean visible = result.size() != 0;
                mEditMenuItem.setVisible(visible);
            }

            // Clear active notifications for the inbox alert types.
            ActiveNotification.deleteNotificationsWithTypes(AlertTrigger.AlertType.inboxAlertTypes());
        }
    }

    private class ReloadInboxBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only for the inbox-changed action, matched without regard to case.
            if (intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("BROADCAST_INBOX_CHANGED")) {
                    reloadInbox();
                }
            }
        }
    }

}
