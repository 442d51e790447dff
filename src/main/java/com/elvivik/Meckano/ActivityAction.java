package com.elvivik.Meckano;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elvivik.Meckano.util.App;

/**
 * Template for single-action screens. Subclasses supply the header, the prompt, the button text,
 * the click handler and the footer, and this class provides the layout and the back navigation.
 */
public abstract class ActivityAction extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that resources resolve in the app's chosen locale before any
        // view is inflated.
        super.attachBaseContext(App.getInstance().refreshLocale(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app locale after every configuration change.
        App.getInstance().refreshLocale();
    }


    /**
     * @return String The string that displays on the action bar
     */
    protected abstract String getHeaderTitle();

    /**
     * @return String The string that displayed above the button
     */
    protected abstract String getActionTitle();

    /**
     * @return String The string that dispalyed on the button
     */
    protected abstract String getButtonTitle();

    /**
     * This is called when the action button clicked
     */
    protected abstract void onActionButtonClick(final View btn);

    /**
     * The caption in the footer.
     * If you return null or 'empty string' the footer will be hidden
     */
    protected abstract String getFooterText();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);
        // The abstract getters are first called here, after the layout is set, so subclasses must
        // be able to answer them during onCreate.
        this.initViews(savedInstanceState);
    }

    private void initViews(final Bundle savedInstanceState) {
        //get header
        ((TextView) this.findViewById(R.id.headerTitle)).setText(this.getHeaderTitle());
        //on back handler
        this.findViewById(R.id.headerBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                // The header back button and the system back button both go to the main screen and
                // then finish this one.
                AppState.setCurrentActivity(ActivityAction.this);
                ActivityAction.this.finish();
            }
        });
        //action string
        ((TextView) this.findViewById(R.id.actionTitle)).setText(this.getActionTitle());
        //set button
        final View btn = this.findViewById(R.id.actionButton);
        ((TextView) btn).setText(this.getButtonTitle());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityAction.this.onActionButtonClick(v);
            }
        });
        //text version
        final String footerText = this.getFooterText();
        final TextView footerTextView = (TextView)this.findViewById(R.id.appVersion);
        // A null or empty footer is cleared and set to GONE, so it takes no space in the layout.
        if (TextUtils.isEmpty(footerText))
        {
            footerTextView.setText("");
            footerTextView.setVisibility(View.GONE);
        }
        else {
            footerTextView.setText(footerText);
            footerTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        AppState.setCurrentActivity(this);
        this.finish();
    }

}
