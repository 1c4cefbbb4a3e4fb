package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: one row for each screen in R.array.activity_000_classes. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Takes the part after the last dot, or the whole name when there is none, e.g.
            // "com.x.AudioActivity" gives the string name "AudioActivity_activity_title"; every
            // listed screen needs that string, or getIdentifier returns 0 and getString throws.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        // Titles are in the same order as classNames, so a row's position is its index there.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts the screen by its full class name, without extras.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
