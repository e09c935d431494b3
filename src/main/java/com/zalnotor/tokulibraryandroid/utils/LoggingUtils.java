/*
 * Writes info-level messages to logcat and writes prefixed lines to log files, with all the file
 * overloads building a LogToFileParams and ending in logToFile(LogToFileParams). That method
 * filters each entry against a 64-bit mask held by an ALogTypes instance. In that mask the sign
 * bit is the default flag, the next bit means "record everything", and callers add their own type
 * bits. The class also builds a "send logs" preference whose click handler copies the log file to
 * external storage and passes it to EmailUtils.sendEmail. The email title can carry a report
 * counter kept in SharedPreferences, and stack-trace helpers find their own frames by method name
 * to log the caller's name or call chain.
 */
package com.zalnotor.tokulibraryandroid.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.interfaces.IBuilder;
import com.zalnotor.tokulibraryandroid.interfaces.ICallbackEmpty;
import com.zalnotor.tokulibraryandroid.storage.StorageUtils;

import java.io.File;
import java.util.Date;

public abstract class LoggingUtils
{
    /**
     * Default file name for the overloads of deleteLogFile and logToFile that take no name;
     * deleteLogFile resolves it under getFilesDir().
     */
    public static final String LOG_FILE_DEFAULT_FILENAME = "logs.txt";

    /**
     * Name of the private SharedPreferences file holding the report counter;
     * LOG_SEND_REPORTS_COUNT_KEY is the int key inside that file.
     */
    public final static String LOG_REPORTS_PREFERENCES_KEY = "com.example.tokulibraryandroidLOG_REPORTS_PREFERENCES_KEY";
    public final static String LOG_SEND_REPORTS_COUNT_KEY = "com.example.tokulibraryandroidLOG_SEND_REPORTS_COUNT_KEY";

    /**
     * Request code handed to EmailUtils.sendEmail by the send-logs preference.
     */
    public static final int SEND_LOGS_BY_EMAIL_REQUEST_CODE = 71003;

    /**
     * Tag used by every call path that takes no tag, including log, logMethodName and
     * logStackTrace.
     */
    private final static String LOG_TAG = "aTag";

    /**
     * @param message String to log
     */
    public static void logInfo(String tag, String message)
    {
        Log.i(tag, message);
    }

    /**
     * @param message String to log
     */
    public static void logInfo(String message)
    {
        logInfo(LOG_TAG, message);
    }

    /**
     * Logs message using log level of <i>info</i>
     * @param message message object whose calling toString() object will output to log
     */
    public static <T> void log(T message)
    {
        // toString() is called directly, so a null message throws NullPointerException instead of
        // logging "null".
        logInfo(message.toString());
    }

    public static void deleteLogFile(Context appContext)
    {
        deleteLogFile(appContext, LOG_FILE_DEFAULT_FILENAME);
    }

    public static void deleteLogFile(Context appContext, String fileName)
    {
        // getFilesDir() is the same directory that getFileStreamPath in
        // isLogFileEmptyOrDoesntExist resolves names in, so both methods address the same file for
        // a given name.
        File internalStorageDir = appContext.getFilesDir();

        File file = new File(internalStorageDir,fileName);

        // A missing file is left alone, and the boolean returned by delete() is ignored.
        if (file != null && file.exists())
            file.delete();
    }

    public static void logToFile(Context appContext, String message)
    {
        // Uses the default file with appending on; the four-argument overload adds the timestamp
        // prefix.
        logToFile(appContext, message, LOG_FILE_DEFAULT_FILENAME, true);
    }

    public static void logToFile(Context appContext, String message, String fileName)
    {
        logToFile(appContext, message, fileName, true);
    }

    public static void logToFile(Context appContext, String message, String fileName, @Nullable ALogTypes recordedLogTypes, long logType)
    {
        // The prefix is the current time from DateTimeUtils followed by ": ". The entry is written
        // only if recordedLogTypes passes the filter for logType, and a null mask records
        // everything.
        logToFile(appContext, message, fileName, true, DateTimeUtils.convertToString(new Date()) + ": ", recordedLogTypes, logType);
    }

