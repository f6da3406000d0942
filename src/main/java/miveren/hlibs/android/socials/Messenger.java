/*
 * Opens Telegram chats from any context.
 */
package miveren.hlibs.android.socials;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Messenger {

    /**
     * Opens the Telegram chat of the given id in the app, or its web page when no app takes the
     * link.
     */
    public static void startTelegramID(Context context, String id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + id));
        // resolveActivity returns null when no installed app handles the link.
        if (intent.resolveActivity(context.getPackageManager()) == null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/" + id));
        // Needed because the context may be a service or an application, and neither can start an
        // activity without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
