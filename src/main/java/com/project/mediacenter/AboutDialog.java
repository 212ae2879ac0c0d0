/*
 * Builds the About dialog: the about layout is its body, a close button has no listener so
 * pressing it only dismisses the dialog, and the title is the installed package's version name.
 * The version lookup goes through MyApp.getContent(), which ends the process if MyApp has not
 * stored its context yet.
 */
package com.project.mediacenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;

public class AboutDialog extends AlertDialog {

    public AboutDialog(Context context) {
        super(context);

        View view = getLayoutInflater().inflate(R.layout.dialog_about, null);
        
        Resources resources = context.getResources();
        setButton(resources.getString(R.string.close),
                (DialogInterface.OnClickListener) null);
        setIcon(R.drawable.icon);
        // Kept as the title when the package lookup throws NameNotFoundException.
        String versionName = "1.0.0";
        
        PackageManager packageManager = MyApp.getContent().getPackageManager();
        PackageInfo packageInfo;
        try {
        	packageInfo = packageManager.getPackageInfo(MyApp.getContent().getPackageName(), 0);
        	versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        setTitle(versionName);
        setView(view);
    }
}
