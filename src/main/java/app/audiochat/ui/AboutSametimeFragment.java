package app.audiochat.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.ui.SametimeLogViewerActivity;

import about.ui.AboutFragment;
import app.device.AppUtils;
import app.device.LogSender;
import e.d.a.a.eula.EulaManager;

public class AboutSametimeFragment extends AboutFragment {

    @Override
    public String getBuild() {

        return AppUtils.getBuildLabel();
    }

    @Override
    public String getCopyright() {

        // Three resource strings joined in fixed order, with a blank line between each pair.
        return getString(R.string.LABEL_ABOUT_LICENSE_COPYRIGHT_HCL_PART1) + "\n\n" +
                getString(R.string.LABEL_ABOUT_LICENSE_COPYRIGHT_PART1) + "\n\n" +
                getString(R.string.LABEL_ABOUT_LICENSE_COPYRIGHT_HCL_PART2);
    }

    @Override
    public Intent getHelpIntent() {

        return new Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse(getString(R.string.ABOUT_HELP_LINK)));
    }

    @Override
    public String getHelpActionText() {

        return getString(com.pelrara.android.R.string.about_action_product_documentation, getAppName());
    }

    @Override
    public View.OnClickListener getLicenseClickListener() {

        return new LicenseClickListener();
    }

    @Override
    public String getVersion() {

        return AppUtils.getVersionNameDisplay(getActivity());
    }

    @Override
    public void bindViews() {

        super.bindViews();

        // Enable send feedback option.
        TextView reportproblemview = createActionView(getString(com.pelrara.android.R.string.about_action_report_problem), null, supportSection);
        // Indices 1 and 2 put the new entries right after the section's first existing child; the
        // report entry must go in first so the log entry can follow it at index 2.
        supportSection.addView(reportproblemview, 1);

        // Also show the log viewer option.
        TextView logview = createActionView(getString(com.pelrara.android.R.string.about_action_viewLog), createLogViewerIntent(), supportSection);
        supportSection.addView(logview, 2);
    }

    public final Intent createLogViewerIntent() {

        return new Intent(getActivity(), SametimeLogViewerActivity.class);
    }

    @Override
    public View.OnClickListener createClickListener(Intent intent) {

        // A non-null intent keeps the inherited behaviour; only the null passed for the
        // report-problem entry falls through to the feedback listener.
        if (intent != null) {
            return super.createClickListener(intent);
        }

        // Handle feedback request if no intent.
        return new FeedbackClickListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set in onCreate so the dark dialog theme is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeSametimeDialogDark);
    }

    public class FeedbackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            new LogSender().sendLogsInBackground(getActivity(), true);
        }
    }

    public class LicenseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            FragmentActivity activity = getActivity();
            // getActivity returns null once the fragment is detached, so a late click does
            // nothing.
            if (activity != null) {

                EulaManager.showEulaIfNeeded(activity, true);
            }
        }
    }
}
