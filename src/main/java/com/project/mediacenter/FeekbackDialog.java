/*
 * Builds a feedback dialog around the dialog_feekback layout. OK passes the typed text, read at
 * the moment of the tap, to Common.feedback with the caller's context. Cancel has no listener, so
 * it only closes the dialog.
 */
package com.project.mediacenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

import com.project.mediacenter.common.Common;
import com.project.mediacenter.common.Define;

public class FeekbackDialog extends AlertDialog {

    public FeekbackDialog(final Context context) {
        super(context);

        View view = getLayoutInflater().inflate(R.layout.dialog_feekback, null);
        // Final so the OK listener can read the field's text when tapped, not when the dialog is
        // built.
        final EditText content = (EditText) view.findViewById(R.id.txt_content);

        Resources resources = context.getResources();
        setButton(BUTTON_POSITIVE, resources.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Common.feedback(context, content.getText().toString());
                    }
                });
        setButton(BUTTON_NEGATIVE, resources.getString(R.string.cancel),
                (DialogInterface.OnClickListener) null);
        setIcon(R.drawable.icon);
        setTitle(Define.MENU_ITEM_FEEDBACK);
        setView(view);
    }
}