    public static void logToFile(Context appContext, String message, String fileName, boolean appendIfExist)
    {
        // No mask is passed further down, so entries from this overload are written whatever their
        // type.
        logToFile(appContext, message, fileName, appendIfExist, DateTimeUtils.convertToString(new Date()) + ": ");
    }

    public static void logEmptyLinesToFile(Context appContext, String fileName, int numberOfEmptyLines)
    {
        // Counts below 1 write nothing.
        if(numberOfEmptyLines >= 1)
        {
            String logPrefix = "";

            // The loop adds one newline fewer than requested because logToFile appends its own.
            // For 3, the prefix is "\n\n", the null message becomes "", and "\n\n\n" is written
            // with no timestamp.
            for(int i = 1; i < numberOfEmptyLines; i++)
                logPrefix += "\n";

            logToFile(appContext, null, fileName, true, logPrefix);
        }

    }

    public static void logToFile(Context appContext, @Nullable String message, String fileName, boolean appendIfExist, @Nullable String logPrefix)
    {
        // A null mask and type -1 (all bits set) mean the entry passes the filter in
        // logToFile(LogToFileParams).
        logToFile(appContext, message, fileName, appendIfExist, logPrefix, null, -1);
    }

    public static void logToFile(Context appContext, @Nullable String message, String fileName, boolean appendIfExist, @Nullable String logPrefix, @Nullable ALogTypes recordedLogTypes, long logType)
    {
        // appendIfExist is always set here, because a builder left alone passes false.
        logToFile(new LogToFileParams.Builder(appContext, fileName, logType)
        .setMessage(message).setAppendIfExist(appendIfExist).setLogPrefix(logPrefix).setRecordedLogTypes(recordedLogTypes).build());
    }

    /**
     * logs the passed params to a file stored in internal storage
     * @param params
     */
    public static void logToFile(LogToFileParams params)
    {
        // A null mask is replaced by a fresh all-logs instance, so calls without a mask write
        // every entry.
        ALogTypes logTypesToRecord = params.aRecordedLogTypes == null ? ALogTypes.getAllLogsRecordedInstance() : params.aRecordedLogTypes;

        // The entry is written when the mask has the all-logs bit set or shares at least one bit
        // with the entry's type. For example, a mask holding 0x2 and type 0x3 gives a write. A
        // type of 0 is written only under the all-logs bit.
        if (((logTypesToRecord.aRecordedLogTypes & ALogTypes.ALL_LOGS_WITHOUT_EXCEPTION) != 0L) || ((logTypesToRecord.aRecordedLogTypes & params.aLogType) != 0L))
        {
            // A null prefix or message is written as empty text, so every passing entry is at
            // least a single "\n" line, sent in one write with the append flag from params.
            String logPrefix = params.aLogPrefix == null ? "" : params.aLogPrefix;
            String logMessage = params.aMessage == null ? "" : params.aMessage;

            StorageUtils.writeStringToInternalStorage(params.aAppContext, params.aFileName, logPrefix + logMessage + "\n", params.aAppendIfExist);
        }
    }

    public static void addSendLogOptionToPreferences(Activity preferenceActivity, final PreferenceCategory parentPreferenceCategory,
                                                     final String logFilename, @Nullable String appsExternalStorageRootFolderName, final String emailAddress, final String emailTitle,
                                                     final boolean shouldAddOnPreferenceClickedLogEntry, final boolean shouldAddLogReportNumber, @Nullable final ICallbackEmpty.ICallbackEmptyWithRet<Boolean> onPreferenceClicked,
                                                     @Nullable final ICallbackEmpty.ICallbackSingle<File> tempLogsExternalFileCreated
    )
    {
        // Required values go through the Builder constructor and nullable extras through setters,
        // then the params overload does the work.
        addSendLogOptionToPreferences(new SendLogsOptionParams.Builder(preferenceActivity, parentPreferenceCategory, logFilename, emailAddress, emailTitle, shouldAddOnPreferenceClickedLogEntry, shouldAddLogReportNumber)
        .setAppsExternalStorageRootFolderName(appsExternalStorageRootFolderName).setOnPreferenceClickedCallback(onPreferenceClicked).setTempLogsExternalFileCreatedCallback(tempLogsExternalFileCreated).build());
    }

