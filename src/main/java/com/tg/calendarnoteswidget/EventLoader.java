package com.tg.calendarnoteswidget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Clase para cargar los eventos del día
 */
class EventLoader implements Runnable {
    final ActivityDayView dayView;
    final long dayMillis;

    /**
     * Constructor
     * @param dayView
     * @param dayMillis
     */
    EventLoader(ActivityDayView dayView, long dayMillis)
    {
        this.dayView = dayView;
        this.dayMillis = dayMillis;
    }


    /**
     * Método que se llama al crear el nuevo hilo
     */
    @Override
    public void run() {
        // Día seleccionado
        Calendar currDay = Calendar.getInstance(TimeZone.getDefault());
        currDay.setTimeInMillis(dayMillis);

        // Formato corto de hora
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);

        // Obtener eventos, desde hace dos días hasta dentro de dos días
        Uri.Builder eventsUriBuilder = Uri.parse(CalendarUtils.getCalendarProvider(dayView.getApplicationContext()).getInstanceUri()).buildUpon();
        // The query window is two days on each side (86400000 ms per day), so multi-day and
        // time-zone-shifted events overlapping the selected day are returned. The per-event date
        // checks below narrow it to that day.
        ContentUris.appendId(eventsUriBuilder, currDay.getTimeInMillis() - (86400000 + 86400000));   // Hace 2 días
        ContentUris.appendId(eventsUriBuilder, currDay.getTimeInMillis() + (86400000 + 86400000));   // Dentro de 2 días
        ContentResolver cr = dayView.getApplicationContext().getContentResolver();
        Cursor cur;
        // On API 14 and above the calendar color column is read through the CalendarContract
        // constant; below that it is read by the literal name "color".
        if (Build.VERSION.SDK_INT>=14)
            cur = cr.query(eventsUriBuilder.build(), new String[]{CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.CALENDAR_COLOR, CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.HAS_ALARM, CalendarContract.Instances.CALENDAR_ID}, null, null, CalendarContract.Instances.START_DAY + " ASC, " + CalendarContract.Instances.ALL_DAY + " DESC, " + CalendarContract.Instances.BEGIN + " ASC");
        else
            cur = cr.query(eventsUriBuilder.build(), new String[]{CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, "color", CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.HAS_ALARM, CalendarContract.Instances.CALENDAR_ID}, null, null, CalendarContract.Instances.START_DAY + " ASC, " + CalendarContract.Instances.ALL_DAY + " DESC, " + CalendarContract.Instances.BEGIN + " ASC");

