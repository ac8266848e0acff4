/*
 * Represents a dated message, and loads the message list through one database connection that is
 * opened when the class initializes. If connecting fails, the error is logged and getNews returns
 * an empty list from then on. A failed query also yields an empty list. Each message is wrapped in
 * html tags on construction unless it already contains one.
 */
package de.cydaria.bioinf.fingeriddb;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class News {
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private static final FingerIdDB newsDB;

    public final int id;

    public final Date begin;
    public final Date end;
    public final String message;

    static {
        // A local variable lets the final field be assigned exactly once, holding null when
        // connecting throws SQLException.
        FingerIdDB db = null;
        try {
            db = new FingerIdDB();
            db.connect();
        } catch (SQLException e1) {
            final Logger LOG = LoggerFactory.getLogger(News.class);
            LOG.error("Could not get db connection to init news Service", e1);
        }
        newsDB = db;
    }

    public News(int id, Date begin, Date end, String message) {
        this.id = id;
        this.begin = begin;
        this.end = end;
        this.message = embedInHTML(message);
    }

    public int getId() {
        return id;
    }

    public Date getBegin() {
        return begin;
    }

    public String getBeginString() {
        return formatter.format(begin);
    }

    public Date getEnd() {
        return end;
    }

    public String getEndString() {
        return formatter.format(end);
    }

    public String getMessage() {
        return message;
    }

    public static List<News> getNews(String sirius_guiVersion) {
        final Logger LOG = LoggerFactory.getLogger(News.class);
        // No connection was made during class initialization, so there is nothing to query.
        if (newsDB == null) {
            return Collections.emptyList();
        }
        try {
            return newsDB.getNews(sirius_guiVersion);
        } catch (SQLException e) {
            LOG.error("Could not load news list from db", e);
            return Collections.emptyList();
        }
    }

    private static String embedInHTML(String string) {
        // Looks only for the lowercase "<html>" anywhere in the text; otherwise it wraps the text,
        // so "Hi" becomes "<html>Hi</html>".
        if (string.contains("<html>")) {
            return string;
        } else {
            return "<html>" + string + "</html>";
        }
    }

}
