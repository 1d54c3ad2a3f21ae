/*
 * Formats a Date as the date pattern, a comma, the time pattern and a suffix, with both patterns
 * supplied by the caller. When the default locale's language contains "de", the suffix is " Uhr";
 * otherwise the time pattern gains an AM/PM marker and the suffix is empty. String input is first
 * parsed with the fixed pattern dd.MM.yyyy HH:mm.
 */
package com.veldenix.app.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

    public class DateTimeUtil
    {
        String pattern = "dd.MM.yyyy HH:mm";
        String datePattern = "";
        String timePattern = "";
        boolean hideYearIfSame = true;
        String oClock = " Uhr";

        Context context;
        Calendar currentDate;

        public DateTimeUtil( Context context, String dateFormat, String timeFormat, boolean hideYearIfSame ){
            this.context = context;
            this.datePattern = dateFormat;
            this.timePattern = timeFormat;
            this.hideYearIfSame = true;
            this.currentDate = Calendar.getInstance();
            // For example, language "de" keeps " Uhr", while "en" turns a time pattern HH:mm into
            // "HH:mm aaa".
            if( !Locale.getDefault().getLanguage().contains("de") ) {
                timePattern += " aaa";
                oClock = "";
            }
        }

        public String get( Date dt )
        {
            return convert( dt, Calendar.getInstance() );
        }

        private String convert( Date dt, Calendar cal )
        {
            SimpleDateFormat sdFormat = new SimpleDateFormat(datePattern);
            SimpleDateFormat tFormat = new SimpleDateFormat( timePattern );
            return sdFormat.format(dt) + ", " + tFormat.format(dt) + oClock;
        }

        /**
         * The text has to match dd.MM.yyyy HH:mm; a ParseException is caught and leaves dt null.
         */
        public String get( String str ){
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Date dt = null;
            try {
                dt = sdf.parse(str);
            } catch (ParseException e) {}
            final Calendar c = Calendar.getInstance();
            c.setTime(dt);
            return convert( dt, c );
        }
    }
