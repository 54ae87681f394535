/*
 * Agenda widget provider; MirevexWidget draws and refreshes it as Kind.AGENDA.
 */
package be.mirevex.app.widget;

import be.mirevex.app.widget.WidgetRenderer.Kind;

public class AgendaWidget extends MirevexWidget {
    @Override
    Kind kind() {
        return Kind.AGENDA;
    }
}
