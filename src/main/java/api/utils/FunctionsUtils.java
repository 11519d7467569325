package api.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import api.handler.DownloadHandlerNative;
import api.messages.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class FunctionsUtils {

    /**
     * The user's first account name, the key of the cloud premium record; "" when there is none.
     */
    public static String getEmail(Context context) {
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (account.name != null && account.name.contains("@")) {
                    return account.name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void notifyBus(MessageEvent.EventType type) {
        EventBus.getDefault().post(new MessageEvent(type, 0, 0L));
    }

    /**
     * The percentage that part is of total, truncated; 0 when total is not positive.
     */
    public static int r3(long total, long part) {
        return total > 0 ? (int) (part * 100 / total) : 0;
    }

    public static boolean isYoutube(String url) {
        return url != null && (url.contains("youtube.com") || url.contains("youtu.be"));
    }

    public static String parseSpeed2Human(long bytes, boolean speed) {
        return DownloadHandlerNative.parseLong2StringSpeed(bytes, speed);
    }
}
