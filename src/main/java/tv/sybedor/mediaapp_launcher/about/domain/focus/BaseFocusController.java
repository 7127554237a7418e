package tv.sybedor.mediaapp_launcher.about.domain.focus;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Focus state machine over integer states. Subclasses fill the transition table, the handlers and
 * the view map. Controllers link to a parent so focus can be passed down and returned.
 */
public abstract class BaseFocusController {
    private final String TAG = this.getClass().getName();
    private BaseFocusController parent; // родитель в дереве обработчиков событий
    private List<TableRow> table = new ArrayList<>(); // таблица переходов состояний
    private Map<Integer, IEventHandler> eventHandlers = new HashMap<>(); // обработчки событий
    protected Map<Integer, View> views = new HashMap<>(); // отображение view элементов
    protected int currentState; // текущее состояние обработчика событий
    private int lastState; // последнее состояние, сохраняется для возврата после выхода в потомка
    private boolean hasFocus; // флаг наличия фокуса

    /**
     * The init methods run inside this constructor, before subclass field initializers. Overrides
     * must not rely on subclass instance fields.
     */
    public BaseFocusController() {
        initStateTable(table);
        initEventHandlers(eventHandlers);
        initViewMap(views);

        // задаем начальное состояние и попытаемся найти видимый элемент
        currentState = findInitialState(getInitialState());
        lastState = currentState;

        // обработчик кликов по элементам
        for (Map.Entry<Integer, View> entry : views.entrySet()) {
            final int viewState = entry.getKey();
            // Touching a mapped view moves focus to its state and passes the motion action to its
            // handler as the event. Returning true consumes the touch.
            entry.getValue().setOnTouchListener((view, motionEvent) -> {
                setFocus(viewState, motionEvent.getAction());
                return true;
            });
        }
    }

    // обработка события
    public boolean handleEvent(int event) {
        // Rows are checked in list order, and the first matching row with a usable target wins.
        for (TableRow row : table) {
            // если есть переход с соответствующим событием - переходим
            if (currentState == row.currentState && event == row.event) {
                for (int newState : row.nextStates) {
                    // если элемент невидимый - проходим дальше, ищем видимый
                    if (!views.containsKey(newState) || views.get(newState).getVisibility() == View.VISIBLE) {
                        lastState = currentState;
                        currentState = newState;
                        changeFocus(lastState, currentState);
                        if (eventHandlers.containsKey(newState)) // вызываем обработчик с данным событием при наличии
                            eventHandlers.get(newState).handleEvent(event);
                        return true;
                    }
                }
            }
        }
        // Returns false when no row matched or every target was hidden. The state is unchanged in
        // that case.
        return false;
    }

    // инициализация таблицы переходов
    public abstract void initStateTable(List<TableRow> table);

    // инициализация обработчиков событий
    public abstract void initEventHandlers(Map<Integer, IEventHandler> eventHandlers);

    // отображение состояний в view элементы для обработки щелчков мыши
    public abstract void initViewMap(Map<Integer, View> views);

    // начальное состояние, ставим кандидатов
    public abstract int[] getInitialState();

    // уточнение состояния фокуса
    public boolean hasFocus() {
        return hasFocus;
    }

    // передача фокуса с перерисовкой
    public void passFocus() {
        passFocusFrom(null);
    }

    // установка фокуса в заданное состояние
    public void setFocus(int state) {
        lastState = currentState;
        currentState = state;
        hasFocus = true;
        changeFocus(lastState, currentState);
        if (eventHandlers.containsKey(state))
            eventHandlers.get(state).handleEvent(-1);
    }

    // установка фокуса в заданное состояние с вызовом обработчика события
    public void setFocus(int state, int event) {
        lastState = currentState;
        currentState = state;
        hasFocus = true;
        changeFocus(lastState, currentState);
        if (eventHandlers.containsKey(state))
            eventHandlers.get(state).handleEvent(event);
    }

    // переход фокуса на следующий обработчик с перерисовкой и вызовом клбеков
    public boolean passFocusFrom(BaseFocusController parent) {
        // Entry states need a visible mapped view, unlike transition targets.
        int newState = findInitialState(getInitialState());
        if (newState == -1)
            return false; // все элеметы невидимы

        this.parent = parent;

        if (this.parent != null) {
            // The parent keeps its states. returnFocus later restores the parent's currentState
            // from its lastState.
            this.parent.hasFocus = false;
        }

        this.hasFocus = true;
        // Because currentState is assigned first, setFocus also records newState as lastState.
        this.currentState = newState;
        setFocus(newState);
        return true;
    }

    // возврат фокуса на родителя, вызов клбеков
    public void returnFocus() {
        // Only flags and state are restored here, and focusReturned is the hook for anything
        // further. Clearing parent makes a second call leave the parent alone.
        hasFocus = false;

        if (parent != null) {
            parent.hasFocus = true;
            parent.currentState = parent.lastState;
            parent.focusReturned(); // обработчик возврата фокуса
            parent = null;
        }
    }

    // обработчик передачи фокуса, переопределяется наследниками
    public void focusPassed() { }

    // обработчик возврата фокуса, переопределяется наследниками
    public void focusReturned() { }

    // снятие фокуса со старого элемента и установка на новый
    private void changeFocus(int lastState, int newState) {
        // The old view is cleared before the new one is set. When both states are equal, the view
        // ends up focusable.
        if (views.containsKey(lastState)) {
            View view = views.get(lastState);
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
        }
        if (views.containsKey(newState)) {
            View view = views.get(newState);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
    }

    // поиск первого видимого из списка кандидатов
    private int findInitialState(int[] list) {
        // Candidates are tried in order. -1 means none is mapped to a visible view.
        int initialState = -1;
        for (int state : list) {
            if (views.containsKey(state) && views.get(state).getVisibility() == View.VISIBLE) {
                initialState = state;
                break;
            }
        }
        return initialState;
    }

    // строка таблицы переходов
    public class TableRow {
        final int currentState;
        final int event;
        final int[] nextStates;

        /**
         * nextStates lists the targets in priority order. The first usable target is taken.
         */
        public TableRow(int currentState, int event, int[] nextStates) {
            this.currentState = currentState;
            this.event = event;
            this.nextStates = nextStates;
        }
    }

    /**
     * Receives the event that caused the focus change, a touch action, or -1.
     */
    public interface IEventHandler {
        void handleEvent(int event);
    }
}
