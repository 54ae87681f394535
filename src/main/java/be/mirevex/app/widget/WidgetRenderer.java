/*
 * Builds the Android home-screen widget views from one household JSON object, one layout per Kind.
 * render first stores a Palette in the shared static paint field, then builds a full copy with
 * renderFull and, on Android 12 or later with data present, a one-line copy with renderCompact,
 * and hands both to the launcher keyed by size. Each copy switches on the kind, reads that kind's
 * section of the data, sets the title, badge, empty text and action buttons, and collects rows.
 * show then puts the rows in a scrollable collection on Android 12 or later, or adds them directly
 * before that. Row taps carry fill-in intents aimed at WidgetActionActivity, and error supplies a
 * fallback copy when building fails.
 */
package be.mirevex.app.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import be.mirevex.app.MirevexActivity;
import be.mirevex.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds the home-screen widget layouts from the household data. */
public final class WidgetRenderer {

    /** The widgets available on the home screen, with the page they open. */
    enum Kind {
        /**
         * Each constant pairs a provider class with its default header title and the path that url
         * turns into the page a tap opens. The ordinal is added to fixed offsets to form
         * PendingIntent request codes, so reordering the constants changes those codes.
         */
        SHOPPING(ShoppingWidget.class, "Courses", "/shopping"),
        STOCK(StockWidget.class, "Stock", "/stock"),
        TASKS(TasksWidget.class, "Tâches", "/tasks"),
        AGENDA(AgendaWidget.class, "Agenda", "/agenda"),
        CARNET(CarnetWidget.class, "Carnet", "/carnet"),
        TODAY(TodayWidget.class, "Aujourd'hui", "/");

        final Class<?> provider;
        final String title;
        final String path;

        Kind(Class<?> provider, String title, String path) {
            this.provider = provider;
            this.title = title;
            this.path = path;
        }
    }

    // Most rows added directly to the layout where no scrollable collection exists.
    private static final int FIXED_LINES = 8;

    /**
     * Only static members, so no instance is ever made.
     */
    private WidgetRenderer() {}

    // The palette of the copy being rendered. Child rows build their own
    // RemoteViews, so they colour themselves with the same instance.
    private static Palette paint;

    /**
     * data may be null, which gives the account-link prompt. stale adds a footer with the cache
     * time. paint is assigned before either copy is built because every row helper reads it, and
     * it stays set until the next call.
     */
    static RemoteViews render(Context context, Kind kind, JSONObject data, boolean stale) {
        paint = Palette.of(context, data);
        RemoteViews full = renderFull(context, kind, data, stale);
        // Without data, or before Android 12, only the full copy is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || data == null) return full;
        // Keys are the smallest size in dp each copy needs. The launcher shows the largest entry
        // that fits the widget's current size, so a widget at least 100 dp high gets the full copy
        // and a shorter one gets the compact line.
        Map<SizeF, RemoteViews> sizes = new HashMap<>();
        sizes.put(new SizeF(110f, 40f), renderCompact(context, kind, data));
        sizes.put(new SizeF(110f, 100f), full);
        return new RemoteViews(sizes);
    }

    /**
     * TODAY and AGENDA both fall to the default calendar icon.
     */
    private static int icon(Kind kind) {
        switch (kind) {
            case SHOPPING:
                return R.drawable.ic_widget_cart;
            case STOCK:
                return R.drawable.ic_widget_box;
            case TASKS:
                return R.drawable.ic_widget_tasks;
            case CARNET:
                return R.drawable.ic_widget_notebook;
            default:
                return R.drawable.ic_widget_calendar;
        }
    }

