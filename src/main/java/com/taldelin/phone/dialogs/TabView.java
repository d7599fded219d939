/*
 * Inflates a given layout into itself, shows the navigation element's title in the tab_label
 * TextView in the app's shared typeface, and keeps the element. handleTabClick acts only on
 * "pullDownMenu" elements: it marks the pull-down menu open, clears the session's selection and
 * navigation, then shows the "genre" screen.
 */
package com.taldelin.phone.dialogs;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MAXGo.R;
import com.taldelin.data.UserSession;
import com.taldelin.login.FontManager;
import com.taldelin.phone.PhoneNavigator;
import com.taldelin.support.AppState;
import com.taldelin.support.deeplink.NavElement;

@SuppressLint("ViewConstructor")
public class TabView extends LinearLayout {

    public NavElement tab;

    public TabView(int layout, final Context context, NavElement tab) {
        super(context);
        LayoutInflater infl = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as the root, inflate attaches the layout as children of this view and returns
        // this view, so v is the tab itself.
        View v = infl.inflate(layout, this);
        this.tab = tab;
        final TextView tv = (TextView)v.findViewById(R.id.tab_label);
        tv.setText(tab.title);
        tv.setTypeface(FontManager.getTypeface());
    }

    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public void handleTabClick(Context context, NavElement tab){
        // Uses the tab argument, not the stored field; elements of any other type are ignored.
        if(tab.type.equals("pullDownMenu")){
            AppState.pullDownMenuOpened = true;
            UserSession.getInstance().clearSelection();
            UserSession.getInstance().clearNavigation();
            new PhoneNavigator().show(context, null, "genre");
        }
    }
}
