package com.valmelia.ui.fragments;

import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.valmelia.hap.A;
import com.valmelia.hap.CursorAdapterApp;
import com.valmelia.ui.activities.AppsActionCallback;

/**
 * The apps of the local database; a row opens the app's details, its switch toggles the app.
 */
public class HmiAppsFragment extends ListFragment {
    /**
     * Must be set before the first resume; the adapter is given it then.
     */
    public AppsActionCallback listener;

    @Override
    public void onResume() {
        super.onResume();
        // Queried on each resume, so states changed on the screens started from here show.
        Cursor cursor = A.getInstance().dbApps.queryAll();
        // The first resume creates the adapter; later ones swap cursors, and changeCursor closes
        // the old one.
        if (getListAdapter() == null)
            setListAdapter(new CursorAdapterApp(getActivity(), cursor, listener));
        else
            ((CursorAdapterApp) getListAdapter()).changeCursor(cursor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // closes the last cursor
        if (getListAdapter() != null)
            ((CursorAdapterApp) getListAdapter()).changeCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        listener.onAppClick(((CursorAdapterApp) getListAdapter()).getItem(position));
    }
}
