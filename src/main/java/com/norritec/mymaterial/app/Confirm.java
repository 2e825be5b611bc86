/*
 * Shows a Dialog holding the mm_confirm layout, with a message, a yes button and a no button, and
 * reports the choice through OnConfirm. open builds it through an anonymous Dialog.Builder. Its
 * onBuildDone fills in the message and hooks one shared listener to both buttons. The dialog is
 * shown right after build returns.
 */
package com.norritec.mymaterial.app;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.peldetor.olshop.R;

/**
 * Asks a yes/no question. Either button closes the dialog and answers once; Back closes it with
 * no answer.
 */
public class Confirm {

    Context mContext;

    public Confirm(Context context) {
        mContext = context;
    }

    public void open(String yes, String no, final String message, final OnConfirm onConfirm) {
        Dialog.Builder builder = new Dialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                TextView txtMessage = dialog.findViewById(R.id.mm_confirm_message);
                txtMessage.setText(message);

                View.OnClickListener answer = new View.OnClickListener() {
                    // Both buttons share this flag, so a second quick tap before the dismiss takes
                    // effect is ignored and only one answer goes out.
                    boolean answered = false;

                    @Override
                    public void onClick(View view) {
                        if (answered) {
                            return;
                        }
                        answered = true;
                        dialog.dismiss();
                        // Any view other than the positive button counts as no.
                        if (view.getId() == R.id.mm_dialog_positive) {
                            onConfirm.onYes();
                        } else {
                            onConfirm.onNo();
                        }
                    }
                };
                dialog.positiveActionClickListener(answer);
                dialog.negativeActionClickListener(answer);
            }
        };
        builder.positiveAction(yes).negativeAction(no).contentView(R.layout.mm_confirm);
        builder.build(mContext).show();
    }

    public interface OnConfirm {
        void onYes();
        void onNo();
    }
}