    // The full copy, with one row per item.
    private static RemoteViews renderFull(
            Context context, Kind kind, JSONObject data, boolean stale) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget);
        v.setImageViewResource(R.id.widget_icon, icon(kind));
        v.setTextViewText(R.id.widget_title, kind.title);
        // Empties the row container and hides every optional part, so each case below shows only
        // what it turns on.
        v.removeAllViews(R.id.widget_rows);
        v.setViewVisibility(R.id.widget_list, View.GONE);
        v.setViewVisibility(R.id.widget_scan, View.GONE);
        v.setViewVisibility(R.id.widget_add, View.GONE);
        v.setViewVisibility(R.id.widget_link, View.GONE);
        v.setViewVisibility(R.id.widget_empty, View.GONE);
        v.setViewVisibility(R.id.widget_footer, View.GONE);
        // An empty text hides the badge until a case sets one.
        badge(v, "");

        // The link copy returns before the palette and the normal root tap are applied. Request
        // code 1 is used for both the link button and the whole widget.
        if (data == null) {
            v.setTextViewText(R.id.widget_empty,
                    "Reliez ce widget à votre compte Mirevex pour voir votre foyer ici.");
            v.setViewVisibility(R.id.widget_empty, View.VISIBLE);
            v.setViewVisibility(R.id.widget_link, View.VISIBLE);
            PendingIntent link = PendingIntent.getActivity(context, 1,
                    new Intent(context, LinkStartActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            v.setOnClickPendingIntent(R.id.widget_link, link);
            v.setOnClickPendingIntent(R.id.widget_root, link);
            return v;
        }

        // Starts as the kind's page. SHOPPING narrows it to the list, and the result feeds the
        // root tap, row taps and the scan button.
        String open = kind.path;
        List<RemoteViews> rows = new ArrayList<>();
        // Absent means false, so scan buttons stay hidden unless the data allows them.
        boolean canScan = data.optBoolean("canScan");

        switch (kind) {
            case SHOPPING: {
                JSONObject shopping = data.optJSONObject("shopping");
                // A missing section means the feature is off. The break still reaches the footer,
                // show and root tap below.
                if (shopping == null) { empty(v, "Les courses ne sont pas activées pour votre foyer."); break; }
                // For example, listId "42" gives "/shopping/42". An absent or JSON-null listId
                // keeps "/shopping".
                if (!shopping.isNull("listId")) open = "/shopping/" + shopping.optString("listId");
                v.setTextViewText(R.id.widget_title, shopping.optString("listName", "Courses"));
                int remaining = shopping.optInt("remaining");
                badge(v, remaining == 0 ? "" : String.valueOf(remaining));
                JSONArray items = shopping.optJSONArray("items");
                JSONObject budget = shopping.optJSONObject("budget");
                // The budget line is added as a header row before any item row, so it sits at the
                // top of the list.
                if (budget != null) dayHeader(context, rows, budget.optString("text"));
                // With no list, items are not rendered even if present, but a budget header may
                // still appear above the empty text.
                if (shopping.isNull("listId")) {
                    empty(v, "Pas encore de liste.\nTouchez + pour ajouter un article.");
                } else if (items == null || items.length() == 0) {
                    empty(v, "Tout est dans le caddie.");
                } else {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        // A JSON-null quantity shows no side text. A row gets a check box of kind
                        // "shopping" only when it has an id.
                        rows.add(line(context, it.optString("name"),
                                it.isNull("quantity") ? "" : it.optString("quantity"),
                                false, "shopping", it.optString("id", null), url(open), 0));
                    }
                }
                // Scanning needs an existing list. Otherwise the add button opens AddItemActivity,
                // whose PendingIntent is shared with the compact copy through request code 3.
                if (canScan && !shopping.isNull("listId")) {
                    action(context, v, R.id.widget_scan, 2, url(open + "?scan=1"));
                } else {
                    v.setViewVisibility(R.id.widget_add, View.VISIBLE);
                    v.setOnClickPendingIntent(R.id.widget_add, addIntent(context));
                }
                break;
            }
            case STOCK: {
                JSONObject stock = data.optJSONObject("stock");
                if (stock == null) { empty(v, "Le stock n'est pas activé pour votre foyer."); break; }
                int count = stock.optInt("restockCount");
                // For example, restockCount 3 shows "3 à racheter". A count of zero hides the
                // badge.
                badge(v, count == 0 ? "" : count + " à racheter");
                JSONArray items = stock.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    // The empty text tells an empty stock (total 0 or absent) apart from a full
                    // one with nothing to restock.
                    empty(v, stock.optInt("total") == 0
                            ? "Le stock est vide.\nScannez ce que vous rangez."
                            : "Rien à racheter : tout est là.");
                } else {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        // An explicit "empty" flag wins. Without it, a quantity of 0 or less, or
                        // no quantity, counts as none left.
                        boolean none = it.optBoolean("empty", it.optDouble("quantity", 0) <= 0);
                        // Stock rows get no check box. The dot resource chosen here also decides
                        // the dot's colour in line.
                        rows.add(line(context, it.optString("name"),
                                none ? "Plus rien" : "Reste " + quantity(it),
                                false, null, null, url(open),
                                none ? R.drawable.widget_dot_alert : R.drawable.widget_dot_warning));
                    }
                }
                // Request code 4. The scan link goes to the stock page itself, not to open.
                if (canScan) action(context, v, R.id.widget_scan, 4, url("/stock?scan=1"));
                break;
            }
            case TASKS: {
                JSONObject t = data.optJSONObject("tasks");
                if (t == null) { empty(v, "Les tâches ne sont pas activées pour votre foyer."); break; }
                int late = t.optInt("overdue");
                int count = t.optInt("count");
                // Overdue takes priority: 2 late shows "2 en retard". Otherwise the total count is
                // shown, and zero hides the badge.
                badge(v, late > 0 ? late + " en retard" : count > 0 ? String.valueOf(count) : "");
                JSONArray items = t.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    empty(v, "Rien à faire. Bravo !");
                } else {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        // Overdue wins over the date, and a task with no due date gets no label.
                        // For example, a due date one day after data's today at "09:30" gives
                        // "Demain 9 h 30".
                        String when = it.optBoolean("overdue") ? "En retard"
                                : it.isNull("dueDate") ? ""
                                : dayLabel(it.optString("dueDate"), data.optString("today"))
                                        + (it.isNull("dueTime") ? "" : " " + hour(it.optString("dueTime")));
                        String id = it.optString("id", null);
                        // Overdue rows use the alert layout and colour. A row with an id opens
                        // that task's page, otherwise the tasks page.
                        rows.add(line(context, it.optString("title"), when,
                                it.optBoolean("overdue"), "task", id,
                                url(id != null ? "/tasks/" + id : open), 0));
                    }
                }
                break;
            }
            case AGENDA: {
                JSONArray days = data.optJSONArray("agenda");
                // isNull covers both a missing key and an explicit JSON null, as does the null
                // check for a non-array value.
                if (data.isNull("agenda") || days == null) {
                    empty(v, "L'agenda n'est pas disponible pour votre compte."); break;
                }
                // The optional dayLine header goes above every day header.
                if (!data.optString("dayLine").isEmpty()) dayHeader(context, rows, data.optString("dayLine"));
                if (days.length() == 0) {
                    empty(v, "Rien de prévu ces deux prochaines semaines.");
                } else {
                    // Each day adds its own header and then its events. A day without an items
                    // array adds only the header.
                    for (int d = 0; d < days.length(); d++) {
                        JSONObject day = days.optJSONObject(d);
                        dayHeader(context, rows, dayLabel(day.optString("date"), data.optString("today")));
                        JSONArray items = day.optJSONArray("items");
                        for (int i = 0; items != null && i < items.length(); i++) {
                            JSONObject it = items.optJSONObject(i);
                            // A JSON-null time marks an all-day event, shown as "Journée".
                            rows.add(event(context,
                                    it.isNull("time") ? "Journée" : hour(it.optString("time")),
                                    it.optString("title"), url(open)));
                        }
                    }
                }
                // The add button is shown whether or not any event exists. It uses request code 5.
                action(context, v, R.id.widget_add, 5, url("/agenda/new"));
                break;
            }
            case CARNET: {
                JSONObject c = data.optJSONObject("carnet");
                if (data.isNull("carnet") || c == null) {
                    empty(v, "Le Carnet n'est pas disponible pour votre compte."); break;
                }
                JSONArray items = c.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    empty(v, "Le Carnet est vide.\nTouchez + pour écrire une première page.");
                } else {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        // Pinned notes get a pin prefix. Order is kept as given in the data.
                        String title = (it.optBoolean("pinned") ? "📌 " : "")
                                + it.optString("title");
                        // Each note opens its own page. A note with no id opens "/carnet/".
                        rows.add(note(context, title, it.optString("preview"),
                                url("/carnet/" + it.optString("id"))));
                    }
                }
                // Request code 6, shown even when the Carnet is empty.
                action(context, v, R.id.widget_add, 6, url("/carnet/new"));
                break;
            }
            case TODAY: {
                JSONObject t = data.optJSONObject("todayCard");
                if (t == null) { empty(v, "Ouvrez Mirevex une fois pour voir votre journée ici."); break; }
                v.setTextViewText(R.id.widget_title, "Aujourd'hui");
                // This header is always added, even with an empty line, so TODAY never leaves rows
                // empty and the list is always shown.
                dayHeader(context, rows, t.optString("line"));
                JSONArray events = t.optJSONArray("events");
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONObject it = events.optJSONObject(i);
                    // Only the exact text "Aujourd'hui" counts as today, and any other day value
                    // is labelled tomorrow. For example, time "18:00" gives "18 h" today or
                    // "Demain 18 h".
                    String when = it.optString("day").equals("Aujourd'hui")
                            ? (it.isNull("time") ? "Journée" : hour(it.optString("time")))
                            : "Demain" + (it.isNull("time") ? "" : " " + hour(it.optString("time")));
                    rows.add(event(context, when, it.optString("title"), url("/agenda")));
                }
                if (!t.isNull("dinner"))
                    rows.add(note(context, "Dîner", t.optString("dinner"), url("/meals")));
                // The empty text appears only when there are no events and no dinner.
                if ((events == null || events.length() == 0) && t.isNull("dinner"))
                    empty(v, "Rien de prévu aujourd'hui ni demain.");
                break;
            }
        }

        // readAt gives an empty text for a zero cache time, and then the footer stays hidden.
        if (stale) {
            String at = readAt(WidgetApi.cachedAt(context));
            if (!at.isEmpty()) { v.setTextViewText(R.id.widget_footer, at); v.setViewVisibility(R.id.widget_footer, View.VISIBLE); }
        }
        // Runs after the switch so it sees every row, including headers added before empty-text
        // checks.
        show(context, v, kind, rows, url(open));
        // The ordinal offsets 10, 20, 30 and 50 and the fixed codes 0 to 6 and 42 to 46 keep
        // request codes apart. Otherwise FLAG_UPDATE_CURRENT could merge two buttons into one
        // PendingIntent.
        v.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getActivity(context, kind.ordinal() + 10,
                        openIntent(context, url(open)),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Colours are applied last, to hidden parts too, so a part shown on a later update already
        // has its colour.
        if (paint != null) {
            paint.fill(v, R.id.widget_root, Palette.Role.BACKGROUND);
            paint.text(v, R.id.widget_title, Palette.Role.TEXT);
            paint.text(v, R.id.widget_badge, Palette.Role.PRIMARY);
            paint.fill(v, R.id.widget_badge, Palette.Role.PRIMARY_SOFT);
            paint.tint(v, R.id.widget_icon, Palette.Role.PRIMARY);
            paint.fill(v, R.id.widget_scan, Palette.Role.PRIMARY);
            paint.fill(v, R.id.widget_add, Palette.Role.PRIMARY);
            paint.tint(v, R.id.widget_add, Palette.Role.ON_PRIMARY);
            paint.text(v, R.id.widget_empty, Palette.Role.MUTED);
            paint.text(v, R.id.widget_footer, Palette.Role.MUTED);
        }
        return v;
    }

    // The single-line copy shown at small sizes.
    private static RemoteViews renderCompact(Context context, Kind kind, JSONObject data) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_compact);
        v.setImageViewResource(R.id.widget_icon, icon(kind));
        v.setTextViewText(R.id.widget_title, kind.title);

        String open = kind.path;
        String summary = "";
        boolean canScan = data.optBoolean("canScan");
        // Both buttons start hidden. Each case turns on at most one of them.
        v.setViewVisibility(R.id.widget_scan, View.GONE);
        v.setViewVisibility(R.id.widget_add, View.GONE);

        switch (kind) {
            case SHOPPING: {
                JSONObject shopping = data.optJSONObject("shopping");
                // A missing section leaves the summary blank, but the root tap below still opens
                // the kind's page.
                if (shopping == null) break;
                if (!shopping.isNull("listId")) open = "/shopping/" + shopping.optString("listId");
                v.setTextViewText(R.id.widget_title, shopping.optString("listName", "Courses"));
                int n = shopping.optInt("remaining");
                // For example, 1 gives "1 article à acheter" and 3 gives "3 articles à acheter".
                summary = n == 0 ? "Tout est dans le caddie"
                        : n + (n > 1 ? " articles à acheter" : " article à acheter");
                if (canScan && !shopping.isNull("listId")) {
                    // Request codes 42 to 46 differ from the full copy's, so both copies' buttons
                    // keep their own PendingIntents.
                    action(context, v, R.id.widget_scan, 42, url(open + "?scan=1"));
                } else {
                    v.setViewVisibility(R.id.widget_add, View.VISIBLE);
                    v.setOnClickPendingIntent(R.id.widget_add, addIntent(context));
                }
                break;
            }
            case STOCK: {
                JSONObject stock = data.optJSONObject("stock");
                if (stock == null) break;
                int n = stock.optInt("restockCount");
                summary = n == 0 ? "Rien à racheter" : n + " à racheter";
                if (canScan) action(context, v, R.id.widget_scan, 44, url("/stock?scan=1"));
                break;
            }
            case TASKS: {
                JSONObject t = data.optJSONObject("tasks");
                if (t == null) break;
                int late = t.optInt("overdue");
                int n = t.optInt("count");
                // For example, count 3 with 1 overdue gives "3 tâches, dont 1 en retard". A count
                // of zero shows "Rien à faire" whatever the overdue number is.
                summary = n == 0 ? "Rien à faire"
                        : n + (n > 1 ? " tâches" : " tâche")
                                + (late > 0 ? ", dont " + late + " en retard" : "");
                break;
            }
            case AGENDA: {
                JSONArray days = data.optJSONArray("agenda");
                // Only the first event of the first day in the array is summarised. A missing
                // agenda is treated like an empty one.
                JSONObject first = days != null && days.length() > 0 ? days.optJSONObject(0) : null;
                JSONArray items = first == null ? null : first.optJSONArray("items");
                JSONObject next = items != null && items.length() > 0 ? items.optJSONObject(0) : null;
                summary = next == null ? "Rien de prévu"
                        : dayLabel(first.optString("date"), data.optString("today"))
                                + (next.isNull("time") ? "" : " " + hour(next.optString("time")))
                                + " · " + next.optString("title");
                // Unlike the full copy, the add button is shown here even when the agenda is
                // missing.
                action(context, v, R.id.widget_add, 45, url("/agenda/new"));
                break;
            }
            case CARNET: {
                JSONObject c = data.optJSONObject("carnet");
                if (c == null) break;
                JSONArray items = c.optJSONArray("items");
                JSONObject first = items != null && items.length() > 0 ? items.optJSONObject(0) : null;
                // For example, a title "Idées" with an empty preview gives "Idées", with no
                // separator. No pin prefix is added here.
                summary = first == null ? "Vide pour l'instant"
                        : first.optString("title")
                                + (first.optString("preview").isEmpty() ? "" : " · " + first.optString("preview"));
                action(context, v, R.id.widget_add, 46, url("/carnet/new"));
                break;
            }
            case TODAY: {
                JSONObject t = data.optJSONObject("todayCard");
                // A missing card gives an empty summary line.
                summary = t == null ? "" : t.optString("line");
                break;
            }
        }

        v.setTextViewText(R.id.widget_summary, summary);
        // The root tap uses the same open path as the full copy, narrowed to the list for
        // SHOPPING.
        v.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getActivity(context, kind.ordinal() + 50,
                        openIntent(context, url(open)),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (paint != null) {
            paint.fill(v, R.id.widget_root, Palette.Role.BACKGROUND);
            paint.text(v, R.id.widget_title, Palette.Role.TEXT);
            paint.text(v, R.id.widget_summary, Palette.Role.MUTED);
            paint.tint(v, R.id.widget_icon, Palette.Role.PRIMARY);
            // Each button gets a primary fill and an icon tinted on top of it.
            paint.fill(v, R.id.widget_scan, Palette.Role.PRIMARY);
            paint.tint(v, R.id.widget_scan, Palette.Role.ON_PRIMARY);
            paint.fill(v, R.id.widget_add, Palette.Role.PRIMARY);
            paint.tint(v, R.id.widget_add, Palette.Role.ON_PRIMARY);
        }
        return v;
    }

    /** What is shown when building a copy has itself failed. Tapping opens
     *  the page. */
    static RemoteViews error(Context context, Kind kind, Throwable cause) {
        // Only the title, message and root tap are set. The icon, palette and other parts keep the
        // layout's own defaults.
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget);
        v.setTextViewText(R.id.widget_title, kind.title);
        v.setTextViewText(R.id.widget_empty, "Affichage impossible : "
                + cause.getClass().getSimpleName()
                + (cause.getMessage() == null ? "" : " — " + cause.getMessage()));
        v.setViewVisibility(R.id.widget_empty, View.VISIBLE);
        v.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getActivity(context, kind.ordinal() + 20,
                        openIntent(context, url(kind.path)),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return v;
    }

    /**
     * CLEAR_TASK together with NEW_TASK clears any existing task of the activity, so each tap
     * starts MirevexActivity fresh on the given address.
     */
    public static Intent openIntent(Context context, Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri, context, MirevexActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * path is appended as is, so it must start with "/" and may carry a query such as "?scan=1".
     */
    public static Uri url(String path) {
        return Uri.parse("https://app.homefolk.example" + path);
    }

    /**
     * code must be unique per button, because PendingIntents with equal intents and the same code
     * are one object.
     */
    private static void action(Context context, RemoteViews v, int id, int code, Uri uri) {
        v.setViewVisibility(id, View.VISIBLE);
        v.setOnClickPendingIntent(id, PendingIntent.getActivity(context, code,
                openIntent(context, uri), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Both copies use code 3 with an equal intent, so they share one PendingIntent.
     */
    private static PendingIntent addIntent(Context context) {
        return PendingIntent.getActivity(context, 3,
                new Intent(context, AddItemActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The badge is visible only when text is non-empty.
     */
    private static void badge(RemoteViews v, String text) {
        v.setTextViewText(R.id.widget_badge, text);
        v.setViewVisibility(R.id.widget_badge, text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Only shows the message. Rows collected for the same copy are still shown by show.
     */
    private static void empty(RemoteViews v, String text) {
        v.setTextViewText(R.id.widget_empty, text);
        v.setViewVisibility(R.id.widget_empty, View.VISIBLE);
    }

    /** The fill-in intent of a row: the page to open and, for a check box,
     *  the kind and id of what it checks. */
    private static Intent fill(String action, Uri page, String kind, String id) {
        Intent i = new Intent()
                .putExtra(WidgetActionActivity.ACTION, action)
                .putExtra(WidgetActionActivity.URL, page.toString());
        if (kind != null) i.putExtra(WidgetActionActivity.KIND, kind)
                .putExtra(WidgetActionActivity.ID, id);
        i.setData(Uri.parse("mirevex-widget://" + action + "/"
                + (kind == null ? "" : kind + "/" + id) + "?" + page.getPath()));
        return i;
    }

    /** A row's tap. From Android 12 the list's template takes the fill-in intent; before, rows
     *  are added outside any collection, where a fill-in intent does nothing, so each carries its
     *  own PendingIntent, told apart by the intent's data. */
    private static void click(Context context, RemoteViews r, int id, Intent fill) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            r.setOnClickFillInIntent(id, fill);
        } else {
            // Every pre-12 row shares request code 0, so only the distinct data keeps their
            // PendingIntents apart. setClass changes the fill intent passed in.
            r.setOnClickPendingIntent(id, PendingIntent.getActivity(context, 0,
                    fill.setClass(context, WidgetActionActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /** One row in the collection; alert rows use the alert layout and colour. */
    private static RemoteViews line(Context context, String text, String side,
            boolean alert, String checkKind, String id, Uri page, int dot) {
        // Rows open their page on tap. A check box is shown only when both checkKind and id are
        // given, and a dot of 0 means none.
        RemoteViews r = new RemoteViews(context.getPackageName(),
                alert ? R.layout.widget_row_alert : R.layout.widget_row);
        r.setTextViewText(R.id.row_text, text);
        r.setTextViewText(R.id.row_side, side);
        click(context, r, R.id.row_root, fill("open", page, null, null));
        if (checkKind != null && id != null) {
            r.setViewVisibility(R.id.row_check, View.VISIBLE);
            click(context, r, R.id.row_check, fill("check", page, checkKind, id));
        }
        if (dot != 0) {
            r.setViewVisibility(R.id.row_dot, View.VISIBLE);
            r.setImageViewResource(R.id.row_dot, dot);
        }
        if (paint != null) {
            paint.text(r, R.id.row_text, Palette.Role.TEXT);
            paint.text(r, R.id.row_side,
                    alert ? Palette.Role.ALERT : Palette.Role.MUTED);
            if (checkKind != null && id != null)
                paint.tint(r, R.id.row_check_icon, Palette.Role.MUTED);
            if (dot != 0)
                paint.tint(r, R.id.row_dot, dot == R.drawable.widget_dot_alert
                        ? Palette.Role.ALERT : Palette.Role.WARNING);
        }
        return r;
    }

    /**
     * The time goes in the side slot, coloured as primary, with the title beside it.
     */
    private static RemoteViews event(Context context, String time, String title, Uri page) {
        RemoteViews r = new RemoteViews(context.getPackageName(), R.layout.widget_row_event);
        r.setTextViewText(R.id.row_side, time);
        r.setTextViewText(R.id.row_text, title);
        click(context, r, R.id.row_root, fill("open", page, null, null));
        if (paint != null) {
            paint.text(r, R.id.row_side, Palette.Role.PRIMARY);
            paint.text(r, R.id.row_text, Palette.Role.TEXT);
        }
        return r;
    }

    /** A title and the first line of what is written under it. */
    private static RemoteViews note(Context context, String title, String firstLine, Uri page) {
        RemoteViews r = new RemoteViews(context.getPackageName(), R.layout.widget_row_note);
        r.setTextViewText(R.id.row_text, title);
        r.setTextViewText(R.id.row_side, firstLine);
        // An empty first line is hidden, so the title row stands alone.
        r.setViewVisibility(R.id.row_side, firstLine.isEmpty() ? View.GONE : View.VISIBLE);
        click(context, r, R.id.row_root, fill("open", page, null, null));
        if (paint != null) {
            paint.text(r, R.id.row_text, Palette.Role.TEXT);
            paint.text(r, R.id.row_side, Palette.Role.MUTED);
        }
        return r;
    }

    private static void dayHeader(Context context, List<RemoteViews> rows, String label) {
        // On Android 12 or later a header tap fires the list template with no extras. Before that,
        // the fill-in intent sits outside any collection and does nothing.
        RemoteViews r = new RemoteViews(context.getPackageName(), R.layout.widget_day);
        r.setTextViewText(R.id.day_label, label);
        // Headers carry an empty fill-in intent.
        r.setOnClickFillInIntent(R.id.day_label, new Intent());
        if (paint != null) paint.text(r, R.id.day_label, Palette.Role.MUTED);
        rows.add(r);
    }

    private static void show(Context context, RemoteViews v, Kind kind,
            List<RemoteViews> rows, Uri page) {
        // With no rows, the list and the row container stay hidden or empty, leaving only the
        // empty text.
        if (rows.isEmpty()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RemoteViews.RemoteCollectionItems.Builder items =
                    new RemoteViews.RemoteCollectionItems.Builder().setViewTypeCount(6);
            // Item ids are the row positions, so the ids change when rows shift.
            for (int i = 0; i < rows.size(); i++) items.addItem(i, rows.get(i));
            v.setRemoteAdapter(R.id.widget_list, items.build());
            Intent template = new Intent(context, WidgetActionActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The template must be mutable, since each row's fill-in intent adds its extras and
            // data to it when tapped.
            v.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context,
                    kind.ordinal() + 30, template, PendingIntent.FLAG_MUTABLE
                            | PendingIntent.FLAG_UPDATE_CURRENT));
            v.setViewVisibility(R.id.widget_list, View.VISIBLE);
        } else {
            // Before Android 12 rows are added directly, at most FIXED_LINES of them.
            for (int i = 0; i < Math.min(rows.size(), FIXED_LINES); i++) v.addView(R.id.widget_rows, rows.get(i));
        }
    }

    /**
     * For example, "09:30" gives "9 h 30", "18:00:00" gives "18 h", and a value without a colon is
     * returned unchanged. parseInt drops the leading zero of the hour.
     */
    private static String hour(String time) {
        String[] p = time.split(":");
        if (p.length < 2) return time;
        int h = Integer.parseInt(p[0].trim());
        return p[1].startsWith("00") ? h + " h" : h + " h " + p[1].substring(0, 2);
    }

    private static String quantity(JSONObject it) {
        double q = it.optDouble("quantity", 0);
        // Whole numbers lose their decimals and others use a French decimal comma. For example,
        // 2.0 gives "2" and 1.5 with unit "kg" gives "1,5 kg".
        String n = q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q).replace('.', ',');
        return it.isNull("unit") ? n : n + " " + it.optString("unit");
    }

    /**
     * Zero means no cache time and gives an empty text. Both sides of the same-day check use the
     * device's default time zone.
     */
    private static String readAt(long when) {
        if (when == 0) return "";
        Date d = new Date(when);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        String time = new SimpleDateFormat("H 'h' mm", Locale.FRENCH).format(d);
        if (day.format(d).equals(day.format(new Date())))
            return "Mis à jour à " + time;
        return "Mis à jour le "
                + new SimpleDateFormat("d MMM", Locale.FRENCH).format(d)
                + " à " + time;
    }

    /** Turns an ISO date into a French label, counted against the given
     *  today rather than the device's date. */
    static String dayLabel(String date, String today) {
        try {
            // Both dates are parsed in UTC, so their difference is a whole number of days with no
            // daylight-saving shift. Rounding still absorbs any remainder.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = iso.parse(date);
            Date t = iso.parse(today);
            long days = Math.round((d.getTime() - t.getTime()) / 86_400_000.0);
            if (days == 0) return "Aujourd'hui";
            if (days == 1) return "Demain";
            // One to six days ahead gives the full weekday. Later or past dates give the short
            // weekday, day and month.
            SimpleDateFormat out = new SimpleDateFormat(
                    days > 0 && days < 7 ? "EEEE" : "EEE d MMM", Locale.FRENCH);
            out.setTimeZone(TimeZone.getTimeZone("UTC"));
            String label = out.format(d);
            // The formatter leaves French days and months lower-case.
            return Character.toUpperCase(label.charAt(0)) + label.substring(1);
        } catch (Exception e) {
            // Any parse failure returns the date text unchanged.
            return date;
        }
    }
}