    /**
     * Creates one Preference and adds it to the category; nothing is sent until it is clicked. On
     * click the handler runs in this order: the optional user callback, which can stop it, then
     * the optional log entry, the copy to external storage, the optional file callback, title
     * numbering and finally the email call.
     */
    public static void addSendLogOptionToPreferences(final SendLogsOptionParams params)
    {
        Preference sendLogsPreference = new Preference(params.aPreferenceActivity);
        // Integer.MIN_VALUE is the lowest order value, so this entry sorts ahead of preferences in
        // the category with larger order values.
        sendLogsPreference.setOrder(Integer.MIN_VALUE);
        sendLogsPreference.setTitle(params.aPreferenceActivity.getString(R.string.send_logs_to_developer_title));
        sendLogsPreference.setSummary(params.aPreferenceActivity.getString(R.string.send_logs_to_developer));
        sendLogsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Besides an explicit false, a null result also lets the default flow go on.
                if (params.aOnPreferenceClicked != null)
                {
                    Boolean retValue = params.aOnPreferenceClicked.onCalledBack();

                    if (retValue != null && retValue == false) //if the user returned false then don't continue with the default logic
                        return false;
                }

                // This entry is written before the copy below, so the copied file already holds
                // the click line.
                if (params.aShouldAddOnPreferenceClickedLogEntry)
                    LoggingUtils.logToFile(params.aPreferenceActivity.getApplicationContext(), "Send logs preference clicked", params.aLogFilename);

                // StorageUtils makes the copy; the same File goes to the optional callback and to
                // EmailUtils.sendEmail.
                File tempLogs = StorageUtils.copyFileFromInternalToExternal(params.aPreferenceActivity.getApplicationContext(), new File(params.aLogFilename), params.aAppsExternalStorageRootFolderName);

                if (params.aTempLogsExternalFileCreated != null)
                    params.aTempLogsExternalFileCreated.onCalledBack(tempLogs);

                String sendEmailTitle = params.aEmailTitle;

                if (params.aShouldAddLogReportNumber)
                {
                    // This only reads the count kept by get/set/incrementEmailLogsReportsCount;
                    // nothing in this listener increments it. It defaults to 0, so title "Logs"
                    // with no stored count becomes "Logs - Report number 0".
                    int logReportsCount = getEmailLogsReportsCount(params.aPreferenceActivity.getApplicationContext());
                    sendEmailTitle += " - Report number " + (logReportsCount);
                }

                EmailUtils.sendEmail(params.aPreferenceActivity, params.aEmailAddress, sendEmailTitle, tempLogs, SEND_LOGS_BY_EMAIL_REQUEST_CODE);

                return false;
            }
        });

        //add preferences to preferences view
        params.aParentPreferenceCategory.addPreference(sendLogsPreference);
    }

    /**
     * Returns 0 when no count has been stored yet.
     */
    public static int getEmailLogsReportsCount(Context appContext)
    {
        SharedPreferences logReportsPreferences = appContext.getSharedPreferences(LOG_REPORTS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        return logReportsPreferences.getInt(LOG_SEND_REPORTS_COUNT_KEY, 0);
    }

    /**
     * Reads and then writes through setEmailLogsReportsCount: a stored 4 becomes 5, and with
     * nothing stored the result is 1.
     */
    public static void incrementEmailLogsReportsCount(Context appContext)
    {
        int previousCount = getEmailLogsReportsCount(appContext);
        setEmailLogsReportsCount(appContext, previousCount + 1);
    }

    public static void setEmailLogsReportsCount(Context appContext, int newValue)
    {
        SharedPreferences logReportsPreferences = appContext.getSharedPreferences(LOG_REPORTS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = logReportsPreferences.edit();
        preferencesEditor.putInt(LOG_SEND_REPORTS_COUNT_KEY, newValue);
        // commit() writes synchronously before returning, and its boolean result is ignored.
        preferencesEditor.commit();
    }

    /**
     * getFileStreamPath resolves the name inside the app's files directory; the result is true
     * both for a missing file and for a zero-length one.
     */
    public static boolean isLogFileEmptyOrDoesntExist(Context appContext, String logFilename)
    {
        File file = appContext.getFileStreamPath(logFilename);
        return !file.exists() || file.length() == 0;
    }

    public static void logMethodName()
    {
        // Defaults to the decorated form with class name and line number.
        logMethodName(true);
    }

    public static void logMethodName(boolean addDecorationToLog)
    {
        logMethodName(addDecorationToLog, true, true);
    }

    /**
     * Logs the name of the method that called logMethodName; with all options on the line reads
     * like "Inside method - onCreate a.b.Foo line: 42".
     */
    public static void logMethodName(boolean addDecorationToLog, boolean addContainingClassName, boolean addLineNumber)
    {
        StackTraceElement[] wholeStackTrace = Thread.currentThread().getStackTrace();
        // Frames run innermost first, so chained overloads leave consecutive logMethodName frames.
        // For logMethodName() called from foo, the trace holds the three-argument, one-argument
        // and no-argument frames, then foo. The last match is the no-argument frame, and +1 lands
        // on foo.
        StackTraceElement invokingMethodStackTraceElem = wholeStackTrace[getIndexOfLastMethodEntryInStackTrace(wholeStackTrace, "logMethodName") + 1];

        String prefixDecoration = "";

        if (addDecorationToLog)
            prefixDecoration = "Inside method - ";

        String className = "";

        if (addContainingClassName)
            className = " " + invokingMethodStackTraceElem.getClassName();

        String lineNumber = "";

        if (addLineNumber)
            lineNumber = " line: " + invokingMethodStackTraceElem.getLineNumber();

        // The index is recomputed from the same trace, giving the same frame as
        // invokingMethodStackTraceElem.
        log(prefixDecoration + wholeStackTrace[getIndexOfLastMethodEntryInStackTrace(wholeStackTrace, "logMethodName") + 1].getMethodName() + className + lineNumber);
    }

    /**
     * Logs each frame beyond the outermost logStackTrace frame, starting with the caller, as one
     * "at method [class:line]" line apiece in a single info message.
     */
    public static void logStackTrace()
    {
        StringBuilder stringBuilder = new StringBuilder();

        StackTraceElement[] wholeStackTrace = Thread.currentThread().getStackTrace();

        int lastMethodEntry = getIndexOfLastMethodEntryInStackTrace(wholeStackTrace, "logStackTrace");

        StackTraceElement[] loggedStackTrace = new StackTraceElement[wholeStackTrace.length - lastMethodEntry + 1];

        int i = 0;

        // j starts one past logStackTrace's own frame, so the caller is the first line written.
        for (int j = lastMethodEntry + 1; j < wholeStackTrace.length; ++j, ++i)
        {
            stringBuilder.append("at ").append(wholeStackTrace[j].getMethodName()).append(" [").append(wholeStackTrace[j].getClassName()).append(":").append(wholeStackTrace[j].getLineNumber()).append("]\n");
            loggedStackTrace[i] = wholeStackTrace[j];
        }

        // log receives the StringBuilder and logs its toString().
        log(stringBuilder);
    }

    /**
     * Scans the whole trace and keeps the highest index whose method name equals methodName,
     * ignoring case. It returns 0 when nothing matches.
     */
    private static int getIndexOfLastMethodEntryInStackTrace(StackTraceElement[] wholeStackTrace, String methodName)
    {
        int i = 0;
        int lastMethodEntryIndex = 0;

        for (StackTraceElement ste : wholeStackTrace)
        {
            if (ste.getMethodName().equalsIgnoreCase(methodName))
                lastMethodEntryIndex = i;

            ++i;
        }

        return lastMethodEntryIndex;
    }

    /**
     * Immutable bundle of arguments for addSendLogOptionToPreferences(SendLogsOptionParams),
     * created only through its Builder.
     */
    public static final class SendLogsOptionParams
    {
        /**
         * The constructor takes the required values; the folder name and both callbacks stay null
         * unless their setters are called, and the click handler skips null callbacks.
         */
        public static final class Builder implements IBuilder<SendLogsOptionParams>
        {
            //required
            private Activity aPreferenceActivity;
            private PreferenceCategory aParentPreferenceCategory;
            private String aLogFilename;
            private String aEmailAddress;
            private String aEmailTitle;
            private boolean aShouldAddOnPreferenceClickedLogEntry;
            private boolean aShouldAddLogReportNumber;

            //optional
            private String aAppsExternalStorageRootFolderName;
            /**
             * Returning false from this callback stops the click handling before logging or
             * copying.
             */
            private ICallbackEmpty.ICallbackEmptyWithRet<Boolean> aOnPreferenceClicked;
            /**
             * Receives the File returned by the external-storage copy.
             */
            private ICallbackEmpty.ICallbackSingle<File> aTempLogsExternalFileCreated;

            public Builder(Activity preferenceActivity, PreferenceCategory parentPreferenceCategory, String logFilename, String emailAddress, String emailTitle, boolean shouldAddOnPreferenceClickedLogEntry, boolean shouldAddLogReportNumber)
            {
                this.aPreferenceActivity = preferenceActivity;
                this.aParentPreferenceCategory = parentPreferenceCategory;
                this.aLogFilename = logFilename;
                this.aEmailAddress = emailAddress;
                this.aEmailTitle = emailTitle;
                this.aShouldAddOnPreferenceClickedLogEntry = shouldAddOnPreferenceClickedLogEntry;
                this.aShouldAddLogReportNumber = shouldAddLogReportNumber;
            }

            public Builder setAppsExternalStorageRootFolderName(String val)
            {
                this.aAppsExternalStorageRootFolderName = val;
                return this;
            }

            public Builder setOnPreferenceClickedCallback(ICallbackEmpty.ICallbackEmptyWithRet<Boolean> val)
            {
                this.aOnPreferenceClicked = val;
                return this;
            }

            public Builder setTempLogsExternalFileCreatedCallback(ICallbackEmpty.ICallbackSingle<File> val)
            {
                this.aTempLogsExternalFileCreated = val;
                return this;
            }

            @Override
            public SendLogsOptionParams build()
            {
                return new SendLogsOptionParams(this);
            }
        }

        private final Activity aPreferenceActivity;
        private final PreferenceCategory aParentPreferenceCategory;
        private final String aLogFilename;
        private final String aAppsExternalStorageRootFolderName;
        private final String aEmailAddress;
        private final String aEmailTitle;
        private final boolean aShouldAddOnPreferenceClickedLogEntry;
        private final boolean aShouldAddLogReportNumber;
        private final ICallbackEmpty.ICallbackEmptyWithRet<Boolean> aOnPreferenceClicked;
        private final ICallbackEmpty.ICallbackSingle<File> aTempLogsExternalFileCreated;

        /**
         * Copies each builder field, so later setter calls on the builder don't change an object
         * already built.
         */
        private SendLogsOptionParams(Builder builder)
        {
            aPreferenceActivity = builder.aPreferenceActivity;
            aParentPreferenceCategory = builder.aParentPreferenceCategory;
            aLogFilename = builder.aLogFilename;
            aAppsExternalStorageRootFolderName = builder.aAppsExternalStorageRootFolderName;
            aEmailAddress = builder.aEmailAddress;
            aEmailTitle = builder.aEmailTitle;
            aShouldAddOnPreferenceClickedLogEntry = builder.aShouldAddOnPreferenceClickedLogEntry;
            aShouldAddLogReportNumber = builder.aShouldAddLogReportNumber;
            aOnPreferenceClicked = builder.aOnPreferenceClicked;
            aTempLogsExternalFileCreated = builder.aTempLogsExternalFileCreated;
        }
    }

    /**
     * An abstract class that needs to be sub classed in order to add *LOG_TYPES_
     * <p/>
     * Be sure to use <b>addRecordedLogTypes</b> to add new waysToRecordLogs
     */

    public static abstract class ALogTypes
    {
        /**
         * Starts with only DEFAULT_LOG_TYPE set. The add and remove methods change it, and
         * logToFile tests it against ALL_LOGS_WITHOUT_EXCEPTION and the entry's type.
         */
        private long aRecordedLogTypes = DEFAULT_LOG_TYPE;

        /**
         * The sign bit alone, so a fresh mask is negative.
         */
        public final static long DEFAULT_LOG_TYPE = 0x8000000000000000L;

        /**
         * Only the second-highest bit is set.
         */
        public final static long ALL_LOGS_WITHOUT_EXCEPTION = 0x4000000000000000L;

        /**
         * Protected, so instances come only from subclasses such as the anonymous one in
         * getAllLogsRecordedInstance.
         */
        protected ALogTypes()
        {
            ;
        }

        //use this to add a log type
        public void addRecordedLogTypes(long... logTypes)
        {
            // Values are applied one at a time, so ones before a value that throws stay added.
            for (long logType : logTypes)
            {
                if (logType >= 0x0001000000000000L && logType <= -1)
                    throw new IllegalStateException("The last 16 bits are reserved for the ARecordedLogTypes. Please use any of the first 48 bits");

                // Throws when the AND of the current mask and the new value is positive.
                if ((aRecordedLogTypes & logType) > 0)
                    throw new IllegalStateException("A flag (or flags) of this bit value was already added!");

                // Adding equals OR when no bit is shared: the default 0x8000000000000000 plus
                // ALL_LOGS_WITHOUT_EXCEPTION gives 0xC000000000000000.
                aRecordedLogTypes += logType;
            }
        }

        //use this to remove a log type
        public void removeRecordedLogTypes(long... logTypes)
        {
            // Applied one at a time; each value must share at least one bit with the mask or it
            // throws. For example, 0xC000000000000002 minus 0x2 leaves 0xC000000000000000.
            for (long logType : logTypes)
            {
                if ((aRecordedLogTypes & logType) == 0)
                    throw new IllegalStateException("A flag (or flags) of this bit value were not set!");

                aRecordedLogTypes -= logType;
            }
        }

        /**
         * Returns a new instance on each call, with DEFAULT_LOG_TYPE and
         * ALL_LOGS_WITHOUT_EXCEPTION set, which passes the logToFile filter for any type.
         */
        public static ALogTypes getAllLogsRecordedInstance()
        {
            ALogTypes retVal = new ALogTypes()
            {
            };

            // This bit does not overlap the default sign bit, so the duplicate check passes.
            retVal.addRecordedLogTypes(ALL_LOGS_WITHOUT_EXCEPTION);

            return retVal;
        }

    }

    /**
     * Param object
     */
    public static final class LogToFileParams
    {
        /**
         * Only context, file name and type are required. Unset message and prefix stay null and
         * are written as empty text, append stays false, and a null mask means record everything.
         */
        public static final class Builder implements IBuilder<LogToFileParams>
        {
            //required params
            private Context aAppContext;
            private String aFileName;
            private long aLogType; //log type of given log messages

            //optional params
            private String aMessage;

            /**
             * Stays false unless setAppendIfExist(true) is called, and that false is passed
             * straight to the storage write.
             */
            private boolean aAppendIfExist;

            private String aLogPrefix;

            private ALogTypes aRecordedLogTypes;

            public Builder(Context appContext, String fileName, long logType)
            {
                this.aAppContext = appContext;
                this.aFileName = fileName;
                this.aLogType = logType;
            }

            public Builder setMessage(String val)
            {
                this.aMessage = val;
                return this;
            }

            public Builder setAppendIfExist(boolean val)
            {
                this.aAppendIfExist = val;
                return this;
            }

            public Builder setLogPrefix(String val)
            {
                this.aLogPrefix = val;
                return this;
            }

            public Builder setRecordedLogTypes(ALogTypes val)
            {
                this.aRecordedLogTypes = val;
                return this;
            }

            @Override
            public LogToFileParams build()
            {
                return new LogToFileParams(this);
            }
        }

        //required params
        private final Context aAppContext;
        private final String aFileName;
        private final long aLogType;

        private final String aMessage;
        private final boolean aAppendIfExist;

        private final String aLogPrefix;

        private final ALogTypes aRecordedLogTypes;

        /**
         * Copies all seven builder fields into final fields.
         */
        private LogToFileParams(Builder builder)
        {
            this.aAppContext = builder.aAppContext;
            this.aMessage = builder.aMessage;
            this.aFileName = builder.aFileName;
            this.aAppendIfExist = builder.aAppendIfExist;
            this.aLogPrefix = builder.aLogPrefix;
            this.aRecordedLogTypes = builder.aRecordedLogTypes;
            this.aLogType = builder.aLogType;
        }
    }
}
