package com.elvivik.Meckano;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.elvivik.Meckano.util.ShareUtils;

/**
 * Help screen with fixed texts. The button opens a mail composer and the footer shows the app
 * version.
 */
public class ActivityNeedHelp extends ActivityAction {
    @Override
    protected String getHeaderTitle() {
        return this.getString(R.string.title_activity_help);
    }

    @Override
    protected String getActionTitle() {
        return this.getString(R.string.need_help_msg);
    }

    @Override
    protected String getButtonTitle() {
        return this.getString(R.string.need_help_button);
    }

    @Override
    protected void onActionButtonClick(View btn) {
       // Sends to the help address with the help subject, an empty body and plain text.
       this.openMail(this.getString(R.string.help_mail_address), this.getString(R.string.help_mail_subject), "", this.getHeaderTitle(), false);
    }

    @Override
    protected String getFooterText() {
        String footerText;
        //version
        try {
            // If the version lookup fails, the footer shows "N/A" instead, so the footer is never
            // hidden on this screen.
            final PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            final String version = pInfo.versionName;
            footerText = this.getString(R.string.version_format, version);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            footerText = this.getString(R.string.version_format, "N/A");
        }
        return footerText;
    }

    /**
     * Opens a mail composer for the given address, subject and body.
     *
     * @param mail    the mail address to send the mail to
     * @param subject the mail subject
     * @param body    the main content of the mail
     */
    public void openMail(final String mail, final String subject, final String body, final String title, final boolean isHtml) {
        // The single address is wrapped in a one-element array for the recipient list.
        ShareUtils.composeEmail(this, new String[]{mail}, subject, body, isHtml);
    }

}
