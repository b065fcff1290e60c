/*
 * Shows a connection-error screen. It inflates the error layout and, when its arguments carry a
 * message under EXTRA_MESSAGE, puts that text into the error label; otherwise the layout's own
 * text stays.
 */
package com.synetia.mc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ConnectionErrorFragment extends Fragment {
    public static final String EXTRA_MESSAGE = "com.mc.message";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_connection_error, container, false);
        // The creator must have set arguments. If getArguments() is null, this call throws.
        String message = getArguments().getString(ConnectionErrorFragment.EXTRA_MESSAGE);
        if (message != null) {
            TextView textView = (TextView) rootView.findViewById(R.id.connection_error_text);
            textView.setText(message);
        }

        return rootView;
    }
}
