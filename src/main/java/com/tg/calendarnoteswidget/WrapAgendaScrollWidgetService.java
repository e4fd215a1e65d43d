package com.tg.calendarnoteswidget;

class WrapAgendaScrollWidgetService {

    // Class initialization fails if the wrapped class cannot be loaded
    static {
        try {
            Class.forName("com.tg.calendarnoteswidget.AgendaScrollWidgetService");
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty by design: calling it forces the static block, so a caller can catch the failure to
     * learn the class is absent.
     */
    public static void checkAvailable() {}
}
