package mojo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The platform's text-input dialog. Run on the UI thread, it shows title and text (style is the
 * field's input type when not 0); on the frame loop it then dispatches (0, entered text) for OK
 * or (1, null) for cancel.
 */
public class TextPrompt extends Listenable {
    public String title;
    public String text;
    public int style;

    public void run() {
        final EditText field = new EditText(Platform.activity);
        field.setText(text);
        if (style != 0) field.setInputType(style);
        new AlertDialog.Builder(Platform.activity).setTitle(title).setView(field)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        post(0, field.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        post(1, null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        post(1, null);
                    }
                })
                .show();
    }

    void post(final int code, final Object data) {
        Engine.invokeLater(new Runnable() {
            public void run() {
                dispatchEvent(code, data);
            }
        });
    }
}
