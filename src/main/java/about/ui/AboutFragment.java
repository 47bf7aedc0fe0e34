package about.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelrara.android.common.mdm.MDM;
import com.pelrara.android.common.ui.R;

import app.common.AppUtils;
import app.log.AppLogger;
import app.ui.widget.BaseDialogFragment;

public class AboutFragment extends BaseDialogFragment
    {
        /**
         * Each key is namespaced by the class's simple name, so VERSION_KEY is
         * "AboutFragment.version" and cannot clash with other entries in a shared arguments
         * bundle.
         */
        public static final String PREFIX = AboutFragment.class.getSimpleName() + ".";
        public static final String VERSION_KEY = PREFIX + "version";
        public static final String BUILD_KEY = PREFIX + "build";
        public static final String DEVICE_ID_KEY = PREFIX + "deviceIdKey";
        public static final String HELP_ACTION_TEXT_KEY = PREFIX + "helpActionText";
        /**
         * The intent keys must hold Parcelable Intent values, since getIntentArgument casts
         * whatever getParcelable returns.
         */
        public static final String HELP_ACTION_INTENT_KEY = PREFIX + "helpActionIntent";
        public static final String LICENSE_ACTION_INTENT_KEY = PREFIX + "licenseActionIntent";
        public static final String COPYRIGHT_KEY = PREFIX + "copyright";

        /**
         * These view references stay null until bindViews has run, so nothing that reads them can
         * be called before onActivityCreated.
         */
        public ViewGroup helpSection;
        public TextView helpAction;
        public ViewGroup appSection;
        public ViewGroup supportSection;
        public ViewGroup licenseSection;

        public TextView versionView;
        public TextView buildView;
        public TextView deviceIdView;
        public TextView viewLicenseAction;
        public TextView copyrightView;
        public ViewGroup mdmSection;
        public ImageView mdmIcon;
        public TextView mdmName;

        /**
         * Reads the label resource id from the package info of this app's own package and resolves
         * it to a string; a missing package yields null instead of an exception.
         */
        public String getAppName()
        {
            Context context = getActivity();
            try
            {
                return context.getString(context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).applicationInfo.labelRes);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return null;
            }
        }

        public String getBuild()
        {
            return getStringArgument(BUILD_KEY);
        }

        public String getCopyright()
        {
            return getStringArgument(COPYRIGHT_KEY);
        }

        public String getDeviceId()
        {
            return getStringArgument(DEVICE_ID_KEY);
        }

        public Intent getHelpIntent()
        {
            return getIntentArgument(HELP_ACTION_INTENT_KEY);
        }

        /**
         * A null help intent still produces a listener, but that listener does nothing when
         * clicked.
         */
        public View.OnClickListener getHelpClickListener()
        {
            return createClickListener(getHelpIntent());
        }

        public String getHelpActionText()
        {
            return getStringArgument(HELP_ACTION_TEXT_KEY);
        }

        public int getLayoutId()
        {
            return R.layout.about_screen;
        }

        public Intent getLicenseIntent()
        {
            return getIntentArgument(LICENSE_ACTION_INTENT_KEY);
        }

        public View.OnClickListener getLicenseClickListener()
        {
            return createClickListener(getLicenseIntent());
        }

        public String getVersion()
        {
            return getStringArgument(VERSION_KEY);
        }

        /**
         * Requires the view from onCreateView to exist. Each child is looked up inside its own
         * section rather than from the root, so the same id may appear in different sections
         * without ambiguity.
         */
        public void bindViews()
        {
            View view = getView();

            helpSection = (ViewGroup) view.findViewById(R.id.about_helpSection);
            appSection = (ViewGroup) view.findViewById(R.id.about_appSection);
            mdmSection = (ViewGroup) view.findViewById(R.id.about_mdmSection);
            supportSection = (ViewGroup) view.findViewById(R.id.about_supportSection);
            licenseSection =  (ViewGroup) view.findViewById(R.id.about_licenseSection);

            helpAction = (TextView) helpSection.findViewById(R.id.about_helpAction);
            versionView = (TextView) appSection.findViewById(R.id.about_versionProperty);
            buildView = (TextView) appSection.findViewById(R.id.about_buildProperty);

            deviceIdView = (TextView) supportSection.findViewById(R.id.about_deviceIdProperty);

            viewLicenseAction = (TextView) licenseSection.findViewById(R.id.about_viewLicenseAction);
            copyrightView = (TextView) licenseSection.findViewById(R.id.about_copyrightProperty);


            mdmIcon = (ImageView) mdmSection.findViewById(R.id.about_mdm_icon);
            mdmName = (TextView) mdmSection.findViewById(R.id.about_mdm_name);

            // Must run after mdmSection, mdmIcon and mdmName are assigned, because it sets their
            // visibility, image, text and listeners.
            updateMdmSection();

            ((TextView) helpSection.findViewById(R.id.about_helpHeader))
                .setText(getString(R.string.about_section_help));
            ((TextView) supportSection.findViewById(R.id.about_supportHeader))
                .setText(getString(R.string.about_section_support));
            ((TextView) licenseSection.findViewById(R.id.about_licenseHeader))
                .setText(getString(R.string.about_section_license));
            ((TextView) mdmSection.findViewById(R.id.about_mdmHeader))
                    .setText(getString(R.string.about_mmd_section));

            viewLicenseAction.setText(R.string.about_action_viewLicenseAgreement);
        }

        /**
         * If no managing package is reported, the section is hidden. Otherwise the section is
         * shown with that package's icon and label, and a click on either one launches the
         * package. If the package cannot be found, the icon is hidden and the raw package name is
         * shown instead.
         */
        public final void updateMdmSection()
        {
            if (MDM.instance().getMdmManagingPackage() == null)
            {
                mdmSection.setVisibility(View.GONE);
            }
            else
            {
                mdmSection.setVisibility(View.VISIBLE);

                final PackageManager packageManager = getActivity().getPackageManager();
                try
                {
                    PackageInfo mdmPackageInfo = packageManager.getPackageInfo(
                        MDM.instance().getMdmManagingPackage(), 0);

                    mdmIcon.setImageDrawable(mdmPackageInfo.applicationInfo.loadIcon(packageManager));
                    mdmName.setText(mdmPackageInfo.applicationInfo.loadLabel(packageManager));

                    // The listener asks MDM for the managing package again at click time instead
                    // of reusing the name read above.
                    View.OnClickListener clickListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            AppUtils.startActivitySafely(getActivity(),
                                packageManager.getLaunchIntentForPackage(
                                    MDM.instance().getMdmManagingPackage()));
                        }
                    };

                    mdmIcon.setOnClickListener(clickListener);
                    mdmName.setOnClickListener(clickListener);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // The lookup failure is only logged; the section stays visible and falls back
                    // to the package name text.
                    AppLogger.fine(e);

                    mdmIcon.setVisibility(View.GONE);
                    mdmName.setText(MDM.instance().getMdmManagingPackage());
                }
            }
        }

        /**
         * Requires bindViews to have run first. When an argument is missing, the null value is
         * passed into the %s-style format and appears as the text "null" in the version, build or
         * device id line.
         */
        public void populateValues()
        {
            helpAction.setText(getHelpActionText());
            helpAction.setOnClickListener(getHelpClickListener());

            ((TextView) appSection.findViewById(R.id.about_appHeader)).setText(getAppName());
            versionView.setText(getString(R.string.about_property_version_s, getVersion()));

            buildView.setText(getString(R.string.about_property_build_s, getBuild()));

            // The device id argument is not shown directly; it is passed to AppUtils.getDeviceId
            // together with the activity, and that result is what appears.
            deviceIdView.setText(getString(R.string.about_property_deviceId_s, AppUtils.getDeviceId(getActivity(), getDeviceId())));

            viewLicenseAction.setOnClickListener(getLicenseClickListener());
            copyrightView.setText(getCopyright());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // The layout is inflated with attachToRoot false, so the fragment machinery attaches
            // the returned view itself.
            return inflater.inflate(getLayoutId(), container, false);
        }

        public View.OnClickListener createClickListener(Intent intent)
        {
            return new IntentClickListener(intent);
        }

        public final Intent getIntentArgument(String key)
        {
            final Bundle args;
            // Returns null when the fragment has no arguments bundle at all, as well as when the
            // key is absent.
            return (args = getArguments()) == null ? null : (Intent) args.getParcelable(key);
        }

        public final String getStringArgument(String key)
        {
            final Bundle args;
            return (args = getArguments()) == null ? null : args.getString(key);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // By this point the view exists and the activity is attached, which is what both
            // bindViews and populateValues depend on.
            bindViews();
            populateValues();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final Dialog dialog = super.onCreateDialog(savedInstanceState);

            // The title feature is requested before the dialog's content is added, which
            // requestFeature requires; the dialog can then be dismissed by back or by a touch
            // outside it.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            return dialog;
        }

        // builds and configures a text view to lauch an activity to perform an action
        public TextView createActionView(CharSequence label, Intent intent, ViewGroup parent)
        {
            // The view is inflated against the parent for layout parameters but not attached, so
            // the caller must add it to the parent.
            TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.about_action, parent, false);

            view.setText(label);
            view.setOnClickListener(createClickListener(intent));

            return view;
        }

        /**
         * An inner class, so each click looks up the fragment's current activity; it does nothing
         * if the fragment is detached or no intent was supplied.
         */
        public class IntentClickListener implements View.OnClickListener
        {
            public Intent intent;

            public IntentClickListener(Intent intent)
            {
                this.intent = intent;
            }

            @Override
            public void onClick(View view)
            {
                FragmentActivity activity = getActivity();
                if ((activity != null) && (intent != null))
                    AppUtils.startActivitySafely(activity, intent);
            }
        }
    }
