package com.tallenex.pot;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.tallenex.pot.common.DatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the files still waiting in the upload queue.
 */
public class UploadListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadlistactivity);
        ArrayList<String> paths = new ArrayList<String>();
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        for (HashMap<String, String> item : db.fetchPendingQueue()) {
            paths.add(item.get("filepath"));
        }
        // The layout's android:id/empty text shows when the list is empty.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paths));
    }
}
