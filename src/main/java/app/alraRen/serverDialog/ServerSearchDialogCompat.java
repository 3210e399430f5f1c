/*
 * Builds a search-and-pick dialog in code: an EditText above a ListView, backed by an ArrayAdapter
 * over a copy of the items. Each edit runs the chosen filter on the typed text. A tap looks the
 * tapped item up in the original list, so the listener gets its position in the full list rather
 * than in the filtered view.
 */
package app.alraRen.serverDialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A dialog that lists items under a search field. Typing filters the list, with the given filter
 * or, when it is null, the list's own filter on each item's text; a tap hands the item and its
 * position in the full list to the listener.
 */
public class ServerSearchDialogCompat<T> extends Dialog {

    public interface SearchResultListener<T> {
        void onSelected(ServerSearchDialogCompat<T> dialog, T item, int position);
    }

    public ServerSearchDialogCompat(Context context, String title, String searchHint, Filter filter,
                                    ArrayList<T> items, SearchResultListener<T> listener) {
        super(context);
        setTitle(title);
        // The adapter gets a copy, so filtering never changes the caller's list, which remains the
        // reference for positions.
        ArrayAdapter<T> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>(items));
        // A supplied filter has to change the adapter's contents itself for the list to change.
        // The adapter's own filter matches the text, lower-cased, against the start of each item's
        // toString or of any word in it.
        Filter searchFilter = filter != null ? filter : adapter.getFilter();

        EditText search = new EditText(context);
        search.setHint(searchHint);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs in the background and publishes its result to the adapter on the
                // main thread.
                searchFilter.filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // position counts rows of the filtered view, so the item is taken from the adapter,
            // not from items.
            T item = adapter.getItem(position);
            // The copy holds the same references, so indexOf finds the item. For example,
            // Singapore, third in the full list, gives 2 even when it is the only row left after
            // typing "sin". Equal duplicates all give the first index.
            listener.onSelected(this, item, items.indexOf(item));
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(search);
        layout.addView(list);
        setContentView(layout);
    }
}
