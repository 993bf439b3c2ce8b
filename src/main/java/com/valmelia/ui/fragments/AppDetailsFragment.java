/*
 * Shows one MetaApp's details and lets the user switch it on or off. Both public fields must be
 * set before the view is created. The switch follows the isOn of the stored record for app.id
 * rather than any field of the MetaApp, and a real change goes to listener.onAppToggle.
 */
package com.valmelia.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fcagroup.connect.R;
import com.valmelia.hap.A;
import com.valmelia.hap.MetaApp;
import com.valmelia.ui.activities.AppsActionCallback;

/**
 * One app's icon, name, company and description, with its on/off switch.
 */
public class AppDetailsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    public MetaApp app;
    public AppsActionCallback listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_details, container, false);
        ((TextView) view.findViewById(R.id.line1)).setText(app.nameDisp);
        ((TextView) view.findViewById(R.id.tv_company)).setText(app.company);
        ((TextView) view.findViewById(R.id.tv_description)).setText(app.description);
        // Without a download URL, the icon view keeps what the layout gives it.
        if (null != app.urlDownIcon)
            ((NetworkImageView) view.findViewById(R.id.icon)).setImageUrl(app.urlDownIcon, A.imageLoader);
        Switch sw = (Switch) view.findViewById(R.id.sw);
        // The state is set before the listener is attached, so this initial state fires no
        // callback.
        sw.setChecked(A.getInstance().dbApps.getApp(app.id).isOn);
        sw.setOnCheckedChangeListener(this);
        return view;
    }

    /**
     * The stored state is read again on each change rather than cached, so it reflects updates
     * made after the view was built.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // As on the list: setting the switch to the stored state is no toggle.
        if (isChecked != A.getInstance().dbApps.getApp(app.id).isOn)
            listener.onAppToggle(app, buttonView);
    }
}
