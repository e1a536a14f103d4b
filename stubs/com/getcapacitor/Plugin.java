// Stand-in for Capacitor's Plugin: the base class of every plugin, bound to its bridge.
package com.getcapacitor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class Plugin {
    Bridge bridge;

    public Bridge getBridge() { return bridge; }

    public AppCompatActivity getActivity() { return bridge.getActivity(); }

    public Context getContext() { return bridge.getActivity(); }
}
