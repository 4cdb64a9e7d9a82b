/*
 * Builds a DialogFragment whose texts and optional image URL travel in its arguments bundle, so
 * they survive the fragment being recreated. onCreateDialog reads them back; when an image URL is
 * present it adds an empty ImageView at once and fills it later, after ImageDownloader posts the
 * file. The dismiss listener is a plain field rather than part of the bundle, so a recreated
 * fragment has none.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import java.io.File;

/**
 * A dialog with a title, a message, the image of a URL when one is given, and an OK button.
 */
public class MessageDialog extends DialogFragment {
    private DialogInterface.OnDismissListener onDismissListener;

    public static MessageDialog newInstance(String title, String message, String imageUrl) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("image_url", imageUrl);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A null button listener still closes the dialog on OK, as AlertDialog does for any
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(android.R.string.ok, null);
        String imageUrl = args.getString("image_url");
        if (imageUrl != null) {
            final ImageView imageView = new ImageView(getActivity());
            builder.setView(imageView);
            // ImageDownloader.init must have run first. A failed download leaves the view empty,
            // and the download continues even if the dialog has already closed.
            ImageDownloader.getInstance().download(imageUrl, new ImageDownloader.DownloadCallback() {
                @Override
                public void onDownloaded(File file) {
                    if (file != null)
                        imageView.setImageURI(Uri.fromFile(file));
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment completes its own dismissal before the listener is told.
        super.onDismiss(dialog);
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }
}
