/*
 * Sets up file logging when the process starts. The log directory under the app's private files
 * dir is published as a system property. Then a logback file appender, writing one timestamped
 * line per event to a single log file there, is attached to the root logger. setLoggerLevel can
 * change that logger's level at run time.
 */
package com.sytavik.sytavik_bluesound;

import android.app.Application;

import java.io.File;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import org.slf4j.LoggerFactory;

public class MainApplication extends Application {
    public static final org.slf4j.Logger Logger = LoggerFactory.getLogger(MainApplication.class);

    /**
     * The log folder's path goes into the system property named by key_LogHome; the copy action
     * of the notification copies the files found there.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        File logHome = new File(getFilesDir(), "logs");
        System.setProperty(getString(R.string.key_LogHome), logHome.getAbsolutePath());

        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        // The encoder is started before the appender that uses it, and the appender before it
        // joins the root logger, because logback components do no work until started.
        encoder.start();
        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setContext(context);
        appender.setFile(new File(logHome, "sytavik_bluesound.log").getAbsolutePath());
        appender.setEncoder(encoder);
        appender.start();
        rootLogger().addAppender(appender);
    }

    public static void setLoggerLevel(String level) {
        // Level.toLevel gives DEBUG for a null or unknown name such as "VERBOSE" rather than
        // throwing, while "WARN" gives WARN.
        rootLogger().setLevel(Level.toLevel(level));
    }

    private static ch.qos.logback.classic.Logger rootLogger() {
        return (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }
}
