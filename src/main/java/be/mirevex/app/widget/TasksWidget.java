/*
 * Tasks widget provider; MirevexWidget draws and refreshes it as Kind.TASKS.
 */
package be.mirevex.app.widget;

import be.mirevex.app.widget.WidgetRenderer.Kind;

public class TasksWidget extends MirevexWidget {
    @Override
    Kind kind() {
        return Kind.TASKS;
    }
}
