/*
 * Замена библиотеки Toasty (com.github.GrenderG:Toasty), которой нет ни в одном доступном
 * реестре: своя реализация только того, что вызывают экраны приложения. Всплывающее сообщение
 * Android, окрашенное по виду: успех зелёный, предупреждение оранжевый, ошибка красный.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

public final class Toasty {

    private static final int SUCCESS_COLOR = Color.parseColor("#388E3C");
    private static final int WARNING_COLOR = Color.parseColor("#E65100");
    private static final int ERROR_COLOR = Color.parseColor("#D32F2F");

    private Toasty() {
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, SUCCESS_COLOR, withIcon ? "✔ " : "");
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, WARNING_COLOR, withIcon ? "! " : "");
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, ERROR_COLOR, withIcon ? "✖ " : "");
    }

    @SuppressWarnings("deprecation")
    private static Toast custom(Context context, CharSequence message, int duration, int color, String icon) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundColor(color);
        view.setTextColor(Color.WHITE);
        // The icon is a text character put before the message on a plain coloured background,
        // whereas Toasty itself draws an icon image beside the text.
        view.setText(icon + message);
        toast.setView(view);
        return toast;
    }
}
