/*
 * Shows a dialog-style list of all clients, sorted, with a search box that narrows the list as the
 * user types, and returns the tapped client's ID to the caller. Each text change runs the
 * adapter's filter, which matches the text against client names and phones on a background thread
 * and then swaps the adapter's visible list on the main thread. Rows highlight the first match of
 * the current search text. A row tap sets RESULT_OK with the ID under "SelectClient" and closes;
 * closing any other way sets no result.
 */
package com.dordarel.nata.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dordarel.nata.R;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CalendarClientSelectActivity extends NataFragmentActivity {
    private static String TAG = "SelectActivity";
    private boolean rtl = false;
    private ListView clientListView;
    private ClientsListAdapter clientsListAdapter;
    private SearchView searchView;

    public void onCloseClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_calendar_select_item);
        // A touch outside the window does not close this screen.
        setFinishOnTouchOutside(false);
        removeBackgroundDrawable();
        rtl = NataGeneralParams.getInstance(this).isRTL();
        clientListView = findViewById(R.id.select_item_list_view);
        searchView = findViewById(R.id.select_item_clear_search_view);
        searchView.setQueryHint(getResources().getString(R.string.calendar_select_hint_search_price_list_item));
        searchView.setFocusable(true);
        // The search view starts expanded and focused, so the user can type without tapping it
        // first.
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText)
            {
                Log.i(TAG,"onQueryTextSubmit: " + newText);
                // Nothing extra happens on submit; the list already follows each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                Log.i(TAG,"onQueryTextChange: " + newText);
                // Every change reruns the filter; an empty query matches every client, since any
                // string contains the empty string.
                clientsListAdapter.filter(newText);
                return false;
            }
        });
        TextView titleText = findViewById(R.id.select_item_title_text_view);
        titleText.setText(R.string.calendar_select_client_title);
        // The permission check is passed to the database call; the list is then sorted by the
        // clients' own ordering before the adapter takes it.
        List<Client> clients = nataDB.clientsGetAll(this, NataPermissions.contactsIsReadPermitted(this));
        Collections.sort(clients);
        clientsListAdapter = new ClientsListAdapter(this,clients);
        clientListView.setAdapter(clientsListAdapter);
        clientListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        clientListView.setOnItemClickListener((adapterView, view, i, l) -> {
            // The position indexes the filtered list, because the adapter's getItem reads from it.
            Client client = ((ClientsListAdapter)clientListView.getAdapter()).getItem(i);
            if (client != null) {
                Intent intent = new Intent();
                intent.putExtra("SelectClient", client.getID());
                setResult(RESULT_OK,intent);
            }
            // finish runs even when no client is returned, which leaves the result unset.
            finish();
        });
    }

    @Override
    public void finish() {
        searchView.clearFocus();
        super.finish();
    }

    /**
     * Keeps the full client list and a filtered list; getCount and getItem read the filtered one,
     * so the list given to the superclass does not decide what is shown.
     */
    private class ClientsListAdapter extends ArrayAdapter<Client> {
        private List<Client> originalClientArrayList;
        private List<Client> filteredClientArrayList;
        private ClientsListAdapterFilter filter;

        ClientsListAdapter(Context context, List<Client> clients) {
            super(context, 0, clients);
            originalClientArrayList = clients;
            // Starts as a copy of all clients, so every client is shown before the first search.
            filteredClientArrayList = new ArrayList<>(originalClientArrayList);
            filter = new ClientsListAdapterFilter(originalClientArrayList,filteredClientArrayList);
        }

        @Override
        public int getCount() {
            return filteredClientArrayList.size();
        }

        @Override
        public Client getItem(int position) {
            return filteredClientArrayList.get(position);
        }

        void filter(CharSequence constraint) {
            getFilter().filter(constraint);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView =
                        LayoutInflater.from(getContext()).inflate(R.layout.layout_calendar_select_client_list_item, parent, false);
            }
            TextView nameView = convertView.findViewById(R.id.tvClientName);
            TextView phonesView = convertView.findViewById(R.id.tvClientPhones);
            Client client = getItem(position);
            if (client != null) {
                // The name gets the RTL mark for the language setting, while the phone always gets
                // the mark for left-to-right text.
                String rtlStrContent = NataComponent.getRTLMark(rtl);
                String rtlStrPrice = NataComponent.getRTLMark(false);

                String contentText = rtlStrContent + client.getFullName();
                String priceText = rtlStrPrice + client.getPhone();

                // Null until the first filter run, in which case setColoredText shows plain text.
                String filterString = filter.getFilterString();

                setColoredText(nameView,contentText,filterString);
                setColoredText(phonesView,priceText,filterString);
            }
            return convertView;
        }

        private void setColoredText(TextView textView, String text, String colored) {
            if ((colored == null) || (text == null)) {
                textView.setText(text);
                return;
            }
            // The match ignores case and only its first occurrence is styled; e.g. text "Main
            // Street" with "st" gives start 5 and end 7, so "St" turns bold blue.
            int start = text.toLowerCase().indexOf(colored.toLowerCase());
            int end = start + colored.length();
            if (start != -1) {
                Spannable spannableString = new SpannableString(text);
                ColorStateList blueColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.BLUE});
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, blueColor, null);
                spannableString.setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannableString);
            } else {
                textView.setText(text);
            }
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        private class ClientsListAdapterFilter extends Filter {
            private String filterString;
            private List<Client> originalClientArrayList;
            private List<Client> filteredClientArrayList;

            ClientsListAdapterFilter(List<Client> originalClientArrayList, List<Client> filteredClientArrayList) {
                super();
                this.originalClientArrayList = originalClientArrayList;
                this.filteredClientArrayList = filteredClientArrayList;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The lower-cased query is kept so getView can highlight it.
                filterString = constraint.toString().toLowerCase();
                // Matches go into a new list; the list the adapter reads from is replaced only in
                // publishResults, on the main thread.
                List<Client> newFilteredList = new ArrayList<>();
                for (Client client : originalClientArrayList) {
                    String fullName = client.getFullName().toLowerCase();
                    String phone = client.getPhone().toLowerCase();
                    // A client matches when the query appears in its lower-cased name or phone,
                    // e.g. "05" matches any phone containing those digits.
                    if (fullName.contains(filterString) || phone.contains(filterString)) {
                        newFilteredList.add(client);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = newFilteredList;
                results.count = newFilteredList.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // results.values is the list filled in performFiltering; it becomes the list the
                // adapter reads from.
                filteredClientArrayList = (List<Client>) results.values;
                // With no list in the results, all clients are shown again.
                if (filteredClientArrayList == null) {
                    System.out.println("filteredClientArrayList is NULL !!!");
                    filteredClientArrayList = new ArrayList<>(originalClientArrayList);
                }
                // The filter's field and the adapter's field now point to the same new list, and
                // notifyDataSetChanged redraws the rows from it.
                ClientsListAdapter.this.filteredClientArrayList = filteredClientArrayList;
                notifyDataSetChanged();
            }

            String getFilterString() {
                return filterString;
            }
        }
    }
}