        // Rellenar para tener el formato yyyyMMdd
        String currentDate = String.valueOf(currDay.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(currDay.get(Calendar.MONTH) + 1).length()) + String.valueOf(currDay.get(Calendar.MONTH) + 1) + "00".substring(0, 2 - String.valueOf(currDay.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(currDay.get(Calendar.DAY_OF_MONTH));

        // Obtener todos los datos de los eventos
        while(cur != null && ((cur.moveToNext())))
        {
            String title = cur.getString(0);
            String textTime = null;
            long begin = cur.getLong(1);
            long end = cur.getLong(2);
            // ALL_DAY and HAS_ALARM are read as strings; any value other than "0" counts as true.
            Boolean allDay = cur.getString(3).equals("0") ? false : true;
            long eventID = cur.getLong(5);
            Boolean isAlarm = cur.getString(6).equals("0") ? false : true;
            Long calendarID = cur.getLong(7);

            // Si el calendario no es visible, continuea con el siguiente evento
            if (!CalendarUtils.isCalendarVisible(dayView.getApplicationContext(), calendarID))
                continue;

            int calColor = CalendarUtils.getCalendarColor(dayView.getApplicationContext(), calendarID);

            // Para los eventos de todo el día, calcular las horas de inicio y fin para TIMEZONE
            if (allDay) {
                Time t = new Time();
                // All-day times are stored in UTC, so they are recomputed through toJulianDay
                // before being turned into local dates.
                begin = CalendarUtils.toJulianDay(t, cur.getLong(1));

                // Para los eventos que sean varios días, lo  correcto parece notificar el evento finaliza al día anterior (A día X, 00:00)
                end = CalendarUtils.toJulianDay(t, cur.getLong(2) - 1);    // Fecha
            }

                currDay.setTimeInMillis(begin);
                String beginDate = String.valueOf(currDay.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(currDay.get(Calendar.MONTH) + 1).length()) + String.valueOf(currDay.get(Calendar.MONTH) + 1) + "00".substring(0, 2 - String.valueOf(currDay.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(currDay.get(Calendar.DAY_OF_MONTH));
                // Subtracting 1 ms keeps an event ending exactly at 00:00 from counting on the
                // next day.
                currDay.setTimeInMillis(end - 1);   // 1 ms menos
                String endDate = String.valueOf(currDay.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(currDay.get(Calendar.MONTH) + 1).length()) + String.valueOf(currDay.get(Calendar.MONTH) + 1) + "00".substring(0, 2 - String.valueOf(currDay.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(currDay.get(Calendar.DAY_OF_MONTH));

                // Comprobar si se debe mostrar o no
                if (Long.parseLong(beginDate) <= Long.parseLong(currentDate) && Long.parseLong(endDate) >= Long.parseLong(currentDate))
                {
                    // Pueden ocurrir tres casos:
                    // Evento que ocurre en un día (de 8 a 9)
                    // Evento que ocurre en varios días (de X a Y)
                    // Evento de todo el día

                    // Fecha de fin
                    currDay.setTimeInMillis(end);
                    String finishDate = String.valueOf(currDay.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(currDay.get(Calendar.MONTH) + 1).length()) + String.valueOf(currDay.get(Calendar.MONTH) + 1) + "00".substring(0, 2 - String.valueOf(currDay.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(currDay.get(Calendar.DAY_OF_MONTH));
                    // Counts whole days spanned. For example, 10:00 to 10:00 the next day gives
                    // 86399999/86400000 = 0 days, so it is treated as a one-day event.
                    long days = (long) Math.floor(((end - 1) - begin) / 86400000);
                    if (days > 0) {
                        if (allDay) {
                            // Evento de dos o más días
                            if (Long.parseLong(beginDate) == Long.parseLong(currentDate)) {
                                // Comienza hoy, terminará en N+1 días, donde N es el número de días a partir de hoy
                                textTime = "→ ";
                            } else if (Long.parseLong(finishDate) == Long.parseLong(currentDate)) {
                                // Evento que termina hoy
                                currDay.setTimeInMillis(end);
                                // The arrows mark the event as starting today, ending today, or
                                // spanning all of today.
                                textTime = "← ";
                            } else
                                // Transcurre todo el día, ocurre desde hace M días hasta dentro de N más
                                textTime = "↔ ";

                            textTime += dayView.getApplicationContext().getString(R.string.allday);
                        } else {
                            // Evento de varios días, mira si comenzó ayer o si termina mañana
                            // Evento de dos o más días
                            if (Long.parseLong(beginDate) == Long.parseLong(currentDate)) {
                                // Comienza hoy: mostrar sólo la hora de inicio
                                currDay.setTimeInMillis(begin);
                                textTime = "→" + df.format(currDay.getTime());
                            } else if (Long.parseLong(finishDate) == Long.parseLong(currentDate)) {
                                // Termina hoy: mostrar sólo la hora de fin
                                currDay.setTimeInMillis(end);
                                textTime = "←" + df.format(currDay.getTime());
                            } else
                                // Transcurre todo el día, ocurre desde hace M días hasta dentro de N más
                                textTime = "↔ " + dayView.getApplicationContext().getString(R.string.allday);
                        }
                    }
                    else
                    {
                        if (!allDay)
                        {
                            // Evento de un día, mostrar hora de inicio y fin
                            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                            calendar.setTimeInMillis(begin);
                            String tmp = df.format(calendar.getTime());
                            calendar.setTimeInMillis(end);
                            tmp += "-" + df.format(calendar.getTime());
                            textTime = "" + tmp;

                        } else
                            textTime = dayView.getApplicationContext().getString(R.string.allday);
                    }

                    // Crear el objeto RelativeLayout a partir del listitem_appointmententry.xml
                    LayoutInflater inflater = (LayoutInflater) dayView.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout rl_appoinment = (RelativeLayout) inflater.inflate(R.layout.listitem_appointmententry, null);
                    TextView txt1 = (TextView) rl_appoinment.findViewById(R.id.textViewTitle);
                    TextView txt2 = (TextView) rl_appoinment.findViewById(R.id.textViewTime);
                    RelativeLayout rl2 = (RelativeLayout) rl_appoinment.findViewById(R.id.rlCalColor);
                    ImageView imgAlarm = (ImageView) rl_appoinment.findViewById(R.id.imgAlarm);

                    rl_appoinment.setClickable(true);
                    txt1.setText(title);
                    txt2.setText(textTime);

                    // The alpha is forced to 255 so the calendar color swatch is always opaque.
                    rl2.setBackgroundColor(Color.argb(255, Color.red(calColor), Color.green(calColor), Color.blue(calColor)));
                    if (isAlarm) imgAlarm.setVisibility(View.VISIBLE);
                    else
                        imgAlarm.setVisibility(View.INVISIBLE);
                    // The tag carries the event id for the shared touch listener to read.
                    rl_appoinment.setTag(eventID);
                    rl_appoinment.setOnTouchListener(dayView.touchListener);

                    // Añadir la vista del evento a la lista
                    dayView.listLayout.addView(rl_appoinment);
                }
            }

            // The cursor is closed after all rows have been read, since it stays open until then.
            if (cur != null)
                cur.close();

            dayView.listLayout.setVisibility(View.VISIBLE);

            // Animación dependiendo hacia donde se esté desplazando
            if (dayView.animationState == R.anim.scroll_in_from_right)
            {
                // Aparecer desde la derecha
                Animation slide = AnimationUtils.loadAnimation(dayView.dateHeaderLayout.getContext(), R.anim.scroll_in_from_right);
                dayView.dateHeaderLayout.startAnimation(slide);
                Animation fadeIn = AnimationUtils.loadAnimation(dayView.listLayout.getContext(), R.anim.fadein);
                dayView.listLayout.startAnimation(fadeIn);
            }
            else
            if (dayView.animationState == R.anim.scroll_in_from_left)
            {
                // Aparecer desde la izquierda
                Animation slide = AnimationUtils.loadAnimation(dayView.dateHeaderLayout.getContext(), R.anim.scroll_in_from_left);
                dayView.dateHeaderLayout.startAnimation(slide);
                Animation fadeIn = AnimationUtils.loadAnimation(dayView.listLayout.getContext(), R.anim.fadein);
                dayView.listLayout.startAnimation(fadeIn);
            }

            // Resets the flags so the next navigation can start.
            dayView.animationState = 0;
            dayView.isAnimating = false;
    }
}
