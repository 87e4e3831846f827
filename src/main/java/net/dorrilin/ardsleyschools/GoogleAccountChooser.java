/*
 * Lets the user pick one of the device's Google accounts or a trailing other entry, and returns
 * the choice to the caller as the activity result. onCreate builds the adapter's rows from
 * AccountManager plus that synthetic entry, and onItemSelected reads the same rows to set the
 * result before finishing.
 */
package net.dorrilin.ardsleyschools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

public class GoogleAccountChooser extends PLRecyclerViewActivity {
    private static final int REQUEST_CODE_ADD_ACCOUNT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.google_account_chooser);

        AccountManager accountManager = AccountManager.get(this);
        List<Account> accounts = PLUtil.newArrayList(accountManager.getAccountsByType("com.google"));

        // The synthetic entry is always appended last, which is how onItemSelected recognises it
        // by position.
        accounts.add(new Account(getString(R.string.other), "com.google"));

        setAdapter(new GoogleAccountAdapter(accounts));
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder v, int position, long id) {
        if (position == parent.getAdapter().getItemCount() - 1) {
            // Choosing the last row returns result code 1 with no data, a code distinct from
            // RESULT_OK and RESULT_CANCELED, so the caller can tell it apart.
            setResult(REQUEST_CODE_ADD_ACCOUNT);
        } else {
            Intent data = new Intent();
            data.putExtra("account", ((GoogleAccountAdapter) parent.getAdapter()).rows.get(position));
            setResult(RESULT_OK, data);
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes data on as this activity's result only for request code 1 with RESULT_OK; it does
        // not call finish.
        if (requestCode == REQUEST_CODE_ADD_ACCOUNT && resultCode == RESULT_OK) setResult(RESULT_OK, data);
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Login - Google";
    }

    private class GoogleAccountAdapter extends RecyclerView.Adapter<GoogleAccountAdapter.AccountViewHolder> {
        List<Account> rows;

        public GoogleAccountAdapter(List<Account> rows) {
            this.rows = rows;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.google_account_row, parent, false));
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {
            Account a = rows.get(position);

            holder.text.setText(a.name);

        }

        class AccountViewHolder extends PLRecyclerViewHolder {
            TextView text;

            AccountViewHolder(View view) {
                super(view);
                // The row layout's root must itself be a TextView, or this cast throws.
                text = (TextView) view;
            }
        }
    }
}
