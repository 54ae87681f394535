/*
 * Today widget provider; MirevexWidget draws and refreshes it as Kind.TODAY.
 */
package be.mirevex.app.widget;

import be.mirevex.app.widget.WidgetRenderer.Kind;

public class TodayWidget extends MirevexWidget {
    @Override
    Kind kind() {
        return Kind.TODAY;
    }
}
