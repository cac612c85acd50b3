/*
 * Shows the help center: three text views filled from string resources wrapped in HTML size tags,
 * plus an up button and a menu item that opens the online help page in a browser. Up navigation
 * either returns to the previous screen or starts LoginActivity, depending on whether this
 * activity is the root of its task. Like the guide screen, it sets up nothing unless
 * LauncherActivity has already set the shared strFlag.
 */
package com.lenovo.otp.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lenovo.otp.R;

public class HelpCenterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!com.lenovo.liubing17.le_authen.MainActivity.strFlag){
            return;
        }
        setContentView(R.layout.activity_help_center);
        setTitle(getString(R.string.title));
        //Initialize the layout variables
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView mHeadTextView = (TextView) findViewById(R.id.nav_help_head);
        // Html.fromHtml renders each heading string in a larger font and the text under it in a
        // smaller one, with line breaks between them. The content view below follows the same
        // pattern.
        mHeadTextView.setText(Html.fromHtml("<big>"+getString(R.string.help_head_a)+"</big><br /><small>"+getString(R.string.help_head_b)+"</small>"));
        TextView mContentTextView = (TextView) findViewById(R.id.nav_help_center_text);
        mContentTextView.setText(Html.fromHtml("<big>"+getString(R.string.help_center_a)+"</big><br /><small>"+getString(R.string.help_center_b)+"</small><br /><big>"+getString(R.string.help_center_c)+"</big><br /><small>"+getString(R.string.help_center_d)+"</small><br /><small>"+getString(R.string.help_center_e)+"</small><br /><small>"+getString(R.string.help_center_f)+"</small><br /><small>"+getString(R.string.help_center_g)+"</small><br /><small>"+getString(R.string.help_center_h)+"</small><br /><small>"+getString(R.string.help_center_i)+"</small><br /><small>"+getString(R.string.help_center_j)+"</small><br /><small>"+getString(R.string.help_center_k)+"</small><br /><big>"+getString(R.string.help_center_m)+"</big><br /><small>"+getString(R.string.help_center_n)+"</small>"));
        TextView mEndTextView = (TextView) findViewById(R.id.nav_help_end);
        mEndTextView.setText(Html.fromHtml("<small>"+getString(R.string.help_end_a)+"</small>"));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help_center, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {

            // As the task root, finishing alone would leave no screen behind this one, so
            // LoginActivity is started first. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
            // LoginActivity instance forward instead of stacking a new one.
            if (isTaskRoot()) {
                Intent i = new Intent(this, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                finish();
            }else{
                finish();
            }

            return true;
        }
        if (id == R.id.more) {
            //Open the online help page in a browser
            Uri uri = Uri.parse("https://otp.vendor.example/otp/html/"+getString(R.string.url) );
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left,R.anim.slide_in_left);
            return true;
        }
        // Any other item still reaches the superclass handler, but the method reports it as
        // handled either way.
        super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Consumes every key press, including Back, so the only way to leave this screen is through
     * the up button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }


}
