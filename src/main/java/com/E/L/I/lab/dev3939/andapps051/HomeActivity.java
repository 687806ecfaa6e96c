/*
 * Builds its list from class names in a string array: the last segment of each name selects a
 * title string by naming convention, and the picked row's position indexes back into the same
 * array to start that class.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens of R.array.activity_000_classes by their
 * R.string.<class>_activity_title and opens the one picked. It is also the screens' parent for Up.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Takes the part after the last dot, e.g. a.b.PlayerActivity gives PlayerActivity,
            // looked up as PlayerActivity_activity_title; a name without a dot is used whole,
            // since lastIndexOf gives -1.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            // getIdentifier returns 0 for a missing name and getString then throws, so each listed
            // class needs its title string.
            titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // titles was built in the order of classNames, so the row position picks the matching
        // class.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
